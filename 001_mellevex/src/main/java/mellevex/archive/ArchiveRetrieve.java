package mellevex.archive;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.call.ArchiveGetCall;

import mellevex.dcprocessing.StudyForwarder;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.PriorToolbox;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;
import mellevex.util.OperLogEntry;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Format;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * ArchiveRetrieve supports retrieving studies from a neighbouring server 
 * (Archive or PACS) and stores them in (cache or retrieve folders) or send
 * them to a C-Store SCP
 *
 */
public class ArchiveRetrieve
{
	private static Syslog m_operLogger = new Syslog ("archive_get", 0, IMEnvBase
	        .getEnv ("LOG_OPER_FACILITY"));
	
	IMSession m_is;
	String m_user;
	String m_target;
	Properties m_peerPrp;
	boolean m_isForced;
	/**
	 * See IMNetScript. Never null.
	 */
	IMScriptContext m_scriptContext;
	/**
	 * Key = neighbour device name Value = Vector of StudyRetrievers
	 */
	Hashtable<String, Vector<StudyRetriever>> m_devStudies;
	
	public ArchiveRetrieve (IMSession is, IMScriptContext scriptContext, Properties peerPrp, boolean isForced, String target)
	{
		m_is = is;
		/*
		 * A null might be passed for easier coding in cases where no script
		 * context is needed.
		 */
		m_scriptContext = scriptContext == null ? new IMScriptContext() : scriptContext;
		// The session must not be null, since regID is read here.
		m_user = is.regID;
		m_peerPrp = peerPrp;
		m_devStudies = new Hashtable<String, Vector<StudyRetriever>>();
		m_isForced = isForced;
		m_target = target;
	}

	public ArchiveRetrieve (IMSession is, IMScriptContext scriptContext, Properties peerPrp, boolean isForced)
	{
		this(is, scriptContext, peerPrp, isForced, null);
	}
	
	/**
	 * 
	 * @param studies
	 *            set of studiUID, device@deviceId, sao records. Where the format
	 *            of device@deviceId depends on the archive mode setting (PACS
	 *            or Archive).
	 * @return Localized error message or null if all is well.
	 */
	public String getStudies (Properties studies)
	{
		String msg = null;
		try
		{
			retrieveStudies (studies);
			logAndCleanup (null);
		}
		catch (IMException imEx)
		{
			msg = imEx.getMessage();
			// An empty message becomes the generic one. Localized messages go to the log in
			// English and to the caller localized. Compound messages pass one null Format per
			// parameter.
			if (msg == null || "".equals (msg))
			{
				msg = LocalizedMessage.getSimpleMessage ("ARCHIVE_GET_ERROR_RETRIEVE");
				logAndCleanup (msg);
			}
			else
			{
				if (imEx.isLocalized())
				{
					if (imEx.isCompound())
					{
						logAndCleanup (LocalizedMessage
						        .getEnglishCompoundMessage (msg, new Format[imEx.getMessageParams().length],
						                imEx.getMessageParams(), false));
						msg = LocalizedMessage.getCompoundMessage (msg, new Format[imEx.getMessageParams().length],
						        imEx.getMessageParams(), false);
					}
					else
					{
						logAndCleanup (LocalizedMessage.getEnglishMessage (msg));
						msg = LocalizedMessage.getSimpleMessage (msg);
					}
				}
				else
					logAndCleanup (msg);
			}
		}
		return msg;
	}
	
