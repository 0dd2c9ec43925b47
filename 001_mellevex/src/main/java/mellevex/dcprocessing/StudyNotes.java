package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

/**
 * The notes that users wrote about a study (the Studynote table).
 */
public class StudyNotes
{
	/** A note: its text, author and time. */
	public static class Note
	{
		private final String m_id;
		private final String m_text;
		private final Date m_timestamp;
		private final String m_userId;
		private final String m_userName;

		Note(String id, String text, Date timestamp, String userId, String userName)
		{
			m_id = id;
			m_text = text;
			m_timestamp = timestamp;
			m_userId = userId;
			m_userName = userName;
		}

		public String getId()
		{
			return m_id;
		}

		public String getText()
		{
			return m_text;
		}

		public Date getTimestamp()
		{
			return m_timestamp;
		}

		public String getUserId()
		{
			return m_userId;
		}

		/**
		 * @return the author's name in the Access table, or null
		 */
		public String getUserName()
		{
			return m_userName;
		}
	}

	/**
	 * @return the study's notes, oldest first
	 */
	public static Vector<Note> getNotes(String study) throws SQLException
	{
		PreparedStatement ps = IMEnv.getDB().prepareStatement("select n.ID, n.TEXT, n.NOTETIME, n.USERID, a.NAME from Studynote n left join "
				+ IMEnvBase.getEnv("ACCESSTBL") + " a on a.ID=n.USERID where n.STYIUID=? order by n.NOTETIME, n.ID");
		ps.setString(1, study);
		Vector<Note> notes = new Vector<Note>();
		try (ResultSet rs = ps.executeQuery()) {
			while (rs.next())
				notes.add(new Note(rs.getString(1), rs.getString(2), rs.getTimestamp(3), rs.getString(4), rs.getString(5)));
		}
		return notes;
	}
}
