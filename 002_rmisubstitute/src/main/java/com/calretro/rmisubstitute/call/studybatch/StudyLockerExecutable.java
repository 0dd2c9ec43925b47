/*
 * Batch call that locks each study in the inherited study list through the phonebook. It uses one
 * lock mode for all studies and an optional lock id per study, and returns the lock results keyed
 * by study name.
 */
package com.calretro.rmisubstitute.call.studybatch;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.param.RmiLockResult;
import com.calretro.rmisubstitute.param.StudyLockMode;

import java.util.HashMap;
import java.util.Map;

public class StudyLockerExecutable extends AbstractStudyMapExecutable<RmiLockResult> {
	public static final String CALLNAME = "StudyExecutable.StudyLocker";
	private static final long serialVersionUID = 1L;
	private final StudyLockMode m_lockMode;
	/**
	 * Maps study name to lock id. The one-argument constructor supplies an empty map, so every
	 * study is then passed a null id.
	 */
	private final Map<String, String> m_lockIds;

	public StudyLockerExecutable(final StudyLockMode lockMode) {
		this(lockMode, new HashMap<String, String>());
	}
	
	public StudyLockerExecutable(final StudyLockMode lockMode, final Map<String, String> lockIds) {
		super(ExecType.OWNER);
		m_lockMode = lockMode;
		m_lockIds = lockIds;
	}

	@Override
	public HashMap<String, RmiLockResult> runLocal(final RMIContext context) throws Exception {
		HashMap<String, RmiLockResult> values = new HashMap<String, RmiLockResult>();
		for(String study : m_studies) {
			values.put(study, RmiSubstituteStub.getPhonebook().studyLocker(context, study, m_lockMode, m_lockIds.get(study)));
		}
		return values;
	}

	@Override
	protected StudyLockerExecutable getClone() {
		// The clone shares this object's lock-id map instance.
		return new StudyLockerExecutable(m_lockMode, m_lockIds);
	}

	@Override
	public String getCallName() {
		return CALLNAME;
	}
}
