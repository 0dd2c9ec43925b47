/*
 * Exercises calls that travel between this device, dev2, and its parent dev1 (and, in some tests,
 * a third device) through RMISubstitute, BatchStudyCaller and child tasks. Most tests build a
 * study dev1 owns with ownedByTheParent. That helper copies the object file into the parent's data
 * directory, reindexes it against the parent's home and database, and records dev1 as owner in
 * this device's storestate. A test then acts here and waits with EditTest.await until the parent's
 * files, state records, reference counts or rows change. dbOnlyParent, dbState and
 * syncFromChildTask switch the parent to DB-only and write storestates and task files straight
 * into a device home; dbOnlyParent(true) must precede dbOnlyParent(false), which writes back the
 * record the true call saved.
 */
package mellevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.call.RmiSubstituteCall;
import com.calretro.rmisubstitute.call.studybatch.BatchStudyCaller;
import com.calretro.rmisubstitute.call.studybatch.StudiesPropsCollector;
import com.calretro.rmisubstitute.call.studybatch.StudyGetLockInfoExecutable;
import com.calretro.rmisubstitute.call.studybatch.StudyGetStateExecutable;
import com.calretro.rmisubstitute.call.studybatch.StudyLockerExecutable;
import com.calretro.rmisubstitute.call.studybatch.StudyUnlockerExecutable;
import com.calretro.rmisubstitute.param.SPCResult;
import com.calretro.rmisubstitute.param.StudyLockMode;

import mellevex.dcprocessing.StudyCoercer;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.taskd.IMScriptContext;
import mellevex.util.StoreState;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Calls that reach the other device's phonebook: versions, coercion, ownership status, removal on the peer. */
public class PhonebookTest
{
	@BeforeClass
	public static void devices() throws Exception
	{
		// Same device setup as EditTest, run once before the first test.
		EditTest.devices();
	}

	/** @return a study of this device that its parent dev1 owns (its file copied there and indexed) */
	static String ownedByTheParent(String pid) throws Exception
	{
		String study = Studies.make(pid, 1);
		File parentDir = new File(Devices.PARENT_HOME, "data/" + study);
		parentDir.mkdirs();
		Files.copy(EditTest.file(study).toPath(), new File(parentDir, "obj1.dcm").toPath());
		// The reindex script runs with DEVICE_HOME and DB_NAME pointing at the parent, so the rows
		// land in the parent's database. inheritIO shows its output, and a non-zero exit fails the
		// test.
		ProcessBuilder pb = new ProcessBuilder(IMEnvBase.getEnv("CASES_HOME") + "/reindexStudy.sh", "-b", study);
		pb.environment().put("DEVICE_HOME", Devices.PARENT_HOME.getAbsolutePath());
		pb.environment().put("DB_NAME", "mellevex_test1");
		assertEquals(0, pb.inheritIO().start().waitFor());
		// dev1 is recorded as owner only after the parent holds the study, so calls for the study
		// are sent to dev1.
		new StoreState(study).modify(new Vector<String>(Arrays.asList("--setowner", "dev1")));
		return study;
	}

	@Test
	public void aCallIsOkWhereTheOtherDeviceHasItAndMissingWhereItLacksItOrCannotBeAsked() throws Exception
	{
		// A call dev1 implements reports OK for it. A call dev1 lacks reports MISSING, and so does
		// a call to the unconfigured ID nosuchdevice.
		assertEquals(RmiSubstituteCall.CallStatus.OK, new StudyGetLockInfoExecutable().getStatus("dev1"));
		assertEquals("an unimplemented call", RmiSubstituteCall.CallStatus.MISSING, new StudyGetStateExecutable().getStatus("dev1"));
		assertEquals(RmiSubstituteCall.CallStatus.MISSING, new StudyGetLockInfoExecutable().getStatus("nosuchdevice"));
		String there = ownedByTheParent("PID-M1");
		try {
			// A batch call for a study dev1 owns, using a call dev1 lacks, throws RMIException;
			// its message says the missing-call handler is not implemented.
			BatchStudyCaller.makeCall(new RMIContext(IMSession.SYSTEM_SESSION), new String[] { there }, new StudyGetStateExecutable());
			fail("answered without the parent's study");
		} catch (RMIException notSent) {
			assertTrue(notSent.getMessage(), notSent.getMessage().contains("handleMissingCall not implemented"));
		}
	}

