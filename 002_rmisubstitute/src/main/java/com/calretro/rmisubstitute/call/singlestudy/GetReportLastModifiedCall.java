/*
 * Asks the phonebook for a study's report last-modified value under a chosen lock mode, and
 * carries back both the value and the lock outcome in a serializable Result. The call reports
 * itself as sessionless.
 */
package com.calretro.rmisubstitute.call.singlestudy;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.AbstractSingleCall;
import com.calretro.rmisubstitute.param.RmiLockResult;
import com.calretro.rmisubstitute.param.StudyLockMode;

import java.io.Serializable;

public class GetReportLastModifiedCall extends AbstractSingleCall<GetReportLastModifiedCall.Result>
{
	private static final long	serialVersionUID	= 1L;

	public static final String CALLNAME = "Single.GetReportLastModifiedCall";

	@Override
	public final String getCallName()
	{
		return CALLNAME;
	}

	private final String study;
	private final StudyLockMode lockMode;

	public GetReportLastModifiedCall(String study, StudyLockMode lockMode)
	{
		this.study = study;
		this.lockMode = lockMode;
	}

	@Override
	public Result run(RMIContext context)
		throws Exception
	{
		// The phonebook builds the Result itself; this method only forwards the captured study and
		// lockMode.
		return RmiSubstituteStub.getPhonebook()
			.getReportLastModified(context, study, lockMode);
	}

	@Override
	public boolean sessionless()
	{
		return true;
	}

	/**
	 * Has no setters, so outside this package its two values are fixed once the constructor has
	 * run.
	 */
	public static class Result
		implements Serializable
	{
		private static final long serialVersionUID = 1L;
		String	lastModified;
		RmiLockResult lockResult;
		
		public Result(String lastModified, RmiLockResult lockResult)
		{
			this.lastModified = lastModified;
			this.lockResult = lockResult;
		}
		
		public String getLastModified()
		{
			return lastModified;
		}
		
		public RmiLockResult getLockResult()
		{
			return lockResult;
		}
	}
}
