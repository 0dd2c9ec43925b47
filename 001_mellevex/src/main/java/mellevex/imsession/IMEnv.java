package mellevex.imsession;

import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The device's environment, its configuration files and its database.
 */
public class IMEnv extends IMEnvBase
{
	public static final String SECURITY_REC = getEnv("CONF") + "/security.rec";
	/** The settings of the pages, e.g. the groups of the radiologists (RadiologistGroups). */
	public static final String GUI_CONF = getEnv("CONF") + "/gui.rec";

	private static final ThreadLocal<Connection> s_db = new ThreadLocal<Connection>();

	/**
	 * @return the calling thread's connection to the device's database
	 */
	public static Connection getDB() throws SQLException
	{
		Connection con = s_db.get();
		if (con == null || !con.isValid(5)) {
			con = DriverManager.getConnection(getEnv("DB_URL") + getEnv("DB_NAME"), getEnv("DB_USER"), getEnv("DB_PASSWORD"));
			s_db.set(con);
		}
		return con;
	}

	public static void debugLog(String msg)
	{
		Helper.DEBUG("IMEnv", msg);
	}

	public static IMProperties getConfigProperties(String fileName)
	{
		IMProperties props = new IMProperties();
		props.recRead(fileName);
		return props;
	}

	/**
	 * @return the key's value in the configuration file, or null
	 */
	public static String getConfigProperty(String fileName, String key)
	{
		return getConfigProperty(fileName, key, null);
	}

	public static String getConfigProperty(String fileName, String key, String defaultValue)
	{
		return getConfigProperties(fileName).getProperty(key, defaultValue);
	}
}