	@Test
	public void theStudiesOfANeighbourThatIsDownFailInABatchAndAreReportedByTheStudiesPropsCollector() throws Exception
	{
		String study = Studies.make("PID-N1", 1);
		// dev9 becomes the study's owner and is added as a child target at a port the tests start
		// no device on.
		new StoreState(study).modify(new Vector<String>(Arrays.asList("--setowner", "dev9")));
		Devices.sql(IMEnvBase.getEnv("DB_NAME"), "INSERT INTO Target (ID, TYPE, HOST, PORT) VALUES ('dev9', 'C', '127.0.0.1', 18089)");
		try {
			RMIContext system = new RMIContext(IMSession.SYSTEM_SESSION);
			try {
				// The batch fails as a whole because dev9 cannot answer.
				BatchStudyCaller.makeCall(system, new String[] { study }, new StudyGetLockInfoExecutable());
				fail("answered without the study of dev9");
			} catch (RMIException expected) {
			}
			java.util.HashMap<StudiesPropsCollector.PROPTYPES, java.util.HashSet<String>> asked = new java.util.HashMap<>();
			asked.put(StudiesPropsCollector.PROPTYPES.LOCKSTATE, new java.util.HashSet<String>(Arrays.asList(study)));
			// The props collector reports the same failure per study instead, under LOCKSTATE in
			// m_errors, rather than throwing.
			SPCResult result = RMISubstitute.invokeThere(system, null, new StudiesPropsCollector(asked));
			assertTrue(result.m_errors.toString(), result.m_errors.get(StudiesPropsCollector.PROPTYPES.LOCKSTATE).containsKey(study));
		} finally {
			// The dev9 target is removed even when an assertion fails, so later tests do not see
			// it.
			Devices.sql(IMEnvBase.getEnv("DB_NAME"), "DELETE FROM Target WHERE ID='dev9'");
		}
	}

	@Test
	public void aStudyOfTheParentIsCoercedThereAndRemovedThereByATask() throws Exception
	{
		String study = ownedByTheParent("PID-P1");
		File coercion = File.createTempFile("coerce", ".txt");
		Files.write(coercion.toPath(), "(0008,0080)=Parent Clinic\n".getBytes());
		// The coercion file sets tag 0008,0080, the institution name. Because dev1 owns the study,
		// the change lands in the parent's copy of obj1.dcm.
		assertTrue(new StudyCoercer(coercion.getPath()).coerce(new IMSession("system", "System", "ER", false), study));
		File parentFile = new File(Devices.PARENT_HOME, "data/" + study + "/obj1.dcm");
		assertEquals("Parent Clinic", EditTest.dump(parentFile, "0008,0080"));

		// A partial integrity check of a study dev1 owns includes asking dev1 for its ownership.
		assertTrue("the partial check asks the parent for its ownership", IntegrityTest.check(study, "partial").contains("Check ownership on dev1"));

		// The nuke task toward dev1 runs in the background, and the test polls until the parent's
		// study directory is gone.
		new IMScriptContext().createChildTask("SET_STUDY_PROPERTY", "cases.SetStudyPrp -s \"" + study + "\" -o nuke -H dev1", "class");
		EditTest.await("the parent removed the study", () -> !new File(Devices.PARENT_HOME, "data/" + study).exists());
	}

	@Test
	public void getpbsWritesTheViewerFilesWithTheStudysFingerprints() throws Exception
	{
		// Two objects, with the study dated one day back.
		String study = Studies.make("PID-V1", 2, TablesTest.daysAgo(1));
		String page = SessionTest.request(EditTest.PORT, "/cases/getpbs.jsp?cGr=" + study, EditTest.IP, EditTest.s_eddy, null);
		// Gathers every .vid file in LOGIN_TMP, treating a null listing as empty. One of them must
		// hold the study in brackets and, after <, its first object's UID (the study UID plus .1)
		// followed by a bar.
		File[] vids = new File(IMEnvBase.getEnv("LOGIN_TMP")).listFiles((d, n) -> n.endsWith(".vid"));
		String text = "";
		for (File vid : vids == null ? new File[0] : vids)
			text += new String(Files.readAllBytes(vid.toPath()));
		assertTrue(page + "\n---\n" + text, text.contains("[" + study + "]") && text.contains("<" + study + ".1|"));
	}

