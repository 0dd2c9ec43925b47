package com.calretro.rmisubstitute.call.singlestudy;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.AbstractSingleCall;
import com.calretro.rmisubstitute.param.RmiScriptContext;

public class NukeCall extends AbstractSingleCall<NukeCall.Result>
{
	private static final long		serialVersionUID	= 1L;

	public static final String		CALLNAME			= "Single.NukeCall";

	public enum Result
	{
		OK,					// Did nuke (or was already deleted)
		ERROR,				// Failed for some reason
		NO_SUCH_STUDY		// Study does not exist
	}

	private final String			study;

	/**
	 * One of the following three cases:
	 * 	TRUE - delete child
	 * 	FALSE - delete child staged
	 * 	NULL - delete base
	 */
	private final Boolean			completed;
	private final RmiScriptContext	rsc;

	/**
	 * Construct nuke call
	 * @param study		Instance value (study or AE+StudyUID)
	 * @param completed	One of following three cases:
	 * 						TRUE - delete child
	 * 						FALSE - delete child staged
	 * 						NULL - delete base
	 * @param rsc		Description of what triggered nuke:
	 * 						Study status, phonebook type, lock vs. request, etc.
	 */
	public NukeCall(String study, Boolean completed, RmiScriptContext rsc)
	{
		this.study = study;
		this.completed = completed;
		this.rsc = rsc;
	}

	/**
	 * Run nuke through the phonebook.
	 */
	@Override
	public NukeCall.Result run(RMIContext context)
		throws Exception
	{
		return RmiSubstituteStub.getPhonebook().nuke(context, study, completed, rsc);
	}

	@Override
	public String getCallName()
	{
		return CALLNAME;
	}
}
