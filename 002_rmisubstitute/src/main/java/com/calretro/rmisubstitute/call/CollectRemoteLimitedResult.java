/*
 * Wraps one Properties parameter set. Its run passes that set, with the context, to the
 * phonebook's getRemoteLimitedResult and returns the Properties array it gets back unchanged.
 */
package com.calretro.rmisubstitute.call;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;

import java.util.Properties;

public class CollectRemoteLimitedResult extends AbstractSingleCall<Properties[]>
{
    private static final long serialVersionUID = 1L;

    public final static String CALLNAME = CALLPREFIX + "CollectRemoteLimitedResult";
    
	private final Properties m_params;
	
	public CollectRemoteLimitedResult( Properties params )
	{
		m_params = params;
	}
	
	@Override
	public Properties[] run( RMIContext context ) throws Exception
	{
        return RmiSubstituteStub.getPhonebook().getRemoteLimitedResult( context, m_params );
	}
	
    /**
     * sessionless is not overridden in this class, so whatever the superclass default is applies
     * here.
     */
    @Override
    public String getCallName() { return CollectRemoteLimitedResult.CALLNAME; }
}
