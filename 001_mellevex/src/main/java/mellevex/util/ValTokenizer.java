package mellevex.util;

/**
 * Splits a text at a separator character; unlike StringTokenizer it keeps empty tokens.
 */
public class ValTokenizer
{
	private final String m_text;
	private final char m_separator;
	private int m_pos;

	public ValTokenizer(String s, char separator)
	{
		m_text = s;
		m_separator = separator;
	}

	public boolean hasMoreTokens()
	{
		return m_pos <= m_text.length() && !(m_pos == m_text.length() && m_pos > 0 && m_text.charAt(m_pos - 1) == m_separator);
	}

	public String nextToken()
	{
		int end = m_text.indexOf(m_separator, m_pos);
		if (end < 0)
			end = m_text.length();
		String token = m_text.substring(m_pos, end);
		m_pos = end + 1;
		return token;
	}
}
