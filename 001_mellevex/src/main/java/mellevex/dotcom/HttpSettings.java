/*
 * Works out the scheme, host and port for reaching a device over HTTP and builds URLs from them.
 * The constructor uses the local Jetty port for this device, or else looks the device up among the
 * Target rows of type P or C. The getters and createURL only read the values it fixes.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.http.IMProxy;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * How a device is reached over HTTP: this device on the loopback address and its Jetty port, a neighbour as its
 * Target row says.
 */
public class HttpSettings
{
	private final String m_scheme;
	private final String m_host;
	private final int m_port;

	public HttpSettings(String deviceId) throws SQLException, IMException
	{
		if (deviceId != null && deviceId.equals(DotcomConfig.selfId())) {
			m_scheme = "http";
			m_host = "127.0.0.1";
			m_port = Integer.parseInt(IMEnvBase.getEnv("JETTY_PORT"));
			return;
		}
		PreparedStatement ps = IMEnv.getDB().prepareStatement("select HOST, PORT, PROTOCOL from " + IMEnvBase.getEnv("TARGETTBL")
				+ " where ID=? and TYPE in ('P','C')");
		ps.setString(1, deviceId);
		ResultSet rs = ps.executeQuery();
		// No matching row, which includes a null deviceId, raises IMException; if several rows
		// match, only the first is used.
		if (!rs.next())
			throw new IMException("Unknown device " + deviceId);
		// A PROTOCOL of "S" gives https; any other value, null included, gives http.
		m_scheme = "S".equals(rs.getString("PROTOCOL")) ? "https" : "http";
		m_host = rs.getString("HOST");
		m_port = rs.getInt("PORT");
		rs.close();
	}

	public String getScheme()
	{
		return m_scheme;
	}

	public String getHost()
	{
		return m_host;
	}

	public int getPort()
	{
		return m_port;
	}

	public URL createURL(String path)
	{
		return IMProxy.createURL(m_scheme, m_host, m_port, path);
	}
}
