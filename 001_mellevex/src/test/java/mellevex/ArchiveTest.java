/*
 * Tests the archive page of dev2 and the remote half of its query against three sources: dev2's
 * own study table, a dcmqrscp process acting as the Q/R provider "qrprov", and the parent dev1.
 * The class setup starts the devices, starts the provider in target/qr and registers it in Devserv
 * and Target, and the teardown kills it and deletes those rows. Each test builds its patient IDs
 * from the clock, so only its own studies match its filter. It then reads the page through
 * TablesTest.get and checks the order of the rows, that no row is duplicated, and the ISCOMPLETE
 * flag.
 */
package mellevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnvBase;
import mellevex.imtables.ArchivesFieldManager;
import mellevex.imtables.RemoteLimitedResult;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The archive list of "dev2": its own archive (its study table), a DICOM Q/R provider (dcmtk's dcmqrscp, as the
 * README starts it) and the other devices.
 */
public class ArchiveTest
{
	static final String DB = IMEnvBase.getEnv("DB_NAME");
	/**
	 * The provider's listening port, written into its configuration, its Target row and every
	 * storescu call, so all three must agree.
	 */
	static final int QR_PORT = 18111;
	static Process s_provider;

	@BeforeClass
	public static void devices() throws Exception
	{
		Devices.start();
		// The process is kept so that stopProvider can destroy it after the last test.
		s_provider = startProvider(new File("target/qr"), QR_PORT);
		// REPLACE overwrites a row with the same key, so rows left by an aborted run do not fail
		// the setup.
		Devices.sql(DB, "REPLACE INTO Devserv (DEVICE, SERVICE) VALUES ('qrprov', 'QR_P')",
				"REPLACE INTO Target (ID, TYPE, AE, HOST, PORT) VALUES ('qrprov', 'Q', 'QRAE', '127.0.0.1', " + QR_PORT + ")");
	}

	/**
	 * @return dcmqrscp serving the AE QRAE on the port, its storage in the folder
	 */
	static Process startProvider(File qr, int port) throws Exception
	{
		// The AE table below points QRAE's storage at this folder, so the folder is created before
		// the process starts.
		new File(qr, "db").mkdirs();
		// The configuration names the port and the single AE QRAE, with the absolute path of db as
		// its storage.
		Files.write(new File(qr, "dcmqrscp.cfg").toPath(), ("NetworkTCPPort = " + port + "\nMaxPDUSize = 16384\nMaxAssociations = 16\n"
				+ "HostTable BEGIN\nHostTable END\nVendorTable BEGIN\nVendorTable END\nAETable BEGIN\nQRAE " + new File(qr, "db").getAbsolutePath()
				+ " RW (100, 1024mb) ANY\nAETable END\n").getBytes());
		// Output and errors both go to target/qr/log, so no pipe can fill. start returns once the
		// process is launched, possibly before it listens.
		return new ProcessBuilder("dcmqrscp", "-c", new File(qr, "dcmqrscp.cfg").getPath()).redirectErrorStream(true)
				.redirectOutput(new File(qr, "log")).start();
	}

	@AfterClass
	public static void stopProvider() throws Exception
	{
		// Every Devserv row is deleted here, not only the provider's.
		s_provider.destroy();
		Devices.sql(DB, "DELETE FROM Devserv", "DELETE FROM Target WHERE ID='qrprov'");
	}

	/** Puts a study of the patient into the Q/R provider (and this device). @return the study */
	static String storeAtProvider(String patientId) throws Exception
	{
		// Studies.make also stores the study on this device, and its obj1.dcm under DATA is the
		// file sent.
		String study = Studies.make(patientId, 1);
		File file = new File(mellevex.util.RepositoryHandler.DATA, study + "/obj1.dcm");
		// Up to 20 tries, 250 ms apart (about 5 s), give dcmqrscp time to open its port after
		// startProvider. A nonzero storescu exit counts as a failed try.
		for (int i = 0; i < 20; i++) {
			if (Helper.runCommandEx(new String[] { "storescu", "-aet", "TEST", "-aec", "QRAE", "127.0.0.1", String.valueOf(QR_PORT), file.getPath() },
					null).getExitCode() == 0)
				return study;
			Thread.sleep(250);
		}
		throw new IllegalStateException("the Q/R provider took no study");
	}

