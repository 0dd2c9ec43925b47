package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device tree as this device sees it: itself, from $CONF/self.rec, and its parent (TYPE 'P') and children
 * (TYPE 'C') from the Target table.
 */
public class DotcomConfig
{
	private final DotcomDevice m_self;
	private final Map<String, DotcomDevice> m_devices = new LinkedHashMap<String, DotcomDevice>();

	/**
	 * The whole tree is built from self.rec and the database in one go. Nothing is cached, so each
	 * getConfig reads it all again.
	 */
	private DotcomConfig() throws SQLException
	{
		IMProperties self = readSelf();
		String selfId = self.getProperty("DeviceID");
		String parent = null;
		List<String> children = new ArrayList<String>();
		// Only parent and child rows are read. The order by ID gives m_devices a stable order.
		try (Statement st = IMEnv.getDB().createStatement(); ResultSet rs = st.executeQuery("select * from " + IMEnvBase.getEnv("TARGETTBL")
				+ " where TYPE in ('P','C') order by ID")) {
			while (rs.next()) {
				String id = rs.getString("ID");
				boolean isParent = "P".equals(rs.getString("TYPE"));
				// Should several 'P' rows exist, the last by ID becomes the parent.
				if (isParent)
					parent = id;
				else
					children.add(id);
				// A neighbour's links are as seen from here: a child's parent is this device, the
				// parent's only known child is this device, and a child has no known children.
				// getSubtree therefore stops at the neighbours.
				m_devices.put(id, new DotcomDevice(id, isParent ? null : selfId, isParent ? new String[] { selfId } : new String[0],
						"yes".equals(rs.getString("DBONLY")), "yes".equals(rs.getString("NOOBJECTS")),
						split(rs.getString("LICENSES")), rs.getString("VERSION"), "yes".equals(rs.getString("SCHEDULER"))));
			}
		}
		m_self = new DotcomDevice(selfId, parent, children.toArray(new String[0]), "yes".equals(self.getProperty("DbOnly")),
				"yes".equals(self.getProperty("NoObjectTable")), split(self.getProperty("Licenses")), self.getProperty("Version"),
				"yes".equals(self.getProperty("Scheduler")));
		// Put last, so a target row with this device's own ID is replaced by this device.
		m_devices.put(selfId, m_self);
	}

	private static String[] split(String list)
	{
		// A missing or empty list gives no entries; "".split(",") would give one empty entry.
		return (list == null || list.length() == 0) ? new String[0] : list.split(",");
	}

	private static IMProperties readSelf()
	{
		IMProperties self = new IMProperties();
		self.recRead(IMEnvBase.getEnv("CONF") + "/self.rec");
		return self;
	}

	/**
	 * @return the device tree, read anew
	 */
	public static DotcomConfig getConfig()
	{
		try {
			return new DotcomConfig();
		} catch (SQLException e) {
			// The SQL failure becomes unchecked so that the static getters need not declare it.
			throw new IllegalStateException("Reading the device configuration failed", e);
		}
	}

	/**
	 * @return the ID of this device
	 */
	public String getSelfId()
	{
		return m_self.getId();
	}

	public static String staticReadSelfID()
	{
		// Reads only self.rec, without the database.
		return readSelf().getProperty("DeviceID");
	}

	public static String selfId()
	{
		return staticReadSelfID();
	}

	private DotcomDevice self() throws IMException
	{
		// m_self is built even without a DeviceID; this is where that case is refused.
		if (m_self.getId() == null)
			throw new IMException("No DeviceID in " + IMEnvBase.getEnv("CONF") + "/self.rec");
		return m_self;
	}

	public static DotcomDevice selfDevice() throws IMException
	{
		return getConfig().self();
	}

	public static String selfParent() throws IMException
	{
		return selfDevice().getParent();
	}

	public static String[] selfChildren()
	{
		return getConfig().m_self.getChildren();
	}

	public static boolean isParentDbOnly() throws IMException
	{
		DotcomConfig config = getConfig();
		String parent = config.self().getParent();
		// A device at the top, with no parent, counts as not DB-only.
		return parent != null && config.getDevice(parent).isDbOnly();
	}

	/**
	 * @return true if a device above this one has the order scheduler
	 */
	public boolean hasSchedulerAbove()
	{
		DotcomDevice parent = m_self.getParent() == null ? null : m_devices.get(m_self.getParent());
		return parent != null && parent.hasScheduler();
	}

	public DotcomDevice getDevice(String deviceId)
	{
		return m_devices.get(deviceId);
	}

	/**
	 * @return the neighbour through which the given device is reached: null for this device itself, the device when it
	 *         is a neighbour, else the parent (null at the top)
	 */
	public String getServerNameTowards(String deviceId)
	{
		if (m_self.getId().equals(deviceId))
			return null;
		// A device below a child is not in m_devices, so it is routed to the parent like any other
		// device that is not a neighbour.
		if (m_devices.containsKey(deviceId))
			return deviceId;
		return m_self.getParent();
	}

	/**
	 * @return true if the way from this device to the given device passes a DB-only device (a hub): the neighbour
	 *         towards it, or the device itself when it is a neighbour
	 */
	public boolean isDbOnlyServerOnRouteTo(String deviceId)
	{
		String next = getServerNameTowards(deviceId);
		if (next == null)
			return false;
		DotcomDevice neighbour = m_devices.get(next);
		// No neighbour, as at the top, counts as not DB-only.
		return neighbour != null && neighbour.isDbOnly();
	}

	/**
	 * @return the IDs of the given device and of the devices below it, as far as this device knows them
	 */
	public List<String> getSubtree(String deviceId)
	{
		List<String> subtree = new ArrayList<String>();
		// The given device is always included, even when this device does not know it.
		subtree.add(deviceId);
		DotcomDevice device = m_devices.get(deviceId);
		if (device != null)
			for (String child : device.getChildren())
				subtree.addAll(getSubtree(child));
		return subtree;
	}
}
