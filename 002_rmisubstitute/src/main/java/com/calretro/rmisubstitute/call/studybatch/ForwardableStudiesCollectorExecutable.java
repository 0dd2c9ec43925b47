/*
 * Hub-type call that sends its context and study subset to the phonebook's
 * forwardableStudiesCollector. It merges the CheckedStudies returned for each key into a single
 * object.
 */
package com.calretro.rmisubstitute.call.studybatch;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.param.CheckedStudies;

import java.util.Map;

public class ForwardableStudiesCollectorExecutable extends AbstractStudyExecutable<CheckedStudies> {
	private static final long serialVersionUID = 1L;
	public static final String CALLNAME = CALLPREFIX+"ForwardebleCollector";
	public ForwardableStudiesCollectorExecutable(){
		super(ExecType.HUB);
	}
	@Override
	public CheckedStudies runLocal(RMIContext context) throws Exception {
		return RmiSubstituteStub.getPhonebook().forwardableStudiesCollector(context, m_studies);
	}
	@Override
	protected ForwardableStudiesCollectorExecutable getClone() {
		return new ForwardableStudiesCollectorExecutable();
	}
	@Override
	protected CheckedStudies combineResults(Map<String, CheckedStudies> results) {
		// Starts from an empty CheckedStudies, so an empty results map yields an empty result
		// rather than null.
		CheckedStudies combined = new CheckedStudies();
		for (CheckedStudies studies : results.values()) {
			combined.addAll(studies);
		}
		return combined;
	}
	@Override
	public String getCallName() {
		return CALLNAME;
	}
}
