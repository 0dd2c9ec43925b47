/*
 * Runs on the local child device and checks that configuration changes it proliferates reach other
 * devices. The changes are a user-list rename, field names, a calc field and layout files, and the
 * tests check for them in the mellevex_test1 database or in the other devices' home directories. A
 * device is made unreachable by setting its Target row's PORT to 1. Each test restores that port,
 * or deletes the rows and self.rec lines it added, in a finally block, because the devices are
 * started once per class and every later test shares them.
 */
package mellevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiPeerType;
import com.calretro.rmisubstitute.call.proliferate.ProliferateCalcFieldOper;
import com.calretro.rmisubstitute.call.proliferate.ProliferateFieldNamesRec;
import com.calretro.rmisubstitute.call.proliferate.ProliferateFileResource;
import com.calretro.rmisubstitute.param.FileResource;

import mellevex.actions.UserList;
import mellevex.dotcom.proliferate.ProliferateTask;
import mellevex.dotcom.proliferate.ProliferateUserListRename;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Configuration items that the child "dev2" proliferates to its parent "dev1", and on to dev3 above it. */
public class ProliferateTest
{
	/**
	 * Database of the local device; updating its Target rows changes the address this device uses
	 * for dev1.
	 */
	static final String DB = IMEnvBase.getEnv("DB_NAME");

	@BeforeClass
	public static void devices() throws Exception
	{
		Devices.start();
	}

	/**
	 * Describes alice's list of type 0 named from, so the returned rename turns that list into to.
	 */
	static ProliferateUserListRename rename(String from, String to)
	{
		UserList list = new UserList();
		list.setListType(0);
		list.setUser("alice");
		list.setList(from);
		return new ProliferateUserListRename(list, to);
	}

	/**
	 * Opens its own connection to mellevex_test1 for each call and closes it in finally; the count
	 * is 0 when no matching list exists there.
	 */
	static int parentLists(String name) throws Exception
	{
		java.sql.Connection con = java.sql.DriverManager.getConnection(IMEnvBase.getEnv("DB_URL") + "mellevex_test1",
				IMEnvBase.getEnv("DB_USER"), IMEnvBase.getEnv("DB_PASSWORD"));
		try {
			java.sql.ResultSet rs = con.createStatement().executeQuery("select count(*) from Userlist where USERID='alice' and LISTNAME='" + name + "'");
			rs.next();
			return rs.getInt(1);
		} finally {
			con.close();
		}
	}

	@Test
	public void userListRenameReachesTheParentThenItsLegacyTaskRetriesItWhileTheParentIsDown() throws Exception
	{
		// Seeds the list on the parent so the first rename has a row to change and the count can
		// be exactly 1.
		Devices.sql("mellevex_test1", "INSERT INTO Userlist (LISTTYPE, USERID, LISTNAME, ITEM) VALUES (0, 'alice', 'teaching', '1.2.3')");
		rename("teaching", "lectures").proliferateOnly();
		assertEquals(1, parentLists("lectures"));

		// With dev1's port set to 1 the second rename cannot be delivered, and the test waits
		// until a ProliferateTaskObsolete task exists for it.
		Devices.sql(DB, "UPDATE Target SET PORT=1 WHERE ID='dev1'");
		try {
			rename("lectures", "exams").proliferateOnly();
			Studies.awaitTasks("", "mellevex.dotcom.proliferate.ProliferateTaskObsolete", 1, 1);
		} finally {
			Devices.sql(DB, "UPDATE Target SET PORT=" + Devices.PARENT_PORT + " WHERE ID='dev1'");
		}
		// Once the real port is back, the queue must drain to zero and the parent must hold exams,
		// so the queued task delivered the rename.
		Studies.awaitTasks("", "mellevex.dotcom.proliferate.ProliferateTaskObsolete", 0, 0);
		assertEquals(1, parentLists("exams"));
	}

	@Test
	public void proliferateTaskIsRetriedNotWrittenAgainWhileThePeerIsDown() throws Exception
	{
		Devices.sql(DB, "UPDATE Target SET PORT=1 WHERE ID='dev1'");
		try {
			// Creates the task directly for dev1 while the port is wrong; awaitTasks then checks
			// the queue state the test name describes.
			ProliferateTask.createTask(new ProliferateFieldNamesRec(), "dev1");
			Studies.awaitTasks("", "mellevex.dotcom.proliferate.ProliferateTask ", 1, 2);
		} finally {
			Devices.sql(DB, "UPDATE Target SET PORT=" + Devices.PARENT_PORT + " WHERE ID='dev1'");
			// Clears the queued task so it cannot be delivered into, or counted by, a later test.
			Studies.clearTasks();
		}
	}

	/**
	 * Returns an empty string for a missing file, so asserts can check absence as equality with ""
	 * instead of catching an exception.
	 */
	static String read(File home, String path) throws Exception
	{
		File file = new File(home, path);
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
	}

