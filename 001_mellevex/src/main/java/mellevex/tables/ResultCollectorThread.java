package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

/**
 * Generates a result in a thread of its own, for the session of the page asking for it. A result that could not get
 * its rows (e.g. from a device that is down) has none; one whose generation failed with an exception is not collected.
 */
public class ResultCollectorThread extends Thread
{
	private final Result m_result;
	private final IMSession m_session;
	private Result m_collected;

	public ResultCollectorThread(Result result, IMSession session)
	{
		m_result = result;
		m_session = session;
	}

	@Override
	public void run()
	{
		IMSession.setSession(m_session);
		try {
			m_result.generateResult();
			m_result.m_hasResult = true;
			m_collected = m_result;
		} catch (RuntimeException e) {
			Helper.ERRORLOG("ResultCollectorThread", Helper.throwable2String(e));
		}
	}

	/**
	 * @return the result once it is generated (without rows if it could not get them), null if generating it failed
	 */
	public Result getResult()
	{
		return m_collected;
	}
}
