/*
 * Carries field, filter and sort settings for a log query. Each run passes them, with the context,
 * to the phonebook's getDBLogs and returns its string. Only peer types in RmiPeerType.C are
 * targeted.
 */
package com.calretro.rmisubstitute.call.datacollector;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiPeerType;
import com.calretro.rmisubstitute.RmiSubstituteStub;

import java.util.Properties;
import java.util.Set;

public class GetDBLogsCollector extends AbstractDataCollector<String>
{
    private static final long serialVersionUID = 1L;
    
    public final static String CALLNAME = CALLPREFIX + "GetDBLogs";
    
	private String[] m_fields;
	private Properties m_filters;
	private String[] m_sorts;

	public GetDBLogsCollector( String[] fields, Properties filters, String[] sorts )
	{
		m_fields = fields;
		m_filters = filters;
		m_sorts = sorts;
	}   
    
    @Override
    public Set<RmiPeerType> getDevTypesToCall()
    {
        return RmiPeerType.C;
    }
    
    @Override
    protected String runSingle( RMIContext context ) throws Exception
    {
		// getDBLogs takes the context as its last argument, while the other phonebook calls in
		// these collectors take it first.
		return RmiSubstituteStub.getPhonebook().getDBLogs( m_fields, m_filters, m_sorts, context );
    }
    
    @Override
    public String getCallName() { return GetDBLogsCollector.CALLNAME; }
}
