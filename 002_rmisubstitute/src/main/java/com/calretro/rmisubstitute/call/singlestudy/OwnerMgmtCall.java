package com.calretro.rmisubstitute.call.singlestudy;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.AbstractSingleCall;
import com.calretro.rmisubstitute.param.RmiScriptContext;

public class OwnerMgmtCall extends AbstractSingleCall<Boolean>
{
	private static final long	serialVersionUID	= 1L;

	public static final String CALLNAME = "Single.OwnerMgmtCall";

	public enum Oper
	{
		/**
		 * Set owner of study to Parent
		 */
		TAKE_OWNERSHIP_FROM_PARENT("setowner"),
		/**
		 * Set owner of parent to staged
		 */
		TAKE_OWNERSHIP_FROM_CHILD("setstaged"),
		/**
		 * Remove ownership relation
		 */
		REMOVE_STAGED("removereference"),
		/**
		 * Remove ownership relation
		 */
		REMOVE_OWNER("removesender"),
		/**
		 * Move ownership to other study
		 */
		PASS_OWNERSHIP("passownership"),
		/**
		 * Prepare parent to be owned by a staged child (but don't do it yet)
		 */
		PREPARE_STAGED("setparentstaged");

		String legacyName;

		Oper(String legacyName)
		{
			this.legacyName = legacyName;
		}

		public String getLegacyName()
		{
			return legacyName;
		}

		public static Oper forName(String name)
		{
			if (name == null)
			{
				return null;
			}
			else
			{
				for (Oper oper : Oper.values())
				{
					if (name.equals(oper.name())
						|| name.equals(oper.legacyName))
					{
						return oper;
					}
				}
				return null;
			}
		}
	}

	private final Oper				oper;
	private final String			study;
	private final RmiScriptContext	rsc;

	public OwnerMgmtCall(Oper oper, String study, RmiScriptContext rsc)
	{
		this.oper = oper;
		this.study = study;
		this.rsc = rsc;
	}

	@Override
	public Boolean run(RMIContext context)
		throws Exception
	{
		return RmiSubstituteStub.getPhonebook()
			.studyOwnerMgmt(context, oper, study, rsc);
	}

	@Override
	public String getCallName()
	{
		return CALLNAME;
	}
}