	@Test
	public void theSynchronizerTaskSendsTheStudyToTheDbOnlyParent() throws Exception
	{
		String study = Studies.make("PID-S1", 2);
		// The parent is DB-only while the task runs and a full device again afterwards, even when
		// an assertion fails.
		dbOnlyParent(true);
		try {
			// The synchronizer copies both object rows and the study row into the parent's
			// database and writes a storestate there that names dev2.
			mellevex.dotcom.StudySynchronizer.startTask(null, study, false);
			EditTest.await("the parent holds the study's rows", () -> SyncTest.parentCount("Dcobject", study) == 2);
			assertEquals(1, SyncTest.parentCount("Dcstudy", study));
			assertTrue(new String(Files.readAllBytes(new File(Devices.PARENT_HOME, "var/dicom/state/" + study + ".rec").toPath())).contains("dev2"));
		} finally {
			dbOnlyParent(false);
		}
	}

	@Test
	public void batchCallsAnswerForTheStudiesOfBothDevicesAndAnOrdersAttachmentsAreDeletedOnItsDevice() throws Exception
	{
		String here = Studies.make("PID-C1", 1), there = ownedByTheParent("PID-C2");
		java.util.Map<String, java.util.HashMap<String, com.calretro.rmisubstitute.param.RmiLockDescriptor>> locks = BatchStudyCaller
				.makeCall(new RMIContext(IMSession.SYSTEM_SESSION), new String[] { here, there }, new StudyGetLockInfoExecutable());
		// One call answers per device: dev2 for its own study and dev1 for the one it owns.
		assertTrue(locks.toString(), locks.get("dev2").containsKey(here) && locks.get("dev1").containsKey(there));

		File attachment = new File(Devices.PARENT_HOME, "attachments/order/ORD-9/scan.pdf");
		attachment.getParentFile().mkdirs();
		Files.write(attachment.toPath(), "%PDF".getBytes());
		// The delete for order ORD-9's attachment is sent to dev1 and answers TRUE after the
		// parent's file is gone.
		assertEquals(Boolean.TRUE, RMISubstitute.invokeThere(null, "dev1",
				new com.calretro.rmisubstitute.call.DeleteAttachmentsCall("ORD-9", "dev1", Arrays.asList("scan.pdf"))));
		assertFalse(attachment.exists());
	}

	@Test
	public void theChildStealsTheOwnershipOfAStudyFromItsParent() throws Exception
	{
		String study = ownedByTheParent("PID-O1");
		File parentState = new File(Devices.PARENT_HOME, "var/dicom/state/" + study + ".rec");
		// StealOwnership runs as a child task. The parent ends with dev2 as owner device in its
		// record, and this device's storestate marks it owner.
		new IMScriptContext().createChildTask("STEAL_OWNERSHIP", "cases.StealOwnership -s \"" + study + "\"", "class");
		EditTest.await("the parent passed the ownership", () -> new String(Files.readAllBytes(parentState.toPath())).contains("OwnerDevice=\"dev2\""));
		StoreState state = new StoreState(study);
		state.load();
		assertEquals("yes", state.getAttribute("StudyOwner"));
	}

	@Test
	public void aSyncFromChildTaskOnTheDbOnlyParentResyncsTheStudyFromItsOwner() throws Exception
	{
		String study = Studies.make("PID-S2", 1);
		dbOnlyParent(true);
		try {
			// A SYNCHRONIZE_FROM_CHILD task placed on the DB-only parent, naming dev2 as owner,
			// makes dev2 re-sync the study until the parent has its study row.
			syncFromChildTask(Devices.PARENT_HOME, study, "dev2");
			EditTest.await("the owner re-synchronized the study to the parent", () -> SyncTest.parentCount("Dcstudy", study) == 1);
		} finally {
			dbOnlyParent(false);
		}
	}

	/**
	 * The parent's self.rec text before the DB-only switch, written back by dbOnlyParent(false).
	 */
	private static String s_parentSelf;

