/*
 * Tests that dev2 sends a study's rows to parent dev1 when dev1 is marked database-only, and that
 * the parent stores them. syncToParentStandIn points dev1's Target row at a local HttpServer that
 * reads the serialized call, keeps it and answers OK; it then reads the call's private m_params by
 * reflection. The second test feeds those properties to the real parent through
 * RMISubstitute.invokeThere while the parent's self.rec holds DbOnly=yes. Each test restores
 * dev1's Target row and the parent's self.rec in finally blocks.
 */
package mellevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calretro.rmisubstitute.call.singlestudy.SyncStudyCall;

import mellevex.dotcom.StudySynchronizer;
import mellevex.dotcom.SyncStudy;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DirHash;
import mellevex.util.IMProperties;
import mellevex.util.ReferenceCounter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** The child "dev2" synchronizes its studies to its database-only parent "dev1". */
public class SyncTest
{
	/**
	 * Name of this device's database, where its Target rows live.
	 */
	static final String DB = IMEnvBase.getEnv("DB_NAME");

	@BeforeClass
	public static void devices() throws Exception
	{
		Devices.start();
	}

	/**
	 * Runs the child's synchronization task of the study (a new one if start, else the one waiting) against a parent
	 * that answers "OK" to what it is sent, until the task is done.
	 *
	 * @return the properties of the SyncStudyCall that the parent got
	 */
	static Properties syncToParentStandIn(String study, boolean force, boolean start) throws Exception
	{
		// Passes the received call from the server's thread to the test thread.
		BlockingQueue<Object> calls = new LinkedBlockingQueue<Object>();
		// Port 0 lets the system pick a free port, which is read back for the Target row.
		HttpServer parent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		parent.createContext("/", exchange -> {
			try {
				ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody());
				// The first object in the request body is skipped; the second is the call itself.
				in.readObject();
				calls.add(in.readObject());
				// A length of 0 sends the response body chunked, so any length fits.
				exchange.sendResponseHeaders(200, 0);
				try (ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody())) {
					out.writeObject("OK");
				}
			} catch (Throwable e) {
				// Errors are only printed. In that case poll returns null after 20 seconds and the
				// test fails afterwards.
				e.printStackTrace();
			}
		});
		parent.start();
		Devices.sql(DB, "UPDATE Target SET DBONLY='yes', PORT=" + parent.getAddress().getPort() + " WHERE ID='dev1'");
		try {
			if (start)
				StudySynchronizer.startTask(null, study, force);
			// Waits at most 20 s for the call. The task must then finish, leaving no waiting task
			// for the study.
			Object call = calls.poll(20, TimeUnit.SECONDS);
			Studies.awaitTasks("", study, 0, 0);
			// m_params is private, so it is read through reflection.
			Field params = SyncStudyCall.class.getDeclaredField("m_params");
			params.setAccessible(true);
			return (Properties) params.get(call);
		} finally {
			// Restores dev1 as a full parent on its usual port.
			Devices.sql(DB, "UPDATE Target SET DBONLY=NULL, PORT=" + Devices.PARENT_PORT + " WHERE ID='dev1'");
			parent.stop(0);
		}
	}

	@Test
	public void synchronizerTaskIsRetriedWhileTheParentIsDownThenSendsTheDirtyRows() throws Exception
	{
		String study = Studies.make("PID-S", 2);
		// Port 1 makes the parent unreachable, so the sync task stays queued and is retried at
		// least once while the DIRTY rows remain.
		Devices.sql(DB, "UPDATE Target SET DBONLY='yes', PORT=1 WHERE ID='dev1'");
		try {
			StudySynchronizer.startTask(null, study, false);
			Studies.awaitTasks("", "dotcom.StudySynchronizerTask -s\"" + study + "\"", 1, 1);
			assertEquals(2, StudiesTest.count("select count(*) from Dcobject where STYIUID=? and DIRTY=1", study));
			// With start false, the already queued task is what reaches the server.
			Properties sent = syncToParentStandIn(study, false, false);
			assertEquals(study, sent.getProperty("cStudy"));
			// Three tables are sent. The first, Dcobject, lists both file names joined by a
			// newline, table 2 carries no rows, and an unforced sync sends no cForced.
			assertEquals("3", sent.getProperty("cNumTables"));
			assertEquals("Dcobject", sent.getProperty("cTableName1"));
			assertEquals("obj1.dcm\nobj2.dcm", sent.getProperty("cUniqValues1"));
			assertEquals("0", sent.getProperty("cTableRows2"));
			assertEquals(null, sent.getProperty("cForced"));
			// A successful send clears the DIRTY marks.
			assertEquals(0, StudiesTest.count("select count(*) from Dcobject where STYIUID=? and DIRTY=1", study));
		} finally {
			Devices.sql(DB, "UPDATE Target SET DBONLY=NULL, PORT=" + Devices.PARENT_PORT + " WHERE ID='dev1'");
		}
	}

	@Test
	public void dbOnlyParentStoresTheChildsRowsAndAForcedSyncRemovesARowItLacks() throws Exception
	{
		String study = Studies.make("PID-D", 2);
		// In the SQL literal, the doubled quote and the doubled backslash each stand for one
		// character, so the stored name holds one quote and one backslash for the parent to keep
		// unchanged.
		Devices.sql(DB, "UPDATE Dcstudy SET PNAME='O''Brien^Jo\\\\Ann' WHERE STYIUID='" + study + "'");
		Properties sent = syncToParentStandIn(study, true, true);
		assertEquals("yes", sent.getProperty("cForced"));
		File parentConf = new File(Devices.PARENT_HOME, "conf/self.rec");
		String parentSelf = new String(Files.readAllBytes(parentConf.toPath()));
		// Appending DbOnly=yes to the parent's self.rec makes the parent database-only; the
		// finally block writes the original back.
		Devices.writeSelfRec(Devices.PARENT_HOME, parentSelf + "DbOnly=yes\n");
		try {
			assertEquals("OK", RMISubstitute.invokeThere(null, "dev1", SyncStudy.class, "callMe", new Object[] { sent, new IMScriptContext() }));
			IMProperties state = new IMProperties();
			state.recRead(new File(Devices.PARENT_HOME, "var/dicom/state/" + study + ".rec").getPath());
			assertEquals("dev2", state.getProperty("OwnerDevice"));
			assertEquals("Database", state.getProperty("ProcessMode"));
			// The reference file's path is the hashed study path without its trailing slash.
			String refs = new String(Files.readAllBytes(new File(Devices.PARENT_HOME, "var/refcount/STUDYDIR/" + DirHash.getHashed(study)
					.replaceAll("/$", "")).toPath()));
			// References are counted per child device: dev2's file names and its folder each have
			// a count of 1.
			assertTrue(refs, refs.contains("\"dev2_FNAME_obj2.dcm\" 1") && refs.contains("\"dev2_FOLDER_\" 1"));
			assertEquals(2, parentCount("Dcobject", study));
			assertEquals(1, parentCount("Dcstudy", study));
			assertEquals("O'Brien^Jo\\Ann", parentValue("select PNAME from Dcstudy where STYIUID=?", study));

			// Cuts the sent rows down to the first object. Because the sync is forced, the parent
			// then drops the second row and its reference.
			sent.setProperty("cTableRows1", "1");
			sent.setProperty("cUniqValues1", sent.getProperty("cUniqValues1").split("\n")[0]);
			sent.setProperty("cValues1", sent.getProperty("cValues1").split("\n")[0]);
			assertEquals("OK", RMISubstitute.invokeThere(null, "dev1", SyncStudy.class, "callMe", new Object[] { sent, new IMScriptContext() }));
			assertEquals(1, parentCount("Dcobject", study));
			refs = new String(Files.readAllBytes(new File(Devices.PARENT_HOME, "var/refcount/STUDYDIR/" + DirHash.getHashed(study)
					.replaceAll("/$", "")).toPath()));
			assertTrue(refs, refs.contains("dev2_FNAME_obj1.dcm") && !refs.contains("obj2.dcm"));

			// A row that only the parent has, with a quote in its file name, must also be removed
			// by the forced sync.
			Devices.sql("mellevex_test1", "INSERT INTO Dcobject (STYIUID, FNAME) VALUES ('" + study + "', 'O''Brien.dcm')");
			assertEquals("OK", RMISubstitute.invokeThere(null, "dev1", SyncStudy.class, "callMe", new Object[] { sent, new IMScriptContext() }));
			assertEquals("a row whose name holds a quote is removed too", 1, parentCount("Dcobject", study));
		} finally {
			Devices.writeSelfRec(Devices.PARENT_HOME, parentSelf);
		}
	}

	static int parentCount(String table, String study) throws Exception
	{
		return Integer.parseInt(parentValue("select count(*) from " + table + " where STYIUID=?", study));
	}

	/** @return the first column of the first row that the query with the study as its parameter finds on the parent */
	static String parentValue(String query, String study) throws Exception
	{
		// Connects straight to the parent's database mellevex_test1 with the same URL prefix and
		// credentials as this device.
		try (java.sql.Connection con = java.sql.DriverManager.getConnection(IMEnvBase.getEnv("DB_URL") + "mellevex_test1",
				IMEnvBase.getEnv("DB_USER"), IMEnvBase.getEnv("DB_PASSWORD")); java.sql.PreparedStatement ps = con.prepareStatement(query)) {
			ps.setString(1, study);
			java.sql.ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getString(1);
		}
	}
}
