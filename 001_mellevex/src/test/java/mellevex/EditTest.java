/*
 * Tests editing on this device as the user eddy: through the savechanges and batchEdit pages,
 * using the session signed on once in setup, and through StudyCoercer and EditToolbox directly.
 * Results are read back in three places: the DICOM file through dcmdump, the database rows, and
 * the lock files r_<study> under LOCK_VAR or dev1's var/lock. Studies owned by dev1 show that an
 * edit made here is applied on the owner, while the local copy is left unchanged. Refused edits,
 * locked studies and stolen locks must leave the file as it was.
 */
package mellevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calretro.rmisubstitute.call.singlestudy.CommitStudyCall;

import mellevex.dcprocessing.StudyCoercer;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.EditToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Editing a study or series here or on its owner, orders, coercion and batch edit. */
public class EditTest
{
	/**
	 * All page requests go to this JVM's own HTTP port.
	 */
	static final int PORT = Integer.parseInt(IMEnvBase.getEnv("HTTP_PORT"));
	static final String IP = "198.51.100.30";
	static String s_eddy;

	@BeforeClass
	public static void devices() throws Exception
	{
		Devices.start();
		// eddy is added to both databases, because edits of studies that dev1 owns are carried out
		// on dev1.
		Devices.sql(IMEnvBase.getEnv("DB_NAME"), "REPLACE INTO Access (ID, NAME, RIGHTS) VALUES ('eddy', 'Eddy', 'O')");
		Devices.sql("mellevex_test1", "REPLACE INTO Access (ID, NAME, RIGHTS) VALUES ('eddy', 'Eddy', 'O')");
		// The answer of the sign-on is passed as the session argument of every later request.
		s_eddy = SessionTest.request(PORT, "/signon.jsp", IP, null, "reg_user=eddy");
	}

	static String save(String form) throws Exception
	{
		// trim drops the whitespace around the page's answer, so it compares equal to "OK".
		return SessionTest.request(PORT, "/cases/savechanges.jsp", IP, s_eddy, form).trim();
	}

	/** @return the element's value in the file, as dcmdump shows it */
	static String dump(File file, String tag)
	{
		// dcmdump prints the element's value in square brackets, and the text between the first [
		// and ] is taken. With no bracket the result is "", so a missing element and an empty one
		// look the same.
		String out = Helper.runCommandEx(new String[] { "dcmdump", "-q", "+P", tag, file.getPath() }, null).getOutput();
		return out.contains("[") ? out.substring(out.indexOf('[') + 1, out.indexOf(']')) : "";
	}

