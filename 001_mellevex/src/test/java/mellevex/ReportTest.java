package mellevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.ReportToolbox;
import mellevex.layout.LayoutRoot;
import mellevex.layout.StudyElementIterator;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.util.IMLock;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The report page, the desktop viewer's reports, reading and reopening reports. */
public class ReportTest
{
	static final String DB = IMEnvBase.getEnv("DB_NAME");
	static final String PORT = IMEnvBase.getEnv("HTTP_PORT");
	static String s_rita, s_olga;

	@BeforeClass
	public static void devices() throws Exception
	{
		Devices.start();
		Devices.sql(DB, "REPLACE INTO Access (ID, NAME, RIGHTS) VALUES ('rita', 'Rita', 'RGA'), ('olga', 'Olga', 'O')");
		s_rita = SessionTest.request(Integer.parseInt(PORT), "/signon.jsp", "198.51.100.20", null, "reg_user=rita");
		s_olga = SessionTest.request(Integer.parseInt(PORT), "/signon.jsp", "198.51.100.21", null, "reg_user=olga");
	}

	static String post(String cookie, String ip, String form) throws Exception
	{
		return SessionTest.request(Integer.parseInt(PORT), "/cases/reportview.jsp", ip, cookie, form);
	}

	static String rita(String form) throws Exception
	{
		return post(s_rita, "198.51.100.20", form);
	}

	static String statusOf(String study, int n) throws Exception
	{
		Vector<Properties> ints = new Vector<Properties>();
		ReportToolbox.parseReport(study, new Properties(), ints, new Vector<Properties>());
		return ints.get(n).getProperty("statid");
	}

	@Test
	public void reportIsSavedShownAndApprovedOnlyWithTheRightAndNotWhileLockedByAnother() throws Exception
	{
		String study = Studies.make("PID-R", 1);
		String page = rita("cGr=" + study + "&cOp=Edit");
		assertTrue(page, page.contains("name='impression'") && page.contains("name='int0_text'"));

		String save = "cGr=" + study + "&cOp=Save&impression=No+findings&int0_statid=CREATED&int0_isNew=true&int0_typeid=REPORT"
				+ "&int0_text=Lungs+clear&int1_statid=CREATED&int1_isNew=true&int1_typeid=ADDENDUM&int1_text=Heart+normal";
		page = rita(save + "&cChangeID=c1" + study);
		assertTrue(page, page.contains("No findings") && page.contains("Lungs clear") && page.contains("Heart normal"));
		assertFalse("saved and shown, not edited", page.contains("name='int0_text'"));
		rita(save.replace("Lungs+clear", "Changed") + "&cChangeID=c1" + study);
		Properties results = new Properties();
		Vector<Properties> ints = new Vector<Properties>();
		assertEquals(ReportToolbox.PR_OK, ReportToolbox.parseReport(study, results, ints, new Vector<Properties>()));
		assertEquals("a change ID is saved once", "Lungs clear", ints.get(0).getProperty("text"));
		assertEquals("No findings", results.getProperty("impression"));
		assertEquals(2, ints.size());
		ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select count(*) from Dcreport where SRCSTUDY='" + study + "'");
		rs.next();
		assertEquals(2, rs.getInt(1));

		String approve = "cGr=" + study + "&cOp=Approve&int0_sopiuid=" + ints.get(0).getProperty("sopiuid") + "&int0_typeid=REPORT";
		post(s_olga, "198.51.100.21", approve + "&cConfirm=true&cChangeID=o1" + study);
		assertEquals("no right to approve", "CREATED", statusOf(study, 0));

		IMSession other = new IMSession("bob", null, "A", false);
		other._sid = "othersession";
		IMLock lock = IMLock.createLocalStudyLock(study, other);
		lock.lock(0);
		try {
			assertTrue(rita(approve).contains("breakForm"));
		} finally {
			lock.unlock();
			IMSession.setSession(null);
		}
		assertTrue(rita(approve).contains("confirmForm"));
		rita(approve + "&cConfirm=true&cChangeID=a1" + study);
		assertEquals("APPROVED", statusOf(study, 0));
		page = rita("cGr=" + study + "&cOp=Edit");
		assertFalse("an approved report is not edited", page.contains("name='impression'") || page.contains("name='int0_text'"));

		page = SessionTest.request(Integer.parseInt(PORT), "/cases/unfinal.jsp?cStudy=" + study + "&comment=typo", "198.51.100.20", s_rita, null);
		assertTrue(page, page.contains("preliminary again"));
		assertEquals("PRELIMINARY", statusOf(study, 0));
	}

	@Test
	public void desktopViewerPostStoresTheReportAndAnOlderViewerIsRefused() throws Exception
	{
		String study = Studies.make("PID-V", 1);
		String[] answer = viewerPost("PracticeBuilder 1-2-3 Version 3.6 (Build 01.0)", study);
		assertEquals("OK", answer[1].trim());
		Vector<Properties> ints = new Vector<Properties>();
		ReportToolbox.parseReport(study, new Properties(), ints, new Vector<Properties>());
		assertEquals("Viewer text", ints.get(0).getProperty("text"));
		File sound = new File(RepositoryHandler.DATA, study + "/.report/" + ints.get(0).getProperty("sopiuid") + ".snd");
		assertEquals("RIFF", new String(Files.readAllBytes(sound.toPath())));

		answer = viewerPost("PracticeBuilder 1-2-3 Version 3.4 (Build 01.0)", study);
		assertEquals("NORIGHT", answer[0]);
		assertTrue(answer[1].startsWith("text="));
	}

