/*
 * Runs on a database-only consolidation device and asks the study's owner device to re-synchronize
 * one study there. parseArguments stores the -s value as "studyUid". runCommand then checks the
 * device role, reads OwnerDevice from the study's StoreState, skips orders and invokes
 * ReSyncStudyCall on the owner. getPeer reads the same attribute, so getResources can name the
 * owner's HTTP resource, or "System" when no owner is known.
 */
package dotcom;

import com.calretro.rmisubstitute.call.singlestudy.ReSyncStudyCall;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Task to force re-synchronization of a study from its owner server.
 */

public class SyncFromChildTask extends IMNetScript
{
	static Syslog genLogger = new Syslog("SyncFromChildTask",
	    0, IMEnvBase.getEnv("LOG_FACILITY"));
	
	protected boolean parseArguments (String args[], Properties propertiesOut)
	{
		boolean retval = true;
		try
		{
			GetOpt options = new GetOpt (args, "s:");
			// Loops until getNextOption returns null; an unknown option marks failure but scanning
			// continues over the rest.
			for (String optionKey; null != (optionKey = options.getNextOption()); )
			{
				if ("s".equals (optionKey))
				{
					// -s studyUid: the study to re-synchronize
					propertiesOut.setProperty ("studyUid", options.getArgument());
				}
				else
				{
					// unknown option
					retval = false;
				}
			}
			// A nonzero GetOpt error also fails the parse, even when every option seen was known.
			if (0 != options.getError())
				retval = false;
		}
		catch (Throwable t1)
		{
			// Any throwable while parsing is turned into a false result instead of propagating.
			retval = false;
		}
		return retval;
	}

	protected int runCommand (final Properties params, final int retries, final IMScriptContext sc)
	{
		try
		{
			// Only a db-only device may run this task; any other device returns -1 without
			// touching the study.
			if (!DotcomConfig.selfDevice().isDbOnly())
			{
				genLogger.syslog (3, "SyncFromChildTask : current device is not a consolidation worklist server.");
				return -1;
			}
			String studyUid = params.getProperty ("studyUid");
			StoreState ss = new StoreState (studyUid);
	        ss.load();
			// "NULL" is the fallback when the attribute is absent, so a missing owner and a
			// literal "NULL" value are treated alike.
			String ownerDevice = ss.getAttribute ("OwnerDevice", "NULL");
			if ("NULL".equals (ownerDevice))
			{
				genLogger.syslog (3, "SyncFromChildTask : owner device is not set for study "+studyUid);
				return -1;
			}
			genLogger.syslog (7, "SyncFromChildTask:: start re-synchronizing " + studyUid +
			     " from " + ownerDevice + " [" + this + "]");
			if (StudyToolbox.isOrder (studyUid))
			{
				genLogger.syslog (6, "SyncFromChildTask:: " + studyUid +
				     " is an order.");
				// Orders are not re-synchronized, but 0 still reports success.
				return 0; // just exit the task
			}
			resyncFromChild (sc, ownerDevice, studyUid);
			genLogger.syslog (7, "SyncFromChildTask:: re-synchronizing " + studyUid +
			     " from " + ownerDevice + " returned [" + this + "]");
			return 0;
		}
		catch (SQLException e1)
		{
			genLogger.syslog (3, "SyncFromChildTask:: " + e1.toString());
		}
		catch (IOException e2)
		{
			genLogger.syslog (3, "SyncFromChildTask:: " + e2.toString());
		}
		catch (IMException e3)
		{
			genLogger.syslog (3, "SyncFromChildTask:: " + e3.toString());
		}
		// Reached only after one of the caught exceptions, including a wrapped remote-call
		// failure, so 1 marks a runtime failure apart from the -1 precondition failures.
		return 1;
	}
	
	protected String getPeer (final Properties params)
	{
		String studyUid = params.getProperty ("studyUid");
		StoreState ss = new StoreState (studyUid);
		// If the store state cannot be loaded, null makes getResources fall back to "System".
		try { ss.load(); } catch (IMException e) { return null; }
		String ownerDevice = ss.getAttribute ("OwnerDevice", "NULL");
		return "NULL".equals (ownerDevice) ? null : ownerDevice;
	}
	
	private static void resyncFromChild (final IMScriptContext sc,
	                                     final String childServer,
	                                     final String studyUid)
		throws SQLException, IOException, IMException
	{
		try
		{
			RMISubstitute.invokeThere (null, childServer, new ReSyncStudyCall (studyUid, sc.toRmiSC()));
		}
		catch (Throwable t1)
		{
			Helper.ERRORLOG ("resyncFromChild", "Invoking ReSyncStudyCall for " + studyUid +
			     " at " + childServer + " failed: " + Helper.throwable2String (t1));
			throw new IMException ("Invoking ReSyncStudyCall for " + studyUid +
			     " at " + childServer + " failed");
		}
	}
	
	@Override
	protected String getProperty (final String key, final Properties params)
	{
		if ("1PST".equals (key))
		    return params.getProperty ("studyUid", "Unknown study");
		else
		    return super.getProperty (key, params);
	}
	
	protected String getDisplayName (final Properties params)
	{
		return "Makes the study be re-synchronized from owner server";
	}
	
	protected List<String> getResources (final Properties parameters)
	{
		List<String> retval = new ArrayList<String>();
		String childServer = getPeer (parameters);
		// For example, owner "node7" yields "System.NET.Devices:node7.HTTP".
		if (childServer == null)
			retval.add ("System");
		else
			retval.add ("System.NET.Devices:"+childServer+".HTTP");
		return retval;
	}
}