	static File file(String study)
	{
		return new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, study), "obj1.dcm");
	}

	static String row(String db, String sql, String study) throws Exception
	{
		// Connects as user mellevex rather than with DB_USER and DB_PASSWORD.
		try (java.sql.Connection con = java.sql.DriverManager.getConnection(IMEnvBase.getEnv("DB_URL") + db, "mellevex", "mellevex")) {
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, study);
			ResultSet rs = ps.executeQuery();
			// Gives the first column of the first row, or null when no row matches.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	static void await(String what, java.util.concurrent.Callable<Boolean> done) throws Exception
	{
		// Polls up to 100 × 100 ms (10 s), then asserts once more, so a timeout fails with the
		// message what.
		for (int i = 0; i < 100 && !done.call(); i++)
			Thread.sleep(100);
		assertTrue(what, done.call());
	}

	@Test
	public void editOnTheOwnerChangesFilesRowsAndOperLogAndUnlocks() throws Exception
	{
		String study = Studies.make("PID-E1", 1);
		// A null form only fetches the edit form, which must show the patient name from the file.
		String form = SessionTest.request(PORT, "/cases/savechanges.jsp?study=" + study, IP, s_eddy, null);
		assertTrue(form, form.contains("name=\"PANM\" value=\"Doe^John\""));

		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Captures System.err while saving, where this JVM's log lines go; it is restored in
		// finally even if the save throws.
		System.setErr(new PrintStream(log, true));
		String answer;
		try {
			// cEditFields lists the edited fields separated by newlines (%0A). DSCR is sent empty
			// so that its element gets emptied.
			answer = save("study=" + study + "&cEditFields=PANM%0ADSCR&PANM=Roe%5EJane&DSCR=&cEditMode=Soft");
		} finally {
			System.setErr(err);
		}
		assertEquals("OK", answer);
		assertEquals("Roe^Jane", dump(file(study), "0010,0010"));
		assertEquals("an empty field empties the element", "", dump(file(study), "0008,1030"));
		assertEquals("Roe^Jane", row(IMEnvBase.getEnv("DB_NAME"), "select PNAME from Dcstudy where STYIUID=?", study));
		assertTrue(log.toString(), log.toString().contains("STUDY edit USER=eddy") && log.toString().contains("PNAME=Roe^Jane"));
		assertFalse("the edit unlocks the study", new File(IMEnvBase.getEnv("LOCK_VAR"), "r_" + study).exists());

		// The series is named by the study UID plus ".0". Its files are written asynchronously,
		// hence the await.
		assertEquals("OK", save("study=" + study + "&series=" + study + ".0&cEditFields=SEDS&SEDS=Chest+PA"));
		await("seriesedit.sh writes the series' files", () -> "Chest PA".equals(dump(file(study), "0008,103e")));
		assertEquals("Chest PA", row(IMEnvBase.getEnv("DB_NAME"), "select SERDESCR from Dcobject where STYIUID=?", study));
	}

	@Test
	public void aStudyNotToBeEditedOrLockedByAnotherIsRefused() throws Exception
	{
		String study = Studies.make("PID-E2", 1);
		// --dontedit yes blocks editing; it is set back to no, so the lock case below is tested on
		// its own.
		new StoreState(study).modify(new Vector<String>(Arrays.asList("--dontedit", "yes")));
		assertTrue(save("study=" + study + "&cEditFields=PANM&PANM=X").contains("Editing this study is disabled"));
		new StoreState(study).modify(new Vector<String>(Arrays.asList("--dontedit", "no")));

		// olga's lock must make eddy's save fail with a message that names her.
		IMLock.lockStudy(new IMSession("olga", "Olga", "O", false), study, IMLock.StudyLockOper.LOCK);
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			assertEquals("The study is locked by olga.", save("study=" + study + "&cEditFields=PANM&PANM=X&cEditMode=Soft"));
		} finally {
			System.setErr(err);
		}
		assertFalse("a refused edit logs no edit", log.toString().contains("STUDY edit USER=eddy"));
		// After both refusals the file still holds the original name.
		assertEquals("Doe^John", dump(file(study), "0010,0010"));
	}

	@Test
	public void anOrderIsMadeThroughProcessedit() throws Exception
	{
		// Without a study parameter the save makes an order. The answer is "ORDER UID:<uid>", a
		// newline and then "OK".
		String answer = save("cEditFields=PANM%0APAID&PANM=New%5EOrder&PAID=ORD-1");
		assertTrue(answer, answer.startsWith("ORDER UID:2.25.") && answer.endsWith("OK"));
		// The UID lies between the prefix and the first newline.
		String uid = answer.substring("ORDER UID:".length(), answer.indexOf('\n')).trim();
		assertTrue(StudyToolbox.isOrder(uid));
		assertEquals("New^Order", row(IMEnvBase.getEnv("DB_NAME"), "select PNAME from Dcstudy where STYIUID=?", uid));
	}

	@Test
	public void coercionAppliesTheFileOnTheOwnerLockingAndUnlocking() throws Exception
	{
		String study = Studies.make("PID-E4", 1);
		File coercion = File.createTempFile("coerce", ".txt");
		// The coercion file sets element (0008,0080) to a new value.
		Files.write(coercion.toPath(), "(0008,0080)=Coerced Clinic\n".getBytes());
		IMSession system = new IMSession("system", "System", "ER", false);
		assertTrue(new StudyCoercer(coercion.getPath()).coerce(system, study));
		assertEquals("Coerced Clinic", dump(file(study), "0008,0080"));
		// The coercion locked the study and released it again.
		assertFalse(new File(IMEnvBase.getEnv("LOCK_VAR"), "r_" + study).exists());

		IMLock.lockStudy(new IMSession("olga", "Olga", "O", false), study, IMLock.StudyLockOper.LOCK);
		// With olga holding the lock, coerce returns false instead of applying the file.
		assertFalse("a study locked by another is not coerced", new StudyCoercer(coercion.getPath()).coerce(new IMSession("system", "System", "ER", false), study));
	}

	@Test
	public void batchEditSavesTheLockedStudiesAndTellsAStolenLock() throws Exception
	{
		String first = Studies.make("PID-E5", 1), second = Studies.make("PID-E6", 1);
		HashMap<String, String> locks = new HashMap<String, String>();
		IMSession eddy = new IMSession("eddy", "Eddy", "O", false);
		// Both studies are locked by eddy and their lock IDs kept. The second is then unlocked and
		// taken by olga, so eddy's ID for it is stale.
		for (String study : new String[] { first, second })
			locks.put(study, IMLock.lockStudy(eddy, study, IMLock.StudyLockOper.LOCK).m_lockID);
		IMLock.lockStudy(eddy, second, IMLock.StudyLockOper.UNLOCK, locks.get(second));
		IMLock.lockStudy(new IMSession("olga", "Olga", "O", false), second, IMLock.StudyLockOper.LOCK);

		HashMap<String, String> changes = new HashMap<String, String>();
		changes.put("DSCR", "Batch");
		String result = EditToolbox.saveBatchEdit(null, "eddy", new String[] { first, second }, changes, CommitStudyCall.EditMode.SOFT, locks);
		// The batch saves the first study and reports the stale lock on the second, whose file
		// stays unchanged.
		assertTrue(result, result.contains("John Doe/OT -> SAVED") && result.contains("FAILED: Lock has been stolen"));
		assertEquals("Batch", dump(file(first), "0008,1030"));
		assertEquals("", dump(file(second), "0008,1030"));
	}

	@Test
	public void mergedCorrectionsApplyHardSoftAndForcedValuesAsTheConfigurationSays() throws Exception
	{
		String study = Studies.make("PID-E7", 1);
		// tag_h and tag_s mark fields as hard or soft, and the ! in tag_h! forces its empty value.
		// The empty tag_s(0008,0050) without ! is no change.
		String answer = save("cMode=merge&study=" + study + "&cEditMode=Soft&tag_h(0010,0010)=Hard%5EName&tag_s(0008,0060)=MR"
				+ "&tag_h!(0010,0020)=&tag_s(0008,0050)=");
		assertEquals("OK", answer);
		assertEquals("Hard^Name", dump(file(study), "0010,0010"));
		assertEquals("a forced empty value is applied", "", dump(file(study), "0010,0020"));
		// The newest editcfg.* file in TMP, by modification time, is the configuration of the save
		// just made.
		File[] cfgs = new File(IMEnvBase.getEnv("TMP")).listFiles((d, n) -> n.startsWith("editcfg."));
		Arrays.sort(cfgs, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
		String cfg = new String(Files.readAllBytes(cfgs[0].toPath()));
		// The tags appear in the configuration under the field names PANM, PAID and MODA, each
		// with H or S.
		assertTrue(cfg, cfg.contains("PANM H\n") && cfg.contains("PAID H\n") && cfg.contains("MODA S\n"));
		assertFalse("an empty value that is not forced is no change", cfg.contains("ACCN"));

		// cSoftEdit=true must turn every edited field soft, whatever cEditMode says.
		assertEquals("OK", save("study=" + study + "&cEditFields=DSCR&DSCR=Soft&cSoftEdit=true&cEditMode=Soft"));
		cfgs = new File(IMEnvBase.getEnv("TMP")).listFiles((d, n) -> n.startsWith("editcfg."));
		Arrays.sort(cfgs, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
		assertEquals("a soft edit makes each field soft", "DSCR S\n", new String(Files.readAllBytes(cfgs[0].toPath())));
	}
	@Test
	public void anEditOnAChildIsSavedOnTheOwner() throws Exception
	{
		// ownedByTheParent gives a study held both here and on dev1.
		String study = PhonebookTest.ownedByTheParent("PID-E3");
		File parentDir = new File(Devices.PARENT_HOME, "data/" + study);

		assertEquals("OK", save("study=" + study + "&cEditFields=PANM&PANM=Poe%5EEd&cEditMode=Soft"));
		assertEquals("Poe^Ed", dump(new File(parentDir, "obj1.dcm"), "0010,0010"));
		assertEquals("Poe^Ed", row("mellevex_test1", "select PNAME from Dcstudy where STYIUID=?", study));
		// The local copy keeps the old name; only the owner's file and row change.
		assertEquals("Doe^John", dump(file(study), "0010,0010"));
	}


	@Test
	public void theBatchEditPageLocksSavesAndUnlocksAStudyHereAndOneOfTheParent() throws Exception
	{
		String first = Studies.make("PID-B1", 1), second = PhonebookTest.ownedByTheParent("PID-B2");
		// One lock file lies on this device and one on dev1, because each study is locked where it
		// is owned.
		File[] locks = { new File(IMEnvBase.getEnv("LOCK_VAR"), "r_" + first), new File(Devices.PARENT_HOME, "var/lock/r_" + second) };
		// Opening the form already locks both studies.
		String context = batchEditForm(first, second);
		assertTrue(locks[0].exists() && locks[1].exists());
		String result = SessionTest.request(PORT, "/cases/batchEdit.jsp", IP, s_eddy, "cContext=" + context + "&cSave=true&cBack=%2Fcases%2Findex.jsp&DSCR=Batched&cEditMode=Soft");
		// Splitting on "-> SAVED" gives one more piece than matches, so 2 means both studies were
		// saved.
		assertEquals(result, 2, result.split("-> SAVED").length - 1);
		assertEquals("Batched", dump(file(first), "0008,1030"));
		assertEquals("Batched", dump(new File(Devices.PARENT_HOME, "data/" + second + "/obj1.dcm"), "0008,1030"));
		assertEquals("Batched", row("mellevex_test1", "select STYDESCR from Dcstudy where STYIUID=?", second));
		assertFalse(locks[0].exists() || locks[1].exists());

		context = batchEditForm(first, second);
		// A second save with no field values reports that nothing changed, and must still release
		// both locks.
		assertTrue(SessionTest.request(PORT, "/cases/batchEdit.jsp", IP, s_eddy, "cContext=" + context + "&cSave=true").contains("Nothing changed"));
		assertFalse("a batch without changes unlocks both", locks[0].exists() || locks[1].exists());
	}

	/** @return the context of the batch edit form of the studies, which locks them */
	private static String batchEditForm(String first, String second) throws Exception
	{
		String form = SessionTest.request(PORT, "/cases/batchEdit.jsp", IP, s_eddy, "cGr=" + first + "&cGr=" + second);
		assertTrue(form, form.contains("name=cContext value=\""));
		// (?s) lets . match across the page's newlines, so the whole page is replaced by the
		// cContext value alone.
		return form.replaceAll("(?s).*name=cContext value=\"([^\"]*)\".*", "$1");
	}
}
