package mellevex.util;

import java.io.File;

/**
 * A configuration file that is read again when it changes: the first of its two places that exists (the device's
 * own, else the default one).
 */
public class IMPropsConfigReader
{
	private final String[] m_files;
	private String m_loadedFile;
	private long m_loadedTime;
	private IMPropsConfiguration m_configuration = new IMPropsConfiguration(new IMProperties());

	public IMPropsConfigReader(String ownFile, String defaultFile)
	{
		m_files = new String[] { ownFile, defaultFile };
	}

	/**
	 * Reads the configuration if it changed since it was read.
	 *
	 * @return 1 if it was read anew, 0 if it is unchanged, -1 if neither file exists (the configuration is empty)
	 */
	public synchronized int checkAndLoad()
	{
		for (String fileName : m_files) {
			File file = new File(fileName);
			if (!file.exists())
				continue;
			if (fileName.equals(m_loadedFile) && file.lastModified() == m_loadedTime)
				return 0;
			IMProperties props = new IMProperties();
			props.recRead(fileName);
			m_configuration = new IMPropsConfiguration(props);
			m_loadedFile = fileName;
			m_loadedTime = file.lastModified();
			return 1;
		}
		if (m_loadedFile != null)
			m_configuration = new IMPropsConfiguration(new IMProperties());
		m_loadedFile = null;
		return -1;
	}

	public synchronized IMPropsConfiguration getConfiguration()
	{
		return m_configuration;
	}
}
