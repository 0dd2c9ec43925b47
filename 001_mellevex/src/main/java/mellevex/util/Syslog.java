package mellevex.util;

/**
 * A logger in the manner of syslog: each line names the facility, the priority (0 emergency .. 7 debug) and the
 * program, and goes with a timestamp to System.err.
 */
public class Syslog
{
	private final String m_name;
	private final String m_facility;

	/**
	 * @param name the program named on each line
	 * @param option the openlog options (none are used)
	 * @param facility e.g. "local0"
	 */
	public Syslog(String name, int option, String facility)
	{
		m_name = name;
		m_facility = facility;
	}

	public void syslog(int priority, String msg)
	{
		System.err.println(Helper.getTimeDate() + " " + m_facility + "." + priority + " " + m_name + ": " + msg);
	}

	public static void debugLog(String where, String msg)
	{
		Helper.DEBUG(where, msg);
	}

	/**
	 * @return the value in double quotes, with backslashes and double quotes in it escaped
	 */
	public static String logValue(String value)
	{
		if (value == null)
			return "\"\"";
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
