package mellevex;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Devices for the tests: this JVM is the child "dev2" (its environment comes from the surefire configuration),
 * the parent "dev1", which allows several logins of a user, is started beside it as the README starts a device, and
 * a third where a test needs it.
 */
public class Devices
{
	public static final File PARENT_HOME = new File("target/dev1");
	public static final int PARENT_PORT = 18081;
	public static final File THIRD_HOME = new File("target/dev3");
	public static final int THIRD_PORT = 18083;
	private static boolean s_started, s_thirdStarted;

	public static synchronized void start() throws Exception
	{
		if (s_started)
			return;
		s_started = true;
		sql("", "DROP DATABASE IF EXISTS mellevex_test1", "DROP DATABASE IF EXISTS " + IMEnvBase.getEnv("DB_NAME"));
		Helper.removeDirectoryRecursively(PARENT_HOME.getPath());
		Helper.removeDirectoryRecursively(IMEnvBase.getEnv("DEVICE_HOME"));
		writeSelfRec(PARENT_HOME, "DeviceID=dev1\nAllowMultipleUser=true\n");
		writeSelfRec(new File(IMEnvBase.getEnv("DEVICE_HOME")), "DeviceID=dev2\n");

		launch(PARENT_HOME, PARENT_PORT, "mellevex_test1");
		Device.start();
		waitForPort(PARENT_PORT);
		sql("mellevex_test1", "DELETE FROM Target", "DELETE FROM Session",
				"INSERT INTO Target (ID, TYPE, HOST, PORT) VALUES ('dev2', 'C', '127.0.0.1', " + IMEnvBase.getEnv("HTTP_PORT") + ")");
		sql(IMEnvBase.getEnv("DB_NAME"), "DELETE FROM Target", "DELETE FROM Session",
				"INSERT INTO Target (ID, TYPE, HOST, PORT) VALUES ('dev1', 'P', '127.0.0.1', " + PARENT_PORT + ")");
	}

	/**
	 * Starts "dev3", a DB-only device that becomes the parent of dev1 while a test attaches it (@see #attachThird).
	 */
	public static synchronized void startThird() throws Exception
	{
		start();
		if (s_thirdStarted)
			return;
		s_thirdStarted = true;
		sql("", "DROP DATABASE IF EXISTS mellevex_test3");
		Helper.removeDirectoryRecursively(THIRD_HOME.getPath());
		writeSelfRec(THIRD_HOME, "DeviceID=dev3\nDbOnly=yes\n");
		launch(THIRD_HOME, THIRD_PORT, "mellevex_test3");
		waitForPort(THIRD_PORT);
		sql("mellevex_test3", "DELETE FROM Target", "INSERT INTO Target (ID, TYPE, HOST, PORT) VALUES ('dev1', 'C', '127.0.0.1', " + PARENT_PORT + ")");
	}

	/**
	 * @param attached true makes dev3 the parent of dev1, false takes it away
	 */
	public static void attachThird(boolean attached) throws Exception
	{
		sql("mellevex_test1", attached ? "INSERT INTO Target (ID, TYPE, HOST, PORT, DBONLY) VALUES ('dev3', 'P', '127.0.0.1', " + THIRD_PORT + ", 'yes')"
				: "DELETE FROM Target WHERE ID='dev3'");
	}

	private static void launch(File home, int port, String db) throws Exception
	{
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "mellevex.Device");
		pb.environment().put("DEVICE_HOME", home.getAbsolutePath());
		pb.environment().put("HTTP_PORT", String.valueOf(port));
		pb.environment().put("DB_NAME", db);
		pb.redirectErrorStream(true).redirectOutput(new File("target/" + home.getName() + ".log"));
		Process device = pb.start();
		Runtime.getRuntime().addShutdownHook(new Thread(device::destroy));
	}

	static void writeSelfRec(File home, String rec) throws Exception
	{
		new File(home, "conf").mkdirs();
		Files.write(new File(home, "conf/self.rec").toPath(), rec.getBytes());
	}

	private static void waitForPort(int port) throws Exception
	{
		for (int i = 0; i < 120; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(500);
			}
		}
		throw new IllegalStateException("device on port " + port + " did not start");
	}

	public static void sql(String db, String... statements) throws Exception
	{
		try (Connection con = DriverManager.getConnection(IMEnvBase.getEnv("DB_URL") + db, IMEnvBase.getEnv("DB_USER"),
				IMEnvBase.getEnv("DB_PASSWORD")); Statement stmt = con.createStatement()) {
			for (String s : statements)
				stmt.execute(s);
		}
	}
}
