package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The folders of studies (a study copied into a folder has it in its FOLDER field), kept in the Folder table.
 */
public class FolderToolbox
{
	/**
	 * Creates the folder unless it exists; the session's user is its creator.
	 */
	public static void createFolder(IMSession session, String folderName, boolean visible) throws SQLException
	{
		PreparedStatement ps = IMEnv.getDB().prepareStatement("insert ignore into Folder (NAME, CREATOR, VISIBLE) values (?, ?, ?)");
		ps.setString(1, folderName);
		ps.setString(2, session == null ? IMSession.SYSTEMUSERID : session.getRegID());
		ps.setString(3, visible ? "yes" : "no");
		ps.executeUpdate();
	}
}
