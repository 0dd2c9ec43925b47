package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A study that a session asks to open, with the key it was given for it (IMKey.genStudyKey).
 */
public class Check
{
	private final String m_study;
	private final String m_key;

	public Check(String study, String key)
	{
		m_study = study;
		m_key = key;
	}

	public String getStudy()
	{
		return m_study;
	}

	public String getKey()
	{
		return m_key;
	}

	/**
	 * A session may open a study of this device whose key it holds, or that its worklist shows (leniently: any study of
	 * this device).
	 *
	 * @return why the session may not open the study, or null if it may
	 */
	public String hasAccess(IMSession session, WorklistResult wr, boolean lenientCheck)
	{
		try {
			PreparedStatement ps = IMEnv.getDB().prepareStatement("select 1 from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
			ps.setString(1, m_study);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return "The study " + m_study + " does not exist.";
			}
		} catch (SQLException e) {
			return "The study " + m_study + " could not be read: " + e.getMessage();
		}
		if (lenientCheck || m_key != null && m_key.equals(IMKey.genStudyKey(m_study, session._sid)))
			return null;
		wr.reset();
		while (wr.next())
			if (m_study.equals(wr.getValue("SYUI", "")))
				return null;
		return "You may not open the study " + m_study + ".";
	}

	/**
	 * @return why the session may not open studies the way it asks (transcribing or editing their reports needs the
	 *         right R or G), or null if it may
	 */
	public static String checkRights(IMSession session, boolean transcribeOnly, boolean editReportOnly)
	{
		if (session.regID == null)
			return "You are not signed on.";
		if ((transcribeOnly || editReportOnly) && !session.hasRight("RG"))
			return "You may not " + (transcribeOnly ? "transcribe" : "edit") + " reports.";
		return null;
	}
}
