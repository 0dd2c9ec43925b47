/*
 * Tests retrieval of studies from a DICOM query/retrieve provider into the devices. Class setup
 * starts the devices and the provider process and registers the provider as target qrret; teardown
 * stops the process and deletes that row. Each retrieve test first stores a fresh study into the
 * provider with storescu and then removes the local copy, so the retrieve is the only way the
 * study can come back. getStudies returns null on success and a message text on failure, and the
 * tests compare that text exactly. The owner test calls rmiGetFromOwner directly and points target
 * dev1 at port 1 for a while, restoring the port in a finally block.
 */
package mellevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import mellevex.archive.ArchiveRetrieve;
import mellevex.dcprocessing.StudyRemover;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Retrieving studies of a DICOM Q/R provider (dcmtk's dcmqrscp, as ArchiveTest starts it) into "dev2" with
 * ArchiveRetrieve: C-GET into the study's folder, indexed; an unknown study leaves nothing behind.
 */
public class RetrieveTest
{
	/**
	 * Port the provider listens on. It is also written into the Target row, so both uses must
	 * change together.
	 */
	static final int QR_PORT = 18112;
	static Process s_provider;

	@BeforeClass
	public static void provider() throws Exception
	{
		Devices.start();
		// The provider works in target/qr-retrieve. Its Process is kept so that teardown can
		// destroy it.
		s_provider = ArchiveTest.startProvider(new File("target/qr-retrieve"), QR_PORT);
		// REPLACE lets reruns reuse the same qrret row. The AE title QRAE is the one that storescu
		// later addresses with -aec.
		Devices.sql(IMEnvBase.getEnv("DB_NAME"), "REPLACE INTO Target (ID, TYPE, AE, HOST, PORT) VALUES ('qrret', 'Q', 'QRAE', '127.0.0.1', " + QR_PORT + ")");
	}

	@AfterClass
	public static void stopProvider() throws Exception
	{
		s_provider.destroy();
		// Removes the row that setup added, whose provider process has just been stopped.
		Devices.sql(IMEnvBase.getEnv("DB_NAME"), "DELETE FROM Target WHERE ID='qrret'");
	}

	/**
	 * Retrieves one study as the system session. The Properties map a study UID to target@device,
	 * here archive qrret into dev2. Returns getStudies' result unchanged.
	 */
	static String retrieve(String study)
	{
		Properties studies = new Properties();
		studies.setProperty(study, "qrret@dev2");
		return new ArchiveRetrieve(new IMSession("system", "System", "ER", false), null, null, false).getStudies(studies);
	}

	/**
	 * Gives the object count that the study table records for the study, or 0 when there is no
	 * row, so an absent study and an empty one read the same.
	 */
	static int objects(String study) throws Exception
	{
		PreparedStatement ps = IMEnv.getDB().prepareStatement("select NUMOFOBJ from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
		ps.setString(1, study);
		ResultSet rs = ps.executeQuery();
		return rs.next() ? rs.getInt(1) : 0;
	}

	@Test(timeout = 30000)
	public void aStudyOfTheProviderIsFetchedIntoItsFolderAndIndexed() throws Exception
	{
		// A timestamped patient ID keeps this run's study apart from earlier runs.
		String study = Studies.make("RT" + System.currentTimeMillis(), 1);
		String[] store = { "storescu", "-aec", "QRAE", "127.0.0.1", String.valueOf(QR_PORT), RepositoryHandler.DATA + "/" + study + "/obj1.dcm" };
		// Retries the store up to 20 times, 250 ms apart (about 5 s), because the provider process
		// may not accept associations yet just after it starts.
		for (int i = 0; i < 20 && Helper.runCommandEx(store, null).getExitCode() != 0; i++)
			Thread.sleep(250);
		// Removes the local copy so the retrieve must fetch the study from the provider. The nuke
		// must return true, or the test stops here.
		assertTrue("the study is here no more", StudyRemover.nukeStudy(null, study, "dev2", null, true));

		assertNull(retrieve(study));
		// Files whose names start with a dot are skipped. One object was made, so exactly one file
		// is expected.
		File[] files = new File(RepositoryHandler.DATA, study).listFiles(f -> f.isFile() && !f.getName().startsWith("."));
		assertEquals(1, files.length);
		assertEquals(1, objects(study));
		StoreState state = new StoreState(study);
		// The retrieved study's state record must mark this device as owner and the study as
		// retrieved. A failed load() short-circuits the check to false.
		assertTrue(state.load() && "yes".equals(state.getAttribute("StudyOwner")) && "yes".equals(state.getAttribute("Retrieved")));
	}

	@Test(timeout = 30000)
	public void anUnknownStudyGivesTheLocalizedErrorAndLeavesNothing() throws Exception
	{
		// A UID that was never stored, kept unique by the timestamp.
		String study = "1.2.826.0.1.3680043.2.1125.9." + System.currentTimeMillis();
		// The message is compared exactly, so any change to its wording breaks this test.
		assertEquals("The study " + study + " was not found in the archive qrret", retrieve(study));
		assertFalse(StudyToolbox.studyExists(study));
		assertEquals(0, objects(study));
		// No file in TMP whose name starts with retrieve.<UID> may remain after the failed
		// retrieve.
		assertEquals(0, new File(IMEnvBase.getEnv("TMP")).list((d, n) -> n.startsWith("retrieve." + study)).length);
	}

	@Test
	public void theOwnerForwardsTheStudyToItsParentAndADeletedStudyStaysDeletedWhenTheOwnerRefuses() throws Exception
	{
		com.calretro.rmisubstitute.RMIContext context = new com.calretro.rmisubstitute.RMIContext(IMSession.SYSTEM_SESSION);
		String study = Studies.make("PID-OWN", 1);
		// The owner answers TRUE and copies the study's object into its own data folder and
		// database, which the next two assertions check.
		assertEquals(Boolean.TRUE, ArchiveRetrieve.rmiGetFromOwner(context, study));
		assertTrue("the owner forwarded the study's file", new File(Devices.PARENT_HOME, "data/" + study + "/obj1.dcm").exists());
		assertEquals("PID-OWN", EditTest.row("mellevex_test1", "select PID from Dcstudy where STYIUID=?", study));

		String deleted = Studies.make("PID-DEL", 1);
		File parentState = new File(Devices.PARENT_HOME, "var/dicom/state/" + deleted + ".rec");
		// The parent's state marks the study as owned and deleted, and the local state names dev1
		// as owner with the same mode. The owner therefore refuses, and the call returns FALSE.
		Files.write(parentState.toPath(), "StudyOwner=\"yes\"\nProcessMode=\"Deleted\"\n".getBytes());
		new StoreState(deleted).modify(new java.util.Vector<String>(java.util.Arrays.asList("--setowner", "dev1", "--processmode", "Deleted")));
		assertEquals(Boolean.FALSE, ArchiveRetrieve.rmiGetFromOwner(context, deleted));
		StoreState state = new StoreState(deleted);
		state.load();
		assertEquals("Deleted", state.getAttribute("ProcessMode"));

		Devices.sql(IMEnvBase.getEnv("DB_NAME"), "UPDATE Target SET PORT=1 WHERE ID='dev1'"); // the owner is unreachable
		// An unreachable owner must make the call throw rather than return. The empty catch
		// accepts any exception, and the finally block restores dev1's port even when fail()
		// fires.
		try {
			ArchiveRetrieve.rmiGetFromOwner(context, deleted);
			fail("the owner was reached");
		} catch (Exception e) {
		} finally {
			Devices.sql(IMEnvBase.getEnv("DB_NAME"), "UPDATE Target SET PORT=" + Devices.PARENT_PORT + " WHERE ID='dev1'");
		}
		// Reloads the state from disk: the failed call must not have changed the Deleted mode.
		state = new StoreState(deleted);
		state.load();
		assertEquals("Deleted", state.getAttribute("ProcessMode"));
	}

	@Test(timeout = 30000)
	public void aStudyOfTheParentsArchiveIsRetrievedThereThroughArchiveGetCall() throws Exception
	{
		// Registers the same provider in the parent's database, so the parent can fetch from
		// archive qrret itself.
		Devices.sql("mellevex_test1", "REPLACE INTO Target (ID, TYPE, AE, HOST, PORT) VALUES ('qrret', 'Q', 'QRAE', '127.0.0.1', " + QR_PORT + ")");
		String study = Studies.make("RP" + System.currentTimeMillis(), 1);
		String[] store = { "storescu", "-aec", "QRAE", "127.0.0.1", String.valueOf(QR_PORT), RepositoryHandler.DATA + "/" + study + "/obj1.dcm" };
		for (int i = 0; i < 20 && Helper.runCommandEx(store, null).getExitCode() != 0; i++)
			Thread.sleep(250);
		assertTrue(StudyRemover.nukeStudy(null, study, "dev2", null, true));

		Properties studies = new Properties();
		// Naming device dev1 makes the parent do the retrieve, so the study must appear in the
		// parent's data folder.
		studies.setProperty(study, "qrret@dev1");
		assertNull(new ArchiveRetrieve(new IMSession("system", "System", "ER", false), null, null, false).getStudies(studies));
		File[] there = new File(Devices.PARENT_HOME, "data/" + study).listFiles(f -> f.isFile() && !f.getName().startsWith("."));
		// listFiles returns null when the folder is missing. That case counts as zero, so the
		// assertion message shows instead of a NullPointerException.
		assertEquals("the parent fetched the study from its archive", 1, there == null ? 0 : there.length);

		String unknown = "1.2.826.0.1.3680043.2.1125.9." + System.nanoTime();
		studies = new Properties();
		studies.setProperty(unknown, "qrret@dev1");
		assertEquals("The study " + unknown + " was not found in the archive qrret",
				new ArchiveRetrieve(new IMSession("system", "System", "ER", false), null, null, false).getStudies(studies));
		assertFalse(StudyToolbox.studyExists(unknown));
	}
}
