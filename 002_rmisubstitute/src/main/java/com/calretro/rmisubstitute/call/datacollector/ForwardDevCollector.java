/*
 * Gathers a set of strings from the phonebook's forwardDevCollector. It targets only peer types in
 * RmiPeerType.H and asks to skip the local server whenever DOTCOMHELPER reports it as DB-only.
 */
package com.calretro.rmisubstitute.call.datacollector;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiPeerType;
import com.calretro.rmisubstitute.RmiSubstituteStub;

import java.util.HashSet;
import java.util.Set;

public class ForwardDevCollector extends AbstractDataCollector<HashSet<String>>
{   
    public final static String CALLNAME = CALLPREFIX + "ForwardDevCollector";
    
    private static final long serialVersionUID = 1L;
    
    @Override
    protected HashSet<String> runSingle( RMIContext context ) throws Exception
    {
        return RmiSubstituteStub.getPhonebook().forwardDevCollector( context );
    }
    
    @Override
    public Set<RmiPeerType> getDevTypesToCall()
    {
        return RmiPeerType.H;
    }

    @Override
    public String getCallName() { return ForwardDevCollector.CALLNAME; }
    
    /**
     * Returns exactly what isSelfDbOnly reports, so only a DB-only server is marked to be skipped.
     */
    @Override
    protected boolean skipThisServer() {
    	return DOTCOMHELPER.isSelfDbOnly();
    }
}
