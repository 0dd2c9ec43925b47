/*
 * Returns an empty string from runSingle and targets only RmiPeerType.C. The substantive step is
 * doPostJob, which passes the map of peer data to the phonebook's mergeValidateResult and returns
 * the map that method gives back, not the input map.
 */
package com.calretro.rmisubstitute.call.datacollector;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiPeerType;
import com.calretro.rmisubstitute.RmiSubstituteStub;

import java.util.HashMap;
import java.util.Set;

public class ValidateCollector extends AbstractDataCollector<String>
{
    private static final long serialVersionUID = 1L;

    public final static String CALLNAME = CALLPREFIX + "Validate";
    
    @Override
    public Set<RmiPeerType> getDevTypesToCall()
    {
        return RmiPeerType.C;
    }
    
    @Override
    protected String runSingle( RMIContext context ) throws Exception
    {
        return "";
    }
    
    @Override
    protected HashMap<String, String> doPostJob( HashMap<String, String> peerData )
    {
        return RmiSubstituteStub.getPhonebook().mergeValidateResult( peerData );
    }
    
    @Override
    public String getCallName() { return ValidateCollector.CALLNAME; }
}
