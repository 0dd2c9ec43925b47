/*
 * Hub-type call that gets a set of strings from the phonebook's forwardDevCollector. It merges the
 * sets for each key through the inherited combineSetResultsRetain helper.
 */
package com.calretro.rmisubstitute.call.studybatch;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;

import java.util.HashSet;
import java.util.Map;

public class ForwardDevCollectorExecutable extends AbstractStudySetExecutable<String> {
	private static final long serialVersionUID = 1L;
	public static final String CALLNAME = CALLPREFIX+"ForwardDevCollector"; 
	public ForwardDevCollectorExecutable(){
		super(ExecType.HUB);
	}
	@Override
	public HashSet<String> runLocal(RMIContext context) throws Exception {
		return RmiSubstituteStub.getPhonebook().forwardDevCollector(context);
	}
	
	@Override
	protected ForwardDevCollectorExecutable getClone(){
		return new ForwardDevCollectorExecutable();
	}
	@Override
	protected HashSet<String> combineResults(Map<String, HashSet<String>> results){
		return combineSetResultsRetain(results);
	}
	@Override
	public String getCallName() {
		return CALLNAME;
	}
}
