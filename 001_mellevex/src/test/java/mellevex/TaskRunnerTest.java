/*
 * Checks how the task runner handles a task by the code it returns. A test task class reads its
 * expected first argument and an exit code from its command line, and returns that code. Three
 * such tasks are queued with the codes 0, 2 and -1. The test then polls the task folder and its
 * "failed" subfolder until exactly one task is still waiting and one has failed. Last, it reads
 * the waiting task's properties file to check its retry count, its command and its due time.
 */
package mellevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.CreateTaskFile;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class TaskRunnerTest
{
	/** A task that returns the code its command line gives. */
	public static class Script extends IMScript
	{
		@Override
		protected boolean parseArguments(String[] args, Properties params)
		{
			// The second word of the command line becomes the code; args[1] must exist, or parsing
			// throws.
			params.setProperty("code", args[1]);
			// The queued command quotes "run this", so it arrives as one argument; any other first
			// argument makes parsing fail.
			return "run this".equals(args[0]);
		}

		@Override
		protected int runCommand(Properties params, int retries, IMScriptContext context)
		{
			// The code is the task's outcome; a non-numeric code throws NumberFormatException
			// here.
			return Integer.parseInt(params.getProperty("code"));
		}
	}

	@BeforeClass
	public static void devices() throws Exception
	{
		Devices.start();
	}

	/**
	 * listFiles returns null when the folder is missing or can't be read; an empty array lets the
	 * counts before the run start at zero.
	 */
	private static File[] tasks(File dir)
	{
		File[] files = dir.listFiles((d, n) -> n.endsWith(".task"));
		return files == null ? new File[0] : files;
	}

	@Test
	public void runnerRemovesRetriesOrFailsATaskByItsCode() throws Exception
	{
		File dir = new File(IMEnvBase.getEnv("TASKS"));
		File failed = new File(dir, "failed");
		int failedBefore = tasks(failed).length, waitingBefore = tasks(dir).length;
		for (String code : new String[] { "0", "2", "-1" })
			CreateTaskFile.createTaskFileNative("TEST", Script.class.getName() + " \"run this\" " + code, "class");

		Properties retried = null;
		// Polls for at most 100 rounds of 100 ms, about ten seconds. It ends early once the
		// waiting folder holds one task more and the failed folder one more than before.
		for (int i = 0; i < 100 && retried == null; i++) {
			Thread.sleep(100);
			File[] waiting = tasks(dir);
			// The retried task is read from the last file in path order.
			Arrays.sort(waiting);
			if (waiting.length == waitingBefore + 1 && tasks(failed).length == failedBefore + 1) {
				retried = new Properties();
				try (FileInputStream is = new FileInputStream(waiting[waiting.length - 1])) {
					retried.load(is);
				}
			}
		}
		// If the counts never matched, retried is still null and this line throws
		// NullPointerException, which fails the test.
		assertEquals("1", retried.getProperty("RETRIES"));
		assertTrue(retried.getProperty("COMMAND").endsWith(" 2"));
		assertTrue(Long.parseLong(retried.getProperty("DUE")) > System.currentTimeMillis());
	}
}