	/** @param on true makes the parent dev1 a DB-only device, false makes it a full one again */
	static void dbOnlyParent(boolean on) throws Exception
	{
		// Only the true call saves the record, so each false call must follow a true one. The
		// parent's own record and its DBONLY column in this device's Target table are switched
		// together.
		if (on)
			s_parentSelf = new String(Files.readAllBytes(new File(Devices.PARENT_HOME, "conf/self.rec").toPath()));
		Devices.writeSelfRec(Devices.PARENT_HOME, s_parentSelf + (on ? "DbOnly=yes\n" : ""));
		Devices.sql(IMEnvBase.getEnv("DB_NAME"), "UPDATE Target SET DBONLY=" + (on ? "'yes'" : "NULL") + " WHERE ID='dev1'");
	}

	/** Gives the device a storestate of the study that the owner holds and the device holds in its database only. */
	static void dbState(File home, String study, String owner) throws Exception
	{
		File state = new File(home, "var/dicom/state/" + study + ".rec");
		state.getParentFile().mkdirs();
		// Marks the device as not owner and in Database process mode, with the given owner device.
		Files.write(state.toPath(), ("OwnerDevice=\"" + owner + "\"\nProcessMode=\"Database\"\nStudyOwner=\"no\"\n").getBytes());
	}

	/** Gives the device a storestate of the study held in its database only (@see #dbState), and a SYNCHRONIZE_FROM_CHILD task for it. */
	static void syncFromChildTask(File home, String study, String owner) throws Exception
	{
		dbState(home, study, owner);
		// The task is a properties file in the home's tasks directory, named from the current
		// milliseconds and a fixed counter. DUE is now, so it can run at once, and RETRIES is
		// zero.
		java.util.Properties task = new java.util.Properties();
		task.setProperty("TYPE", "SYNCHRONIZE_FROM_CHILD");
		task.setProperty("KIND", "class");
		task.setProperty("COMMAND", "dotcom.SyncFromChildTask -s \"" + study + "\"");
		task.setProperty("RETRIES", "0");
		task.setProperty("DUE", String.valueOf(System.currentTimeMillis()));
		task.setProperty("JOB", "test");
		File tasks = new File(home, "tasks");
		tasks.mkdirs();
		try (java.io.OutputStream os = new java.io.FileOutputStream(new File(tasks, System.currentTimeMillis() + "_000001.task"))) {
			task.store(os, null);
		}
	}

	@Test
	public void aSyncFromChildTaskTwoLevelsUpIsRedirectedByTheMiddleDeviceToTheOwner() throws Exception
	{
		// dev3 is started and attached below dev1, and dev1 is DB-only. dev1's state names dev2 as
		// owner, while the task on dev3 names dev1, so dev1 has to pass the request on to dev2,
		// which re-syncs the study to dev1.
		Devices.startThird();
		String study = Studies.make("PID-S3", 1);
		dbOnlyParent(true);
		Devices.attachThird(true);
		try {
			dbState(Devices.PARENT_HOME, study, "dev2");
			syncFromChildTask(Devices.THIRD_HOME, study, "dev1");
			EditTest.await("the owner re-synchronized the study to dev1", () -> SyncTest.parentCount("Dcstudy", study) == 1);
		} finally {
			Devices.attachThird(false);
			dbOnlyParent(false);
		}
	}

	@Test
	public void theArchivePageListsTheParentsStudies() throws Exception
	{
		// The millisecond timestamp makes the patient ID new each run, so the query finds only
		// this study.
		String pid = "PA" + System.currentTimeMillis();
		ownedByTheParent(pid);
		// Filters the archive page by patient ID and by source dev1.
		String page = TablesTest.get("/archive/index.jsp?qf_PAID=" + pid + "&qf_RSRC=dev1");
		assertTrue(page, page.contains("<td>" + pid + "</td>") && page.contains("<td>dev1</td></tr>"));
	}

