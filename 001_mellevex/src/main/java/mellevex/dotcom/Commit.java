/*
 * Removes the calling device's "commit_" reference on a study/SOP object file, but only for parent
 * or child callers. The answer "true" is stored under the transaction key, so a repeated request
 * with that key returns true without removing the reference again.
 */
package mellevex.dotcom;

import com.calretro.rmisubstitute.RMIContext;

import mellevex.jsputil.DicomToolbox;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;

import java.sql.SQLException;
import java.util.EnumSet;

public class Commit {

	public static Boolean commit(RMIContext context,
			String studyUID, String sopUID, String transactionKey)
			throws SQLException {
		TransactionManager tman = new TransactionManager(transactionKey);
		try {
			// An unreadable stored answer counts as unfinished, so processing continues.
			if ("true".equals(tman.getAnswer()))
				return true; // transaction already finished
		} catch (Exception e) {
			// answer not available - go on
		}
		if ((sopUID == null) || (studyUID == null)) {
			Helper.ERRORLOG("commitChild", "Error : Missing parameter");
			return false;
		}
		String callerDevice = context.getCallerDevice();
		DicomToolbox.DeviceType deviceType = DicomToolbox.getType(callerDevice);
		// Other caller types get true, so the request is acknowledged while nothing is removed.
		if (! EnumSet.of(DicomToolbox.DeviceType.PARENT, DicomToolbox.DeviceType.CHILD).contains(deviceType)) {
			Helper.ERRORLOG("commitChild", "Ignoring unexpected 'commit child' request received from " + callerDevice + " for " + studyUID + "/" + sopUID);
			return true;
		}
		if (! ReferenceCounter.removeReference(
			"OBJECTFILE", studyUID + "/" + sopUID, "commit_" + callerDevice)) {
			Helper.ERRORLOG("commitChild", "Removing 'child_" + callerDevice + "' reference for "
				+ studyUID + "/" + sopUID + " failed.");
			return false;
		}
		try {
			// A failure to store the answer is ignored, because the reference is already gone.
			tman.setAnswer("true");
		} catch (Exception e) {
		}
		return true;
	}

}
