/*
 * Records a study that has a folder in the data repository but no study-table row, keeping sorted
 * copies of its object and STUDYDIR references and its file count for the report.
 * calcRecoveryMethod must run before recover: it sets m_recoveryMethod only when a setting comes
 * back and the study folder exists. recover then rebuilds the rows with reindexStudy.sh -b and
 * returns 0 on success, or 2 when no recovery was chosen or the script failed.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

/**
 * The study has a folder but no row in the study table. Its recovery re-indexes the study
 * ($CASES_HOME/reindexStudy.sh -b), which builds the study's rows from the DICOM files in its folder.
 */
public class MissingStudyTableEntryError extends IntegrityError {

	private static final long serialVersionUID = 2279401573066018236L;

	private final TreeSet<String> m_objectRefs;
	private final TreeSet<String> m_studyDirRefs;
	private final int m_fileCount;

	public MissingStudyTableEntryError(String study, Set<String> objectRefs, Set<String> studyDirRefs, int fileCount) {
		super(study);
		// A null set becomes an empty TreeSet so toString can always call size(); the copy also
		// sorts the names and drops duplicates.
		m_objectRefs = objectRefs == null ? new TreeSet<String>() : new TreeSet<String>(objectRefs);
		m_studyDirRefs = studyDirRefs == null ? new TreeSet<String>() : new TreeSet<String>(studyDirRefs);
		m_fileCount = fileCount;
	}

	public String toString() {
		return "Study " + m_study + " has no study table entry (" + m_fileCount + " files in its folder, "
				+ m_studyDirRefs.size() + " STUDYDIR references, " + m_objectRefs.size() + " object references)";
	}

	public int calcRecoveryMethod(ErrorList errorList) throws IOException, IMException {
		m_settingName = "MissingStudyTableEntryError";
		m_validSettings.add("reindexStudy");
		m_settingValue = errorList.getSetting(m_settingName, m_validSettings);
		// Without a data folder there are no DICOM files to reindex, so this returns 2 and leaves
		// m_recoveryMethod unchanged.
		if (m_settingValue == null || RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study) == null)
			return 2;
		m_recoveryMethod = m_settingValue;
		return 0;
	}

	public int recover() {
		DEBUG("Recovering MissingStudyTableEntryError started. Recovery method is " + m_recoveryMethod);
		if (!"reindexStudy".equals(m_recoveryMethod))
			return 2;
		RunCommandResult result = Helper.runCommandEx(
				new String[] { IMEnvBase.getEnv("CASES_HOME") + "/reindexStudy.sh", "-b", m_study });
		// Any nonzero exit logs the script's error output and reports 2; 0 means the rows were
		// rebuilt.
		if (result.getExitCode() != 0) {
			DEBUG("reindexStudy.sh exited with " + result.getExitCode() + ": " + result.getError());
			return 2;
		}
		return 0;
	}
}
