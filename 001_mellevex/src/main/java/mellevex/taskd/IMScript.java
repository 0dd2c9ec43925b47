package mellevex.taskd;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A task's program: the task runner makes one from the task's command, lets it parse the command's arguments into
 * parameters and runs it with them.
 */
public abstract class IMScript
{
	/**
	 * @param args the words of the task's command after the class name
	 * @param params receives the parameters of the task
	 * @return false when the arguments are wrong
	 */
	protected abstract boolean parseArguments(String[] args, Properties params);

	/**
	 * @param retries how often the task has been retried before this run
	 * @return 0 when done, more than 0 to be retried later, less than 0 when failed for good
	 */
	protected abstract int runCommand(Properties params, int retries, IMScriptContext context);

	/**
	 * @return what the task does, for the job's context and the log
	 */
	protected String getDisplayName(Properties params)
	{
		return getClass().getSimpleName();
	}

	/**
	 * @return the names of the resources the task uses; the whole "System" unless a task says which
	 */
	protected List<String> getResources(Properties params)
	{
		List<String> resources = new ArrayList<String>();
		resources.add("System");
		return resources;
	}

	/**
	 * @return the task with its parameters, for the log
	 */
	protected String toPrintString(Properties params)
	{
		return getDisplayName(params) + " " + params;
	}

	/**
	 * @return the value of a property of the task (e.g. "1PST", its study), by default its parameter of that name
	 */
	protected String getProperty(String key, Properties params)
	{
		return params.getProperty(key);
	}
}
