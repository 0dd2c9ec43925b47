/*
 * Base for calls that act on a batch of studies. cloneFor builds a copy through the subclass's
 * getClone and gives it a subset of studies. run refuses to go on without studies and then hands
 * off to runLocal. Subclasses supply combineResults to merge the per-key results into one value.
 * callDowngraded and handleMissingBatchCall throw unless a subclass overrides them.
 */
package com.calretro.rmisubstitute.call.studybatch;

import com.calretro.rmisubstitute.LocalException;
import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.call.RmiSubstituteCall;

import java.io.Serializable;
import java.util.Map;

public abstract class AbstractStudyExecutable<T extends Serializable> extends RmiSubstituteCall<T> implements Serializable{
	private static final long serialVersionUID = 1L;
	protected static final String CALLPREFIX  = "StudyExecutable.";
	final ExecType m_type;
	protected String[] m_studies;
	public enum ExecType{HUB, OWNER ,OBJECTTABLE};
	public AbstractStudyExecutable(ExecType type){
		m_type = type;
	} 
	void setStudies(String[] studies){
		m_studies = studies;
	}
	
	/**
	 * Throws LocalException when the study array is null or empty, so runLocal can rely on having
	 * at least one study.
	 */
	public final T run(RMIContext context) throws Exception {
		if(m_studies  == null || m_studies .length == 0)throw new LocalException("ERROR: Missing parameter: parStudy");
		return runLocal(context);
	}

	AbstractStudyExecutable<T> cloneFor(String[] studies) {
		AbstractStudyExecutable<T> clone = getClone();
		clone.setStudies(studies);
		return clone;
	}
	
	public abstract T runLocal(RMIContext context) throws Exception;
	protected abstract AbstractStudyExecutable<T> getClone();
	protected abstract T combineResults(Map<String, T> results);
	public Map<String, T> callDowngraded(RMIContext context, String peerID, String[] studies) {
		throw new RuntimeException("the Call "+getClass().getName()+" needs to implements callDowngraded.");
	}
	public Map<String, T> handleMissingBatchCall(RMIContext context, String peerID) throws LocalException {
		throw new LocalException("handleMissingCall not implemented");
	}
	
}
