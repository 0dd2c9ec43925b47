/*
 * Describes a report-parsing request for one source study, in either AS_IS or PROCESSED mode,
 * optionally including all externals. Optional settings are applied after construction:
 * checkModified adds a waitForModified value and a lock mode, and setIncludeDictation turns on
 * dictation. Both must happen before run, which passes all seven values to the phonebook's
 * parseReport. The reply is a Result carrying an ErrorCode, an optional lock result, parsed
 * properties, interpretation and external lists, and the unprocessed report text.
 */
package com.calretro.rmisubstitute.call.singlestudy;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.AbstractSingleCall;
import com.calretro.rmisubstitute.param.RmiLockResult;
import com.calretro.rmisubstitute.param.StudyLockMode;

import java.io.Serializable;
import java.util.Properties;
import java.util.Vector;

public class ParseReportCall extends AbstractSingleCall<ParseReportCall.Result>
{
	private static final long				serialVersionUID	= 1L;

	public static final String				CALLNAME			= "Single.ParseReportCall";

	@Override
	public final String getCallName()
	{
		return CALLNAME;
	}

	public enum Mode
	{
		AS_IS, PROCESSED
	};

	private final Mode	processMode;

	private final String		sourceStudy;

	private final boolean		includeAllExternals;

	private int			waitForModified;
	private StudyLockMode					lockMode;

	private boolean includeDictation;

	public ParseReportCall(Mode processMode, String sourceStudy,
			boolean includeAllExternals)
	{
		this.processMode = processMode;
		this.sourceStudy = sourceStudy;
		this.includeAllExternals = includeAllExternals;
		// -1 and a null lockMode are the values sent when checkModified is never called.
		this.waitForModified = -1;
		this.lockMode = null;
		this.includeDictation = false;
	}

	public void checkModified(int waitForModified,
							  StudyLockMode lockMode)
	{
		this.waitForModified = waitForModified;
		this.lockMode = lockMode;
	}
		
	public void setIncludeDictation(boolean value)
	{
		includeDictation = value;
	}

	public static enum ErrorCode
	{
		/**
		 * No error
		 */
		NONE(0),
		/**
		 * Study version is invalid - requires reSync.
		 */
		INVALID_VERSION(1),
		/**
		 * Generic error
		 */
		ERROR(2),
		/**
		 * Study modified (previous lastModified != current lastModified).
		 * Check specified number of times
		 */
		MODIFIED(3);

		/**
		 * Explicit numeric code returned by getErrorCode, kept apart from the enum's ordinal so
		 * reordering the constants does not change it.
		 */
		int	errorCode;

		ErrorCode(int errorCode)
		{
			this.errorCode = errorCode;
		}

		public int getErrorCode()
		{
			return (errorCode);
		}
	};

	public static class Result
		implements Serializable
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Defaults to ERROR, so a Result whose producer never calls setExitCode reads as a failure
		 * rather than a success.
		 */
		ErrorCode						exitCode		= ErrorCode.ERROR;
		RmiLockResult					lockResult;
		Properties						results			= new Properties();
		Vector<Properties>					interpretations = new Vector<Properties>();
		Vector<Properties>					externals		= new Vector<Properties>();
		String							unprocessedReport;

		public Result()
		{
			lockResult = null;
			unprocessedReport = null;
		}

		public void setExitCode(ErrorCode exitCode)
		{
			this.exitCode = exitCode;
		}

		public void setLockResult(RmiLockResult lockResult)
		{
			this.lockResult = lockResult;
		}
		
		public ErrorCode getExitCode()
		{
			return exitCode;
		}

		public RmiLockResult getLockResult()
		{
			return lockResult;
		}

		/**
		 * Returns the Properties object held by this Result itself, not a copy, so it is filled in
		 * place and every holder of the reference sees the same changes.
		 */
		public Properties getResults()
		{
			return results;
		}

		public Vector<Properties> getInterpretations()
		{
			return interpretations;
		}

		public Vector<Properties> getExternals()
		{
			return externals;
		}
		
		public void setUnprocessedReport(String unprocessedReport) 
		{
			this.unprocessedReport = unprocessedReport;
		}
		
		public String getUnprocessedReport() 
		{
			return unprocessedReport;
		}
	}

	@Override
	public Result run(RMIContext context)
		throws Exception
	{
		return RmiSubstituteStub.getPhonebook()
			.parseReport(context, processMode, sourceStudy,
				includeAllExternals, waitForModified,
				lockMode, includeDictation);
	}
}