	@Test
	public void theReportOfAStudyThisDeviceHoldsOnlyInItsDatabaseIsReadOnItsOwner() throws Exception
	{
		String study = ownedByTheParent("PID-R2");
		new StoreState(study).modify(new Vector<String>(Arrays.asList("--processmode", "Database"))); // this device holds only its rows
		File report = new File(Devices.PARENT_HOME, "data/" + study + "/.report/report.rec");
		report.getParentFile().mkdirs();
		// The parent's report record holds two interpretations: index 0 approved with text, and
		// index 1 created without text.
		Files.write(report.toPath(), ("version=1\nnumofinterpretations=2\nint0_sopiuid=9.9\nint0_statid=APPROVED\nint0_text=Owner text\n"
				+ "int1_sopiuid=9.8\nint1_statid=CREATED\n").getBytes());
		// This device holds only rows, so reading part 0's report text is answered from the owner
		// dev1.
		mellevex.layout.datasource.ReportPartDataSource part = new mellevex.layout.datasource.ReportPartDataSource(
				new IMSession("eddy", "Eddy", "O", false), study, 0);
		assertEquals("Owner text", part.getValue_(new mellevex.layout.datasource.pointer.FieldPointer("report", "text")));
		// The result walks the interpretations in index order, one per next(), and ends with false
		// after the second.
		mellevex.imtables.reportdelete.DeleteReportsResult reports = new mellevex.imtables.reportdelete.DeleteReportsResult(study);
		assertTrue(reports.next()); // the call redirected toward the owner
		assertEquals("APPROVED", reports.getValue("RDST"));
		assertTrue("the signed part is final", reports.isFinalReport());
		assertTrue(reports.next());
		assertEquals("CREATED", reports.getValue("RDST"));
		assertFalse(reports.isFinalReport());
		assertFalse(reports.next());
		// A fresh local study with no report gives no rows at all.
		assertFalse("a study without a report", new mellevex.imtables.reportdelete.DeleteReportsResult(Studies.make("PID-R5", 1)).next());

		// AS_IS parsing returns the owner's raw record text, so the interpretation line is visible
		// as written.
		com.calretro.rmisubstitute.call.singlestudy.ParseReportCall.Result raw = RMISubstitute.invoke(null, new com.calretro.rmisubstitute.call.singlestudy
				.ParseReportCall(com.calretro.rmisubstitute.call.singlestudy.ParseReportCall.Mode.AS_IS, study, true));
		assertTrue(raw.getUnprocessedReport(), raw.getUnprocessedReport().contains("int0_text=Owner text"));
	}

	@Test
	public void theOwnerSendsTheStudysAttributesToTheParent() throws Exception
	{
		String study = ownedByTheParent("PID-A1");
		File parentState = new File(Devices.PARENT_HOME, "var/dicom/state/" + study + ".rec");
		// The parent's record names dev2 as owner and has no DontEdit. The second study has no
		// record on the parent until the attributes arrive.
		Files.write(parentState.toPath(), "OwnerDevice=\"dev2\"\nProcessMode=\"Process\"\nStudyOwner=\"no\"\n".getBytes());
		new StoreState(study).modify(new Vector<String>(Arrays.asList("--owner", "yes", "--dontedit", "yes")));
		String unknown = Studies.make("PID-A2", 1);
		File unknownState = new File(Devices.PARENT_HOME, "var/dicom/state/" + unknown + ".rec");
		new StoreState(unknown).modify(new Vector<String>(Arrays.asList("--owner", "yes", "--dontedit", "yes")));
		// Sends the attributes of both studies to dev1, and the parent must then hold DontEdit for
		// each of them.
		mellevex.dotcom.StudyAttributes.synchronizeAttributesToDevice(null, study, "dev1", true);
		mellevex.dotcom.StudyAttributes.synchronizeAttributesToDevice(null, unknown, "dev1", true);
		for (File state : new File[] { parentState, unknownState })
			EditTest.await("the parent took the attributes", () -> state.exists() && new String(Files.readAllBytes(state.toPath())).contains("DontEdit=\"yes\""));
		for (String done : new String[] { study, unknown })
			Studies.awaitTasks("", done, 0, 0); // the tasks here end when the parent has answered
		// grep -rl lists the task files that contain "NULL" in quotes; empty output in both homes
		// means no task was addressed to a NULL device.
		for (File home : new File[] { Devices.PARENT_HOME, new File(IMEnvBase.getEnv("DEVICE_HOME")) })
			assertEquals("a task toward NULL", "", mellevex.util.Helper.runCommandEx(new String[] { "grep", "-rl", "\"NULL\"", new File(home, "tasks").getPath() }, null).getOutput());
	}

