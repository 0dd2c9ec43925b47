/*
 * Batch call that fetches lock information from the phonebook for every study in the inherited
 * study list, one call per study, and returns the descriptors keyed by study name.
 */
package com.calretro.rmisubstitute.call.studybatch;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.param.RmiLockDescriptor;

import java.util.HashMap;

public class StudyGetLockInfoExecutable extends AbstractStudyMapExecutable<RmiLockDescriptor> {
	public static final String CALLNAME = "StudyExecutable.StudyGetLockInfo";
	private static final long serialVersionUID = 1L;

	public StudyGetLockInfoExecutable() {
		super(ExecType.OWNER);
	}

	@Override
	public HashMap<String, RmiLockDescriptor> runLocal(RMIContext context) throws Exception {
		HashMap<String, RmiLockDescriptor> values = new HashMap<String, RmiLockDescriptor>();
		for(String study : m_studies) {
			values.put(study, RmiSubstituteStub.getPhonebook().studyGetLockInfo(context, study));
		}
		return values;
	}

	@Override
	protected StudyGetLockInfoExecutable getClone() {
		return new StudyGetLockInfoExecutable();
	}

	@Override
	public String getCallName() {
		return CALLNAME;
	}

}
