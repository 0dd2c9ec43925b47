/*
 * Runs the tasks that carry a study's changes to the neighbour device dev1, while dev1 can't be
 * reached. The first test gives the study to dev3 and first tries to pass ownership to dev1, which
 * must fail. It then points dev1's Target row at port 1, queues a commit, an attribute sync and
 * five SetStudyPrp tasks, and waits for each kind to be requeued. In a finally block it restores
 * the port and clears the tasks, then checks that ownership stayed with dev3 and the study is
 * unlocked. Two further tests check a resync on a DB-only device and that tasks missing their
 * arguments end up in the failed folder.
 */
package mellevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cases.CommitChild;

import mellevex.dotcom.StudyAttributes;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.ChangeStudyPrp;
import mellevex.taskd.IMScriptContext;
import mellevex.util.StoreState;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tasks that send a study's changes to a neighbour, each run by the task runner from the command line its
 * creator writes: while the neighbour does not take the call they are retried; without their arguments they fail.
 */
public class TasksTest
{
	@BeforeClass
	public static void devices() throws Exception
	{
		// Reuses OwnershipTest's setup and cleanup, so the studies and devices that its study()
		// helper expects are in place.
		OwnershipTest.devices();
	}

	@AfterClass
	public static void removeChild() throws Exception
	{
		OwnershipTest.removeChild();
	}

	@Test
	public void tasksOfTheCreatorsAreRetriedWhileTheNeighbourFails() throws Exception
	{
		String study = OwnershipTest.study("--setowner", "dev3", "--dontedit", "yes");
		// dev3 owns the study and editing is turned off, so passing ownership to dev1 is refused
		// here, before the neighbour is made unreachable.
		assertFalse(ChangeStudyPrp.passOwnership(Studies.from("dev1"), study, new IMScriptContext()));
		// Port 1 on the local host makes every call to dev1 fail, so each task below that calls
		// dev1 is kept for a retry rather than finished.
		Devices.sql(IMEnvBase.getEnv("DB_NAME"), "UPDATE Target SET PORT=1 WHERE ID='dev1'"); // the neighbour is down
		try {
		CommitChild.startCommitChild(new IMScriptContext(), study, "obj1.dcm", "dev1");
		StudyAttributes.synchronizeAttributesToDevice(null, study, "dev1", true);
		for (String oper : new String[] { "nuke", "obsolete", "invalidate", "setowner", "passownership" })
			new IMScriptContext().createChildTask("SET_STUDY_PROPERTY", "cases.SetStudyPrp -s \"" + study + "\" -o " + oper + " -H dev1", "class");

		// The StealOwnership task comes from the calls above and is not queued directly; it must
		// also stay pending while dev1 is down.
		Studies.awaitTasks("", "cases.StealOwnership -s \"" + study + "\"", 1, 1);
		Studies.awaitTasks("", "cases.CommitChild -f \"obj1.dcm\" -s \"" + study + "\" -H \"dev1\"", 1, 1);
		Studies.awaitTasks("", "cases.SetStudyAttribute -s \"" + study + "\" -H \"dev1\" -f", 1, 1);
		Studies.awaitTasks("", "cases.SetStudyPrp -s \"" + study + "\"", 5, 1);
		} finally {
			// Restores dev1's real port and drops the pending tasks even when an await fails, so
			// later tests see a reachable neighbour and an empty queue.
			Devices.sql(IMEnvBase.getEnv("DB_NAME"), "UPDATE Target SET PORT=" + Devices.PARENT_PORT + " WHERE ID='dev1'");
			Studies.clearTasks();
		}
		StoreState ss = StudiesTest.state(study);
		// After the tasks, the study must again be owned by dev3, with StudyOwner set to "no" and
		// no lock left on it.
		assertEquals("the stolen ownership is given back", "dev3", ss.getOwnerDevice());
		assertEquals("no", ss.getAttribute("StudyOwner"));
		assertFalse(OwnershipTest.locked(study));
	}

	@Test
	public void resyncFromTheOwnerIsRetriedOnADbOnlyDevice() throws Exception
	{
		String study = OwnershipTest.study("--setowner", "dev3");
		File home = new File(IMEnvBase.getEnv("DEVICE_HOME"));
		// Rewrites this device's self record to mark it DB-only, then restores the plain record in
		// the finally block so the other tests run as an ordinary device.
		Devices.writeSelfRec(home, "DeviceID=dev2\nDbOnly=yes\n");
		try {
			new IMScriptContext().createChildTask("SYNCHRONIZE_FROM_CHILD", "dotcom.SyncFromChildTask -s \"" + study + "\"", "class");
			Studies.awaitTasks("", "dotcom.SyncFromChildTask -s \"" + study + "\"", 1, 1);
		} finally {
			Devices.writeSelfRec(home, "DeviceID=dev2\n");
		}
	}

	@Test
	public void tasksWithoutTheirArgumentsFail() throws Exception
	{
		// Each command lacks an argument its task needs (a host, a valid operation, a study or a
		// file), or uses "none" as the operation.
		String[] commands = { "cases.SetStudyPrp -s nohost -o nuke", "cases.SetStudyPrp -s badoper -o none -H dev1", "cases.StealOwnership",
				"cases.CommitChild -s nofile -H dev1", "cases.SetStudyAttribute -s nohost", "dotcom.SyncFromChildTask",
				"dotcom.StudySynchronizerTask -f" };
		for (String command : commands)
			new IMScriptContext().createChildTask("TEST", command, "class");
		// All the commands are queued before any is awaited, so the runner can work through them
		// together.
		for (String command : commands)
			Studies.awaitTasks("failed", command, 1, 0);
	}
}
