package mellevex.dcprocessing;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DirHash;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

/**
 * Removes a study from this device at a neighbour's request: nuke takes all of it, obsolete and invalidate take its
 * files and objects and keep it known as Deleted with its devices, so that it can be had again from its owner. Each holds the study's
 * lock while it works.
 */
public class StudyRemover
{
	static Syslog logger = new Syslog("StudyRemover", 0, IMEnvBase.getEnv("LOG_FACILITY"));

	/**
	 * Removes the study's folder, rows and references; its state goes too with cleanup, else it stays, Deleted and
	 * without the requesting device.
	 *
	 * @param s unused (null at every caller)
	 * @return false if the study is locked or could not be removed, to be tried again later
	 */
	public static boolean nukeStudy(IMScriptContext context, String study, String deviceId, String s, boolean cleanup)
	{
		return remove(study, deviceId, true, cleanup, "nuked by " + deviceId);
	}

	/**
	 * Removes the study's folder, object rows and object references and marks it Deleted.
	 *
	 * @param s unused (null at every caller)
	 * @return false if the study is locked or could not be removed, to be tried again later
	 */
	public static boolean obsoleteStudy(IMScriptContext context, String study, String deviceId, String s)
	{
		return remove(study, deviceId, false, false, "obsoleted by " + deviceId);
	}

	/**
	 * As obsoleteStudy, for the reason given.
	 *
	 * @param s unused (null at every caller)
	 */
	public static boolean invalidate(IMScriptContext context, String study, String reason, String deviceId, String s)
	{
		return remove(study, deviceId, false, false, "invalidated by " + deviceId + " [" + reason + "]");
	}

	/**
	 * @return the studies that can be removed here now: this device has them (state or folder) and no other lock holds them
	 */
	public static Collection<String> checkRemovable(String[] studies) throws IMException
	{
		Collection<String> removable = new ArrayList<String>();
		// A study counts as present here by its state or by its folder. The lock is only asked
		// whether it is held; none is taken.
		for (String study : studies)
			if (new StoreState(study).load() || RepositoryHandler.getLocation(RepositoryHandler.DATA, study) != null)
				if (!IMLock.createLocalStudyLock(study, IMSession.getSession()).getRmiLockDescriptor().isLocked())
					removable.add(study);
		return removable;
	}

	private static boolean remove(String study, String deviceId, boolean all, boolean cleanup, String why)
	{
		IMLock lock = IMLock.createLocalStudyLock(study, IMSession.getSession());
		// A null from lock means the study is held elsewhere. Nothing is removed, and false asks
		// for a retry.
		if (lock.lock(0) == null) {
			logger.syslog(4, "Study " + study + " is locked; not " + why);
			return false;
		}
		try {
			// All reference counters live under REFCOUNT_VAR, filed by the study's hashed path.
			String refs = IMEnvBase.getEnv("REFCOUNT_VAR") + "/";
			String hashed = DirHash.getHashed(study);
			// The folder goes first. If it cannot be removed, nothing else has been touched, and a
			// retry starts from the same study.
			if (RepositoryHandler.removeResource(RepositoryHandler.DATA, study) != 0)
				return false;
			// Unlike the folder's removal, the result of removing the OBJECTFILE counters is not
			// checked.
			RepositoryHandler.removeResource(refs + "OBJECTFILE", hashed);
			delete(IMEnvBase.getEnv("OBJECTTBL"), "STYIUID", study);
			StoreState ss = new StoreState(study);
			if (all) {
				delete(IMEnvBase.getEnv("STUDYTBL"), "STYIUID", study);
				delete(IMEnvBase.getEnv("REPORTTBL"), "SRCSTUDY", study);
				// The last character of the hashed path is dropped to name the study's own
				// STUDYDIR and STUDYDB counter files.
				new File(refs + "STUDYDIR/" + hashed.substring(0, hashed.length() - 1)).delete();
				new File(refs + "STUDYDB/" + hashed.substring(0, hashed.length() - 1)).delete();
				if (cleanup) {
					// With cleanup the state file goes as well, so the study is no longer known
					// here and no state change follows.
					new File(IMEnvBase.getEnv("DICOM_VAR") + "/state/" + study + ".rec").delete();
					logger.syslog(6, "Study " + study + " " + why);
					return true;
				}
			}
			// Otherwise the state stays, marked Deleted. A nuke also takes the requesting device
			// out of it; obsolete and invalidate keep the device list.
			Vector<String> changes = new Vector<String>();
			changes.add("--processmode");
			changes.add("Deleted");
			if (all) {
				changes.add("--removedevice");
				changes.add(deviceId);
			}
			ss.setMode(1);
			ss.modify(changes);
			logger.syslog(6, "Study " + study + " " + why);
			return true;
		} catch (SQLException | IMException e) {
			logger.syslog(3, "Study " + study + " could not be " + why + ": " + Helper.throwable2String(e));
			return false;
		} finally {
			lock.unlock();
		}
	}

	private static void delete(String table, String column, String study) throws SQLException
	{
		PreparedStatement ps = IMEnv.getDB().prepareStatement("delete from " + table + " where " + column + "=?");
		ps.setString(1, study);
		ps.executeUpdate();
	}
}
