package mellevex.dcprocessing;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.RmiFileTransfer;
import com.calretro.rmisubstitute.param.FileResource;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Forwards a study's files to another device: the device pulls them from here (RmiFileTransfer) into its data folder
 * and indexes them there, as its DICOM receiver would. Task FORWARD_STUDY (written by createForwardTask) forwards one
 * study to one device: -s &lt;study&gt; -d &lt;device&gt;.
 */
public class StudyForwarder extends IMNetScript
{
	/**
	 * Writes a FORWARD_STUDY task for each device (none for this device, none while one waits for the same device).
	 *
	 * @param context the job, null for a new one
	 * @param targetTTL the time the study is to stay on the devices; not used yet
	 * @param fwToChecked the user's forward option; not used yet
	 * @param removeRemoteChecked the user's forward option; not used yet
	 * @return the devices a task was written for
	 */
	public static List<String> createForwardTask(IMScriptContext context, List<String> deviceIds, String study, String targetTTL,
			Boolean fwToChecked, Boolean removeRemoteChecked)
	{
		IMScriptContext job = context == null ? new IMScriptContext() : context;
		List<String> queued = new ArrayList<String>();
		for (String device : deviceIds)
			if (!device.equals(DotcomConfig.selfId()) && job.createChildTask("FORWARD_STUDY", StudyForwarder.class.getName() + " -s \"" + study
					+ "\" -d \"" + device + "\"", "class", "FORWARD_STUDY " + study + " " + device))
				queued.add(device);
		return queued;
	}

	/**
	 * Sends the study's files to the device and returns when it has them indexed.
	 *
	 * @param context the job (may be null)
	 * @param targetTTL the time the study is to stay on the device; not used yet (null at every caller)
	 * @param b a forward option; not used yet (false at every caller)
	 * @param s a forward option; not used yet (null at every caller)
	 * @throws IMException when the study has no files here, there is no route or the device did not take them
	 */
	public static void forwardStudy(IMScriptContext context, String study, String deviceId, String targetTTL, boolean b, String s)
			throws IMException
	{
		String[] files = new File(RepositoryHandler.DATA, study).list((d, n) -> !n.startsWith(".") && new File(d, n).isFile());
		if (files == null || files.length == 0)
			throw new IMException("Study " + study + " has no files to forward to " + deviceId);
		String next = DotcomConfig.getConfig().getServerNameTowards(deviceId);
		if (next == null)
			throw new IMException("Route could not be detected to " + deviceId);
		ArrayList<String> names = new ArrayList<String>(List.of(files));
		Boolean taken;
		try {
			taken = (Boolean) RMISubstitute.invokeThere(RMISubstitute.getContext(), next, StudyForwarder.class, "rmiFetchStudy",
					new Object[] { study, DotcomConfig.selfId(), deviceId, names });
		} catch (SQLException | IOException | ClassNotFoundException | RMIException e) {
			throw new IMException("Forwarding study " + study + " to " + deviceId + " failed: " + Helper.throwable2String(e));
		}
		if (!Boolean.TRUE.equals(taken))
			throw new IMException("Device " + deviceId + " did not take study " + study);
	}

	/**
	 * Passes the call on towards the destination; there fetches the named files of the study from the source device
	 * into the study's folder (overwriting files of the same name) and indexes the study.
	 *
	 * @return TRUE when the files arrived and were indexed
	 */
	public static Boolean rmiFetchStudy(RMIContext context, String study, String source, String destination, ArrayList<String> names)
			throws Exception
	{
		if (!DotcomConfig.selfId().equals(destination)) {
			String next = DotcomConfig.getConfig().getServerNameTowards(destination);
			if (next == null)
				throw new IMException("Route could not be detected to " + destination);
			return (Boolean) RMISubstitute.invokeThere(context, next, StudyForwarder.class, "rmiFetchStudy",
					new Object[] { study, source, destination, names });
		}
		File dir = new File(RepositoryHandler.createLocation(RepositoryHandler.DATA, study, false));
		for (String name : names)
			RmiFileTransfer.fetchResource(new FileResource.RepositoryFileResource("DATA_REPOSITORY", study, name,
					new FileResource.DeviceIdResolver(source)), true, dir);
		RunCommandResult indexed = Helper.runCommandEx(new String[] { IMEnvBase.getEnv("CASES_HOME") + "/reindexStudy.sh", "-b", study }, null);
		if (indexed.getExitCode() != 0)
			Helper.ERRORLOG("StudyForwarder", "Indexing study " + study + " failed: " + indexed.getError());
		return Boolean.valueOf(indexed.getExitCode() == 0);
	}

	@Override
	protected boolean parseArguments(String[] arguments, Properties properties)
	{
		try {
			GetOpt getopt = new GetOpt(arguments, "s:d:");
			for (String option; (option = getopt.getNextOption()) != null;) {
				if ("s".equals(option))
					properties.setProperty("study", getopt.getArgument());
				else if ("d".equals(option))
					properties.setProperty("device", getopt.getArgument());
				else
					return false;
			}
			return getopt.getError() == 0 && properties.getProperty("study") != null && properties.getProperty("device") != null;
		} catch (Throwable ex) {
			return false;
		}
	}

	/**
	 * @return 0 when forwarded, -1 when the study has no folder here, 1 to retry
	 */
	@Override
	protected int runCommand(Properties properties, int retries, IMScriptContext taskdContext)
	{
		String study = properties.getProperty("study");
		if (RepositoryHandler.getLocation(RepositoryHandler.DATA, study) == null) {
			Helper.ERRORLOG("StudyForwarder", "Study " + study + " has no folder here; not forwarded");
			return -1;
		}
		try {
			forwardStudy(taskdContext, study, properties.getProperty("device"), null, false, null);
			return 0;
		} catch (IMException e) {
			Helper.ERRORLOG("StudyForwarder", e.getMessage());
			return 1;
		}
	}

	@Override
	protected String getPeer(Properties properties)
	{
		return properties.getProperty("device");
	}

	@Override
	protected String getDisplayName(Properties properties)
	{
		return "Forward study";
	}

	@Override
	protected List<String> getResources(Properties properties)
	{
		List<String> resources = new ArrayList<String>();
		resources.add("System.NET.Devices:" + getPeer(properties) + ".HTTP");
		return resources;
	}
}