	void retrieveStudies (Properties studies) throws IMException
	{
		IMEnv.debugLog ("retrieveStudies(); is forced: " + m_isForced);
		String myDevId = DotcomConfig.selfId();
		
		IMEnv.debugLog ("retrieveStudies:: Iterate through studies to be retrieved:");
		Enumeration studiesEnum = studies.propertyNames();
		while (studiesEnum.hasMoreElements())
		{
			StudyRetriever studyRetriever = null;
			String study = (String) studiesEnum.nextElement();
			// Unless forced, staged-archive studies get no retriever at all, so they are neither
			// logged nor cleaned up.
			if (!m_isForced)
			{
				if(PriorToolbox.isStagedArchive(study))
				{
					continue;
				}
			}
			String dev = studies.getProperty (study);
			IMEnv.debugLog ("retrieveStudies:: Study: " + study + " Device: " + dev);
			int atPos = dev.indexOf ("@");
			// Extract the Id of the device (without @)
			String devId = (atPos == -1) ? dev : dev.substring (atPos + 1);
			
			boolean isLocalArchive = myDevId.equals (devId);
			// A local study is keyed by our own id, which the second pass sends to
			// retrieveFromLocalArchive. Null in place of the neighbour marks it as local for the
			// steps below.
			String neighbour = isLocalArchive ? myDevId
			        : DotcomConfig.getConfig().getServerNameTowards (devId);
			// One unroutable device aborts the whole request, including studies not yet iterated.
			if (neighbour == null)
				throw new IMException ("EXCEPTION_COULD_NOT_DET_ROUTE_TWD", new String[] {dev});
			IMEnv.debugLog ("retrieveStudies:: Neighbour Device: " + neighbour);
			// Collect a Vector of all StudyRetrievers for current neighbour
			Vector<StudyRetriever> studyRetrieverVector = m_devStudies.get (neighbour);
			if (studyRetrieverVector == null)
			{
				studyRetrieverVector = new Vector<StudyRetriever>();
				m_devStudies.put (neighbour, studyRetrieverVector);
			}
			studyRetriever = new StudyRetriever (study, dev, m_target, m_user);
			// The retriever is registered before its setup steps. If a later step throws,
			// getStudies still logs and cleans it up in logAndCleanup.
			studyRetrieverVector.add (studyRetriever);
			
			studyRetriever.initRetrieve();
			studyRetriever.peerDependentSettings (m_peerPrp);
			// Step 1: Create/update storestate.rec file
			studyRetriever.createOrUpdateStoreState (isLocalArchive ? null : neighbour,
			        m_isForced);

			/*
			 * Step 2: Reindex all objects of the study thatare already present
			 * in cache
			 */
			studyRetriever.reindexAndForwardExistingObjects (m_scriptContext, m_peerPrp);

			// Step 3: Handle studies that reside on the owner device
			studyRetriever.checkGetFromOwnerDevice (m_is, m_scriptContext, isLocalArchive ? null
			        : neighbour);
		}
		
		/*
		 * Retrieve the remaining studies from either retrieve folder or from
		 * archive.
		 */
		Enumeration devEnum = m_devStudies.keys();
		// Second pass, per neighbour, so each remote neighbour gets one ArchiveGetCall carrying
		// all of its pending studies.
		while (devEnum.hasMoreElements())
		{
			String dev = (String) devEnum.nextElement();
			Vector<StudyRetriever> studyRetrieverVector = m_devStudies.get (dev);
			IMEnv.debugLog ("retrieveStudies:: Start retrieving studies from " + dev);
			if (myDevId.equals (dev))
			{
				// retrieve studies from our own archive
				retrieveFromLocalArchive (studyRetrieverVector);
			}
			else
				retrieveFromRemoteArchive (dev, studyRetrieverVector);
		}
	}
	
	void retrieveFromLocalArchive (Vector<StudyRetriever> studyRetrieverVector) throws IMException
	{
		StudyRetriever studyRetriever;
		for (int i = 0; i < studyRetrieverVector.size(); i++)
		{
			studyRetriever = studyRetrieverVector.elementAt (i);
			if (!studyRetriever.isCompleted())
				studyRetriever.getFromLocalArchive (m_scriptContext);
		}
	}
	
