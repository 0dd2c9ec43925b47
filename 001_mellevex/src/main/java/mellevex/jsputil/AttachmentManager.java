package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The attachments of studies and orders.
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
}
