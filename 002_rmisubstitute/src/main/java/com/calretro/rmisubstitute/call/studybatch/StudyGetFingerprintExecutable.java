/*
 * Batch call that asks the phonebook for the fingerprint vector of each study in the inherited
 * study list and returns the vectors in a map keyed by study name.
 */
package com.calretro.rmisubstitute.call.studybatch;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.param.RmiObjectFingerprint;

import java.util.HashMap;
import java.util.Vector;

public class StudyGetFingerprintExecutable extends AbstractStudyMapExecutable<Vector<RmiObjectFingerprint>> {
	public static final String CALLNAME="StudyExecutable.StudyGetFingerprint";
	private static final long serialVersionUID = 1L;

	public StudyGetFingerprintExecutable() {
		super(ExecType.OBJECTTABLE);
	}

	@Override
	public HashMap<String, Vector<RmiObjectFingerprint>> runLocal(RMIContext context) throws Exception {
		HashMap<String, Vector<RmiObjectFingerprint>> values = new HashMap<String, Vector<RmiObjectFingerprint>>();
		for(String study : m_studies) {
			values.put(study, RmiSubstituteStub.getPhonebook().studyGetFingerprint(context, study));
		}
		return values;
	}

	@Override
	protected StudyGetFingerprintExecutable getClone() {
		return new StudyGetFingerprintExecutable();
	}

	@Override
	public String getCallName() {
		return CALLNAME;
	}
}
