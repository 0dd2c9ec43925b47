package mellevex.checkintegrity;

import mellevex.dicom.DicomParser;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

/**
 * The study's folder in the data repository is missing or holds no DICOM file.
 */
public class StudyDirEmptyError extends IntegrityError {

	private static final long serialVersionUID = -5604211950628353712L;

	private final String m_location;

	private StudyDirEmptyError(String study, String location) {
		super(study);
		m_location = location;
	}

	/**
	 * Adds the error to the errors if the study has STUDYDIR references here but no folder holding a DICOM file.
	 */
	static void check(Writer debugOutput, String study, ErrorList errors) throws IOException {
		ReferenceCounter refs = new ReferenceCounter("STUDYDIR", study);
		refs.load();
		if (!refs.referrers().hasMoreElements())
			return;
		String location = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
		File[] files = location == null ? null : new File(location).listFiles();
		if (files != null) {
			for (File file : files) {
				if (!file.isFile() || file.getName().startsWith("."))
					continue;
				try {
					new DicomParser(file.getPath()).parse();
					return;
				} catch (IOException e) {
					// no DICOM file: look on
				}
			}
		}
		if (debugOutput != null) {
			debugOutput.write("ERROR added: no DICOM file in the study folder of " + study + "\n");
			debugOutput.flush();
		}
		errors.add(new StudyDirEmptyError(study, location));
	}

	public String toString() {
		if (m_location == null)
			return "Study " + m_study + " has no study folder";
		return "Study folder " + m_location + " of study " + m_study + " holds no DICOM file";
	}
}
