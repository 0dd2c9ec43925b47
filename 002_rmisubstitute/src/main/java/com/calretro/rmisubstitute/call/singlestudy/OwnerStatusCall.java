/*
 * Requests the owner status of one study. Its run forwards the stored study name and the context
 * to the phonebook's getOwnerStatus, which supplies a Result holding an OwnerStatus value and a
 * message. Unlike several sibling calls, it does not override sessionless.
 */
package com.calretro.rmisubstitute.call.singlestudy;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.AbstractSingleCall;
import com.calretro.rmisubstitute.param.checkintegrity.OwnerStatus;

import java.io.Serializable;

public class OwnerStatusCall
	extends AbstractSingleCall<OwnerStatusCall.Result>
{
	private static final long	serialVersionUID	= 1L;

	public static final String CALLNAME = "Single.OwnerStatusCall";

	private final String	study;

	public OwnerStatusCall(String study)
	{
		this.study = study;
	}

	@Override
	public Result run(RMIContext context)
		throws Exception
	{
		return RmiSubstituteStub.getPhonebook().getOwnerStatus(context, study);
	}

	@Override
	public String getCallName()
	{
		return CALLNAME;
	}

	/**
	 * Both fields start null and are filled only through setters, so a reader must expect either
	 * getter to return null when the producer left it unset.
	 */
	public static class Result
		implements Serializable
	{
		private static final long		serialVersionUID	= 1L;
		OwnerStatus						status			= null;
		String							message			= null;

		public Result()
		{
			// empty
		}

		public OwnerStatus getStatus()
		{
			return status;
		}

		public void setStatus(OwnerStatus value)
		{
			status = value;
		}

		public String getMessage()
		{
			return message;
		}

		public void setMessage(String value)
		{
			message = value;
		}
	}
}
