package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The devices that this device talks to, as its Target table knows them.
 */
public class DicomToolbox
{
	/** How a device stands to this one in the device tree. */
	public enum DeviceType
	{
		PARENT, CHILD
	}

	/**
	 * @return the device's type, or null if it is no neighbour of this device
	 */
	public static DeviceType getType(String deviceId) throws SQLException
	{
		PreparedStatement ps = IMEnv.getDB().prepareStatement("select TYPE from " + IMEnvBase.getEnv("TARGETTBL")
				+ " where ID=? and TYPE in ('P','C')");
		ps.setString(1, deviceId);
		try (ResultSet rs = ps.executeQuery()) {
			if (!rs.next())
				return null;
			return "P".equals(rs.getString(1)) ? DeviceType.PARENT : DeviceType.CHILD;
		}
	}

	/**
	 * @return "https" if the device is reached securely (its Target row's PROTOCOL is S), else "http"
	 */
	public static String getDefaultRedirProtocol(String deviceId) throws SQLException
	{
		PreparedStatement ps = IMEnv.getDB().prepareStatement("select PROTOCOL from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?");
		ps.setString(1, deviceId);
		try (ResultSet rs = ps.executeQuery()) {
			return rs.next() && "S".equals(rs.getString(1)) ? "https" : "http";
		}
	}
}
