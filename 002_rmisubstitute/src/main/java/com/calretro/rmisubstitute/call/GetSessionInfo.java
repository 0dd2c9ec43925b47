/*
 * Asks the phonebook implementation for information about one session ID, passing the caller's
 * context along, and returns the RmiSessionInfo it gives back.
 */
package com.calretro.rmisubstitute.call;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.param.RmiSessionInfo;

/**
 * Request session information.
 */
public class GetSessionInfo extends AbstractSingleCall<RmiSessionInfo>
{
    private static final long serialVersionUID = 1L;
    
    public final static String CALLNAME = CALLPREFIX + "GetSessionInfo";
    
    @Override
    public final String getCallName() { return GetSessionInfo.CALLNAME; }
    
    /**
     * Fixed at construction and sent unchanged to getSessionInfo on each run.
     */
    private final String m_sessionid;
    
    /**
     * @param sessionid ID of the session to request information about.
     */
    public GetSessionInfo( String sessionid )
    {
        m_sessionid = sessionid;
    }
    
    @Override
    public RmiSessionInfo run( RMIContext context ) throws Exception
    {
        return RmiSubstituteStub.getPhonebook().getSessionInfo( context, m_sessionid );
    }
    
    /**
     * Returns true, so this call is flagged sessionless; ArchiveGetCall in this package returns
     * false.
     */
    @Override
    public boolean sessionless() { return true; }
}
