/*
 * Calls the receiving side of the ownership, commit, attribute and re-sync operations directly on
 * this device. The calling neighbour is passed in through Studies.from, and the test then reads
 * back the study's storestate, reference counts and lock file. Each test makes its own study with
 * study(), optionally applying StoreState switches such as --setowner or --setstaged first. The
 * class adds dev3 as a child target before the tests and removes it, together with the queued
 * tasks, afterwards. Tasks an operation queues for dev1 are checked with Studies.awaitTasks by
 * their exact command line.
 */
package mellevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calretro.rmisubstitute.RedirectCallException;
import com.calretro.rmisubstitute.call.singlestudy.StudyAttributesCall;

import mellevex.dotcom.CheckResult;
import mellevex.dotcom.Commit;
import mellevex.dotcom.StudyAttributes;
import mellevex.dotcom.SyncStudy;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.ChangeStudyPrp;
import mellevex.taskd.IMScriptContext;
import mellevex.util.IMLock;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The receiving halves of the ownership, commit, attribute and re-sync calls on "dev2", whose parent is "dev1" and
 * whose child, for these tests, is "dev3".
 */
public class OwnershipTest
{
	static final String DB = IMEnvBase.getEnv("DB_NAME");

	@BeforeClass
	public static void devices() throws Exception
	{
		Devices.start();
		// dev3 is a child target of type C on localhost port 1, the same port MergeTest uses to
		// hold a device down.
		Devices.sql(DB, "INSERT INTO Target (ID, TYPE, HOST, PORT) VALUES ('dev3', 'C', '127.0.0.1', 1)");
	}

	@AfterClass
	public static void removeChild() throws Exception
	{
		Devices.sql(DB, "DELETE FROM Target WHERE ID='dev3'");
		// Clears the queued tasks, including those toward dev3, which nothing answers.
		Studies.clearTasks();
	}

	/** @return a new study of this device with the state changes applied */
	static String study(String... changes) throws Exception
	{
		String study = Studies.make("PID-W", 1);
		// Without switches the storestate stays as Studies.make wrote it.
		if (changes.length > 0)
			new StoreState(study).modify(new Vector<String>(Arrays.asList(changes)));
		return study;
	}

	static boolean locked(String study)
	{
		// A study counts as locked while its r_ file exists under LOCK_VAR.
		return new File(IMEnvBase.getEnv("LOCK_VAR"), "r_" + study).exists();
	}

	static boolean hasReference(String type, String resource, String referrer) throws Exception
	{
		// Loads the counter file of this type for the resource and asks whether the referrer is
		// still listed. A referrer created twice and removed once still counts as present.
		ReferenceCounter rc = new ReferenceCounter(type, resource);
		rc.load();
		return rc.containsReferrer(referrer);
	}

	@Test
	public void parentGivesUpOwnershipAndTakesItBack() throws Exception
	{
		String study = study("--setowner", "dev1");
		// dev1, the parent that owns the study, hands it over. This device becomes owner, the
		// owner device is cleared, dev1 is kept as a staged device, and no lock is left behind.
		assertTrue(ChangeStudyPrp.takeOwnershipFromParent(Studies.from("dev1"), study, new IMScriptContext()));
		StoreState ss = StudiesTest.state(study);
		assertEquals("yes", ss.getAttribute("StudyOwner"));
		assertNull(ss.getOwnerDevice());
		assertEquals("dev1", ss.getAttribute("StagedDevices"));
		assertFalse(locked(study));

		// A forward_dev1 reference on an object means objects are still being sent to dev1, so
		// passing ownership back is refused until the reference is removed.
		ReferenceCounter.createReference("OBJECTFILE", study + "/obj1.dcm", "forward_dev1");
		assertFalse("objects are still being forwarded", ChangeStudyPrp.passOwnership(Studies.from("dev1"), study, new IMScriptContext()));
		ReferenceCounter.removeReference("OBJECTFILE", study + "/obj1.dcm", "forward_dev1");
		// Passing ownership back reverses the take: the owner flag is no, dev1 is the owner
		// device, and StagedDevices holds the literal text NULL.
		assertTrue(ChangeStudyPrp.passOwnership(Studies.from("dev1"), study, new IMScriptContext()));
		ss = StudiesTest.state(study);
		assertEquals("no", ss.getAttribute("StudyOwner"));
		assertEquals("dev1", ss.getOwnerDevice());
		assertEquals("NULL", ss.getAttribute("StagedDevices"));
	}

