/*
 * Reports the local server's status as a map from strings to string arrays, taken directly from
 * the phonebook's getStatServerStatus with the caller's context. Peer selection and the other
 * hooks keep their AbstractDataCollector defaults.
 */
package com.calretro.rmisubstitute.call.datacollector;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;

import java.util.HashMap;

public final class StatServerStatusCollector extends AbstractDataCollector<HashMap<String, String[]>> 
{
    public final static String CALLNAME = CALLPREFIX + "StatServerStatus";
    
    private static final long serialVersionUID = 1L;
    
    @Override
    protected HashMap<String, String[]> runSingle( RMIContext context ) throws Exception
    {
        return RmiSubstituteStub.getPhonebook().getStatServerStatus( context );
    }

    @Override
    public String getCallName() { return StatServerStatusCollector.CALLNAME; }
}
