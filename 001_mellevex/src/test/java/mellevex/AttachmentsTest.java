/*
 * Tests the two attachment tasks by running them inside this JVM through IMScript's private
 * parseArguments and runCommand, with dev1 started beside it. One test runs a correction while
 * dev1 cannot reach dev2. It checks the task that dev1 queues, then that the files arrive here
 * once dev1 can reach dev2 again. One test pushes files from here to dev1, and one checks the
 * result codes for missing arguments.
 */
package mellevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.dcprocessing.CorrectAttachments;
import mellevex.dcprocessing.PushAttachments;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The files scanned for an order move to the study the order was merged into: CorrectAttachments on the merge device
 * makes the attachment device write a PUSH_ATTACHMENTS task, whose PushAttachments lets the destination pull them.
 */
public class AttachmentsTest
{
	/** Runs a task as the task runner does, giving its result. */
	static int run(IMScript task, String... args) throws Exception
	{
		// getDeclaredMethod finds the methods whatever their access, and setAccessible lets invoke
		// call them.
		Method parse = IMScript.class.getDeclaredMethod("parseArguments", String[].class, Properties.class);
		Method command = IMScript.class.getDeclaredMethod("runCommand", Properties.class, int.class, IMScriptContext.class);
		parse.setAccessible(true);
		command.setAccessible(true);
		Properties params = new Properties();
		// parseArguments must report success; it fills params with the parsed options.
		assertTrue((Boolean) parse.invoke(task, args, params));
		// The Integer returned by runCommand is the task's result code, which the tests compare.
		return (Integer) command.invoke(task, params, 0, new IMScriptContext());
	}

	@BeforeClass
	public static void devices() throws Exception
	{
		Devices.start();
	}

	/**
	 * Returns the folder, so that calls can be chained as at 382.
	 */
	static File write(File dir, String name, String text) throws Exception
	{
		dir.mkdirs();
		Files.write(new File(dir, name).toPath(), text.getBytes());
		return dir;
	}

	static String read(File dir, String name) throws Exception
	{
		return new String(Files.readAllBytes(new File(dir, name).toPath()));
	}

	@Test
	public void correctionAsksTheAttachmentDeviceToPushTheOrdersFiles() throws Exception
	{
		String study = "1.2.826.0.1.3680043.2.1125.9." + System.currentTimeMillis(), order = "ORD" + System.nanoTime();
		File parentOrder = write(new File(Devices.PARENT_HOME, "attachments/order/" + order), "scan1.pdf", "scan 1");
		// In dev1's database, dev2's port becomes 1, so dev1 cannot deliver to dev2 and the
		// PUSH_ATTACHMENTS task has to stay queued on dev1.
		Devices.sql("mellevex_test1", "UPDATE Target SET PORT=1 WHERE ID='dev2'");
		try {
			assertEquals(0, run(new CorrectAttachments(), "-s", study, "-o", order, "-d", "dev1"));
			// awaitTasks takes a path relative to this device's TASKS folder. Both paths are made
			// absolute first so that relativize can relate them.
			Path parentTasks = new File(IMEnvBase.getEnv("TASKS")).getAbsoluteFile().toPath().relativize(new File(Devices.PARENT_HOME, "tasks").getAbsoluteFile().toPath());
			Properties task = Studies.awaitTasks(parentTasks.toString(), order, 1, 1).get(0);
			assertEquals("the task waits on dev1 while dev2 is unreachable", "PUSH_ATTACHMENTS", task.getProperty("TYPE"));
			// CorrectAttachments was given -d dev1, yet the queued push names dev2 as its
			// destination, with each value quoted.
			assertEquals("mellevex.dcprocessing.PushAttachments -s \"" + study + "\" -o \"" + order + "\" -d \"dev2\"", task.getProperty("COMMAND"));
		} finally {
			// Restores dev2's real port in dev1's Target, which lets the queued task reach dev2.
			Devices.sql("mellevex_test1", "UPDATE Target SET PORT=" + IMEnvBase.getEnv("HTTP_PORT") + " WHERE ID='dev2'");
		}
		// Polls up to 200 × 100 ms (20 s) for dev1's order folder to vanish, which happens after
		// the push.
		for (int i = 0; i < 200 && parentOrder.exists(); i++)
			Thread.sleep(100);
		assertEquals("scan 1", read(new File(IMEnvBase.getEnv("ATTACHMENTS_HOME"), "study/" + study), "scan1.pdf"));
		assertFalse(parentOrder.exists());
	}

	@Test
	public void pushSendsTheOrdersFilesToTheStudyOfTheDestination() throws Exception
	{
		String study = "1.2.826.0.1.3680043.2.1125.9." + System.currentTimeMillis(), order = "ORD" + System.nanoTime();
		File orderDir = write(write(new File(IMEnvBase.getEnv("ATTACHMENTS_HOME"), "order/" + order), "a.pdf", "page a"), "b.txt", "note b");
		// Here the push runs directly, so no task is queued. The files must land in dev1's study
		// folder and leave the order folder here.
		assertEquals(0, run(new PushAttachments(), "-s", study, "-o", order, "-d", "dev1"));
		File parentStudy = new File(Devices.PARENT_HOME, "attachments/study/" + study);
		assertEquals("page a", read(parentStudy, "a.pdf"));
		assertEquals("note b", read(parentStudy, "b.txt"));
		assertFalse("the files are gone from the attachment device", orderDir.exists());
	}

	@Test
	public void missingArgumentsFail() throws Exception
	{
		for (IMScript task : new IMScript[] { new PushAttachments(), new CorrectAttachments() }) {
			// The codes -1, -2 and -3 mark the first missing option in the order -s, -o, -d, for
			// both tasks alike.
			assertEquals(-1, run(task));
			assertEquals(-2, run(task, "-s", "1.2.3"));
			assertEquals(-3, run(task, "-s", "1.2.3", "-o", "ORD"));
		}
	}
}
