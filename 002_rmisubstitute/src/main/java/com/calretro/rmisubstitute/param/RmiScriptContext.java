/*
 * Bundles a job's identity, peer job details, relative priority, user, display name and a child
 * map into one serializable value whose public fields are fixed by the constructor.
 */
package com.calretro.rmisubstitute.param;

import java.io.Serializable;
import java.util.HashMap;

public class RmiScriptContext  implements Serializable {
	/**
	 * This explicit serialVersionUID must stay unchanged for serialized copies to keep reading
	 * back.
	 */
	public static final long serialVersionUID = -5995023731015434664L;
	public final String m_jobID;
	public final String m_subJobID;
	public final HashMap<String,Integer> m_childMap;
	public final String m_peerJobInfo;
	public final int m_peerRelativePriority;
	public final String m_user;
	public final String m_displayName;

	public RmiScriptContext(String jobID,
	                        String subJobID,
	                        String peerJobInfo,
	                        int peerRelativePriority,
	                        String user,
	                        String displayName,
	                        HashMap<String, Integer> childMap) {
		m_jobID = jobID;
		m_subJobID = subJobID;
		// Only the reference is final: the map passed in is stored as is, so the caller can still
		// change its entries.
		m_childMap = childMap;
		m_peerJobInfo = peerJobInfo;
		m_peerRelativePriority = peerRelativePriority;
		m_user = user;
		m_displayName = displayName;
	}
}
