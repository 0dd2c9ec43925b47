/*
 * Hub-type call that passes its context and studies to the phonebook's studyDeletable. It merges
 * the string sets for each key with the inherited combineSetResultsUnion helper.
 */
package com.calretro.rmisubstitute.call.studybatch;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;

import java.util.HashSet;
import java.util.Map;

public class StudyDeletableExecutable extends AbstractStudySetExecutable<String> {
	private static final long serialVersionUID = 1L;
	public static final String CALLNAME = CALLPREFIX+"StudyDeletable";
	public StudyDeletableExecutable(){
		super(ExecType.HUB);
	}
	@Override
	public HashSet<String> runLocal(RMIContext context) throws Exception {
		return RmiSubstituteStub.getPhonebook().studyDeletable(context, m_studies);	
	}

	@Override
	protected StudyDeletableExecutable getClone(){
		return new StudyDeletableExecutable();
	}
	@Override
	protected HashSet<String> combineResults(Map<String, HashSet<String>> results){
		return combineSetResultsUnion(results);
	}
	@Override
	public String getCallName() {
		return CALLNAME;
	}
}
