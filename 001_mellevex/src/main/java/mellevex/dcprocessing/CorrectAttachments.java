/*
 * Runs as a taskd script that fetches the attachments scanned for an order from the attachment
 * storage device and re-attaches them to a study. parseArguments turns the -s, -o and -d options
 * into the study, order and device properties, and runCommand checks them and calls
 * rmiPushAttachments with this server's own id as destination. rmiPushAttachments either starts a
 * PushAttachments child task, when this server is the attachment device, or forwards the same call
 * to the next server towards that device, so the request travels hop by hop. The taskd context
 * reaches the child task through the RMI context's "taskContext" extra. deleteLocalAttachments
 * separately removes given attachment paths of an order and then the order's emptied directory.
 */
package mellevex.dcprocessing;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMIException;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.jsputil.AttachmentManager;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/** 
 * Consolidated Worklist: gets attachments scanned for an order from the attachment storage device
 * and re-attaches them to a study.
 */
public class CorrectAttachments extends IMScript implements Serializable {
	
	private static final long serialVersionUID = 7524322122240536760L;

	/**
	 * Returns FALSE only when the child task cannot be created locally; a forwarded call returns
	 * whatever the remote server returns, and a missing route throws IMException.
	 */
	public static Boolean rmiPushAttachments(
			RMIContext callContext, 
			String study, 
			String order, 
			String attachmentDevice,
			String destination) throws SQLException, IMException, IOException, ClassNotFoundException, RMIException {
		
		String selfId = DotcomConfig.selfId();

		if (selfId.equals(attachmentDevice)) {

			// Builds the child task's class command line with each value in double quotes, so
			// study 1.2.3 becomes -s "1.2.3".
			StringBuilder taskArguments = new StringBuilder();
			
			taskArguments.append("mellevex.dcprocessing.PushAttachments");
			taskArguments.append(" -s \"").append(study).append("\"");
			taskArguments.append(" -o \"").append(order).append("\"");
			taskArguments.append(" -d \"").append(destination).append("\"");
			
			// runCommand stores the taskd context under "taskContext"; when it is absent, a new
			// IMScriptContext is used so the child task can still be created.
			IMScriptContext context = (IMScriptContext)callContext.getExtra("taskContext");
			
			if (context == null) {
				context = new IMScriptContext();
			}
			
			if (!context.createChildTask("PUSH_ATTACHMENTS", taskArguments.toString(), "class")) {
				return Boolean.FALSE;
			}
			
			return Boolean.TRUE;
			
		} else {
		
			// forward the call towards the attachment storage device
			String serverName = DotcomConfig.getConfig().getServerNameTowards(attachmentDevice);
			
			if (serverName == null) {
				throw new IMException("Route could not be detected to " + attachmentDevice);
			}
					
			// The next server runs this same method, so the call keeps hopping until it reaches
			// the server whose selfId equals the attachment device.
			return (Boolean)RMISubstitute.invokeThere(
					callContext, 
					serverName,
					CorrectAttachments.class,
					"rmiPushAttachments",
					new Object[] {study, order, attachmentDevice, destination });
		}
	}

	/**
	 * Returns false on null arguments, an unknown option, a GetOpt error or any Throwable; options
	 * that are simply absent still pass here and are caught by runCommand.
	 */
	@Override
	protected boolean parseArguments(String[] arguments, Properties properties) {

		if (arguments == null) {
			return false;
		}
		
		boolean ok = true;
		
		try {
			GetOpt getopt = new GetOpt(arguments, "s:o:d:");
			
			String optionName = null;
			String optionArg = null;

			while ((optionName = getopt.getNextOption()) != null) {
				if ("s".equals(optionName)) {
					optionArg = getopt.getArgument();
					properties.setProperty("study", optionArg);								
				} else if ("o".equals(optionName)) {
					optionArg = getopt.getArgument();
					properties.setProperty("order", optionArg);								
				} else if ("d".equals(optionName)) {
					optionArg = getopt.getArgument();
					properties.setProperty("device", optionArg);								
				} else {
					ok = false;
				}
			}

			if (0 != getopt.getError()) {
				ok = false;
			}

		} catch (Throwable ex) {
			ok = false;
		}
		
		return ok;
	}

	/**
	 * Returns -1, -2 or -3 when study, order or device is missing, 0 when the push task was
	 * started, and 1 when it was refused or an exception occurred.
	 */
	@Override
	protected int runCommand(
			Properties properties, 
			int retries, 
			IMScriptContext taskdContext) {
		
		String study = properties.getProperty("study");
		String order = properties.getProperty("order");
		String attachmentDevice = properties.getProperty("device");
			
		if (study == null) {
			Helper.ERRORLOG("correctAttachments", "Missing argument: Study Instance UID");
			return -1;
		}
		
		if (order == null) {
			Helper.ERRORLOG("correctAttachments", "Missing argument: order identifier");
			return -2;
		}
		
		if (attachmentDevice == null) {
			Helper.ERRORLOG("correctAttachments", "Missing argument: attachment storage device");
			return -3;
		}

		try {
			RMIContext context = RMISubstitute.getContext();
			
			// Makes the taskd context reachable in rmiPushAttachments so the child task is created
			// under this task.
			context.addExtra("taskContext", taskdContext);
			
			// The destination is this server's own id, and the result is pushed back to it.
			if (rmiPushAttachments(context, study, order, attachmentDevice, DotcomConfig.selfId())) {
				return 0;
			} else {
				return 1;
			}
				
		} catch (Exception ex) {
			Helper.ERRORLOG("correctAttachments", "Exception: " + Helper.throwable2String(ex));				
		}
		
		return 1;
	}

	@Override
	protected String getDisplayName(Properties properties) {
		return "Correct attachments scanned for order";
	}

	@Override
	protected List<String> getResources(Properties properties) {
		List<String> resources = new ArrayList<String>();
		resources.add("System.NET");
		return resources;
	}

	@Override
	protected String toPrintString(Properties properties) {
		String study = properties.getProperty("study");
		String order = properties.getProperty("order");
		String deviceName = properties.getProperty("device");
		
		return 
			"Get attachments scanned for order '" + order + "' from " + 
			deviceName + " and re-attach to " + study;
	}

	/**
	 * Each path is deleted under the order; a false result from removing the order's directory is
	 * only logged, and TRUE is returned in every case that does not throw.
	 */
	public static Boolean deleteLocalAttachments(String order, Collection<String> paths) throws IMException {
		for (String path: paths) {
			Syslog.debugLog("CorrectAttachments", "Delete attachment: " + order + "/" + path);
			AttachmentManager.deleteGeneric("order", order, path);
		}
		if (!AttachmentManager.deleteEmptyGenericID("order", order, false)) {
			Helper.ERRORLOG("CorrectAttachments", "Attachment directory for order '" + order + "' cannot be deleted");
		}
		return Boolean.TRUE;
	}

}