	void retrieveFromRemoteArchive (String neighbourDevId, Vector<StudyRetriever> studyRetrieverVector)
	        throws IMException
	{
		Helper.DEBUG("ArchiveRetrieve::retrieveFromRemoteArchive()");
		Properties studies4Dev = new Properties();
		StudyRetriever studyRetriever;
		for (int i = 0; i < studyRetrieverVector.size(); i++)
		{
			studyRetriever = studyRetrieverVector.elementAt (i);
			// Studies completed in the first pass, by reindexing or from the owner device, are not
			// requested again.
			if (!studyRetriever.isCompleted())
			{
				Helper.DEBUG("retrieveFromRemoteArchive Study: " + studyRetriever.getStudy()
				    + " Device: " + studyRetriever.getDevice());
				studies4Dev.setProperty (studyRetriever.getStudy(), studyRetriever.getDevice());
			}
		}
		String res = null;
		try
		{
			res = RMISubstitute.invokeThere (RMISubstitute.getContext (IMSession.getSession()),
			                                        neighbourDevId,
			                                        new ArchiveGetCall(studies4Dev,
			                                                           m_target, m_isForced));
			Helper.DEBUG("new archiveget runs BUU, result:"+res);
		}
		catch (Throwable t1)
		{
			Helper.defaultCatch(t1);
			// An exception without a message makes getStudies report the generic
			// ARCHIVE_GET_ERROR_RETRIEVE.
			throw new IMException();
		}
		// the neighbour answers its localized error message, or null if all studies were retrieved
		if (res != null)
			throw new IMException (res);
		// Marks every retriever of this neighbour completed, but only after a null answer; any
		// error text leaves them all pending.
		for (int i = 0; i < studyRetrieverVector.size(); i++)
		{
			studyRetrieverVector.elementAt (i).setCompleted (true);
		}
	} // end of retrieveFromRemoteArchive()

	/**
	 * logAndCleanup() is always called even in cases of success! In case of
	 * failure it called log() for all failed studies and reindexStudy cleanup.
	 * 
	 * @param errMsg Error message to be logged, or null on success.
	 */
	void logAndCleanup(String errMsg /* informative -> error */)
	{
		IMEnv.debugLog ("ArchiveRetrieve::logAndCleanup(" + errMsg + ")");
		// For all neighbours
		Enumeration devEnum = m_devStudies.keys();
		String dev;
		Vector studyRetrieverVector;
		StudyRetriever studyRetriever;
		String study;
		while (devEnum.hasMoreElements())
		{
			dev = (String) devEnum.nextElement();
			studyRetrieverVector = (Vector) m_devStudies.get (dev);
			IMEnv.debugLog ("ArchiveRetrieve::logAndCleanup() device: " + dev);
			if (studyRetrieverVector == null)
				continue;
			boolean isOk = errMsg == null;
			String host = m_peerPrp == null ? null : m_peerPrp.getProperty ("ID");
			// For all studies from the current neighbour
			for (int j = 0; j < studyRetrieverVector.size(); j++)
			{
				studyRetriever = (StudyRetriever) studyRetrieverVector.elementAt (j);
				study = studyRetriever.getStudy();
				IMEnv.debugLog ("ArchiveRetrieve::logAndCleanup() device: " 
				        + studyRetriever.getDevice() + " study " + study);
				/*
				 * All studies are in error state if the method has reached this
				 * point and errMsg indicates error. Still restricted by
				 * !completed of course.
				 */
				if (!isOk && !studyRetriever.isCompleted())
					// Absolutely sure, that op state is in error/warn
					log (m_user, study, host, errMsg, studyRetriever.getDevice(), m_target);
				else
					// Don't know if op state is ok or if cleanup was successful
					log (m_user, study, host, null, studyRetriever.getDevice(), m_target);
				// For both: op state ok and error - cleanup, but log only error
				studyRetriever.cleanup (!isOk);
			}
		}
	}
	
