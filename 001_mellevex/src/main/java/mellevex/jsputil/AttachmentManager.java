package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The attachments of studies and orders: the files of $ATTACHMENTS_HOME/&lt;type&gt;/&lt;id&gt;, type "study" or
 * "order".
 */
public class AttachmentManager
{
	/** Where attachments are shown. */
	public enum LOCATION
	{
		PATIENTFOLDER, THUMBNAILPANEL
	}

	/**
	 * @param regId unused: every user sees the same
	 * @return the document types and whether the location shows them, "type=yes|no" separated by ';' (the Doctype
	 *         table)
	 */
	public static String getAccessInfoForDoctypes(String regId, AttachmentManager.LOCATION location)
	{
		StringBuilder sb = new StringBuilder();
		try (ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select ID, " + location.name() + " from Doctype order by ID")) {
			while (rs.next())
				sb.append(sb.length() > 0 ? ";" : "").append(rs.getString(1)).append('=').append(rs.getString(2));
		} catch (SQLException e) {
			Helper.ERRORLOG("AttachmentManager", "The document types could not be read: " + Helper.throwable2String(e));
		}
		return sb.toString();
	}

	/**
	 * Deletes an attachment (a file, or a folder with what it holds); one that is gone already is no error.
	 *
	 * @param path the attachment's path in the folder of the study or order
	 * @throws IMException if it lies outside that folder or cannot be deleted
	 */
	public static void deleteGeneric(String type, String id, String path) throws IMException
	{
		File dir = genericDir(type, id);
		File file = new File(dir, path);
		try {
			if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
				throw new IMException("Attachment '" + path + "' lies outside of " + dir);
		} catch (IOException e) {
			throw new IMException("Attachment '" + path + "' of " + dir + ": " + e.getMessage());
		}
		if (file.isDirectory())
			Helper.removeDirectoryRecursively(file.getPath());
		else
			file.delete();
		if (file.exists())
			throw new IMException("Attachment " + file + " cannot be deleted");
	}

	/**
	 * Removes the attachment folder of a study or order if it holds no files.
	 *
	 * @param force true to remove it with the files it still holds
	 * @return true when the folder is gone (or never was)
	 * @throws IMException if the id names no folder of the type
	 */
	public static boolean deleteEmptyGenericID(String type, String id, boolean force) throws IMException
	{
		File dir = genericDir(type, id);
		if (force)
			Helper.removeDirectoryRecursively(dir.getPath());
		else
			dir.delete();
		return !dir.exists();
	}

	/**
	 * @return the attachment folder of the study or order
	 * @throws IMException if the id is not a plain folder name
	 */
	private static File genericDir(String type, String id) throws IMException
	{
		if (id == null || id.isEmpty() || id.contains("/") || id.contains(File.separator) || id.equals(".") || id.equals(".."))
			throw new IMException("Not an attachment folder: " + type + "/" + id);
		return new File(IMEnvBase.getEnv("ATTACHMENTS_HOME"), type + "/" + id);
	}
}
