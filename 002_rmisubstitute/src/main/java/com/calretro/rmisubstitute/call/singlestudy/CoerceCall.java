/*
 * Wraps a Properties bag of parameters in a call object. Its run hands them, with the caller's
 * context, to the phonebook's doCoerce and returns its Boolean answer, and the call reports itself
 * as sessionless.
 */
package com.calretro.rmisubstitute.call.singlestudy;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.AbstractSingleCall;

import java.util.Properties;

public class CoerceCall
	extends AbstractSingleCall<Boolean>
{
	private static final long	serialVersionUID	= 1L;

	public static final String CALLNAME = "Single.CoerceCall";

	@Override
	public final String getCallName()
	{
		return CALLNAME;
	}

	private final Properties	m_params;

	public CoerceCall(Properties params)
	{
		m_params = params;
	}

	@Override
	public Boolean run(RMIContext context)
		throws Exception
	{
		return (RmiSubstituteStub.getPhonebook().doCoerce(context, m_params));
	}

	@Override
	public boolean sessionless()
	{
		return (true);
	}
}