	/**
	 * Logs the operation that occurred to the study.
	 * <p>
	 * 
	 * @param user
	 *            User who requested the operation; "system" if none.
	 * @param study
	 *            UID of study concerned.
	 * @param host
	 *            ID of the peer host.
	 * @param errMsg
	 *            Error message, or null if no error occurred.
	 * @param device
	 *            Expects Device-ID (PACS Mode) @ Station-AET (Archive Mode)
	 * @param target
	 *            Called AE for sending data back to a C-STORE SCP
	 */
	private static void log (String user, String study, String host, String errMsg,
	        String device, String target)
	{
		// Retrieves from a device@station source are only logged on error
		int atPos = device.indexOf ("@");
		// A device@station source is logged only on error, with "[device]" appended to the
		// message.
		if (atPos != -1)
		{
			if (errMsg == null)
				return;
			errMsg = errMsg + "[" + device + "]";
		}
		// Operation
		int level = (errMsg == null) ? 6 : 3; // info or error
		// Operation message
		String pname = null, pid = null, accno = null, studyDate = null, modality = null, studyDescr = null;
		// The operation is archive_get for a plain device and qr_get for device@station. A target
		// turns either into qr_move with "targetDevice:<target>".
		String op = (atPos == -1) ? "archive_get" : "qr_get";
		

		String moveTarget = "";

		if (target != null)
		{
			op = "qr_move";
			moveTarget = "targetDevice"+":"+target;
		}
		
		// Fetch the study's details by a single jdbc query.
		try (PreparedStatement getPs = IMEnv.getDB()
		        .prepareStatement ("select PNAME, PID, ACCNO, THEDATE, THETIME, "
		                + "MODALITY, STYDESCR from " + IMEnvBase.getEnv ("ARCHIVETBL")
		                + " where STYIUID=?"))
		{
			getPs.setString (1, study);
			ResultSet rs = getPs.executeQuery();
			// If the row is missing or the query fails, the details stay null and the entry is
			// still logged.
			if (rs.next())
			{
				pname = rs.getString ("PNAME");
				pid = rs.getString ("PID");
				accno = rs.getString ("ACCNO");
				studyDate = rs.getString ("THEDATE");
				if (studyDate != null && !"".equals (studyDate))
					studyDate += "_" + rs.getString ("THETIME");
				modality = rs.getString ("MODALITY");
				studyDescr = rs.getString ("STYDESCR");
			}
			rs.close();
		}
		catch (SQLException se)
		{
		}
		// send the entry to the log
		if (user == null || "".equals (user))
			user = "system";
		OperLogEntry ole = new OperLogEntry (OperLogEntry.LEVEL.STUDY, op);
		ole.setField (OperLogEntry.FIELD.USER, user);
		ole.setField (OperLogEntry.FIELD.STUDY, study);
		ole.setField (OperLogEntry.FIELD.PNAME, pname);
		ole.setField (OperLogEntry.FIELD.MODALITY, modality);
		ole.setField (OperLogEntry.FIELD.HOST, host);
		ole.setField (OperLogEntry.FIELD.MESSAGE, errMsg);
		ole.setField (OperLogEntry.FIELD.PID, pid);
		ole.setField (OperLogEntry.FIELD.ACCNO, accno);
		ole.setField (OperLogEntry.FIELD.STUDYDATE, studyDate);
		ole.setField (OperLogEntry.FIELD.STUDYDESCR, studyDescr);
		ole.setField (OperLogEntry.FIELD.MOVETARGET, moveTarget);
		ole.log (m_operLogger, level);
	}
	

