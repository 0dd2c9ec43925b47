package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;

/**
 * A file in the study's folder has no STUDYDIR reference. Its recovery adds the reference as the receiver
 * (reindexStudy.sh) names it, the file's name, if the file is still there.
 */
public class NoStudyDirRefCountEntry extends IntegrityError {

	private static final long serialVersionUID = -3391592461072148309L;

	private final String m_fileName;

	public NoStudyDirRefCountEntry(String study, String fileName) {
		super(study);
		m_fileName = fileName;
	}

	public String toString() {
		return "File " + m_fileName + " of study " + m_study + " has no STUDYDIR reference";
	}

	public int calcRecoveryMethod(ErrorList errorList) throws IOException, IMException {
		m_settingName = "NoStudyDirRefCountEntry";
		m_validSettings.add("createReference");
		m_settingValue = errorList.getSetting(m_settingName, m_validSettings);
		String location = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
		if (m_settingValue == null || location == null || !new File(location, m_fileName).isFile())
			return 2;
		m_recoveryMethod = m_settingValue;
		return 0;
	}

	public int recover() {
		DEBUG("Recovering NoStudyDirRefCountEntry started. Recovery method is " + m_recoveryMethod);
		if (!"createReference".equals(m_recoveryMethod))
			return 2;
		ReferenceCounter.createReference("STUDYDIR", m_study, m_fileName);
		return 0;
	}
}
