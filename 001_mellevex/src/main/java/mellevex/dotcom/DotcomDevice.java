package mellevex.dotcom;

import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

/**
 * A device of the device tree as this device knows it: its neighbours, flags and licences.
 */
public class DotcomDevice
{
	private final String m_id;
	private final String m_parent;
	private final String[] m_children;
	private final boolean m_dbOnly;
	private final boolean m_noObjectTable;
	private final String[] m_licenses;
	private final String m_version;
	private final boolean m_scheduler;

	DotcomDevice(String id, String parent, String[] children, boolean dbOnly, boolean noObjectTable, String[] licenses, String version,
			boolean scheduler)
	{
		m_scheduler = scheduler;
		m_id = id;
		m_parent = parent;
		m_children = children;
		m_dbOnly = dbOnly;
		m_noObjectTable = noObjectTable;
		m_licenses = licenses;
		m_version = version;
	}

	public String getId()
	{
		return m_id;
	}

	public String getParent()
	{
		return m_parent;
	}

	public String[] getChildren()
	{
		return m_children;
	}

	public boolean isDbOnly()
	{
		return m_dbOnly;
	}

	public boolean isNoObjectTable()
	{
		return m_noObjectTable;
	}

	public boolean isChild(String deviceId)
	{
		for (String child : m_children)
			if (child.equals(deviceId))
				return true;
		return false;
	}

	public boolean isParent(String deviceId)
	{
		return deviceId != null && deviceId.equals(m_parent);
	}

	/**
	 * @return true if the device has the order scheduler
	 */
	public boolean hasScheduler()
	{
		return m_scheduler;
	}

	/**
	 * @return true when more than one cluster (a child and the devices below it) hangs below the device
	 */
	public boolean hasMultipleClusters()
	{
		return m_children.length > 1;
	}

	/**
	 * @return the archive settings of this device ($CONF/archive.rec: Archive no, yes or readonly); null for another
	 *         device, whose settings this device does not hold
	 */
	public IMProperties getArchiveSettings()
	{
		return settings("archive.rec");
	}

	/**
	 * @return the limits of this device ($CONF/limits.rec: NO_DELETE, true when studies are kept); null for another
	 *         device
	 */
	public IMProperties getLimitSettings()
	{
		return settings("limits.rec");
	}

	private IMProperties settings(String fileName)
	{
		if (!m_id.equals(DotcomConfig.selfId()))
			return null;
		IMProperties settings = new IMProperties();
		settings.recRead(IMEnvBase.getEnv("CONF") + "/" + fileName);
		return settings;
	}

	public String[] getLicenses()
	{
		return m_licenses;
	}

	/**
	 * @return the numbers of the device's version ("4.2.1" gives 4, 2, 1); none if the version is not known
	 */
	public int[] getVersionParts()
	{
		if (m_version == null || m_version.length() == 0)
			return new int[0];
		String[] parts = m_version.split("\\.");
		int[] ret = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			ret[i] = Integer.parseInt(parts[i].trim());
		return ret;
	}
}
