/*
 * Batch call that reads the state of each study in the inherited study list from the phonebook,
 * one call per study, and returns the states keyed by study name.
 */
package com.calretro.rmisubstitute.call.studybatch;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.param.RmiStudyState;

import java.util.HashMap;

public class StudyGetStateExecutable extends AbstractStudyMapExecutable<RmiStudyState> {
	public static final String CALLNAME = "StudyExecutable.StudyGetState";
	private static final long serialVersionUID = 1L;

	public StudyGetStateExecutable() {
		super(ExecType.OWNER);
	}

	@Override
	public HashMap<String, RmiStudyState> runLocal(RMIContext context) throws Exception {
		HashMap<String, RmiStudyState> values = new HashMap<String, RmiStudyState>();
		for(String study : m_studies) {
			values.put(study, RmiSubstituteStub.getPhonebook().studyGetState(context, study));
		}
		return values;
	}

	@Override
	protected StudyGetStateExecutable getClone() {
		// The clone is built with no study list of its own, because this constructor takes none.
		return new StudyGetStateExecutable();
	}

	@Override
	public String getCallName() {
		return CALLNAME;
	}
}