	@Test
	public void ownerOrStagedNeighbourIsRemoved() throws Exception
	{
		String study = study("--setstaged", "dev1");
		// The child_dev1 STUDYDIR reference stands for dev1's copy; removing dev1 as a staged
		// device also drops this reference.
		ReferenceCounter.createReference("STUDYDIR", study, "child_dev1");
		assertTrue(ChangeStudyPrp.removeStaged(Studies.from("dev1"), study));
		assertEquals("NULL", StudiesTest.state(study).getAttribute("StagedDevices"));
		assertFalse(hasReference("STUDYDIR", study, "child_dev1"));

		study = study("--setowner", "dev1");
		ReferenceCounter.createReference("STUDYDIR", study, "child_dev1");
		// A caller that is not the owner device still gets true but changes nothing; only dev1
		// itself ends its ownership, which also drops its reference and leaves the study unlocked.
		assertTrue(ChangeStudyPrp.removeOwner(Studies.from("devX"), study, new IMScriptContext()));
		assertEquals("dev1", StudiesTest.state(study).getOwnerDevice());
		assertTrue(ChangeStudyPrp.removeOwner(Studies.from("dev1"), study, new IMScriptContext()));
		assertEquals("yes", StudiesTest.state(study).getAttribute("StudyOwner"));
		assertFalse(hasReference("STUDYDIR", study, "child_dev1"));
		assertFalse(locked(study));
	}

	@Test
	public void childsOwnershipOfADatabaseStudyIsPassedUpAndPreparedStagedHere() throws Exception
	{
		// For a Database-mode study owned by the child dev3, taking ownership makes this device
		// owner with dev3 staged. It also queues a setstaged task with -u toward the parent dev1.
		String study = study("--setowner", "dev3", "--processmode", "Database");
		assertTrue(ChangeStudyPrp.takeOwnershipFromChild(Studies.from("dev3"), study, new IMScriptContext()));
		StoreState ss = StudiesTest.state(study);
		assertEquals("yes", ss.getAttribute("StudyOwner"));
		assertEquals("dev3", ss.getAttribute("StagedDevices"));
		Studies.awaitTasks("", "cases.SetStudyPrp -u -s \"" + study + "\" -o setstaged -H dev1", 1, 0);

		study = study();
		// prepareStaged asked by the parent returns true but leaves the owner unset. Asked by the
		// child dev3, it records dev3 as owner and queues setparentstaged toward dev1.
		assertTrue(ChangeStudyPrp.prepareStaged(Studies.from("dev1"), study, new IMScriptContext()));
		assertNull("only a child prepares", StudiesTest.state(study).getOwnerDevice());
		assertTrue(ChangeStudyPrp.prepareStaged(Studies.from("dev3"), study, new IMScriptContext()));
		assertEquals("dev3", StudiesTest.state(study).getOwnerDevice());
		Studies.awaitTasks("", "cases.SetStudyPrp -s \"" + study + "\" -o setparentstaged -H dev1", 1, 0);
	}

	@Test
	public void commitReleasesTheNeighboursObjectReferenceOnce() throws Exception
	{
		String study = study();
		ReferenceCounter.createReference("OBJECTFILE", study + "/obj1.dcm", "commit_dev1");
		// The transaction IDs include the study UID, so each run uses new ones. A commit from devX
		// leaves dev1's commit reference in place, and one from dev1 releases it.
		assertTrue(Commit.commit(Studies.from("devX"), study, "obj1.dcm", "t1" + study));
		assertTrue(hasReference("OBJECTFILE", study + "/obj1.dcm", "commit_dev1"));
		assertTrue(Commit.commit(Studies.from("dev1"), study, "obj1.dcm", "t2" + study));
		assertFalse(hasReference("OBJECTFILE", study + "/obj1.dcm", "commit_dev1"));
		ReferenceCounter.createReference("OBJECTFILE", study + "/obj1.dcm", "commit_dev1");
		// The same transaction ID again is answered true without releasing the reference that was
		// just re-created.
		assertTrue("a finished transaction is not done again", Commit.commit(Studies.from("dev1"), study, "obj1.dcm", "t2" + study));
		assertTrue(hasReference("OBJECTFILE", study + "/obj1.dcm", "commit_dev1"));
	}

	@Test
	public void attributesOfAnUnknownStudyMakeAPlaceholderWithAChildReference() throws Exception
	{
		// nanoTime makes the UID new on each run, so no storestate exists for it yet.
		String study = "1.2.3.unknown." + System.nanoTime();
		StudyAttributesCall.Attributes attrs = new StudyAttributesCall.Attributes();
		attrs.setDontEditFlag(Boolean.TRUE);
		attrs.setArchiveDevice("dev1");
		// A study unknown here gets a placeholder storestate: the calling child dev3 becomes
		// owner, the flags sent are stored, and a child_dev3 STUDYDIR reference is created.
		assertTrue(StudyAttributes.setStudyAttributes(Studies.from("dev3"), new IMScriptContext(), study, attrs,
				new StudyAttributesCall.Controls()));
		StoreState ss = StudiesTest.state(study);
		assertEquals("dev3", ss.getOwnerDevice());
		assertEquals("yes", ss.getAttribute("DontEdit"));
		assertEquals("dev1", ss.getArchiveDevice());
		assertTrue(hasReference("STUDYDIR", study, "child_dev3"));

		String other = "1.2.3.unknown." + System.nanoTime();
		// The same call from the parent dev1 creates no child reference for dev1.
		assertTrue(StudyAttributes.setStudyAttributes(Studies.from("dev1"), new IMScriptContext(), other, attrs,
				new StudyAttributesCall.Controls()));
		assertFalse("the parent is next to the study's top", hasReference("STUDYDIR", other, "child_dev1"));
	}

