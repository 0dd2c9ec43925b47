/*
 * Tests merging orders into an entry study through merge.jsp, and reading and writing the merge
 * configuration with Merge. Here an order is a study with main status -1 that carries a report
 * object. order() builds each one by writing a DICOM text dump, turning it into a file with
 * dump2dcm, reindexing the study and setting MAINST in Dcstudy. The merge tests check the entry's
 * object and rows after the page answers, that merged orders end with MAINST -5, and that the
 * entry's lock file under LOCK_VAR is gone after both success and failure. Shared settings that a
 * test changes (dev1's port, the merge tool's execute bit, merge.cfg) are restored in finally
 * blocks so later tests see the normal setup.
 */
package mellevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.dcprocessing.Merge;
import mellevex.dcprocessing.MergeFlag;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.IMLock;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Merging orders into a study and the merge configuration. */
public class MergeTest
{
	/**
	 * Database name from the environment, used by every SQL query and update in this class.
	 */
	static final String DB = IMEnvBase.getEnv("DB_NAME");

	@BeforeClass
	public static void devices() throws Exception
	{
		EditTest.devices();
	}

	/** @return a new order (main status -1) holding a report object with the patient's name and ID */
	static String order(String name, String pid) throws Exception
	{
		String order = Studies.make(pid, 1);
		File dump = File.createTempFile("rep", ".dump");
		// The dump gives the report object the report SOP class from the environment, a SOP
		// instance UID made of the order UID plus .9, the given patient name and ID, an empty
		// patient sex, and the order as its study instance UID.
		Files.write(dump.toPath(), ("(0008,0016) UI [" + IMEnvBase.getEnv("PBREPORT_SOPCLASS") + "]\n(0008,0018) UI [" + order + ".9]\n"
				+ "(0010,0010) PN [" + name + "]\n(0010,0020) LO [" + pid + "]\n(0010,0040) CS []\n(0020,000d) UI [" + order + "]\n").getBytes());
		Studies.run("dump2dcm", dump.getPath(), new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, order), "rep.dcm").getPath());
		// Reindexing adds rep.dcm to the order's database rows before its status is changed.
		Studies.run(IMEnvBase.getEnv("CASES_HOME") + "/reindexStudy.sh", "-b", order);
		// A main status of -1 is what makes the study an order in these tests; a merged order ends
		// at -5.
		Devices.sql(DB, "UPDATE Dcstudy SET MAINST=-1 WHERE STYIUID='" + order + "'");
		return order;
	}

	@Test
	public void ordersAreMergedIntoTheEntryAndCancelled() throws Exception
	{
		String entry = Studies.make("PID-M1", 1), first = order("Merged^Name", "PID-ORD"), second = order("Other^Name", "PID-ORD2");
		// dev1 is recorded as the first order's source; the CorrectAttachments task awaited below
		// names it with -d.
		new StoreState(first).modify(new Vector<String>(Arrays.asList("--source", "dev1")));
		// Empties the task queue so the wait below sees only the task that the merge creates.
		Studies.clearTasks();
		Devices.sql(DB, "UPDATE Target SET PORT=1 WHERE ID='dev1'"); // the attachment device is down: the task waits
		try {
			// Both orders go in one form body as repeated cOrders parameters.
			String answer = SessionTest.request(EditTest.PORT, "/cases/merge.jsp", EditTest.IP, EditTest.s_eddy,
				"cEntry=" + entry + "&cOrders=" + first + "&cOrders=" + second).trim();
			assertEquals("OK", answer);
			File file = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, entry), "obj1.dcm");
			// The entry's object takes the patient name and ID of the first order, not those of
			// the second.
			assertEquals("the first order's hard fields", "Merged^Name", EditTest.dump(file, "0010,0010"));
			assertEquals("PID-ORD", EditTest.dump(file, "0010,0020"));
			assertEquals("-5", EditTest.row(DB, "select MAINST from Dcstudy where STYIUID=?", first));
			assertEquals("-5", EditTest.row(DB, "select MAINST from Dcstudy where STYIUID=?", second));
			// Waits for the CorrectAttachments task naming the entry, the first order and its
			// source dev1; that task stays queued while dev1's port is 1.
			Studies.awaitTasks("", "CorrectAttachments -s \"" + entry + "\" -o \"" + first + "\" -d \"dev1\"", 1, 0);
		} finally {
			// Restores dev1's port and clears the waiting task so later tests find neither the
			// dead port nor the stale task.
			Devices.sql(DB, "UPDATE Target SET PORT=" + Devices.PARENT_PORT + " WHERE ID='dev1'");
			Studies.clearTasks();
		}
		assertFalse("the entry is unlocked", new File(IMEnvBase.getEnv("LOCK_VAR"), "r_" + entry).exists());

		// A lock held by another session makes merge.jsp refuse with its failure sentence.
		IMLock.lockStudy(new IMSession("olga", "Olga", "O", false), entry, IMLock.StudyLockOper.LOCK);
		assertEquals("a locked entry is refused", "The orders could not be merged.", SessionTest.request(EditTest.PORT, "/cases/merge.jsp",
				EditTest.IP, EditTest.s_eddy, "cEntry=" + entry + "&cOrders=" + second).trim());
	}

	@Test
	public void aMergeToolThatCannotRunLeavesTheEntryAsItWasAndUnlocked() throws Exception
	{
		String entry = Studies.make("PID-M2", 1), order = order("Unmerged^Name", "PID-ORD3");
		File tool = new File(IMEnvBase.getEnv("DCVIEWER_HOME"), "merge"), cfg = new File(IMEnvBase.getEnv("CONF"), "merge.cfg");
		// The configuration and the non-executable tool together make the merge fail when it runs.
		// setExecutable returns false if the permission could not be changed, and the assertion
		// catches that.
		Files.write(cfg.toPath(), "PANM H!\n".getBytes());
		assertTrue(tool.setExecutable(false, false));
		try {
			assertEquals("The orders could not be merged.", SessionTest.request(EditTest.PORT, "/cases/merge.jsp", EditTest.IP, EditTest.s_eddy,
					"cEntry=" + entry + "&cOrders=" + order).trim());
		} finally {
			tool.setExecutable(true, false);
			cfg.delete();
		}
		// The entry keeps the patient name Studies.make gave it, so the failed merge changed
		// nothing.
		assertEquals("Doe^John", EditTest.row(DB, "select PNAME from Dcstudy where STYIUID=?", entry));
		assertFalse("the entry is unlocked", new File(IMEnvBase.getEnv("LOCK_VAR"), "r_" + entry).exists());
	}

	@Test
	public void theMergeConfigurationRoundTripsAndAnswersItsFlags() throws Exception
	{
		File cfg = File.createTempFile("merge", ".cfg");
		// ACCN is marked S! and must read back as temporary and force-empty; the # line is a note
		// in the file.
		Files.write(cfg.toPath(), "PANM H\nACCN S!\n# note\n".getBytes());
		Hashtable<String, MergeFlag> config = Merge.readMergeConfig(cfg.getPath());
		assertTrue("a forced soft field", config.get("ACCN").isTemporary() && config.get("ACCN").isForceEmpty());
		// PAID does not appear in the file but is still present as a soft field that is not forced
		// empty.
		assertTrue("the required fields are added as soft ones", config.get("PAID").isTemporary() && !config.get("PAID").isForceEmpty());
		Merge.writeMergeConfig(config, cfg.getPath());
		// Both sides are compared through TreeMap so the Hashtable's key order does not matter;
		// the comparison relies on MergeFlag.toString showing each flag.
		assertEquals(new java.util.TreeMap<String, MergeFlag>(config).toString(), new java.util.TreeMap<String, MergeFlag>(Merge.readMergeConfig(cfg.getPath())).toString());

		// A Merge built without a path answers the four hard fields shown, treats ACCN as soft and
		// treats PANM as hard.
		Merge merge = new Merge();
		assertArrayEquals(new String[] { "PAID", "PANM", "PDOB", "PSEX" }, merge.getHardFields());
		assertTrue(merge.isSoftField("ACCN") && !merge.isHardField("ACCN") && merge.isHardField("PANM"));
	}
}
