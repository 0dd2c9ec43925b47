package mellevex.dcprocessing;

import com.calretro.rmisubstitute.RMIContext;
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

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Task PUSH_ATTACHMENTS of the attachment storage device (written by {@link CorrectAttachments}): sends the files
 * attached to an order ($ATTACHMENTS_HOME/order/&lt;order&gt;) to a device, which re-attaches them to a study
 * ($ATTACHMENTS_HOME/study/&lt;study&gt; there), then removes them here. The destination pulls the files.
 */
public class PushAttachments extends IMNetScript
{
	/**
	 * Passes the call on towards the destination; there fetches the order's files from the source device into the
	 * study's attachments, overwriting files of the same name.
	 *
	 * @param source the device that holds the order's files
	 * @param names the names of the files in the order's folder
	 * @return TRUE when all files arrived
	 */
	public static Boolean rmiFetchAttachments(RMIContext context, String study, String order, String source, String destination,
			ArrayList<String> names) throws Exception
	{
		// Each device the call reaches compares the destination with itself. Until there, it
		// forwards the call one hop by getServerNameTowards; at the destination it does the fetch.
		String selfId = DotcomConfig.selfId();
		if (!selfId.equals(destination)) {
			String serverName = DotcomConfig.getConfig().getServerNameTowards(destination);
			// No route means the destination is not this device, not a neighbour and there is no
			// parent to pass it to.
			if (serverName == null)
				throw new IMException("Route could not be detected to " + destination);
			// The arguments go on unchanged, so the next device makes the same check.
			return (Boolean) RMISubstitute.invokeThere(context, serverName, PushAttachments.class, "rmiFetchAttachments",
					new Object[] { study, order, source, destination, names });
		}
		// the study, the order and each file are plain names: their files stay inside the attachments folders
		ArrayList<String> parts = new ArrayList<String>(names);
		parts.add(study);
		parts.add(order);
		// The names come from the source's order folder. A name with a separator, or "." or "..",
		// would reach outside study/<study> or order/<order>, so the whole call fails before any
		// file is written.
		for (String part : parts)
			if (part == null || part.isEmpty() || part.contains("/") || part.contains(File.separator) || part.equals(".") || part.equals(".."))
				throw new IMException("Not a plain attachment name: " + part);
		File dir = new File(IMEnvBase.getEnv("ATTACHMENTS_HOME"), "study/" + study);
		// The result of mkdirs is ignored, since the folder may already exist.
		dir.mkdirs();
		for (String name : names) {
			String path = "order/" + order + "/" + name;
			// On the source itself the file is copied directly, replacing one of the same name.
			// Elsewhere it is fetched from the source by its path under ATTACHMENTS_HOME there.
			if (selfId.equals(source))
				Files.copy(new File(IMEnvBase.getEnv("ATTACHMENTS_HOME"), path).toPath(), new File(dir, name).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			else
				RmiFileTransfer.fetchResource(new FileResource.EnvRelativeFileResource("ATTACHMENTS_HOME", path,
						new FileResource.DeviceIdResolver(source)), true, dir);
		}
		// Reached only after every file was copied or fetched; a failure throws instead of
		// returning FALSE.
		return Boolean.TRUE;
	}

	@Override
	protected boolean parseArguments(String[] arguments, Properties properties)
	{
		// Null arguments, and anything GetOpt throws, count as arguments that cannot be parsed.
		if (arguments == null)
			return false;
		boolean ok = true;
		try {
			GetOpt getopt = new GetOpt(arguments, "s:o:d:");
			for (String option; (option = getopt.getNextOption()) != null;) {
				if ("s".equals(option))
					properties.setProperty("study", getopt.getArgument());
				else if ("o".equals(option))
					properties.setProperty("order", getopt.getArgument());
				else if ("d".equals(option))
					properties.setProperty("destination", getopt.getArgument());
				else
					ok = false;
			}
			if (0 != getopt.getError())
				ok = false;
		} catch (Throwable ex) {
			ok = false;
		}
		return ok;
	}

	/**
	 * @return 0 when the order's files were sent and removed here (or there are none), 1 to retry, -1/-2/-3 when the
	 *         study, order or destination is missing
	 */
	@Override
	protected int runCommand(Properties properties, int retries, IMScriptContext taskdContext)
	{
		String study = properties.getProperty("study");
		String order = properties.getProperty("order");
		String destination = properties.getProperty("destination");
		if (study == null) {
			Helper.ERRORLOG("pushAttachments", "Missing argument: Study Instance UID");
			return -1;
		}
		if (order == null) {
			Helper.ERRORLOG("pushAttachments", "Missing argument: order identifier");
			return -2;
		}
		if (destination == null) {
			Helper.ERRORLOG("pushAttachments", "Missing argument: destination device");
			return -3;
		}
		try {
			// list() gives null when the order folder is missing or unreadable; that is taken as
			// no files.
			String[] files = new File(IMEnvBase.getEnv("ATTACHMENTS_HOME"), "order/" + order).list();
			ArrayList<String> names = new ArrayList<String>();
			if (files != null)
				names.addAll(Arrays.asList(files));
			// With no files nothing is sent, but the order is still cleaned up and the task
			// reports done.
			if (!names.isEmpty()) {
				// This device names itself as the source, so the destination pulls the files from
				// here.
				Boolean arrived = (Boolean) RMISubstitute.invokeThere(RMISubstitute.getContext(),
						DotcomConfig.getConfig().getServerNameTowards(destination), PushAttachments.class, "rmiFetchAttachments",
						new Object[] { study, order, DotcomConfig.selfId(), destination, names });
				// Anything but TRUE, null included, leaves the files here for the next try.
				if (!Boolean.TRUE.equals(arrived))
					return 1;
			}
			// The local files are removed only after the destination confirmed them, so a failed
			// push keeps them for the retry.
			CorrectAttachments.deleteLocalAttachments(order, names);
			return 0;
		} catch (Exception ex) {
			Helper.ERRORLOG("pushAttachments", "Exception: " + Helper.throwable2String(ex));
		}
		return 1;
	}

	@Override
	protected String getPeer(Properties properties)
	{
		return properties.getProperty("destination");
	}

	@Override
	protected String getDisplayName(Properties properties)
	{
		return "Push attachments scanned for order";
	}

	@Override
	protected List<String> getResources(Properties properties)
	{
		List<String> resources = new ArrayList<String>();
		// The task holds the HTTP resource of its peer, the destination.
		resources.add("System.NET.Devices:" + getPeer(properties) + ".HTTP");
		return resources;
	}

	@Override
	protected String toPrintString(Properties properties)
	{
		return "Push attachments scanned for order '" + properties.getProperty("order") + "' to " + properties.getProperty("destination")
				+ " and re-attach to " + properties.getProperty("study");
	}
}