	@Test
	public void attributesOfAStudyFromQueryRetrieveAreInSyncOnceSent() throws Exception
	{
		String study = study();
		// Appends the FromQR flag to the study's storestate under DICOM_VAR. Sending the
		// attributes toward dev1 must return OK, and the check afterwards must find the pair in
		// sync.
		Files.write(new File(IMEnvBase.getEnv("DICOM_VAR"), "state/" + study + ".rec").toPath(), "FromQR=\"yes\"\n".getBytes(),
				StandardOpenOption.APPEND);
		StudyAttributes attributes = new StudyAttributes(study, "dev1", new IMScriptContext());
		assertEquals(CheckResult.OK, attributes.setAttributes(false, false));
		assertTrue("the retrieved flag the pair got is kept", attributes.checkAttributes());
	}

	@Test
	public void reSyncIsStartedForADbOnlyParentAndRedirectedToTheOwnerOnADbOnlyDevice() throws Exception
	{
		String study = study("--setowner", "dev3");
		// While dev1 is a full device, a re-sync asked for by the child dev3 is accepted directly.
		assertTrue(SyncStudy.reSyncToParent(Studies.from("dev3"), new IMScriptContext(), study));
		Devices.sql(DB, "UPDATE Target SET DBONLY='yes' WHERE ID='dev1'");
		File self = new File(IMEnvBase.getEnv("CONF"), "self.rec");
		try {
			// With dev1 marked DB-only in Target, the request from dev1 is accepted and queues a
			// StudySynchronizerTask with -f for the study.
			assertTrue(SyncStudy.reSyncToParent(Studies.from("dev1"), new IMScriptContext(), study));
			Studies.awaitTasks("", "dotcom.StudySynchronizerTask -f -s\"" + study + "\"", 1, 0);

			// writeSelfRec takes the device home, two levels above conf/self.rec. Once this device
			// is DB-only too, the request throws RedirectCallException naming the owner dev3, so
			// fail runs only if nothing is thrown.
			Devices.writeSelfRec(self.getParentFile().getParentFile(), "DeviceID=dev2\nDbOnly=yes\n");
			SyncStudy.reSyncToParent(Studies.from("dev1"), new IMScriptContext(), study);
			fail("a database-only device redirects to the owner");
		} catch (RedirectCallException expected) {
			assertEquals("dev3", expected.getDevice());
		} finally {
			// Restores this device's self record and dev1's DBONLY column even when an assertion
			// fails, since later tests expect full devices.
			Devices.writeSelfRec(self.getParentFile().getParentFile(), "DeviceID=dev2\n");
			Devices.sql(DB, "UPDATE Target SET DBONLY=NULL WHERE ID='dev1'");
		}
	}

	@Test
	public void studyLockIsTakenByOneHolderAndBrokenByAnother() throws Exception
	{
		// Both lock objects target the same pseudo-study with no session. lock(0) returns an ID,
		// and a second holder waiting 50 ms gets null.
		IMLock first = IMLock.createLocalStudyLock("lockstudy", null);
		IMLock second = IMLock.createLocalStudyLock("lockstudy", null);
		String id = first.lock(0);
		assertTrue(id != null);
		assertNull(second.lock(50));
		// A lock built with the first holder's ID re-enters the lock and returns that same ID.
		assertEquals(id, IMLock.createLocalStudyLock("lockstudy", null, id).lock(0));
		// An unlock by the holder that never got the lock leaves the lock file in place.
		second.unlock();
		assertTrue(locked("lockstudy"));
		// breakLock takes the lock over, so the first holder's unlock no longer removes the file;
		// only the breaker's unlock does.
		assertTrue(second.breakLock() != null);
		first.unlock();
		assertTrue("the broken lock is no longer the first's", locked("lockstudy"));
		second.unlock();
		assertFalse(locked("lockstudy"));
	}

	@Test
	public void referenceCountsGrowAndShrinkByReferrer() throws Exception
	{
		// Two creates by the same referrer count twice, so one remove still leaves the reference.
		ReferenceCounter.createReference("STUDYDIR", "refstudy", "child_dev1");
		ReferenceCounter.createReference("STUDYDIR", "refstudy", "child_dev1");
		ReferenceCounter.removeReference("STUDYDIR", "refstudy", "child_dev1");
		assertTrue(hasReference("STUDYDIR", "refstudy", "child_dev1"));
		ReferenceCounter.removeReference("STUDYDIR", "refstudy", "child_dev1");
		assertFalse(hasReference("STUDYDIR", "refstudy", "child_dev1"));
	}
}
