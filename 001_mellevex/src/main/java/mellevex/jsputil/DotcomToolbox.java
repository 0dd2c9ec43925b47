package mellevex.jsputil;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The device tree as the pages and the remote-call layer ask for it.
 */
public class DotcomToolbox
{
	/**
	 * @return the Target row of the neighbour device whose host is the address a request came from, or null if
	 *         the device is no neighbour or has another address
	 */
	public static Properties checkIPAddress(String requestHost, String deviceId) throws SQLException
	{
		// Only rows of TYPE 'P' or 'C' count, and no other type of Target row is ever returned.
		PreparedStatement ps = IMEnv.getDB().prepareStatement("select * from " + IMEnvBase.getEnv("TARGETTBL")
				+ " where ID=? and TYPE in ('P','C')");
		ps.setString(1, deviceId);
		ResultSet rs = ps.executeQuery();
		try {
			// A device without a Target row, or whose HOST does not resolve to the request's
			// address, gives null.
			if (!rs.next() || !sameAddress(rs.getString("HOST"), requestHost))
				return null;
			Properties row = new Properties();
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++)
				if (rs.getString(i) != null)
					row.setProperty(md.getColumnLabel(i), rs.getString(i));
			return row;
		} finally {
			rs.close();
			ps.close();
		}
	}

	private static boolean sameAddress(String host, String address)
	{
		try {
			// Each address the HOST name resolves to is compared as text with the request's
			// address. A name that cannot be resolved is never a match.
			for (InetAddress a : InetAddress.getAllByName(host))
				if (a.getHostAddress().equals(address))
					return true;
		} catch (java.net.UnknownHostException e) {
		}
		return false;
	}

	public static String getParentID()
	{
		return DotcomConfig.getConfig().getDevice(DotcomConfig.selfId()).getParent();
	}

	public static boolean amIDBOnly()
	{
		return DotcomConfig.getConfig().getDevice(DotcomConfig.selfId()).isDbOnly();
	}

	/**
	 * Passes the ownership of a study, which a child of this device took, on up the tree: the parent is asked (by a
	 * SET_STUDY_PROPERTY task) to make this device the study's owner in turn.
	 *
	 * @param session unused (null at every caller)
	 */
	public static void setParentStaged(IMSession session, String study)
	{
		String parent = getParentID();
		// A device without a parent does nothing. The study ID is put between double quotes in the
		// task's command line.
		if (parent != null)
			new IMScriptContext().createChildTask("SET_STUDY_PROPERTY", Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME"))
					+ ".SetStudyPrp -s \"" + study + "\" -o setparentstaged -H " + parent, "class");
	}

	public static String[] getChildren()
	{
		return DotcomConfig.selfChildren();
	}
}
