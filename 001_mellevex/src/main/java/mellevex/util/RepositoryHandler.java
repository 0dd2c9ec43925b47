package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;

/**
 * The repositories of the device: a repository structure is a folder (named by the structure string) holding a
 * folder for each resource, e.g. a study.
 */
public class RepositoryHandler
{
	/** The repository of the studies' data: a folder per study. */
	public static final String DATA = IMEnvBase.getEnv("DATA_REPOSITORY");
	/** The repository of the studies' cached files. */
	public static final String CACHE = IMEnvBase.getEnv("CACHE_REPOSITORY");
	/** The repository of the studies' processed files. */
	public static final String PROCESSED = IMEnvBase.getEnv("PROCESSED_REPOSITORY");

	/**
	 * @return the path of the resource in the structure, or null if it does not exist
	 */
	public static String getLocation(String structure, String staticPart)
	{
		File location = new File(structure, staticPart);
		return location.exists() ? location.getPath() : null;
	}

	/**
	 * Creates the folder of the resource in the structure (with the structure's folder if needed).
	 *
	 * @param mustCreate the folder must not exist yet
	 * @return the path of the folder, or null if it could not be created (or, with mustCreate, existed already)
	 */
	public static String createLocation(String structure, String staticPart, boolean mustCreate)
	{
		File location = new File(structure, staticPart);
		boolean created = location.mkdirs();
		if (!location.isDirectory() || (mustCreate && !created))
			return null;
		return location.getPath();
	}

	/**
	 * Creates the folder of the study in the structure unless it exists.
	 *
	 * @param mustCreate the folder must not exist yet (logged if it did)
	 */
	public static void createDirectory(String structure, String study, boolean mustCreate)
	{
		if (createLocation(structure, study, mustCreate) == null)
			Helper.ERRORLOG("RepositoryHandler", "The folder of " + study + " in " + structure + " could not be created");
	}

	/**
	 * Deletes the resource (a file or folder tree) from the structure.
	 *
	 * @return 0 if the resource is gone, 1 if it could not be deleted
	 */
	public static int removeResource(String structure, String resourcePart)
	{
		File location = new File(structure, resourcePart);
		if (location.exists())
			Helper.removeDirectoryRecursively(location.getPath());
		return location.exists() ? 1 : 0;
	}
}
