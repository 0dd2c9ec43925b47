/*
 * Wraps a Properties object as given; the package-private constructor limits creation to
 * mellevex.util classes.
 */
package mellevex.util;

import java.util.Properties;

/**
 * A configuration read by an IMPropsConfigReader.
 */
public class IMPropsConfiguration
{
	private final Properties m_properties;

	IMPropsConfiguration(Properties properties)
	{
		m_properties = properties;
	}

	public Properties getProperties()
	{
		return m_properties;
	}
}
