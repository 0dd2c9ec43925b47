/*
 * Tests viewer support code against a running device. DICOM files are built from text dumps with
 * the dump2dcm tool and read back with DicomParser. A study's fingerprint is stored in a private
 * text element of an object in the study folder and compared with the current one as objects
 * change. The tests also cover the view-session (.vid) files, the choice of the device and URL a
 * DB-only device redirects to, and the study-opening page refusing a user without a valid key.
 * Tests that change the self record, the Target table, a config file or the current session undo
 * those changes when they finish.
 */
package mellevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calretro.rmisubstitute.param.RmiObjectFingerprint;

import mellevex.dicom.DicomParser;
import mellevex.dicom.DicomTag;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.ChangedFlag;
import mellevex.jsputil.FingerPrint;
import mellevex.jsputil.RedirectInfo;
import mellevex.jsputil.RedirectToolbox;
import mellevex.jsputil.VIDManager;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Fingerprints of studies, view-session files, the DICOM reader and redirects to the device holding a study. */
public class ViewerTest
{
	static final String DB = IMEnvBase.getEnv("DB_NAME");

	@BeforeClass
	public static void devices() throws Exception
	{
		Devices.start();
	}

	/**
	 * Writes the dump text to a temporary file and has dump2dcm encode it with the given transfer
	 * syntax option into a second temporary file.
	 */
	static File dicom(String dump, String syntax) throws Exception
	{
		File text = File.createTempFile("dump", ".txt"), file = File.createTempFile("obj", ".dcm");
		Files.write(text.toPath(), dump.getBytes());
		Studies.run("dump2dcm", syntax, text.getPath(), file.getPath());
		return file;
	}

	@Test
	public void readerReadsExplicitAndImplicitFilesWithSequencesAndPrivateElements() throws Exception
	{
		// The dump has a sequence of undefined length with one item and a private element, so both
		// the nested parsing and the private group are exercised.
		String dump = "(0008,0016) UI =SecondaryCaptureImageStorage\n(0008,0018) UI [1.2.3.4]\n(0010,0010) PN [Roe^Jane]\n"
				+ "(0008,1115) SQ (Sequence with undefined length)\n(fffe,e000) na (Item with undefined length)\n(0020,000e) UI [1.2.3.5]\n"
				+ "(fffe,e00d) na (ItemDelimitationItem)\n(fffe,e0dd) na (SequenceDelimitationItem)\n(0028,0010) US 64\n"
				+ "(f215,0010) LO [MELLEVEX]\n(f215,103a) LT [<1.2.3|20261210|101500>]\n";
		// The options are taken to mean explicit and implicit VR encoding, as the test's name
		// says; every value must read the same under both.
		for (String syntax : new String[] { "+te", "+ti" }) {
			DicomParser parser = new DicomParser(dicom(dump, syntax).getPath());
			parser.parse();
			assertEquals(syntax, "Roe^Jane", parser.getDataset().getElementValue(new DicomTag(0x0010, 0x0010)));
			assertEquals(syntax, "64", parser.getDataset().getElementValue(new DicomTag(0x0028, 0x0010)));
			assertEquals(syntax, "<1.2.3|20261210|101500>", parser.getDataset().getElementValue(new DicomTag(0xf215, 0x103a)));
			// (0020,000e) appears only inside the sequence item, so the top-level data set must
			// not return it.
			assertNull("an element of an item is not the data set's", parser.getDataset().getElementValue(new DicomTag(0x0020, 0x000e)));
		}
	}

	@Test
	public void fingerprintTellsWhetherTheStudyChangedOrGrewSinceTheViewerStoredIt() throws Exception
	{
		String study = Studies.make("PID-F", 2);
		FingerPrint current = FingerPrint.getCurrentFingerprint(study);
		// The study was made with two objects, so the fingerprint has one entry per object.
		assertEquals(2, current.size());
		StringWriter stored = new StringWriter();
		current.writeTo(stored, false);
		File dir = new File(RepositoryHandler.DATA, study);
		// The stored fingerprint is embedded as the value of the private element of a new object,
		// "PbR.1", placed in the study folder. getStoredFingerprint must find it there and also
		// keep a copy under .info.
		Files.copy(dicom("(0008,0016) UI =SecondaryCaptureImageStorage\n(0008,0018) UI [" + study + ".9]\n(f215,0010) LO [MELLEVEX]\n"
				+ "(f215,103a) LT [" + stored + "]\n", "+te").toPath(), new File(dir, "PbR.1").toPath());
		assertEquals(current.toString(), FingerPrint.getStoredFingerprint(study).toString());
		assertTrue("kept", new File(dir, ".info/fingerprint").exists());
		assertEquals("unchanged", 0, FingerPrint.getChangedState(study));
		String etag = current.toETag();

		// Changing one object's time (0008,0013) and reindexing the study must give state 1,
		// changed, and a different ETag.
		Studies.run("dcmodify", "-nb", "-m", "(0008,0013)=235959", new File(dir, "obj1.dcm").getPath());
		Studies.run(IMEnvBase.getEnv("CASES_HOME") + "/reindexStudy.sh", "-b", study);
		assertEquals("changed", 1, FingerPrint.getChangedState(study));
		assertNotEquals(etag, FingerPrint.getCurrentFingerprint(study).toETag());
		// A copy of obj2 with a new SOP instance UID adds an object to the study, which gives
		// state 2, extended.
		Files.copy(new File(dir, "obj2.dcm").toPath(), new File(dir, "obj3.dcm").toPath());
		Studies.run("dcmodify", "-nb", "-m", "(0008,0018)=" + study + ".3", new File(dir, "obj3.dcm").getPath());
		Studies.run(IMEnvBase.getEnv("CASES_HOME") + "/reindexStudy.sh", "-b", study);
		assertEquals("extended", 2, FingerPrint.getChangedState(study));
	}

