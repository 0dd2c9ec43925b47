/*
 * Bundles the shared services that remote calls rely on. These cover Base64 conversion, opening a
 * session for a call, debug and error logging, and key lookup. They also cover mapping a Throwable
 * to a RemoteCauseType, queuing proliferation items per device, reading environment values, and
 * managing repository resources and directories.
 */
package com.calretro.rmisubstitute.iface;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.call.RmiSubstituteCall;
import com.calretro.rmisubstitute.call.proliferate.ProliferateItem;

import java.io.IOException;
import java.io.Serializable;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Properties;

public interface RmiHelper {
	public String base64EncodeToString(byte[] raw);

	
	public byte[] parseBase64Binary(String encoded);
	
	public <T extends Serializable> String createSession(RmiSubstituteCall<T> call, RMIContext context);

	public String toString(Object object);

	public void DEBUG(String info);

	public void ERRORLOG(String info);

	public void ERRORLOG(String info, String error);

	public void defaultCatch(Throwable throwable);
	
	public PrivateKey getPrivateKey();
	
	/**
	 * The public key is looked up per device ID, while getPrivateKey takes no argument and so
	 * returns this side's single own key.
	 */
	public PublicKey getPublicKey(String deviceID);
	
	public RMIException.RemoteCauseType getCauseType(Throwable throwable);
	
	public void createProliferateTask(ProliferateItem item, String deviceID) throws IOException;
	
	public String getEnv(String envName);
	
	public boolean removeDirectoryRecursively(String path);
	
	public String getRepositoryLocation(String resourceClass, String resourceId);
	
	public String createRepositoryLocation(String resourceClass, String resourceId, boolean exists);
	
	public int removeRepositoryResource(String resourceClass, String location);
	
	public Properties readIMProps(String resourceId);
}
