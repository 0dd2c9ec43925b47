package mellevex.jsputil;

import mellevex.imsession.IMSession;

/**
 * The settings of a session's pages.
 */
public class Defs
{
	private final IMSession m_session;

	/**
	 * @param s unused (null at every caller)
	 */
	public Defs(IMSession session, String s)
	{
		m_session = session;
	}

	/**
	 * @return the user whose worklist the session shows: its own
	 */
	public String getFilterUser()
	{
		return m_session.regID;
	}
}
