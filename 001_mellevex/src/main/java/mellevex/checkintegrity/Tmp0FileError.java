package mellevex.checkintegrity;

import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;

import mellevex.exception.IMException;

/**
 * A temporary file (name ending in ".tmp&lt;digits&gt;") is left in the study's folder, e.g. by an aborted receive.
 * Its recovery deletes it, unless it was written within the last hour (a transfer may still be writing it).
 */
public class Tmp0FileError extends IntegrityError {

	private static final long serialVersionUID = 4950226107183942620L;
	private static final long MIN_AGE_MS = 60 * 60 * 1000L;

	private final String m_fileName;

	public Tmp0FileError(String study, String fileName) {
		super(study);
		m_fileName = fileName;
	}

	public String toString() {
		return "Temporary file " + m_fileName + " left in the study folder of study " + m_study;
	}

	private File file() {
		String location = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
		return location == null ? null : new File(location, m_fileName);
	}

	public int calcRecoveryMethod(ErrorList errorList) throws IOException, IMException {
		m_settingName = "Tmp0FileError";
		m_validSettings.add("deleteTmpFile");
		m_settingValue = errorList.getSetting(m_settingName, m_validSettings);
		File file = file();
		if (m_settingValue == null || file == null || !file.isFile())
			return 2;
		if (System.currentTimeMillis() - file.lastModified() < MIN_AGE_MS) {
			DEBUG(file + " was written within the last hour: it is not deleted");
			return 2;
		}
		m_recoveryMethod = m_settingValue;
		return 0;
	}

	public int recover() {
		DEBUG("Recovering Tmp0FileError started. Recovery method is " + m_recoveryMethod);
		if (!"deleteTmpFile".equals(m_recoveryMethod))
			return 2;
		File file = file();
		return file != null && (file.delete() || !file.exists()) ? 0 : 2;
	}
}
