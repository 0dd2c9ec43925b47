/*
 * Serializable base for units of work that subclasses implement in run against an RMIContext. By
 * default each one targets the PC peer types and allows mixed-version calls, and subclasses can
 * override both defaults.
 */
package com.calretro.rmisubstitute.iface;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiPeerType;
import com.calretro.rmisubstitute.RmiSubstituteStub;

import java.io.Serializable;
import java.util.Set;

public abstract class RmiExecutable implements Serializable {
	private static final long serialVersionUID = -8645440544995484840L;
	
	protected static final RmiHelper HELPER = RmiSubstituteStub.getHelper();
	protected static final RmiDotcomHelper DOTCOMHELPER = RmiSubstituteStub.getDotcomHelper();

	public Set<RmiPeerType> getDevTypesToCall() {
		return RmiPeerType.PC;
	}
	
	public boolean callMixedVersion() {
		return true;
	}
	
	public abstract Serializable run(RMIContext context) throws Exception;
}
