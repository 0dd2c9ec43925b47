/*
 * Sends a request to change attributes of one study. Its run passes the study name, the script
 * context, an Attributes set of optional new values and a Controls pair of flags to the
 * phonebook's studyAttributes, returning its Boolean. Attributes and Controls are serializable
 * holders that the caller fills through setters before constructing the call.
 */
package com.calretro.rmisubstitute.call.singlestudy;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.AbstractSingleCall;
import com.calretro.rmisubstitute.param.RmiScriptContext;

import java.io.Serializable;

public class StudyAttributesCall
	extends AbstractSingleCall<Boolean>
{
	private static final long		serialVersionUID	= 1L;

	public static final String		CALLNAME			= "Single.StudyAttributesCall";

	private final String			study;
	private final RmiScriptContext	rsc;
	private final Attributes		attributes;
	private final Controls			controls;

	public StudyAttributesCall(String study, RmiScriptContext rsc,
			Attributes attributes, Controls controls)
	{
		this.study = study;
		this.rsc = rsc;
		this.attributes = attributes;
		this.controls = controls;
	}

	@Override
	public Boolean run(RMIContext context)
		throws Exception
	{
		return RmiSubstituteStub.getPhonebook().studyAttributes(context, study,
				rsc, attributes, controls);
	}

	@Override
	public String getCallName()
	{
		return CALLNAME;
	}

	public static class Controls
		implements Serializable
	{
		private static final long	serialVersionUID	= 1L;
		/**
		 * Both flags start as Boolean.FALSE rather than null, which keeps the unboxing in isOrder
		 * and isRecursive from throwing on a fresh Controls.
		 */
		Boolean						order				= Boolean.FALSE;
		Boolean						recursive			= Boolean.FALSE;

		public Controls()
		{
			// empty
		}

		public boolean isOrder()
		{
			return order;
		}

		/**
		 * The primitive argument is autoboxed, so these setters can never store null.
		 */
		public void setOrder(boolean value)
		{
			order = value;
		}

		public boolean isRecursive()
		{
			return recursive;
		}

		public void setRecursive(boolean value)
		{
			recursive = value;
		}
	}

	/**
	 * Use null to represent no change
	 *
	 */
	public static class Attributes
		implements Serializable
	{
		private static final long	serialVersionUID	= 1L;
		Boolean						dontEditFlag		= null;
		Boolean						retrievedFlag		= null;
		String						sourceDevice		= null;
		String						archiveDevice		= null;
		String						derived				= null;

		public Attributes()
		{
			// empty
		}

		public Boolean getDontEditFlag()
		{
			return dontEditFlag;
		}

		public void setDontEditFlag(Boolean flag)
		{
			dontEditFlag = flag;
		}

		public Boolean getRetrievedFlag()
		{
			return retrievedFlag;
		}

		public void setRetrievedFlag(Boolean flag)
		{
			retrievedFlag = flag;
		}

		public String getSourceDevice()
		{
			return sourceDevice;
		}

		public void setSourceDevice(String value)
		{
			sourceDevice = value;
		}

		public String getArchiveDevice()
		{
			return archiveDevice;
		}

		public void setArchiveDevice(String value)
		{
			archiveDevice = value;
		}

		public String getDerived()
		{
			return derived;
		}

		public void setDerived(String value)
		{
			derived = value;
		}

		/**
		 * True only when all five fields are null, meaning nothing would change. For example, new
		 * Attributes() is empty, but after setDontEditFlag(false) it is not, because Boolean.FALSE
		 * is a non-null value.
		 */
		public boolean isEmpty()
		{
			return ((dontEditFlag == null) && (retrievedFlag == null)
					&& (sourceDevice == null) && (archiveDevice == null) && (derived == null));
		}
	}
}
