package mellevex.util;

import mellevex.taskd.IMScriptContext;

import java.io.IOException;

/**
 * Creates a task for the device's task runner: a task file in the folder TASKS, the first task of a new job.
 */
public class CreateTaskFile
{
	/**
	 * @param command the class name of the task's IMScript and its arguments
	 * @throws IOException when the task file could not be written
	 */
	public static void createTaskFileNative(String taskType, String command, String kind) throws IOException
	{
		if (!new IMScriptContext().createChildTask(taskType, command, kind))
			throw new IOException("Task " + taskType + " could not be written");
	}
}
