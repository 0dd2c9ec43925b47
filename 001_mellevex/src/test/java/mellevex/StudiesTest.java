/*
 * Tests how a study made on dev2 is indexed and how nuke and obsolete requests from neighbours
 * remove it, checking database rows, the state record, the reference counter and the data folder
 * after each step. Requests carry contexts from Studies.from that name the sending device. A
 * locked study shows that a nuke which cannot run at once becomes a retried task that finishes
 * after unlock. Task commands with missing arguments end in the failed folder.
 */
package mellevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calretro.rmisubstitute.call.singlestudy.NukeCall;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.ChangeStudyPrp;
import mellevex.taskd.IMScriptContext;
import mellevex.util.IMLock;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** A study on the device, and its removal at a neighbour's request. */
public class StudiesTest
{
	@BeforeClass
	public static void devices() throws Exception
	{
		Devices.start();
	}

	/**
	 * Runs a query with the study as its only parameter and returns the first column of the first
	 * row. It is meant for count(*), which always yields a row.
	 */
	static int count(String sql, String study) throws Exception
	{
		java.sql.PreparedStatement ps = IMEnv.getDB().prepareStatement(sql);
		ps.setString(1, study);
		ResultSet rs = ps.executeQuery();
		rs.next();
		return rs.getInt(1);
	}

	/**
	 * Loads and returns the study's state record. The result of load() is not checked.
	 */
	static StoreState state(String study) throws Exception
	{
		StoreState ss = new StoreState(study);
		ss.load();
		return ss;
	}

	@Test
	public void indexedStudyHasRowsStateAndReferencesAndANukeRemovesAll() throws Exception
	{
		String study = Studies.make("PID-N", 2);
		// Each new object is marked DIRTY=1, two of them here.
		assertEquals(2, count("select count(*) from Dcobject where STYIUID=? and DIRTY=1", study));
		assertEquals(1, count("select count(*) from Dcstudy where STYIUID=? and PNAME='Doe^John' and PID='PID-N'", study));
		assertEquals("yes", state(study).getAttribute("StudyOwner"));
		ReferenceCounter rc = new ReferenceCounter("STUDYDIR", study);
		rc.load();
		// The reference counter of the study folder lists each object file, obj2.dcm among them.
		assertTrue(rc.containsReferrer("obj2.dcm"));

		// A nuke from the parent dev1 removes the folder, rows, state and references. A second
		// nuke of the same UID then gets NO_SUCH_STUDY.
		assertEquals(NukeCall.Result.OK, ChangeStudyPrp.nuke(Studies.from("dev1"), study, true, new IMScriptContext()));
		assertNull(RepositoryHandler.getLocation(RepositoryHandler.DATA, study));
		assertEquals(0, count("select count(*) from Dcstudy where STYIUID=?", study));
		assertEquals(0, count("select count(*) from Dcobject where STYIUID=?", study));
		assertFalse(new StoreState(study).load());
		rc.load();
		assertFalse(rc.referrers().hasMoreElements());
		assertEquals(NukeCall.Result.NO_SUCH_STUDY, ChangeStudyPrp.nuke(Studies.from("dev1"), study, true, new IMScriptContext()));
	}

	@Test
	public void obsoleteFromAStrangerIsIgnoredFromTheParentKeepsTheStudyKnownAsDeleted() throws Exception
	{
		String study = Studies.make("PID-O", 1);
		// Obsolete from the unknown device devX returns true but removes nothing.
		assertTrue(ChangeStudyPrp.obsolete(Studies.from("devX"), study, new IMScriptContext()));
		assertEquals(1, count("select count(*) from Dcobject where STYIUID=?", study));

		// From the parent, the objects and files go, but the study row stays and its state becomes
		// Deleted while still owned here.
		assertTrue(ChangeStudyPrp.obsolete(Studies.from("dev1"), study, new IMScriptContext()));
		assertNull(RepositoryHandler.getLocation(RepositoryHandler.DATA, study));
		assertEquals(0, count("select count(*) from Dcobject where STYIUID=?", study));
		assertEquals(1, count("select count(*) from Dcstudy where STYIUID=?", study));
		assertEquals("Deleted", state(study).getAttribute("ProcessMode"));
		assertEquals("yes", state(study).getAttribute("StudyOwner"));
	}

	@Test
	public void lockedStudyIsNukedByTheRetriedTaskOnceItsLockIsGone() throws Exception
	{
		String study = Studies.make("PID-L", 1);
		// Holding the local study lock keeps the nuke from running now. The test requires lock(0)
		// to return non-null.
		IMLock lock = IMLock.createLocalStudyLock(study, null);
		assertTrue(lock.lock(0) != null);
		try {
			// The nuke still answers OK but leaves a NukeStudy task. That task must have been
			// retried at least once while the folder remains.
			assertEquals(NukeCall.Result.OK, ChangeStudyPrp.nuke(Studies.from("dev1"), study, false, new IMScriptContext()));
			Studies.awaitTasks("", ".NukeStudy -s \"" + study + "\" -H \"dev1\"", 1, 1);
			assertTrue(RepositoryHandler.getLocation(RepositoryHandler.DATA, study) != null);
		} finally {
			// The unlock sits in finally so that a failed assertion does not leave the study
			// locked.
			lock.unlock();
		}
		// Once the lock is gone, the retried task finishes and no task mentioning the study
		// remains.
		Studies.awaitTasks("", study, 0, 0);
		assertNull(RepositoryHandler.getLocation(RepositoryHandler.DATA, study));
		assertEquals("Deleted", state(study).getAttribute("ProcessMode"));
	}

	@Test
	public void removalTasksFailOnMissingArguments() throws Exception
	{
		// NukeStudy lacks -s and ObsoleteStudy lacks -H. Each of these tasks must end in the
		// failed folder.
		new IMScriptContext().createChildTask("NUKE_STUDY", "cases.NukeStudy -H dev1 -c", "class");
		new IMScriptContext().createChildTask("OBSOLETE_STUDY", "cases.ObsoleteStudy -s nostudy", "class");
		Studies.awaitTasks("failed", "cases.NukeStudy -H dev1 -c", 1, 0);
		Studies.awaitTasks("failed", "cases.ObsoleteStudy -s nostudy", 1, 0);
	}
}
