/*
 * Declares an interface with no members, so implementing it adds no methods.
 */
package com.calretro.rmisubstitute.iface;

public interface EradSession {
	
}
