/*
 * Packages one forwarding request as a serializable batch call. runLocal hands the devices, the
 * inherited study list, the user and two per-device flag maps to the phonebook's studyForwarder.
 * combineResults merges the string sets from several runs by union. Callers pass either one
 * boolean per flag, which is spread to every device, or ready-made maps.
 */
package com.calretro.rmisubstitute.call.studybatch;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class StudyForwarderExecutable extends AbstractStudySetExecutable<String> {
	public static final String CALLNAME = "StudyExecutable.StudyForwarder";
	private static final long serialVersionUID = 1L;

	private final String m_user;
	private final HashMap<String, Boolean> m_keepSendingUpdatesMap, m_reportOnlyMap;
	private final String[] m_devices;
	
	public StudyForwarderExecutable(String[] devices, String user, boolean keepSendingUpdates, boolean reportOnly) {
		this(devices, user, null, keepSendingUpdates, null, reportOnly);
	}
	
	public StudyForwarderExecutable(String[] devices, String user, HashMap<String, Boolean> keepSendingUpdatesMap, HashMap<String, Boolean> reportOnlyMap) {
		this(devices, user, keepSendingUpdatesMap, false, reportOnlyMap, false);
	}
	
	/**
	 * A null map is built from the matching boolean. For example, devices {"a","b"} with
	 * keepSendingUpdates true gives {a=true, b=true}. A map that is given is kept as is, and its
	 * boolean is ignored. A null devices array with a null map throws NullPointerException in the
	 * loop.
	 */
	private StudyForwarderExecutable(String[] devices, String user, HashMap<String, Boolean> keepSendingUpdatesMap, boolean keepSendingUpdates, HashMap<String, Boolean> reportOnlyMap, boolean reportOnly) {
		super(ExecType.HUB);
		m_user = user;
		m_devices = devices;
		if(keepSendingUpdatesMap == null) {
			m_keepSendingUpdatesMap = new HashMap<String, Boolean>();
			for(String device : devices) {
				m_keepSendingUpdatesMap.put(device, keepSendingUpdates);
			}
		} else {
			m_keepSendingUpdatesMap = keepSendingUpdatesMap;
		}
		if(reportOnlyMap == null) {
			m_reportOnlyMap = new HashMap<String, Boolean>();
			for(String device : devices) {
				m_reportOnlyMap.put(device, reportOnly);
			}
		} else {
			m_reportOnlyMap = reportOnlyMap;
		}
	}

	@Override
	public HashSet<String> runLocal(RMIContext context) throws Exception {
		return RmiSubstituteStub.getPhonebook().studyForwarder(context, m_devices, this.m_studies, this.m_user, m_keepSendingUpdatesMap, m_reportOnlyMap);
	}

	@Override
	protected StudyForwarderExecutable getClone() {
		// The clone reuses this object's device array and map instances rather than copies of
		// them.
		return new StudyForwarderExecutable(m_devices, m_user, m_keepSendingUpdatesMap, m_reportOnlyMap);
	}
	
	@Override
	protected HashSet<String> combineResults(Map<String, HashSet<String>> map) {
		return combineSetResultsUnion(map);
	}

	@Override
	public String getCallName() {
		return CALLNAME;
	}

}