	/**
	 * Re-fetch one study by study uid from owner device to child device. 
	 * Intended to be called remotely.
	 * @param rmiCtx     Rmi context
	 * @param studyuid   uid of the study
	 * @return           true if forwarding was successful
	 * @throws SQLException
	 * @throws IMException
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws RMIException
	 */
	public static Boolean rmiGetFromOwner (final RMIContext rmiCtx, final String studyuid) throws SQLException, IMException,
	IOException, ClassNotFoundException, RMIException
	{
		// Each non-owner passes the call on to its OwnerDevice through this same method, up the
		// chain until a device has StudyOwner=yes. That owner's answer comes back down the chain.
		Boolean retval = null;
		StoreState ss = new StoreState (studyuid);
		ss.load();
		if (! "yes".equals (ss.getAttribute ("StudyOwner")))
		{
			String ownerDevice = ss.getAttribute ("OwnerDevice", "NULL");
			if ("NULL".equals (ownerDevice))
				throw new IMException ("Ownerdevice could not be detected for study "+studyuid);
			// A study marked as Deleted gets the default process mode while it is fetched
			boolean changedProcessMode = false;
			// A Deleted study is switched to the ProcessMode from self.rec ("Process" if unset)
			// while it is fetched. It stays switched only if the owner answers true; an exception
			// or false restores Deleted.
			if ("Deleted".equals (ss.getAttribute ("ProcessMode")))
			{
				String dfltProcessMode = IMEnv.getConfigProperty (IMEnvBase.getEnv ("CONF") + "/self.rec",
				                                                  "ProcessMode", "Process");
				Helper.INFOLOG ("ArchiveRetrieve.getFromOwner: Set ProcessMode to " + dfltProcessMode +
				                " in storestate.rec for study " + studyuid);
				Vector<String> parameters = new Vector<String>();
				parameters.add ("--processmode");
				parameters.add (dfltProcessMode);
				ss.setMode (1);
				ss.modify (parameters);
				changedProcessMode = true;
			}
			try
			{
				retval =(Boolean) RMISubstitute.invokeThere (rmiCtx, ownerDevice, ArchiveRetrieve.class, 
				                                             "rmiGetFromOwner", new Object [] { studyuid });
			}
			catch (Exception e)
			{
				if (changedProcessMode)
				{
					Helper.INFOLOG ("ArchiveRetrieve.getFromOwner: Getting study from owner failed; restoring Deleted flag in storestate.rec for study "+studyuid);
					ss.setMode (1);
					ss.modify (new Vector<String> (Arrays.asList ("--processmode", "Deleted")));
				}
				throw e;
			}
			if (retval.booleanValue())
			{
				// Reindex the objects of the study that are already present
				Helper.INFOLOG ("ArchiveRetrieve.getFromOwner: Re-index existing objects in study " + studyuid);
				Vector<String> parameters = new Vector<String>();
				// On success the objects already cached are reindexed with reindexStudy.sh -b -m
				// <uid>. The command's result is not checked.
				parameters.add (IMEnvBase.getEnv ("CASES_HOME") + "/reindexStudy.sh");
				parameters.add ("-b");
				parameters.add ("-m");
				parameters.add (studyuid);
				Helper.runCommand (parameters.toArray (new String[parameters.size()]), null);
			}
			else
			{
				if (changedProcessMode)
				{
					Helper.INFOLOG ("ArchiveRetrieve.getFromOwner: Getting study from owner failed; restoring Deleted flag in storestate.rec for study "+studyuid);
					Vector<String> parameters = new Vector<String>();
					parameters.add ("--processmode");
					parameters.add ("Deleted");
					ss.setMode (1);
					ss.modify (parameters);
				}
			}
		}
		else
		{
			// A Deleted study on the owner answers false, so each requester below restores its own
			// Deleted flag.
			if ("Deleted".equals (ss.getAttribute ("ProcessMode")))
			{
				retval = Boolean.FALSE;
			}
			else
			{
				String parentDevice;
				// The owner must have a parent. A DB-only parent gets a synchronizer task, any
				// other parent a forwarded study. Either way the answer is true once that call
				// returns.
				if (null == (parentDevice = DotcomConfig.selfParent()))
					throw new IMException ("Parent device was expected");
				else if (DotcomConfig.isParentDbOnly())
				{
					Helper.INFOLOG ("ArchiveRetrieve.getFromOwner: Re-synchronizing "+studyuid + " to " + parentDevice);
					StudySynchronizer.startTask (null, studyuid, true);
				}
				else
				{
					Helper.INFOLOG ("ArchiveRetrieve.getFromOwner: Re-forwarding "+studyuid + " to " + parentDevice);
					StudyForwarder.forwardStudy (null, studyuid, parentDevice, null, false, null);
				}
				retval = Boolean.TRUE;
			}
		}
		return retval;
	} // end of rmiGetFromOwner()
}
