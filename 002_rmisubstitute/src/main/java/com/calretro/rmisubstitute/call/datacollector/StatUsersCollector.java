/*
 * Asks the phonebook for a map from strings to lists of strings through getStatUsers, passing an
 * activity timeout that is fixed when the collector is built.
 */
package com.calretro.rmisubstitute.call.datacollector;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;

import java.util.ArrayList;
import java.util.HashMap;

public final class StatUsersCollector extends AbstractDataCollector<HashMap<String, ArrayList<String>>>
{    
    public final static String CALLNAME = CALLPREFIX + "StatUsers";
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Final and sent unchanged on every run. Nothing here converts or checks it, so its unit and
     * range are whatever getStatUsers expects.
     */
    private final int m_activityTimeout;
    
    public StatUsersCollector( int timeout )
    {
    	m_activityTimeout = timeout;
    }
    
    @Override
    protected HashMap<String, ArrayList<String>> runSingle( RMIContext context ) throws Exception
    {
        return RmiSubstituteStub.getPhonebook().getStatUsers( context, m_activityTimeout );
    }

    @Override
    public String getCallName() { return StatUsersCollector.CALLNAME; }
}