	@Test
	public void anObjectSortingAfterAllStoredOnesExtendsTheStudyAndIsListedAsChanged() throws Exception
	{
		// Stored holds 1.2.1 and 1.2.2; current swaps 1.2.2 for 1.2.3. Since 1.2.3 sorts after
		// every stored entry, the flag is EXTENDED, and only that entry is listed as changed.
		FingerPrint stored = FingerPrint.readFrom(new StringReader("<1.2.1|20261210|100000><1.2.2|20261210|100000>"));
		FingerPrint current = FingerPrint.readFrom(new StringReader("<1.2.1|20261210|100000><1.2.3|20261210|100000>"));
		assertEquals(ChangedFlag.EXTENDED, current.isChanged(stored));
		assertEquals(Arrays.asList("<1.2.3|20261210|100000>"), current.getChangedList(stored));
	}

	@Test
	public void aRefererHostWithoutSchemeTakesTheSchemeOfThisConnection() throws Exception
	{
		// With no scheme in RefererHost, the scheme is taken from httpx_host ("https"). With a
		// full URL, only the scheme and host are kept and the path "/cases/" is dropped.
		IMSession session = new IMSession("rita", null, "R", false);
		session._sid = "s1_dev1";
		session.httpx_host = "https://dev2.example:8443";
		session.imRequest.setProperty("RefererHost", new String[] { "dev1.example:8443" });
		assertEquals("https://dev1.example:8443", RedirectToolbox.getReferringHost(session));
		session.imRequest.setProperty("RefererHost", new String[] { "http://dev1.example/cases/" });
		assertEquals("http://dev1.example", RedirectToolbox.getReferringHost(session));
		// Clears the current session so it doesn't carry over into other tests.
		IMSession.setSession(null);
	}

	@Test
	public void vidFileIsReadAndExtendedByTheWatchedObjects() throws Exception
	{
		File watched = new File(IMEnvBase.getEnv("CONF"), "viewerNotifySOPClasses.prp");
		new File(IMEnvBase.getEnv("LOGIN_TMP")).mkdirs();
		// Only the SOP class named in this property file counts as watched. The .vid file holds
		// two study sections, each with one fingerprint line.
		Files.write(watched.toPath(), "WatchedSopClasses=1.2.840.10008.5.1.4.1.1.11.1\n".getBytes());
		Files.write(new File(IMEnvBase.getEnv("LOGIN_TMP"), "vtest.vid").toPath(), "[1.2.3]\n<1.2.3.1|20261210|100001>\n[1.2.4]\n<1.2.4.1|20261210|100002>\n".getBytes());
		assertEquals(2, VIDManager.readStudyFingerprintsFromVID("vtest").size());
		// The object's SOP class isn't in the watched list, so the study's fingerprints stay as
		// read.
		VIDManager.addToVidFile("vtest", "1.2.3", new RmiObjectFingerprint("1.2.3.0", "1.2.840.10008.5.1.4.1.1.7", true, "20261210", "100000"));
		assertEquals("only watched classes are added", "<1.2.3.1|20261210|100001>", VIDManager.getStudyFingerPrintFromVID("vtest", "1.2.3", false).toString().replaceAll("[\\[\\], ]", ""));
		VIDManager.addToVidFile("vtest", "1.2.3", new RmiObjectFingerprint("1.2.3.0", "1.2.840.10008.5.1.4.1.1.11.1", false, "20261210", "100000"));
		assertEquals(Arrays.asList("1.2.3.0", "1.2.3.1"), sops(VIDManager.getStudyFingerPrintFromVID("vtest", "1.2.3", false)));
		assertEquals(Arrays.asList("1.2.4.1"), sops(VIDManager.readStudyFingerprintsFromVID("vtest").get("1.2.4")));
		watched.delete();
	}

	static java.util.List<String> sops(FingerPrint fp)
	{
		java.util.List<String> sops = new Vector<String>();
		for (Object o : fp)
			sops.add(o.toString().replaceAll("^<|\\|.*$", ""));
		return sops;
	}

