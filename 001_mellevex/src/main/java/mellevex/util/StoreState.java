package mellevex.util;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The state of a study on this device (owner, staged devices, process mode, ...), kept in the file
 * ${DICOM_VAR}/state/&lt;study&gt;.rec. StudyOwner is "yes" where this device owns the study, else OwnerDevice names
 * the device that does ("NULL" for none); StagedDevices are the other devices of the tree that hold it.
 */
public class StoreState
{
	private final String m_study;
	private final File m_file;
	private final IMProperties m_state = new IMProperties();
	private int m_mode = 1;

	/** The options of modify that set an attribute to their value. */
	private static final Map<String, String> ATTRIBUTES = new HashMap<String, String>();
	static {
		ATTRIBUTES.put("--processmode", "ProcessMode");
		ATTRIBUTES.put("--retrieved", "Retrieved");
		ATTRIBUTES.put("--dontedit", "DontEdit");
		ATTRIBUTES.put("--source", "SourceDevice");
		ATTRIBUTES.put("--archive", "ArchiveDevice");
		ATTRIBUTES.put("--derived", "Derived");
		ATTRIBUTES.put("--stagestate", "StageState");
	}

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
	 * @param mode 0: the next modify makes the state anew from its changes alone; else it changes the state as its
	 *        file holds it
	 */
	public void setMode(int mode)
	{
		m_mode = mode;
	}

	/**
	 * Applies the changes, pairs of an option and its value, in their order and writes the state:
	 * --owner yes|no (this device owns the study; "yes" clears OwnerDevice), --setowner D (D owns it, D is no longer
	 * staged), --setstaged D (D holds it as a staged copy, no longer as its owner), --removedevice D (D holds it no
	 * longer), --processmode, --retrieved, --dontedit, --source, --archive, --derived and --stagestate (the
	 * attributes ProcessMode, Retrieved, DontEdit, SourceDevice, ArchiveDevice, Derived and StageState).
	 *
	 * @return true when the state was written
	 * @throws IMException for an unknown option, an option without its value, or a state that cannot be written
	 */
	public boolean modify(Vector<String> changes) throws IMException
	{
		if (m_mode == 0)
			m_state.clear();
		else
			load();
		for (int i = 0; i < changes.size(); i += 2) {
			String option = changes.get(i);
			if (i + 1 >= changes.size())
				throw new IMException("Missing value of " + option + " for the state of study " + m_study);
			String value = changes.get(i + 1);
			Set<String> staged = getStagedDevices();
			switch (option) {
			case "--owner":
				m_state.setProperty("StudyOwner", value);
				if ("yes".equals(value))
					m_state.setProperty("OwnerDevice", "NULL");
				break;
			case "--setowner":
				m_state.setProperty("StudyOwner", "no");
				m_state.setProperty("OwnerDevice", value);
				staged.remove(value);
				break;
			case "--setstaged":
				staged.add(value);
				if (value.equals(m_state.getProperty("OwnerDevice")))
					m_state.setProperty("OwnerDevice", "NULL");
				break;
			case "--removedevice":
				staged.remove(value);
				if (value.equals(m_state.getProperty("OwnerDevice")))
					m_state.setProperty("OwnerDevice", "NULL");
				break;
			default:
				String attribute = ATTRIBUTES.get(option);
				if (attribute == null)
					throw new IMException("Unknown option " + option + " for the state of study " + m_study);
				m_state.setProperty(attribute, value);
			}
			m_state.setProperty("StagedDevices", staged.isEmpty() ? "NULL" : String.join(" ", new TreeSet<String>(staged)));
		}
		if (!m_state.recWrite(m_file.getPath()))
			throw new IMException("Cannot write the state of study " + m_study + ": " + m_file);
		return true;
	}

	private File lockFile()
	{
		return new File(m_file.getPath() + ".lock");
	}

	/**
	 * Marks the state as being changed by one holder.
	 *
	 * @return false if it is marked already
	 */
	public boolean lock() throws IOException
	{
		m_file.getParentFile().mkdirs();
		return lockFile().createNewFile();
	}

	public void unlock()
	{
		lockFile().delete();
	}

	/**
	 * Keeps a copy of the state's file, for restore.
	 */
	public void backup() throws IMException
	{
		try {
			Files.copy(m_file.toPath(), new File(m_file.getPath() + ".bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new IMException("Cannot back up the state of study " + m_study + ": " + e);
		}
	}

	/**
	 * Puts back the state kept by backup and reads it.
	 */
	public void restore()
	{
		try {
			Files.move(new File(m_file.getPath() + ".bak").toPath(), m_file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			load();
		} catch (IOException | IMException e) {
			Helper.ERRORLOG("StoreState", "Cannot restore the state of study " + m_study + ": " + e);
		}
	}

	/**
	 * @return the owner device, or null if there is none
	 */
	public String getOwnerDevice()
	{
		String owner = m_state.getProperty("OwnerDevice");
		return "NULL".equals(owner) ? null : owner;
	}

	/**
	 * @return the other devices that hold the study: its owner device and the staged devices
	 */
	public String[] getDotcomDevices()
	{
		Set<String> devices = new TreeSet<String>(getStagedDevices());
		if (getOwnerDevice() != null)
			devices.add(getOwnerDevice());
		return devices.toArray(new String[0]);
	}

	public String getArchiveDevice()
	{
		return m_state.getProperty("ArchiveDevice");
	}

	/**
	 * @return the server that archives the study (its ArchiveDevice, "@TOP" for the top of the tree), or null if none
	 *         is set
	 */
	public String getArchiveServer()
	{
		String server = getArchiveDevice();
		return server == null || "NULL".equals(server) || server.length() == 0 ? null : server;
	}

	/**
	 * @param orSelf answer the study itself when it is no shortcut
	 * @return the study that this study is a shortcut of
	 */
	public String getSourceStudy(boolean orSelf)
	{
		String source = m_state.getProperty("SourceStudy");
		return source == null && orSelf ? m_study : source;
	}

	/**
	 * The top of a study is its archive device (ArchiveDevice), else the top of the device tree.
	 *
	 * @return the neighbour of self on the way to the top of the study, or null at the top
	 */
	public String getNextToStudyTop(DotcomDevice self)
	{
		String top = getArchiveDevice();
		if (self.getId().equals(top))
			return null;
		if (top != null)
			for (String child : self.getChildren())
				if (DotcomConfig.getConfig().getSubtree(child).contains(top))
					return child;
		return self.getParent();
	}

	/**
	 * Makes the "child_" references of the study (STUDYDIR) match its devices: each neighbour holding the study has
	 * one, except the neighbour on the way to the study's top.
	 */
	public void fixChildReferences() throws IMException, IOException
	{
		DotcomDevice self = DotcomConfig.selfDevice();
		String next = getNextToStudyTop(self);
		ReferenceCounter rc = new ReferenceCounter("STUDYDIR", m_study);
		rc.load();
		Vector<String> insert = new Vector<String>();
		Set<String> delete = new HashSet<String>();
		for (String device : getDotcomDevices()) {
			if (device.equals(next))
				delete.add("child_" + device);
			else if ((self.isChild(device) || self.isParent(device)) && !rc.containsReferrer("child_" + device))
				insert.add("child_" + device);
		}
		if (!rc.batch(null, insert, delete, null))
			throw new IMException("Cannot fix the child references of study " + m_study);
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
