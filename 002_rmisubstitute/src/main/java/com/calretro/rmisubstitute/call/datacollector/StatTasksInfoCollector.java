package com.calretro.rmisubstitute.call.datacollector;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;

import java.util.HashMap;

/**
 * Returns the phonebook's getStatTasksInfo result, a map from strings to integers, as this
 * server's contribution. Only runSingle and getCallName are overridden, so peer choice and
 * post-processing stay at the defaults.
 */
public final class StatTasksInfoCollector extends AbstractDataCollector<HashMap<String, Integer>>
{
    public final static String CALLNAME = CALLPREFIX + "StatTasksInfo";
    
    private static final long serialVersionUID = 1L;
	
    @Override
    protected HashMap<String, Integer> runSingle( RMIContext context ) throws Exception
    {
        return RmiSubstituteStub.getPhonebook().getStatTasksInfo( context );
    }

    @Override
    public String getCallName() { return StatTasksInfoCollector.CALLNAME; }
}
