package mellevex.checkintegrity;

import java.io.File;

/**
 * The study's folder exists, but its STUDYDIR reference counter holds no referrer.
 */
public class StudyDirReferenceEmpty extends IntegrityError {

	private static final long serialVersionUID = 8820349573402251741L;

	private final File m_studyDir;

	/**
	 * studyDir is the folder found on disk; only its path appears in the message.
	 */
	public StudyDirReferenceEmpty(String study, File studyDir) {
		super(study);
		m_studyDir = studyDir;
	}

	public String toString() {
		return "Study folder " + m_studyDir.getPath() + " of study " + m_study + " has no STUDYDIR references";
	}
}
