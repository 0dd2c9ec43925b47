package com.calretro.rmisubstitute.param;

import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.call.studybatch.StudiesPropsCollector;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

/**
 * The result of a {@link com.calretro.rmisubstitute.call.studybatch.StudiesPropsCollector} call
 */
public final class SPCResult implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/** Map of SOP UIDs to the RmiObjectFingerprint for that object */
	public final HashMap<String, Vector<RmiObjectFingerprint>> m_fingerPrintMap = new HashMap<String, Vector<RmiObjectFingerprint>>();
	/** Map of Study UIDs to their RmiLockDescriptor */
	public final HashMap<String, RmiLockDescriptor> m_lockDescriptorMap = new HashMap<String, RmiLockDescriptor>();
	/** Map of Study UIDs to their Study State */
	public final HashMap<String, RmiStudyState> m_studyStateMap = new HashMap<String, RmiStudyState>();
	/** Map of PROPTYPES to the errors collected recoverably, for that property */
	public final HashMap<StudiesPropsCollector.PROPTYPES, HashMap<String, RMIException>> m_errors = new HashMap<StudiesPropsCollector.PROPTYPES, HashMap<String, RMIException>>();

	/** Merge the contents the given SPCResult into this one */
	public void merge(SPCResult other) {
		m_fingerPrintMap.putAll(other.m_fingerPrintMap);
		m_lockDescriptorMap.putAll(other.m_lockDescriptorMap);
		m_studyStateMap.putAll(other.m_studyStateMap);
		for (StudiesPropsCollector.PROPTYPES type : other.m_errors.keySet()) {
			if (!m_errors.containsKey(type))
				m_errors.put(type, new HashMap<String, RMIException>());
			m_errors.get(type).putAll(other.m_errors.get(type));
		}
	}

	/** Add a single error of a certain type
	 * 
	 * @param pt - the type of the error
	 * @param key - the key associated with the error
	 * @param error - the error itself
	 */
	public void addError(StudiesPropsCollector.PROPTYPES pt, String key, RMIException error) {
		if (!m_errors.containsKey(pt))
			m_errors.put(pt, new HashMap<String, RMIException>());
		m_errors.get(pt).put(key, error);
	}
}
