/*
 * Returns the phonebook's getPartitionMaps result, a map from strings to maps of Properties, as
 * the local result. Every other collector hook keeps its AbstractDataCollector default.
 */
package com.calretro.rmisubstitute.call.datacollector;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;

import java.util.HashMap;
import java.util.Properties;

public final class PartitionMapsCollector extends AbstractDataCollector<HashMap<String, HashMap<String, Properties>>>
{
    public final static String CALLNAME = CALLPREFIX + "PartitionMaps";
    
    private static final long serialVersionUID = 1L;

    @Override
    protected HashMap<String, HashMap<String, Properties>> runSingle( RMIContext context ) throws Exception
    {
        return RmiSubstituteStub.getPhonebook().getPartitionMaps( context );
    }
    
    @Override
    public String getCallName() { return PartitionMapsCollector.CALLNAME; }
}
