/*
 * Hub-type call that asks the phonebook to check each configured target host. The results carry no
 * data: runLocal yields null and the merged result is true.
 */
package com.calretro.rmisubstitute.call.studybatch;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;

import java.util.Map;

public class ForwardHostCheckerExecutable extends AbstractStudyExecutable<Boolean> {
	private static final long serialVersionUID = 1L;
	public static final String CALLNAME = CALLPREFIX+"ForwardHostChecker";
	private final String[] m_targets;
	/**
	 * The targets array is kept by reference and shared with every clone that getClone makes.
	 */
	public ForwardHostCheckerExecutable(String[] targets){
		super(ExecType.HUB);
		m_targets = targets;
	}
	@Override
	public Boolean runLocal(RMIContext context) throws Exception {
		for(String target: m_targets){
			RmiSubstituteStub.getPhonebook().forwardHostChecker(target);
		}
		return null;
	}

	@Override
	protected ForwardHostCheckerExecutable getClone(){
		return new ForwardHostCheckerExecutable(m_targets);
	}
	@Override
	protected Boolean combineResults(Map<String, Boolean> results){
		return true;
	}
	@Override
	public String getCallName() {
		return CALLNAME;
	}
}
