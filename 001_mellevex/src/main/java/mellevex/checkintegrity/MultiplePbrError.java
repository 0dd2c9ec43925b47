package mellevex.checkintegrity;

import java.util.Vector;

/**
 * The study's folder holds more than one PbR file (PbR.*), where at most one is expected.
 */
public class MultiplePbrError extends IntegrityError {

	private static final long serialVersionUID = -2358405937716330514L;

	private final Vector<String> m_pbrFiles;

	public MultiplePbrError(String study, Vector<String> pbrFiles) {
		super(study);
		m_pbrFiles = new Vector<String>(pbrFiles);
	}

	public String toString() {
		return "Study " + m_study + " has " + m_pbrFiles.size() + " PbR files, at most one is allowed: " + m_pbrFiles;
	}
}
