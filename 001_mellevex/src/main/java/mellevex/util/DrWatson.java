package mellevex.util;

/**
 * An alert for the operators, raised by a task that fails or keeps failing: its id, severity, flags and message.
 */
public class DrWatson
{
	private final String m_id;
	private final int m_severity;
	private final int m_flags;
	private final String m_message;

	public DrWatson(String id, int severity, int flags, String message)
	{
		m_id = id;
		m_severity = severity;
		m_flags = flags;
		m_message = message;
	}

	@Override
	public String toString()
	{
		// Gives, for example, "DrWatson[id, severity 2, flags 0]: message".
		return "DrWatson[" + m_id + ", severity " + m_severity + ", flags " + m_flags + "]: " + m_message;
	}
}
