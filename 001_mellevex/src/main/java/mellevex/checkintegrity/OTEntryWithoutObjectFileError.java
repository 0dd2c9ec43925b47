/*
 * Records an object-table row of a study whose file is missing from the study folder.
 * calcRecoveryMethod decides whether the row may be deleted by reading the setting and checking
 * the folder again. recover then deletes the row by study UID and file name, but only when that
 * method was chosen.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The object table has a row of the study whose file is not in the study's folder. Its recovery deletes the row, if
 * the study's folder is here and the file still is missing from it.
 */
public class OTEntryWithoutObjectFileError extends IntegrityError {

	private static final long serialVersionUID = -853360207261990871L;

	private final String m_fileName;

	public OTEntryWithoutObjectFileError(String study, String fileName) {
		super(study);
		m_fileName = fileName;
	}

	public String toString() {
		return "Object table row of study " + m_study + " names the file " + m_fileName
				+ ", which is not in the study folder";
	}

	public int calcRecoveryMethod(ErrorList errorList) throws IOException, IMException {
		m_settingName = "OTEntryWithoutObjectFileError";
		m_validSettings.add("deleteObjectRow");
		m_settingValue = errorList.getSetting(m_settingName, m_validSettings);
		String location = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
		// This returns 2 when the file exists by now, for example after being restored since the
		// check, so a row with its file present is never deleted here.
		if (m_settingValue == null || location == null || new File(location, m_fileName).exists()) {
			DEBUG("No recovery: setting " + m_settingValue + ", study folder " + location);
			return 2;
		}
		m_recoveryMethod = m_settingValue;
		return 0;
	}

	public int recover() throws IOException, SQLException, IMException {
		DEBUG("Recovering OTEntryWithoutObjectFileError started. Recovery method is " + m_recoveryMethod);
		if (!"deleteObjectRow".equals(m_recoveryMethod))
			return 2;
		// The table name comes from OBJECTTBL, and the study and file are bound as parameters. The
		// try block closes the statement even when the delete throws.
		try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(
				"delete from " + IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=? and FNAME=?")) {
			stmt.setString(1, m_study);
			stmt.setString(2, m_fileName);
			// The count may be 0 if the row is already gone, and recover still returns 0.
			DEBUG("Deleted " + stmt.executeUpdate() + " object row(s) of " + m_fileName);
		}
		return 0;
	}
}
