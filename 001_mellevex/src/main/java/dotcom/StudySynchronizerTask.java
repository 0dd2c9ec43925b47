/*
 * Runs as a task that pushes one study's rows to this device's parent through
 * StudySynchronizer.syncQuery. parseArguments turns -s, -f and -y into the study, force and
 * studyForced properties, and runCommand reads them back. getPeer names the parent the task talks
 * to.
 */
package dotcom;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;

import java.sql.SQLException;
import java.util.Properties;

/**
 * Sends a study's rows to the database-only parent (StudySynchronizer.syncQuery); retried while the parent does
 * not take them. Arguments: [-f] (all rows, not only the dirty ones) [-y] (the study is forced) -s study.
 */
public class StudySynchronizerTask extends IMNetScript
{
	protected String getPeer(Properties params)
	{
		try {
			return DotcomConfig.selfParent();
		} catch (IMException e) {
			// A parent that is not configured, or cannot be read, gives a null peer instead of an
			// exception.
			return null;
		}
	}

	protected boolean parseArguments(String[] args, Properties params)
	{
		boolean result = true;
		// In the spec, s takes a value while f and y are bare flags.
		GetOpt options = new GetOpt(args, "fys:");
		for (String option; null != (option = options.getNextOption());) {
			if ("s".equals(option))
				params.setProperty("study", options.getArgument());
			else if ("f".equals(option))
				params.setProperty("force", "true");
			else if ("y".equals(option))
				params.setProperty("studyForced", "true");
			else
				result = false;
		}
		// An option outside the spec makes the loop's result false, and GetOpt's own error count
		// must also be zero for the arguments to pass.
		return result && 0 == options.getError();
	}

	protected int runCommand(Properties params, int retries, IMScriptContext context)
	{
		String study = params.getProperty("study");
		if (study == null) {
			Helper.ERRORLOG("StudySynchronizerTask", "Missing argument: study");
			return -1;
		}
		try {
			new StudySynchronizer(study, "true".equals(params.getProperty("force")), "true".equals(params.getProperty("studyForced")))
					.syncQuery(context);
			return 0;
		} catch (IMException | SQLException e) {
			Helper.ERRORLOG("StudySynchronizerTask", "Synchronizing " + study + " failed: " + Helper.throwable2String(e));
			return 1;
		}
	}

	protected String getDisplayName(Properties params)
	{
		return "Synchronize study data to worklist server";
	}
}
