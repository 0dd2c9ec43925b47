package mellevex.util;

import java.util.EnumMap;
import java.util.Map;

/**
 * An entry of the operation log: a level, an action and fields, written as one line to a Syslog.
 */
public class OperLogEntry
{
	public enum LEVEL
	{
		OTHER, OBJECT, STUDY
	}

	public enum FIELD
	{
		USER, OTHER_SID, OTHER_IP, OTHER_WSID, MESSAGE, FNAME, STUDY, PNAME, MODALITY, HOST, SIZE, MAINST, DERIVED, PID,
		ACCNO, STUDYDATE, INSTITUTION, STUDYDESCR, STATUS
	}

	private final LEVEL m_level;
	private final String m_action;
	private final Map<FIELD, String> m_fields = new EnumMap<FIELD, String>(FIELD.class);

	public OperLogEntry(OperLogEntry.LEVEL level, String action)
	{
		m_level = level;
		m_action = action;
	}

	public void setField(OperLogEntry.FIELD field, String value)
	{
		m_fields.put(field, value);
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
