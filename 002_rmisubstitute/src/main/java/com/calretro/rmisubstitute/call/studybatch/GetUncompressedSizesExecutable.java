/*
 * Hub-type call that returns a map of values for each study from the phonebook's
 * getUncompressedSizes; the merging comes from the map base class.
 */
package com.calretro.rmisubstitute.call.studybatch;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;

import java.util.HashMap;

public class GetUncompressedSizesExecutable extends AbstractStudyMapExecutable<Long> {
	private static final long serialVersionUID = 1L;
	public static final String CALLNAME = CALLPREFIX+"GetUncompressedSizes"; 
	public GetUncompressedSizesExecutable(){
		super(ExecType.HUB);
	}
	@Override
	public HashMap<String, Long> runLocal(RMIContext context) throws Exception {
		return RmiSubstituteStub.getPhonebook().getUncompressedSizes(m_studies);
	}
	@Override
	protected GetUncompressedSizesExecutable getClone(){
		return new GetUncompressedSizesExecutable();
	}
	@Override
	public String getCallName() {
		return CALLNAME;
	}
}
