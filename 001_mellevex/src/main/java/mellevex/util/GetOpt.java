package mellevex.util;

/**
 * Classic getopt over a task's arguments: the option string names the option letters, a letter followed by ':'
 * takes an argument ("-f file" or "-ffile"). Options end at the first word that is not one, or after "--".
 */
public class GetOpt
{
	private final String[] m_args;
	private final String m_optString;
	private int m_index;
	private int m_pos;
	private String m_argument;
	private int m_error;

	public GetOpt(String[] args, String optString)
	{
		m_args = args;
		m_optString = optString;
	}

	/**
	 * @return the next option letter, "?" for an unknown option or a missing argument, or null after the last option
	 */
	public String getNextOption()
	{
		m_argument = null;
		if (m_pos == 0) {
			if (m_index >= m_args.length || !m_args[m_index].startsWith("-") || m_args[m_index].length() == 1)
				return null;
			if ("--".equals(m_args[m_index])) {
				m_index++;
				return null;
			}
			m_pos = 1;
		}
		String arg = m_args[m_index];
		char option = arg.charAt(m_pos++);
		int at = option == ':' ? -1 : m_optString.indexOf(option);
		String result = String.valueOf(option);
		if (at < 0) {
			m_error = option;
			result = "?";
		} else if (at + 1 < m_optString.length() && m_optString.charAt(at + 1) == ':') {
			if (m_pos < arg.length()) {
				m_argument = arg.substring(m_pos);
			} else if (m_index + 1 < m_args.length) {
				m_argument = m_args[++m_index];
			} else {
				m_error = option;
				result = "?";
			}
			m_pos = arg.length();
		}
		if (m_pos >= arg.length()) {
			m_index++;
			m_pos = 0;
		}
		return result;
	}

	/**
	 * @return the argument of the current option, or null when it takes none
	 */
	public String getArgument()
	{
		return m_argument;
	}

	/**
	 * @return 0, or the letter of the last unknown option or option missing its argument
	 */
	public int getError()
	{
		return m_error;
	}
}
