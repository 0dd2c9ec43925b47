package com.calretro.rmisubstitute.call.singlestudy;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.AbstractSingleCall;
import com.calretro.rmisubstitute.param.RmiScriptContext;

public class InvalidateCall
	extends AbstractSingleCall<Boolean>
{
	private static final long	serialVersionUID	= 1L;

	public static final String CALLNAME = "Single.InvalidateCall";

	private final String			study;
	private final String 			timestamp;
	private final RmiScriptContext	rsc;

	/**
	 * Construct invalidation call
	 * @param study		Study to invalidate
	 * @param timestamp	Timestamp of the invalidation
	 * @param rsc		Script context of the call
	 */
	public InvalidateCall(String study, String timestamp, RmiScriptContext rsc)
	{
		this.study = study;
		this.timestamp = timestamp;
		this.rsc = rsc;
	}

	/**
	 * Run invalidation through the phonebook.
	 */
	@Override
	public Boolean run(RMIContext context)
		throws Exception
	{
		return (RmiSubstituteStub.getPhonebook().invalidate(context, study, timestamp, rsc));
	}

	@Override
	public String getCallName()
	{
		return (CALLNAME);
	}
}