	@Test
	public void aCommitChildTaskReleasesTheCommitReferenceOnTheOtherDevice() throws Exception
	{
		String study = ownedByTheParent("PID-K1");
		// The parent's OBJECTFILE counter path is the hashed study directory plus the file name.
		// It is seeded with two referrers, each at count 1.
		File refs = new File(Devices.PARENT_HOME, "var/refcount/OBJECTFILE/" + mellevex.util.DirHash.getHashed(study) + "obj1.dcm");
		refs.getParentFile().mkdirs();
		Files.write(refs.toPath(), "REFERRER=\"commit_dev2\" 1\nREFERRER=\"forward_dev9\" 1\n".getBytes());
		// Committing toward dev1 removes only this device's commit_dev2 referrer and keeps
		// forward_dev9.
		cases.CommitChild.startCommitChild(new IMScriptContext(), study, "obj1.dcm", "dev1");
		EditTest.await("the parent released the reference", () -> !new String(Files.readAllBytes(refs.toPath())).contains("commit_dev2"));
		assertTrue(new String(Files.readAllBytes(refs.toPath())).contains("forward_dev9"));
	}

	@Test
	public void theDataCollectorsAnswerForEveryDevice() throws Exception
	{
		Devices.startThird();
		Devices.attachThird(true);
		try {
			// The partition-map collector answers for all three devices, and each lists itself in
			// its DATA_REPOSITORY map.
			java.util.HashMap<String, java.util.HashMap<String, java.util.HashMap<String, java.util.Properties>>> maps = RMISubstitute
					.invoke(null, new com.calretro.rmisubstitute.call.datacollector.PartitionMapsCollector());
			for (String device : new String[] { "dev1", "dev2", "dev3" })
				assertTrue(maps.toString(), maps.get(device).get("DATA_REPOSITORY").toString().contains(device));
			// The pre-validate collector answers with exactly the three device IDs.
			assertEquals(new java.util.TreeSet<String>(Arrays.asList("dev1", "dev2", "dev3")), new java.util.TreeSet<String>(
					RMISubstitute.invoke(null, new com.calretro.rmisubstitute.call.datacollector.PreValidateCollector()).keySet()));
			// store3 is added to dev3's own database as a target with a StrP service. The
			// forward-device collector asked for dev3 returns just that ID.
			Devices.sql("mellevex_test3", "INSERT INTO Target (ID, TYPE, AE, HOST, PORT) VALUES ('store3', 'A', 'STORE3', '127.0.0.1', 104)",
					"INSERT INTO Devserv (DEVICE, SERVICE) VALUES ('store3', 'StrP')");
			assertEquals("asked through dev1", java.util.Collections.singleton("store3"), new com.calretro.rmisubstitute.call.datacollector.ForwardDevCollector()
					.run(new RMIContext(IMSession.SYSTEM_SESSION), "dev3").get("dev3"));
		} finally {
			Devices.attachThird(false);
		}
	}

	@Test
	public void aSetStudyPrpTaskLetsTheParentTakeTheOwnershipFromTheChild() throws Exception
	{
		String study = ownedByTheParent("PID-T1");
		File parentState = new File(Devices.PARENT_HOME, "var/dicom/state/" + study + ".rec");
		Files.write(parentState.toPath(), "OwnerDevice=\"dev2\"\nProcessMode=\"Process\"\nStudyOwner=\"no\"\n".getBytes());
		new StoreState(study).modify(new Vector<String>(Arrays.asList("--owner", "yes")));
		// This device is made owner and the parent's record names dev2. A setstaged task toward
		// dev1 then makes the parent the owner with dev2 staged.
		new IMScriptContext().createChildTask("SET_STUDY_PROPERTY", "cases.SetStudyPrp -s \"" + study + "\" -o setstaged -H dev1", "class");
		EditTest.await("the parent owns the study", () -> new String(Files.readAllBytes(parentState.toPath())).contains("StudyOwner=\"yes\""));
		assertTrue(new String(Files.readAllBytes(parentState.toPath())).contains("StagedDevices=\"dev2\""));
	}