	@Test
	public void dbOnlyDeviceRedirectsToTheChildHoldingTheStudyByTheClientsAddress() throws Exception
	{
		String study = Studies.make("PID-D", 1);
		new StoreState(study).modify(new Vector<String>(Arrays.asList("--setowner", "dev3")));
		File home = new File(IMEnvBase.getEnv("DEVICE_HOME"));
		File cfg = new File(IMEnvBase.getEnv("DICOM_VAR"), "devices/dev3_localIPs.cfg");
		cfg.getParentFile().mkdirs();
		// The config for dev3 names an intranet URL in its "# Host:" comment line and lists the
		// address prefix "10.1.".
		Files.write(cfg.toPath(), "# Host: http://intranet.dev3\n10.1.\n".getBytes());
		Devices.sql(DB, "INSERT INTO Target (ID, TYPE, HOST, PORT, HOSTNAME) VALUES ('dev3', 'C', '127.0.0.1', " + Devices.PARENT_PORT + ", 'dev3.example')");
		Devices.writeSelfRec(home, "DeviceID=dev2\nDbOnly=yes\n");
		try {
			RedirectToolbox.readConfig();
			IMSession session = new IMSession("rita", null, "R", false);
			session.regIP = "10.1.2.3";
			RedirectInfo info = RedirectToolbox.getRedirectInfoForStudy(session, study);
			assertEquals("http://intranet.dev3", info.getUrl());
			session.regIP = "198.51.100.1";
			assertEquals("http://dev3.example:" + IMEnvBase.getEnv("HTTP_PORT"), RedirectToolbox.getRedirectForStudy(session, study));
			session.regIP = "10.1.2.3";
			assertEquals("dev3", RedirectToolbox.getClosestRedirectHostForStudy(session, study, false));
			// While a forward reference to dev3 exists for an object of the study, dev3 isn't
			// offered as the closest host. Removing the reference ends the forwarding.
			ReferenceCounter.createReference("OBJECTFILE", study + "/obj1.dcm", "forward_dev3");
			assertTrue(RedirectToolbox.isStudyForwardingTo(study, "dev3"));
			assertNull("not while the study is forwarded to it", RedirectToolbox.getClosestRedirectHostForStudy(session, study, false));
			ReferenceCounter.removeReference("OBJECTFILE", study + "/obj1.dcm", "forward_dev3");
			assertFalse(RedirectToolbox.isStudyForwardingTo(study, "dev3"));
			// With dev3's port set to 1, it no longer counts as a redirect host, but the redirect
			// for an order still gives the intranet URL from the config.
			Devices.sql(DB, "UPDATE Target SET PORT=1 WHERE ID='dev3'");
			assertNull("not to a child that is down", RedirectToolbox.getClosestRedirectHostForStudy(session, study, false));
			assertEquals("http://intranet.dev3", RedirectToolbox.getRedirectForOrder(session, study));
		} finally {
			Devices.writeSelfRec(home, "DeviceID=dev2\n");
			Devices.sql(DB, "DELETE FROM Target WHERE ID='dev3'");
			cfg.delete();
			IMSession.setSession(null);
		}
	}

	@Test
	public void getpbsRefusesAStudyTheUserMayNotOpen() throws Exception
	{
		Devices.sql(DB, "REPLACE INTO Access (ID, NAME, RIGHTS) VALUES ('vera', 'Vera', 'O')");
		// Signs on as vera, who holds right O, from a fixed client address and keeps the session
		// cookie for the page requests below.
		String cookie = SessionTest.request(Integer.parseInt(IMEnvBase.getEnv("HTTP_PORT")), "/signon.jsp", "198.51.100.30", null, "reg_user=vera");
		String page = SessionTest.request(Integer.parseInt(IMEnvBase.getEnv("HTTP_PORT")), "/cases/getpbs.jsp?cGr=1.2.3.none", "198.51.100.30", cookie, null);
		assertTrue(page, page.contains("Open Error") && page.contains("No studies has been selected."));
		// The study is ten days old, so it isn't on the recent list either; only a valid key could
		// open it.
		String study = Studies.make("PID-G", 1, TablesTest.daysAgo(10));
		page = SessionTest.request(Integer.parseInt(IMEnvBase.getEnv("HTTP_PORT")), "/cases/getpbs.jsp?cGr=" + study + "&cKey=wrong", "198.51.100.30", cookie, null);
		assertTrue(page, page.contains("Open Error") && page.contains("You may not open the study"));
		// Builds a key as the Base64 SHA-256 of the study and the cookie; with no device secret in
		// it, the page must still refuse the study.
		String unkeyed = java.util.Base64.getEncoder().encodeToString(java.security.MessageDigest.getInstance("SHA-256").digest((study + "|" + cookie).getBytes("UTF-8")));
		page = SessionTest.request(Integer.parseInt(IMEnvBase.getEnv("HTTP_PORT")), "/cases/getpbs.jsp?cGr=" + study + "&cKey=" + java.net.URLEncoder.encode(unkeyed, "UTF-8"), "198.51.100.30", cookie, null);
		assertTrue("a key made without the device's secret", page.contains("You may not open the study"));
	}
}