	/** @return the IMLock header and the body of the answer to a desktop viewer's multipart post */
	static String[] viewerPost(String userAgent, String study) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/cases/reportview.jsp").openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("User-Agent", userAgent);
		con.setRequestProperty("X-Forwarded-For", "198.51.100.20");
		con.setRequestProperty("Cookie", "sessionid=" + s_rita);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=BND");
		String body = "--BND\r\nContent-Disposition: form-data; name=\"reportformcontent\"\r\n\r\nstudy=" + study
				+ "&impression=From%20viewer&int0_text=Viewer%20text&int0_statid=50\r\n"
				+ "--BND\r\nContent-Disposition: form-data; name=\"int0_typeid\"\r\n\r\nREPORT\r\n"
				+ "--BND\r\nContent-Disposition: form-data; name=\"int0_sound\"; filename=\"s.wav\"\r\n\r\nRIFF\r\n--BND--\r\n";
		try (OutputStream os = con.getOutputStream()) {
			os.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream is = con.getInputStream()) {
			return new String[] { con.getHeaderField("IMLock"), new String(is.readAllBytes(), StandardCharsets.UTF_8) };
		}
	}

	@Test
	public void formDataAndStudyPanelsFollowTheReport() throws Exception
	{
		String study = Studies.make("PID-P", 1);
		Devices.sql(DB, "INSERT INTO Studynote (STYIUID, USERID, NOTETIME, TEXT) VALUES ('" + study + "', 'rita', NOW(), 'Call the patient')");
		File attached = new File(IMEnvBase.getEnv("ATTACHMENTS_HOME"), "study/" + study + "/scan.pdf");
		attached.getParentFile().mkdirs();
		Files.write(attached.toPath(), "%PDF".getBytes());
		Files.write(new File(attached.getParentFile(), "O'Neil.pdf").toPath(), "%PDF".getBytes());
		IMSession session = new IMSession("rita", null, "RGA", false);
		session.http_host = session.https_host = session.httpx_host = "https://127.0.0.1:" + PORT;
		Vector<Properties> ints = new Vector<Properties>();
		Properties first = new Properties();
		first.setProperty("statid", "APPROVED");
		first.setProperty("InterpretationNum", "0");
		Properties second = new Properties();
		second.setProperty("statid", "CREATED");
		second.setProperty("InterpretationNum", "1");
		ints.add(first);
		ints.add(second);
		ReportDataSource ds = new ReportDataSource(session, ints, new Vector<Properties>(), study);
		assertEquals("PID-P", ds.getValue(new mellevex.layout.datasource.pointer.FieldPointer("study", "PAID")));
		assertFalse(ds.isEditable(new mellevex.layout.datasource.pointer.SourcePointer("report")));
		ds.setRepeatPointer(new mellevex.layout.datasource.pointer.SourcePointer("addendum"), 0);
		assertTrue("an addendum is edited until approved", ds.isEditable(new mellevex.layout.datasource.pointer.SourcePointer("addendum")));

		LayoutRoot root = LayoutRoot.createLayoutRoot("report");
		String notes = ((StudyElementIterator) root.getDescendant("notes")).getNonXmlEditingHtml("", mellevex.layout.LayoutPart.VIEWING, ds, null);
		assertTrue(notes, notes.contains("Call the patient") && notes.contains("rita"));
		String attachments = ((StudyElementIterator) root.getDescendant("attachments")).getNonXmlEditingHtml("", mellevex.layout.LayoutPart.VIEWING, ds, null);
		assertTrue(attachments, attachments.contains("url=scan.pdf") && attachments.contains("'O\\u0027Neil.pdf'"));
	}

	@Test
	public void aChildsUnfinalReopensTheReportOnTheOwner() throws Exception
	{
		String study = "1.2.3.owned." + System.currentTimeMillis();
		File report = new File(Devices.PARENT_HOME, "data/" + study + "/.report/report.rec");
		report.getParentFile().mkdirs();
		Files.write(report.toPath(), "version=1\nnumofinterpretations=1\nint0_sopiuid=9.9\nint0_statid=APPROVED\n".getBytes());
		File state = new File(Devices.PARENT_HOME, "var/dicom/state/" + study + ".rec");
		state.getParentFile().mkdirs();
		Files.write(state.toPath(), "StudyOwner=\"yes\"\n".getBytes());
		new mellevex.util.StoreState(study).modify(new Vector<String>(java.util.Arrays.asList("--setowner", "dev1")));

		assertTrue(ReportToolbox.rmiUnfinalReport(new com.calretro.rmisubstitute.RMIContext(IMSession.SYSTEM_SESSION), study, "/tmp/unfinal-" + study, "typo", "rita"));
		assertTrue(new String(Files.readAllBytes(report.toPath())).contains("int0_statid=PRELIMINARY"));
	}
}
