/*
 * Packages an archive-get request made of a study set, a target and a force flag. Its run passes
 * all three, with the caller's context, to the phonebook implementation's doArchiveGet and returns
 * that method's string result.
 */
package com.calretro.rmisubstitute.call;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;

import java.util.Properties;

public class ArchiveGetCall extends AbstractSingleCall<String>
{
    private static final long serialVersionUID = 1L;
    
    public final static String CALLNAME = CALLPREFIX + "ArchiveGetCall";
    
    @Override
    public final String getCallName() { return ArchiveGetCall.CALLNAME; }
    
	private final Properties m_studies;
	private final String m_target;
	private final boolean m_isForced;
	
	public ArchiveGetCall( final Properties studies, final String target, boolean isForced )
	{
		m_studies = studies;
		m_target = target;
		m_isForced = isForced;
	}
	
	@Override
	public String run( RMIContext context ) throws Exception
	{
        return RmiSubstituteStub.getPhonebook().doArchiveGet( context, m_studies, m_target, m_isForced );
	}
	
    /**
     * Returns false, so this call is not flagged sessionless; GetSessionInfo in the same package
     * returns true.
     */
    @Override
    public boolean sessionless() { return false; }
}