	@Test
	public void theOwnerAnswersItsReportsLastModifiedAndLocksTheStudy() throws Exception
	{
		String study = ownedByTheParent("PID-R4");
		File report = new File(Devices.PARENT_HOME, "data/" + study + "/.report/report.rec");
		report.getParentFile().mkdirs();
		Files.write(report.toPath(), "version=1\nLastModifiedDateTime=20261211093000\n".getBytes());
		RMIContext system = new RMIContext(IMSession.SYSTEM_SESSION);
		// Asking dev1 in LOCK mode returns the record's LastModifiedDateTime as written and also
		// locks the study there, which the lock-info batch then confirms.
		com.calretro.rmisubstitute.call.singlestudy.GetReportLastModifiedCall.Result result = RMISubstitute.invokeThere(system, "dev1",
				new com.calretro.rmisubstitute.call.singlestudy.GetReportLastModifiedCall(study, StudyLockMode.LOCK));
		assertEquals("20261211093000", result.getLastModified());
		assertTrue(result.getLockResult().isOK());
		assertTrue(BatchStudyCaller.makeCall(system, new String[] { study }, new StudyGetLockInfoExecutable())
				.get("dev1").get(study).isLocked());
	}

	@Test
	public void theStudiesPropsCollectorAsksTheOwnerOfEachStudy() throws Exception
	{
		String here = Studies.make("PID-P2", 1), there = ownedByTheParent("PID-P3");
		RMIContext system = new RMIContext(IMSession.SYSTEM_SESSION);
		// Locks the parent's study first so the collector's two answers differ: locked for the
		// study there, unlocked for the one here.
		BatchStudyCaller.makeCall(system, new String[] { there },
				new StudyLockerExecutable(StudyLockMode.LOCK));
		java.util.HashMap<com.calretro.rmisubstitute.call.studybatch.StudiesPropsCollector.PROPTYPES, java.util.HashSet<String>> asked = new java.util.HashMap<>();
		asked.put(com.calretro.rmisubstitute.call.studybatch.StudiesPropsCollector.PROPTYPES.LOCKSTATE, new java.util.HashSet<String>(Arrays.asList(here, there)));
		// Fingerprints are asked only for the local study, which has one object, so its list has
		// one entry.
		asked.put(com.calretro.rmisubstitute.call.studybatch.StudiesPropsCollector.PROPTYPES.FINGERPRINT, new java.util.HashSet<String>(Arrays.asList(here)));
		com.calretro.rmisubstitute.param.SPCResult result = RMISubstitute.invokeThere(system, null,
				new com.calretro.rmisubstitute.call.studybatch.StudiesPropsCollector(asked));
		assertTrue(result.m_errors.toString(), result.m_lockDescriptorMap.get(there).isLocked());
		assertFalse(result.m_lockDescriptorMap.get(here).isLocked());
		assertEquals(1, result.m_fingerPrintMap.get(here).size());
	}

	@Test
	public void anObsoleteStudyIsRemovedOnTheParentOnceItsLockThereIsReleased() throws Exception
	{
		String study = ownedByTheParent("PID-B1");
		// The lock on dev1 is taken under a user session. The lock ID in its answer is needed
		// later to release the lock.
		RMIContext eddy = RMISubstitute.getContext(new IMSession("eddy", "Eddy", "O", false));
		java.util.Map<String, java.util.HashMap<String, com.calretro.rmisubstitute.param.RmiLockResult>> locks = BatchStudyCaller
				.makeCall(eddy, new String[] { study }, new StudyLockerExecutable(StudyLockMode.LOCK));
		new IMScriptContext().createChildTask("SET_STUDY_PROPERTY", "cases.SetStudyPrp -s \"" + study + "\" -o obsolete -H dev1", "class");
		File parentDir = new File(Devices.PARENT_HOME, "data/" + study);
		Thread.sleep(3000); // the parent's OBSOLETE_STUDY task is retried meanwhile
		assertTrue("the locked study stays", parentDir.exists());
		java.util.HashMap<String, String> lockIds = new java.util.HashMap<String, String>();
		lockIds.put(study, locks.get("dev1").get(study).m_lockID);
		// Unlocking with the saved ID lets the retried task remove the parent's directory and mark
		// its state Deleted.
		BatchStudyCaller.makeCall(eddy, new String[] { study },
				new StudyUnlockerExecutable(lockIds, false));
		EditTest.await("the parent's OBSOLETE_STUDY task removed the study", () -> !parentDir.exists());
		assertTrue(new String(Files.readAllBytes(new File(Devices.PARENT_HOME, "var/dicom/state/" + study + ".rec").toPath())).contains("Deleted"));
	}

