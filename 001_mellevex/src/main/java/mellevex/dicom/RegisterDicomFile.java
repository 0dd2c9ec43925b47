package mellevex.dicom;

import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

/**
 * The registration of a study's DICOM files on this device.
 */
public class RegisterDicomFile
{
	/**
	 * @return the user who sent the study, as the first line of its file .info/user holds it, else defaultUser
	 */
	public static String checkAndReadUserFile(String study, String defaultUser)
	{
		String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
		String user = dir == null ? null : Helper.readTextFile(dir + "/.info/user");
		return user == null || user.trim().length() == 0 ? defaultUser : user.trim().split("\\R")[0];
	}
}
