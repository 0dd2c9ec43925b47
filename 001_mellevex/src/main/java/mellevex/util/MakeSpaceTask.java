package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;

/**
 * Keeps space free on the device's disks.
 */
public class MakeSpaceTask
{
	private static final String[] REPOSITORIES = { "DATA_REPOSITORY" };

	/**
	 * @return for each repository (its variable name), its folder with the space of its file system in bytes:
	 *         TotalSpace, UsableSpace and FreeSpace
	 */
	public static HashMap<String, HashMap<String, Properties>> parseDiskInfo()
	{
		HashMap<String, HashMap<String, Properties>> info = new HashMap<String, HashMap<String, Properties>>();
		for (String name : REPOSITORIES) {
			String path = IMEnvBase.getEnv(name);
			if (path == null)
				continue;
			File dir = new File(path);
			Properties space = new Properties();
			space.setProperty("TotalSpace", String.valueOf(dir.getTotalSpace()));
			space.setProperty("UsableSpace", String.valueOf(dir.getUsableSpace()));
			space.setProperty("FreeSpace", String.valueOf(dir.getFreeSpace()));
			HashMap<String, Properties> dirs = new HashMap<String, Properties>();
			dirs.put(dir.getAbsolutePath(), space);
			info.put(name, dirs);
		}
		return info;
	}
}
