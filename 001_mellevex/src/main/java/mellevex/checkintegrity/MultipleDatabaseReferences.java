package mellevex.checkintegrity;

import mellevex.exception.IMException;

/**
 * The STUDYDB reference "database" counted more than once: a study has one study table entry.
 */
public class MultipleDatabaseReferences extends ReferenceError {

	private static final long serialVersionUID = 5318046927731562950L;

	/** an optional text of the caller (null: none) */
	String m_message;

	public MultipleDatabaseReferences(String study, String message, Reference reference) throws IMException {
		super(study, reference);
		m_message = message;
	}

	public String toString() {
		return "Reference [" + m_reference.toString() + "] counted more than once on study " + m_study
				+ (m_message == null ? "" : " (" + m_message + ")");
	}

	void checkReference() throws IMException {
		String referenceType = m_reference.getType();
		if (!"STUDYDB".equals(referenceType)) {
			throw new IMException("Invalid reference counter type was passed to Multiple Database References: " + referenceType);
		}
		String referenceName = m_reference.getReference();
		if (!"database".equals(referenceName)) {
			throw new IMException("Invalid reference was passed to Multiple Database References: " + referenceName);
		}
	}
}
