/*
 * Hub-type call that has the phonebook delete this call's studies for a user. It carries force,
 * rule and invalidate options, and its string result is a fixed status.
 */
package com.calretro.rmisubstitute.call.studybatch;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;

import java.util.Map;

public class StudyDeletorExecutable extends AbstractStudyExecutable<String> {
	private static final long serialVersionUID = 1L;
	public static final String CALLNAME = CALLPREFIX+"StudyDeletor";
	private final String m_userId;
	private final boolean m_doForce;
	private final String[] m_rules;
	private final boolean m_invalidate;
	/**
	 * getClone copies all four options into each clone, so every study subset is deleted with the
	 * same settings; the rules array is shared by reference.
	 */
	public StudyDeletorExecutable(String userId, boolean doForce, String[] rules, boolean invalidate){
		super(ExecType.HUB);
		m_userId = userId;
		m_doForce = doForce;
		m_rules = rules;
		m_invalidate = invalidate;
	}
	@Override
	public String runLocal(RMIContext context) throws Exception {
		RmiSubstituteStub.getPhonebook().studyDeletor(context, m_studies, m_userId, m_doForce, m_rules,m_invalidate);
		return "#RESULT: OK";
	}
	@Override
	protected StudyDeletorExecutable getClone(){
		return new StudyDeletorExecutable(m_userId, m_doForce, m_rules,m_invalidate);
	}
	
	@Override
	protected String combineResults(Map<String, String> results){
		//no result for now
		return "#RESULT: OK";
	}
	
	@Override
	public String getCallName() {
		return CALLNAME;
	}
}
