package com.calretro.rmisubstitute.call;

import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.iface.RmiDotcomHelper;
import com.calretro.rmisubstitute.iface.RmiHelper;
import com.calretro.rmisubstitute.iface.RmiSubstitutePhoneBook;

import java.io.Serializable;

/**
* Base class for calls that are serialized and sent to another server node.
* Each call carries its own name and version, so the caller can check whether the remote node
* supports the call, and in which version.
*
* @param <T> Type of expected return object.
*/
public abstract class RmiSubstituteCall<T extends Serializable> implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Required and implementing class should return a unique name of the call. E.g: "Single.GetSessionInfo"
	 * @return Returns a unique name, no two classes/call be implement the same name-id.
	 */
	public abstract String getCallName();
	
	/**
	 * Return the version number of the implementing class. Should be set upwards as changes are made.
	 * Defaults to 0.
	 */
	public int getVersion() { return 0; }
	
	/**
	 * Enum value that indicates the relationship, with respect to version, the delivered call has against the one requested.
	 */
	public enum CallStatus
	{
	    /**
	     * Remote node has the same or a newer version of the call. 
	     */
	    OK,
	    
	    /**
	     * Remote node has an older version of the call. Recommendation: do not rely on result, expect failure.
	     */
	    DOWNGRADE,
	    
	    /**
	     * Call is not present on the remote node. Recommendation: do not rely on result, expect failure.
	     */
	    MISSING,
	}
	
	/**
	 * Across call versions check what the status is of given remote call, identified by it's call name.
	 * Depending on whether the requested call exists in remote node, is older or newer than current instances version
	 * the status argument can be expected accordingly. For OK all is well, for anything else expect some of the returned information to be missing or inconsistent.
	 * @param serverName
	 * @return CallStatus indicating OK when a compatible version exists in remote server-node, MISSING when remote server-node is missing this call all together, and DOWNGRADE if remote server node is running an earlier version of given call.
	 */
	public CallStatus getStatus( String serverName )
	{
	    // A null version means the remote server has not registered a call under this name.
	    Integer remoteVersion = RmiSubstitutePhoneBook.getCallVersion( serverName, getCallName() );    
	    if ( remoteVersion == null ) return CallStatus.MISSING;
	    
	    // Only a remote version older than the local one is a downgrade. For example, local 2 and
	    // remote 1 gives DOWNGRADE, while local 2 and remote 2 or 3 gives OK. With the default
	    // version 0, a registered call is always OK.
	    return getVersion() > remoteVersion ? CallStatus.DOWNGRADE : CallStatus.OK;
	}
	
	/**
	 * Whether this call can run without a session.
	 * Defaults to false.
	 */
	public boolean sessionless() { return false; }
	
	/**
	 * Helper classes instances accessible throughout this class or any subclasses. 
	 */
	protected final static RmiHelper HELPER = RmiSubstituteStub.getHelper();
	protected final static RmiDotcomHelper DOTCOMHELPER = RmiSubstituteStub.getDotcomHelper();
}
