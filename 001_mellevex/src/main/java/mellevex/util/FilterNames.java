package mellevex.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files whose names start with a pattern (mode 1) or else hold it.
 */
public class FilterNames implements FilenameFilter
{
	private final String m_pattern;
	private final int m_mode;

	public FilterNames(String pattern, int mode)
	{
		m_pattern = pattern;
		m_mode = mode;
	}

	@Override
	public boolean accept(File dir, String name)
	{
		return m_mode == 1 ? name.startsWith(m_pattern) : name.contains(m_pattern);
	}
}
