/*
 * Bundles a study name with a script context and, on run, passes both with the context to the
 * phonebook's reSyncStudy, returning its Boolean result. The sessionless setting is left as
 * inherited.
 */
package com.calretro.rmisubstitute.call.singlestudy;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.AbstractSingleCall;
import com.calretro.rmisubstitute.param.RmiScriptContext;

public class ReSyncStudyCall
	extends AbstractSingleCall<Boolean>
{
	private static final long serialVersionUID = 1L;

	/**
	 * The registered name is Single.ReSyncParentCall, not the class name, so anything matching on
	 * call names must use this exact string.
	 */
	public static final String CALLNAME = "Single.ReSyncParentCall";

	@Override
	public final String getCallName()
	{
		return CALLNAME;
	}

	private final String study;
	private final RmiScriptContext rsc;

	public ReSyncStudyCall(String study, RmiScriptContext rsc)
	{
		this.study = study;
		this.rsc = rsc;
	}

	@Override
	public Boolean run(RMIContext context)
		throws Exception
	{
		return RmiSubstituteStub.getPhonebook().reSyncStudy(context, study, rsc);
	}
}
