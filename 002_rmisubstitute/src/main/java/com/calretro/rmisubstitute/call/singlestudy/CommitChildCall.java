/*
 * Captures a study, object and transaction identifier at construction and, when run, passes all
 * three with the context to the phonebook's commitChild, returning its Boolean.
 */
package com.calretro.rmisubstitute.call.singlestudy;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.AbstractSingleCall;

public class CommitChildCall
	extends AbstractSingleCall<Boolean>
{
	private static final long	serialVersionUID	= 1L;

	public static final String CALLNAME = "Single.CommitChildCall";

	private final String		study;
	private final String		object;
	private final String		transaction;

	public CommitChildCall(String study, String object, String transaction)
	{
		this.study = study;
		this.object = object;
		this.transaction = transaction;
	}

	@Override
	public Boolean run(RMIContext context)
		throws Exception
	{
		// Arguments keep the constructor's order, study then object then transaction; all three
		// are String, so a swap would still compile.
		return (RmiSubstituteStub.getPhonebook().commitChild(context, study,
				object, transaction));
	}

	@Override
	public String getCallName()
	{
		return (CALLNAME);
	}
}
