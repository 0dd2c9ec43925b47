package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.Map;

/**
 * An entry of the operation log: a level, an action and fields, written as one line to a Syslog.
 */
public class OperLogEntry
{
	public enum LEVEL
	{
		OTHER, OBJECT, SERIES, STUDY
	}

	public enum FIELD
	{
		USER, OTHER_SID, OTHER_IP, OTHER_WSID, MESSAGE, FNAME, STUDY, PNAME, MODALITY, HOST, SIZE, MAINST, DERIVED, PID,
		ACCNO, STUDYDATE, INSTITUTION, STUDYDESCR, STATUS, CHANGES, PARTIAL, MOVETARGET
	}

	private LEVEL m_level;
	private final String m_action;
	private final Map<FIELD, String> m_fields = new EnumMap<FIELD, String>(FIELD.class);

	public OperLogEntry(OperLogEntry.LEVEL level, String action)
	{
		m_level = level;
		m_action = action;
	}

	public void setLevel(OperLogEntry.LEVEL level)
	{
		m_level = level;
	}

	public void setField(OperLogEntry.FIELD field, String value)
	{
		m_fields.put(field, value);
	}

	/**
	 * Sets the patient and study fields from the study's row.
	 *
	 * @param session unused: the row is the device's, whoever asks
	 */
	public void setBasicStudyFields(IMSession session, String study)
	{
		try {
			PreparedStatement ps = IMEnv.getDB().prepareStatement("select PNAME, PID, ACCNO, MODALITY, THEDATE, INSTNAME, STYDESCR from "
					+ IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
			ps.setString(1, study);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					FIELD[] fields = { FIELD.PNAME, FIELD.PID, FIELD.ACCNO, FIELD.MODALITY, FIELD.STUDYDATE, FIELD.INSTITUTION, FIELD.STUDYDESCR };
					for (int i = 0; i < fields.length; i++)
						setField(fields[i], rs.getString(i + 1));
				}
			}
		} catch (SQLException e) {
			Helper.ERRORLOG("OperLogEntry", "The study fields of " + study + " could not be read: " + Helper.throwable2String(e));
		}
	}

	/**
	 * Writes the entry to the operation log facility (LOG_OPER_FACILITY) as the program name.
	 *
	 * @param option the openlog options (none are used)
	 */
	public void log(String name, int option, int priority)
	{
		log(new Syslog(name, option, IMEnvBase.getEnv("LOG_OPER_FACILITY")), priority);
	}

	/**
	 * Writes "LEVEL action FIELD=value ..." with the fields set, in the order of FIELD.
	 */
	public void log(Syslog syslog, int priority)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(m_level).append(' ').append(m_action);
		for (Map.Entry<FIELD, String> field : m_fields.entrySet())
			sb.append(' ').append(field.getKey()).append('=').append(field.getValue());
		syslog.syslog(priority, sb.toString());
	}
}
