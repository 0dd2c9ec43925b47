package mellevex;

import static org.junit.Assert.assertEquals;

import com.calretro.rmisubstitute.RMIContext;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Studies and tasks of the test device "dev2": a study is made as a new user makes one (DICOM files from a text dump
 * by dcmtk's dump2dcm, indexed by the reindexStudy.sh stub).
 */
public class Studies
{
	/**
	 * This counter is appended to the UID so that studies made in the same millisecond still
	 * differ.
	 */
	private static int s_count;

	/**
	 * @return the UID of a new study of the patient with the given number of objects (obj1.dcm, ...)
	 */
	public static String make(String patientId, int objects) throws Exception
	{
		return make(patientId, objects, "20261210");
	}

	/**
	 * @param date the study date, yyyyMMdd
	 */
	public static String make(String patientId, int objects, String date) throws Exception
	{
		// For example, the third study gives the prefix, then the milliseconds, then ".3".
		String study = "1.2.826.0.1.3680043.2.1125." + System.currentTimeMillis() + "." + (++s_count);
		File dir = new File(RepositoryHandler.DATA, study);
		dir.mkdirs();
		for (int i = 1; i <= objects; i++) {
			File dump = File.createTempFile("obj", ".dump");
			// Object i gets SOP UID study.i, the shared series study.0, and time 1000ii, so obj2
			// has 100002 and the objects sort by number.
			Files.write(dump.toPath(), ("(0008,0016) UI =SecondaryCaptureImageStorage\n(0008,0018) UI [" + study + "." + i + "]\n"
					+ "(0008,0020) DA [" + date + "]\n(0008,0060) CS [OT]\n(0010,0010) PN [Doe^John]\n(0010,0020) LO [" + patientId + "]\n"
					+ "(0020,000d) UI [" + study + "]\n(0020,000e) UI [" + study + ".0]\n(0028,0010) US 64\n(0028,0011) US 64\n"
					+ "(0008,0012) DA [20261210]\n(0008,0013) TM [1000" + String.format("%02d", i) + "]\n").getBytes());
			run("dump2dcm", dump.getPath(), new File(dir, "obj" + i + ".dcm").getPath());
			dump.delete();
		}
		// Indexing runs once, after all object files exist.
		run(IMEnvBase.getEnv("CASES_HOME") + "/reindexStudy.sh", "-b", "-m", study);
		return study;
	}

	static void run(String... cmd)
	{
		RunCommandResult result = Helper.runCommandEx(cmd, null);
		assertEquals(Arrays.toString(cmd) + ": " + result.getError(), 0, result.getExitCode());
	}

	/**
	 * @return a call's context as the neighbour sends it to this device
	 */
	public static RMIContext from(String device)
	{
		// The chain lists the sender first, then this device, dev2.
		return new RMIContext(null, Arrays.asList(device, "dev2"));
	}

	/**
	 * Removes the waiting tasks of the device (those left retrying calls that a neighbour does not take).
	 */
	public static void clearTasks()
	{
		// Only the top-level .task files are removed.
		for (File task : new File(IMEnvBase.getEnv("TASKS")).listFiles((d, n) -> n.endsWith(".task")))
			task.delete();
	}

	/**
	 * @return the waiting tasks of the device (or its failed ones) whose command holds the text
	 */
	public static List<Properties> tasks(String folder, String text) throws Exception
	{
		List<Properties> found = new ArrayList<Properties>();
		File[] files = new File(IMEnvBase.getEnv("TASKS"), folder).listFiles((d, n) -> n.endsWith(".task"));
		// A missing folder gives null and counts as no tasks.
		for (File file : files == null ? new File[0] : files) {
			Properties task = new Properties();
			try (FileInputStream is = new FileInputStream(file)) {
				task.load(is);
			} catch (java.io.FileNotFoundException gone) {
				// A task can finish and vanish between listing and reading, so it is skipped.
				continue;
			}
			if (task.getProperty("COMMAND").contains(text))
				found.add(task);
		}
		return found;
	}

	/**
	 * Waits up to 20 seconds until the device has as many tasks (waiting, or failed with folder "failed") with the text
	 * as given, whose retries are at least minRetries.
	 */
	public static List<Properties> awaitTasks(String folder, String text, int count, int minRetries) throws Exception
	{
		List<Properties> tasks = null;
		// 200 polls of 100 ms give the 20 s limit.
		for (int i = 0; i < 200; i++) {
			tasks = tasks(folder, text);
			tasks.removeIf(t -> Integer.parseInt(t.getProperty("RETRIES")) < minRetries);
			if (tasks.size() == count)
				return tasks;
			Thread.sleep(100);
		}
		// On timeout this fails, showing the last count seen.
		assertEquals("tasks with " + text + " in " + folder, count, tasks.size());
		return tasks;
	}
}
