package mellevex.util;

import mellevex.imsession.IMEnvBase;

/**
 * The preferences of a user (e.g. language), kept in the file $CONF/users/&lt;regId&gt;.rec.
 */
public class UserPreferences
{
	private final String m_fileName;
	private final IMProperties m_prefs = new IMProperties();

	public UserPreferences(String regId)
	{
		m_fileName = IMEnvBase.getEnv("CONF") + "/users/" + regId + ".rec";
	}

	/**
	 * Reads the user's preferences file; a missing file means no preferences.
	 */
	public void load()
	{
		m_prefs.clear();
		m_prefs.recRead(m_fileName);
	}

	/**
	 * @throws IllegalArgumentException if the user has no such preference
	 */
	public String getPreference(String name)
	{
		String value = m_prefs.getProperty(name);
		if (value == null)
			throw new IllegalArgumentException("No preference " + name + " in " + m_fileName);
		return value;
	}
}
