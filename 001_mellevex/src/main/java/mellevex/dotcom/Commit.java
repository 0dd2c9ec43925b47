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
			if ("true".equals(tman.getAnswer()))
				return true; // transaction already finished
		} catch (Exception e) {
			// answer not available - go on
		}
		if ((sopUID == null) || (studyUID == null)) {
			Helper.ERRORLOG("commitChild", "Error : Missing parameter");
			return false;
		}
		String ch = context.getCallerDevice();
		DicomToolbox.DeviceType t = DicomToolbox.getType(ch);
		if (! EnumSet.of(DicomToolbox.DeviceType.PARENT, DicomToolbox.DeviceType.CHILD).contains(t)) {
			Helper.ERRORLOG("commitChild", "Ignoring unexpected 'commit child' request received from " + ch + " for " + studyUID + "/" + sopUID);
			return true;
		}
		if (! ReferenceCounter.removeReference(
			"OBJECTFILE", studyUID + "/" + sopUID, "commit_" + ch)) {
			Helper.ERRORLOG("commitChild", "Removing 'child_" + ch + "' reference for "
				+ studyUID + "/" + sopUID + " failed.");
			return false;
		}
		try {
			tman.setAnswer("true");
		} catch (Exception e) {
		}
		return true;
	}

}
