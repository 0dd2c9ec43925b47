package mellevex.taskd;

import mellevex.imsession.IMEnvBase;
import mellevex.util.DrWatson;
import mellevex.util.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The device's task runner: every second it runs the due task files of the folder TASKS in name order. A task file
 * holds TYPE, KIND, COMMAND (an IMScript's class name and its arguments), DUPLICATE, RETRIES, DUE (millis) and JOB.
 * A task that asks to be retried is due again TASK_RETRY_SECONDS later; a failed one is moved to TASKS/failed.
 * Interrupting the thread stops it.
 */
public class TaskRunner extends Thread
{
	static final String SUFFIX = ".task";
	static final String TYPE = "TYPE";
	static final String KIND = "KIND";
	static final String COMMAND = "COMMAND";
	static final String DUPLICATE = "DUPLICATE";
	static final String RETRIES = "RETRIES";
	static final String DUE = "DUE";
	static final String JOB = "JOB";

	public TaskRunner()
	{
		super("TaskRunner");
		setDaemon(true);
	}

	@Override
	public void run()
	{
		try {
			while (!isInterrupted()) {
				File dir = new File(IMEnvBase.getEnv("TASKS"));
				dir.mkdirs();
				for (File file : taskFiles(dir)) {
					if (file.exists()) {
						try {
							runTask(file);
						} catch (Exception e) {
							Helper.ERRORLOG("TaskRunner", "Task " + file.getName() + ": " + Helper.throwable2String(e));
						}
					}
				}
				sleep(1000);
			}
		} catch (InterruptedException e) {
			Helper.DEBUG("TaskRunner stopped");
		}
	}

	/**
	 * Runs the task of the file if it is due, then removes, postpones or moves it to TASKS/failed.
	 */
	private void runTask(File file) throws IOException
	{
		Properties task = load(file);
		if (Long.parseLong(task.getProperty(DUE)) > System.currentTimeMillis())
			return;
		String name = file.getName();
		int retries = Integer.parseInt(task.getProperty(RETRIES));
		Properties params = new Properties();
		IMScript script = null;
		int state = -1;
		String error = null;
		try {
			String[] words = split(task.getProperty(COMMAND));
			script = makeScript(words[0]);
			if (script.parseArguments(Arrays.copyOfRange(words, 1, words.length), params)) {
				collapse(file, script, params);
				IMScriptContext context = new IMScriptContext(new IMScriptContext.JobInfo(task.getProperty(JOB), script.getDisplayName(params)));
				context.m_subJobID = name.substring(0, name.length() - SUFFIX.length());
				Helper.DEBUG("TaskRunner: running " + name + " (retry " + retries + "): " + script.toPrintString(params) + " on " + script.getResources(params));
				state = script.runCommand(params, retries, context);
			} else {
				error = "wrong arguments";
			}
		} catch (Exception | LinkageError e) {
			error = Helper.throwable2String(e);
		}

		if (state == 0) {
			file.delete();
		} else if (state > 0) {
			task.setProperty(RETRIES, String.valueOf(retries + 1));
			task.setProperty(DUE, String.valueOf(System.currentTimeMillis() + 1000L * Integer.parseInt(IMEnvBase.getEnv("TASK_RETRY_SECONDS"))));
			store(file, task);
		} else {
			File failed = new File(file.getParentFile(), "failed");
			failed.mkdirs();
			Files.move(file.toPath(), new File(failed, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			Helper.ERRORLOG("TaskRunner", "Task " + name + " [" + task.getProperty(COMMAND) + "] failed: " + (error != null ? error : "returned " + state));
		}
		if (state != 0 && script instanceof IMNetScript) {
			DrWatson msg = ((IMNetScript) script).getWatsonMessage(params, retries, state);
			if (msg != null)
				Helper.ERRORLOG("TaskRunner", msg.toString());
		}
	}

	/**
	 * Removes the other waiting tasks with the same TaskDuplicate id as a Collapsible task.
	 */
	private void collapse(File file, IMScript script, Properties params)
	{
		if (!(script instanceof Collapsible))
			return;
		TaskDuplicate duplicate = ((Collapsible) script).getDuplicateID(params);
		if (duplicate == null)
			return;
		for (File other : taskFiles(file.getParentFile())) {
			if (!other.equals(file) && duplicate.m_id.equals(duplicateId(other))) {
				other.delete();
				Helper.DEBUG("TaskRunner: " + other.getName() + " collapsed into " + file.getName());
			}
		}
	}

	/**
	 * @return the TaskDuplicate id of a waiting task, or null when it has none or cannot be made
	 */
	private String duplicateId(File file)
	{
		try {
			String[] words = split(load(file).getProperty(COMMAND));
			IMScript script = makeScript(words[0]);
			Properties params = new Properties();
			if (!(script instanceof Collapsible) || !script.parseArguments(Arrays.copyOfRange(words, 1, words.length), params))
				return null;
			TaskDuplicate duplicate = ((Collapsible) script).getDuplicateID(params);
			return duplicate == null ? null : duplicate.m_id;
		} catch (Exception | LinkageError e) {
			return null;
		}
	}

	private static IMScript makeScript(String className) throws ReflectiveOperationException
	{
		return (IMScript) Class.forName(className).getDeclaredConstructor().newInstance();
	}

	/**
	 * Splits a command into words at white space; double quotes, which are removed, keep white space in a word.
	 */
	private static String[] split(String command)
	{
		List<String> words = new ArrayList<String>();
		StringBuilder word = null;
		boolean quoted = false;
		for (char c : command.toCharArray()) {
			if (!quoted && Character.isWhitespace(c)) {
				if (word != null)
					words.add(word.toString());
				word = null;
				continue;
			}
			if (word == null)
				word = new StringBuilder();
			if (c == '"')
				quoted = !quoted;
			else
				word.append(c);
		}
		if (word != null)
			words.add(word.toString());
		return words.toArray(new String[0]);
	}

	/**
	 * @return the task files of the folder in name order
	 */
	static File[] taskFiles(File dir)
	{
		File[] files = dir.listFiles((d, n) -> n.endsWith(SUFFIX));
		Arrays.sort(files);
		return files;
	}

	static Properties load(File file) throws IOException
	{
		Properties task = new Properties();
		try (InputStream is = new FileInputStream(file)) {
			task.load(is);
		}
		return task;
	}

	/**
	 * Writes the task file through a temporary file, so that the runner never reads half of it.
	 */
	static void store(File file, Properties task) throws IOException
	{
		File tmp = new File(file.getPath() + ".tmp");
		try (OutputStream os = new FileOutputStream(tmp)) {
			task.store(os, null);
		}
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}
}