	@Test
	public void itemsSentFromTheChildReachEveryOtherDeviceAndADeviceThatIsDownLater() throws Exception
	{
		Devices.startThird();
		Devices.attachThird(true);
		try {
			// A timestamp makes the written values unique per run, so a file left by an earlier
			// run cannot satisfy the contains and equals checks.
			String mark = "M" + System.currentTimeMillis();
			File conf = new File(IMEnvBase.getEnv("CONF"));
			Files.write(new File(conf, "fieldNames.rec").toPath(), ("AGEX=" + mark + "\n").getBytes());
			new File(conf, "calcfields/studies").mkdirs();
			Files.write(new File(conf, "calcfields/studies/AGEX.exp").toPath(), mark.getBytes());
			new File(conf, "layouts").mkdirs();
			Files.write(new File(conf, "layouts/" + mark + ".txt").toPath(), mark.getBytes());
			RMIContext context = new RMIContext(IMSession.SYSTEM_SESSION);
			new ProliferateFieldNamesRec().proliferateOnly(context);
			new ProliferateCalcFieldOper(ProliferateCalcFieldOper.CREATE, "studies", "AGEX").proliferateOnly(context);
			new ProliferateFileResource(new FileResource.EnvRelativeFileResource("CONF", "layouts/" + mark + ".txt"), RmiPeerType.PCB,
					ProliferateFileResource.ProliferateMode.NORMAL).proliferateOnly(context);
			// The same three items must appear on both the parent and the third device.
			for (File home : new File[] { Devices.PARENT_HOME, Devices.THIRD_HOME }) {
				assertTrue(home + " fieldNames.rec", read(home, "conf/fieldNames.rec").contains(mark));
				assertEquals(mark, read(home, "conf/calcfields/studies/AGEX.exp"));
				assertEquals(mark, read(home, "conf/layouts/" + mark + ".txt"));
			}

			Files.write(new File(conf, "fieldNames.rec").toPath(), ("AGEX=" + mark + "_2\n").getBytes());
			// This Target row lives in mellevex_test1, so only the link onward to dev3 is cut. The
			// update must still reach dev1 and must not yet be in dev3's file.
			Devices.sql("mellevex_test1", "UPDATE Target SET PORT=1 WHERE ID='dev3'");
			try {
				new ProliferateFieldNamesRec().proliferateOnly(context);
				assertTrue(read(Devices.PARENT_HOME, "conf/fieldNames.rec").contains(mark + "_2"));
				assertFalse(read(Devices.THIRD_HOME, "conf/fieldNames.rec").contains(mark + "_2"));
			} finally {
				Devices.sql("mellevex_test1", "UPDATE Target SET PORT=" + Devices.THIRD_PORT + " WHERE ID='dev3'");
			}
			// After dev3's port is restored, the later update must arrive there without another
			// call from this device.
			EditTest.await("the parent's PROLIFERATE task reached dev3", () -> read(Devices.THIRD_HOME, "conf/fieldNames.rec").contains(mark + "_2"));
		} finally {
			Devices.attachThird(false);
		}
	}

	@Test
	public void aFileForTheHubsGoesFromADbOnlyDeviceToItsChildren() throws Exception
	{
		Devices.startThird();
		File home = new File(IMEnvBase.getEnv("DEVICE_HOME"));
		String self = read(home, "conf/self.rec");
		Devices.writeSelfRec(home, self + "DbOnly=yes\n");
		Devices.sql(DB, "INSERT INTO Target (ID, TYPE, HOST, PORT) VALUES ('dev3', 'C', '127.0.0.1', " + Devices.THIRD_PORT + ")");
		Devices.sql("mellevex_test3", "INSERT INTO Target (ID, TYPE, HOST, PORT) VALUES ('dev2', 'P', '127.0.0.1', " + IMEnvBase.getEnv("HTTP_PORT") + ")");
		try {
			String name = "H" + System.currentTimeMillis() + ".txt";
			new File(home, "conf/layouts").mkdirs();
			Files.write(new File(home, "conf/layouts/" + name).toPath(), name.getBytes());
			new ProliferateFileResource(new FileResource.EnvRelativeFileResource("CONF", "layouts/" + name), RmiPeerType.H,
					ProliferateFileResource.ProliferateMode.NORMAL).proliferateOnly(new RMIContext(IMSession.SYSTEM_SESSION));
			assertEquals(name, read(Devices.THIRD_HOME, "conf/layouts/" + name));
			assertEquals("", read(Devices.PARENT_HOME, "conf/layouts/" + name));
		} finally {
			// Restores the original self.rec and removes both Target rows, so later tests see the
			// plain two-device setup.
			Devices.writeSelfRec(home, self);
			Devices.sql(DB, "DELETE FROM Target WHERE ID='dev3'");
			Devices.sql("mellevex_test3", "DELETE FROM Target WHERE ID='dev2'");
		}
	}
}
