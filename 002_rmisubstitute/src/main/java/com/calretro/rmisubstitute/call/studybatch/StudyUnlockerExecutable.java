/*
 * Batch call that unlocks each study in the inherited study list through the phonebook. It passes
 * that study's entry from the lock-id map and one break flag shared by all studies, and returns
 * the results keyed by study name.
 */
package com.calretro.rmisubstitute.call.studybatch;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.param.RmiLockResult;

import java.util.HashMap;
import java.util.Map;

public class StudyUnlockerExecutable extends AbstractStudyMapExecutable<RmiLockResult> {
	public static final String CALLNAME = "StudyExecutable.StudyUnlocker";
	private static final long serialVersionUID = 1L;

	private final Map<String, String> m_lockIds;
	private final boolean m_doBreak;

	
	public StudyUnlockerExecutable(Map<String, String> lockIds, boolean doBreak) {
		super(ExecType.OWNER);
		m_lockIds = lockIds;
		m_doBreak = doBreak;
	}

	@Override
	public HashMap<String, RmiLockResult> runLocal(RMIContext context) throws Exception {
		HashMap<String, RmiLockResult> values = new HashMap<String, RmiLockResult>();
		for(String study : m_studies) {
			// Studies with no entry in m_lockIds get a null id from Map.get. A null m_lockIds
			// throws NullPointerException here if any study is listed.
			values.put(study, RmiSubstituteStub.getPhonebook().studyUnlocker(context, study, m_lockIds.get(study), m_doBreak));
		}
		return values;
	}

	@Override
	protected StudyUnlockerExecutable getClone() {
		return new StudyUnlockerExecutable(m_lockIds, m_doBreak);
	}

	@Override
	public String getCallName() {
		return CALLNAME;
	}

}