	@Test
	public void aBatchForwardChecksAndSendsTheStudyToTheOtherDevice() throws Exception
	{
		String study = Studies.make("PID-F1", 1);
		RMIContext system = new RMIContext(IMSession.SYSTEM_SESSION);
		String[] both = { study, "1.2.3.no.such.study" };
		// The forwardable check keeps the existing study and drops the made-up UID.
		com.calretro.rmisubstitute.param.CheckedStudies checked = BatchStudyCaller.makeCallCombined(system, both,
				new com.calretro.rmisubstitute.call.studybatch.ForwardableStudiesCollectorExecutable());
		assertEquals(Arrays.asList(study), new java.util.ArrayList<String>(checked.getGoodStudies()));
		// The uncompressed size equals the length of the study's single object file.
		assertEquals(Long.valueOf(EditTest.file(study).length()), BatchStudyCaller.makeCallCombined(system,
				new String[] { study }, new com.calretro.rmisubstitute.call.studybatch.GetUncompressedSizesExecutable()).get(study));
		// Forwarding to dev1 answers the set of target devices and queues a FORWARD_STUDY task
		// that puts the row and the file on the parent.
		assertEquals(java.util.Collections.singleton("dev1"), BatchStudyCaller.makeCallCombined(system, new String[] { study },
				new com.calretro.rmisubstitute.call.studybatch.StudyForwarderExecutable(new String[] { "dev1" }, "eddy", false, false)));
		EditTest.await("the FORWARD_STUDY task sent the study", () -> SyncTest.parentCount("Dcobject", study) == 1);
		assertTrue(new File(Devices.PARENT_HOME, "data/" + study + "/obj1.dcm").exists());
	}

	@Test
	public void aBatchDeleteRemovesTheDeletableStudiesAndLeavesALockedOne() throws Exception
	{
		String free = Studies.make("PID-D1", 1), locked = Studies.make("PID-D2", 1);
		RMIContext system = new RMIContext(IMSession.SYSTEM_SESSION);
		// A local lock held by a session keeps the second study from being deletable.
		assertTrue(mellevex.util.IMLock.createLocalStudyLock(locked, new IMSession("eddy", "Eddy", "O", false)).lock(0) != null);
		String[] both = { free, locked };
		File freeFile = EditTest.file(free);
		// Only the free study is reported deletable. The deletor is then given both studies,
		// removes only the free one, and records ProcessMode Deleted for it.
		assertEquals(java.util.Collections.singleton(free), BatchStudyCaller.makeCallCombined(system, both,
				new com.calretro.rmisubstitute.call.studybatch.StudyDeletableExecutable()));
		BatchStudyCaller.makeCall(system, both,
				new com.calretro.rmisubstitute.call.studybatch.StudyDeletorExecutable("dev1", false, new String[0], true));
		assertFalse(freeFile.exists());
		assertTrue(EditTest.file(locked).exists());
		StoreState state = new StoreState(free);
		state.load();
		assertEquals("Deleted", state.getAttribute("ProcessMode"));
	}

	@Test
	public void aDicomFileForAStudyOfTheParentIsPutThereAndItsFingerprintAnswered() throws Exception
	{
		String study = ownedByTheParent("PID-U1");
		File tmp = File.createTempFile("put", ".dcm");
		Files.copy(EditTest.file(study).toPath(), tmp.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// The copy gets a new SOP instance UID, the study UID plus .2; -nb tells dcmodify to keep
		// no backup file.
		Studies.run("dcmodify", "-nb", "-m", "(0008,0018)=" + study + ".2", tmp.getPath());
		// Putting the file here is redirected to the owner dev1. dev1's database then has two
		// object rows, and the returned fingerprint carries the new UID.
		com.calretro.rmisubstitute.param.RmiObjectFingerprint print = RMISubstitute.invokeThere(
				new RMIContext(IMSession.SYSTEM_SESSION), null, new com.calretro.rmisubstitute.call.PutDicomFileCall(study, tmp.getPath()));
		assertEquals(study + ".2", print.m_sopiuid);
		assertEquals("redirected to the owner", 2, SyncTest.parentCount("Dcobject", study));
	}
}