	@Test
	public void archivePageMergesThisArchiveAndTheProviderAndTellsWhenALimitCutIt() throws Exception
	{
		String pid = "AR" + System.currentTimeMillis();
		Studies.make(pid + "-L1", 1);
		Studies.make(pid + "-L2", 1);
		storeAtProvider(pid + "-Q");
		// Decoded, qf_RSRC is "dev2;qrprov@dev2": this archive and the provider as reached from
		// dev2. The filter qf_PAID=pid is expected to match the longer IDs pid-L1, pid-L2 and
		// pid-Q.
		String query = "/archive/index.jsp?qf_PAID=" + pid + "&qf_RSRC=dev2%3Bqrprov%40dev2";
		String page = TablesTest.get(query);
		// Requiring indexOf > 0 also proves that L1 is on the page. The IDs are named so that the
		// asserted order L1, L2, Q is also their string order.
		assertTrue(page, page.indexOf(pid + "-L1") > 0 && page.indexOf(pid + "-L1") < page.indexOf(pid + "-L2")
				&& page.indexOf(pid + "-L2") < page.indexOf(pid + "-Q"));
		assertTrue(page.contains("qrprov@dev2") && page.contains("ISCOMPLETE=true"));

		File limits = new File(IMEnvBase.getEnv("CONF"), "devices/dev2.rec");
		limits.getParentFile().mkdirs();
		// With QueryRetrieveLimit=1 in conf/devices/dev2.rec and three matching studies, only L1
		// may show, and ISCOMPLETE must turn false.
		Files.write(limits.toPath(), "QueryRetrieveLimit=1\n".getBytes());
		try {
			page = TablesTest.get(query);
			assertTrue(page, page.contains(pid + "-L1") && !page.contains(pid + "-L2") && page.contains("ISCOMPLETE=false"));
		} finally {
			// Deleted in finally, so that later tests run without a limit.
			limits.delete();
		}
	}

	@Test
	public void withItsDefaultFieldsThePageListsEachStudyOfEverySourceOnceInTheSortAskedFor() throws Exception
	{
		String pid = "AD" + System.currentTimeMillis();
		Studies.make(pid + "-3", 1);
		// storeAtProvider also made the study here, so deleting its Dcstudy row leaves the study
		// at the provider only.
		Devices.sql(DB, "DELETE FROM Dcstudy WHERE STYIUID='" + storeAtProvider(pid + "-2") + "'"); // held by the provider only
		Studies.make(pid + "-1", 1);
		PhonebookTest.ownedByTheParent(pid + "-4"); // held here and on the parent
		// Without qf_RSRC the page uses its default sources. With cSorts=a_PAID the test expects
		// the IDs in the order -1 to -4.
		String page = TablesTest.get("/archive/index.jsp?qf_PAID=" + pid + "&cSorts=a_PAID");
		// For each i, the ID must lie after the previous ID and occur exactly once (indexOf ==
		// lastIndexOf). This is how -4, held on two sources, shows up once. The update sets last
		// to i's position and then increments i; last starts at 0.
		for (int i = 1, last = 0; i <= 4; last = page.indexOf(pid + "-" + i++))
			assertTrue(page, page.indexOf(pid + "-" + i) > last && page.indexOf(pid + "-" + i) == page.lastIndexOf(pid + "-" + i));
		assertTrue(page, page.contains("qrprov@dev2"));
	}

	@Test
	public void aFilterOnAFieldThatIsNotShownSelectsTheProvidersStudies() throws Exception
	{
		String pid = "AH" + System.currentTimeMillis();
		String match = storeAtProvider(pid + "-1"), other = storeAtProvider(pid + "-2");
		// Only SYUI and RSRC are shown, yet the filter on PAID must still be applied at the
		// provider.
		String page = TablesTest.get("/archive/index.jsp?qf_PAID=" + pid + "-1&qf_RSRC=qrprov%40dev2&cFields=SYUI&cFields=RSRC");
		// The matching UID must sit in a cell of its own, and the other UID must appear nowhere.
		assertTrue(page, page.contains("<td>" + match + "</td>") && !page.contains(other));
	}

	/**
	 * The timeout fails the test if the connection to the downed peer hangs longer than 20 s.
	 */
	@Test(timeout = 20000)
	public void remoteHalfAnswersThisArchiveAndADownPeerGivesNoRows() throws Exception
	{
		String pid = "RM" + System.currentTimeMillis();
		Studies.make(pid + "-1", 1);
		IMProperties asked = new IMProperties();
		asked.setProperty("afmMode", "QR_ARCHIVES");
		asked.setProperty("qf_PAID", pid);
		asked.setValues("cFields", new String[] { "PAID", "SYUI" });
		asked.setValues("cSorts", new String[] { "a_PAID" });
		// answer[0] carries ISCOMPLETE and the rows follow it, so one matching study gives a
		// length of 2.
		Properties[] answer = RemoteLimitedResult.getResult(Studies.from("dev1"), asked);
		assertEquals(2, answer.length);
		assertEquals("true", answer[0].getProperty("ISCOMPLETE"));
		assertEquals(pid + "-1", answer[1].getProperty("PAID"));

		// Port 1 in dev2's Target row makes dev1 unreachable.
		Devices.sql(DB, "UPDATE Target SET PORT=1 WHERE ID='dev1'");
		try {
			RemoteLimitedResult down = new RemoteLimitedResult(new ArchivesFieldManager(ArchivesFieldManager.MODE.QR_ARCHIVES,
					ArchivesFieldManager.ISSUER.LOCAL), new TableParams(asked), null, "dev1", 10);
			// No rows, and isComplete false, so an unreachable peer is not reported as a complete
			// empty answer.
			assertFalse(down.next());
			assertFalse(down.isComplete());
		} finally {
			// Restores dev1's real port for the tests that follow.
			Devices.sql(DB, "UPDATE Target SET PORT=" + Devices.PARENT_PORT + " WHERE ID='dev1'");
		}
	}
}
