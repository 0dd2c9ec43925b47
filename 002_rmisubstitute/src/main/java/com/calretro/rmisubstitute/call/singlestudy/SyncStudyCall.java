/*
 * Carries a Properties set of parameters, a list of event Properties and a script context. On run
 * it hands them, with the context, to the phonebook's doSyncStudy and returns the String that call
 * produces. The call reports itself as sessionless.
 */
package com.calretro.rmisubstitute.call.singlestudy;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.AbstractSingleCall;
import com.calretro.rmisubstitute.param.RmiScriptContext;

import java.util.ArrayList;
import java.util.Properties;

public class SyncStudyCall extends AbstractSingleCall<String>
{
	private static final long				serialVersionUID	= 1L;

	public static final String				CALLNAME			= "Single.SyncStudyCall";

	@Override
	public final String getCallName()
	{
		return CALLNAME;
	}

	private final Properties					m_params;
	private final ArrayList<Properties>		m_events;
	private final RmiScriptContext	m_rsc;

	public SyncStudyCall(Properties params, ArrayList<Properties> events,
			RmiScriptContext rsc)
	{
		m_params = params;
		// The list is kept by reference, not copied, so later changes the caller makes to the same
		// list are visible through this call.
		m_events = events;
		m_rsc = rsc;
	}

	@Override
	public String run(RMIContext context)
		throws Exception
	{
		return RmiSubstituteStub.getPhonebook().doSyncStudy(context, m_params,
				m_events, m_rsc);
	}

	@Override
	public boolean sessionless()
	{
		return (true);
	}
}
