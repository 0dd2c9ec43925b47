package mellevex.util;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The state of a study on this device (owner, staged devices, process mode, ...), kept in the file
 * ${DICOM_VAR}/state/&lt;study&gt;.rec.
 */
public class StoreState
{
	private final String m_study;
	private final File m_file;
	private final IMProperties m_state = new IMProperties();

	public StoreState(String study)
	{
		m_study = study;
		m_file = new File(IMEnvBase.getEnv("DICOM_VAR") + "/state/" + study + ".rec");
	}

	/**
	 * Reads the state of the study.
	 *
	 * @return false if the study has no state file
	 * @throws IMException if the state file cannot be read
	 */
	public boolean load() throws IMException
	{
		if (!m_file.exists())
			return false;
		if (!m_file.canRead())
			throw new IMException("Cannot read the state of study " + m_study + ": " + m_file);
		m_state.clear();
		m_state.recRead(m_file.getPath());
		return true;
	}

	/**
	 * @return the attribute, or null if it is not set
	 */
	public String getAttribute(String name)
	{
		return m_state.getProperty(name);
	}

	public String getAttribute(String name, String defaultValue)
	{
		return m_state.getProperty(name, defaultValue);
	}

	/**
	 * @return the devices of the attribute StagedDevices (separated by white space; "NULL" for none)
	 */
	public Set<String> getStagedDevices()
	{
		Set<String> devices = new HashSet<String>();
		StringTokenizer st = new StringTokenizer(m_state.getProperty("StagedDevices", ""));
		while (st.hasMoreTokens())
			devices.add(st.nextToken());
		devices.remove("NULL");
		return devices;
	}
}
