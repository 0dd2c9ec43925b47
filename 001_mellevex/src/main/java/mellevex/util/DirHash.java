package mellevex.util;

/**
 * The hashed place of a study in a folder tree: a subfolder named by the last two characters of the study's UID,
 * then the study, so that no folder holds too many studies.
 */
public class DirHash
{
	/**
	 * @return "xx/&lt;study&gt;/", xx being the last two characters of the study
	 */
	public static String getHashed(String study)
	{
		return study.substring(Math.max(0, study.length() - 2)) + "/" + study + "/";
	}
}
