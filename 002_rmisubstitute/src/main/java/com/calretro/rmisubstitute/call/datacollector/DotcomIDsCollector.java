/*
 * runSingle returns the local device ID from DOTCOMHELPER. No device types, skipping or
 * post-processing are overridden, so the AbstractDataCollector defaults apply to everything else.
 */
package com.calretro.rmisubstitute.call.datacollector;

import com.calretro.rmisubstitute.RMIContext;

public final class DotcomIDsCollector extends AbstractDataCollector<String>
{
    public final static String CALLNAME = CALLPREFIX + "DotcomIDs";
    
    private static final long serialVersionUID = 1L;
    
    @Override
    protected String runSingle( RMIContext context ) throws Exception
    {
        return DOTCOMHELPER.getSelfDeviceID();
    }

    @Override
    public String getCallName() { return DotcomIDsCollector.CALLNAME; }
}
