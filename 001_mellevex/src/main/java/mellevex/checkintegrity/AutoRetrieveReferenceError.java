/*
 * Marks a study's STUDYDB reference named autoretrieve as an integrity error; its text says the
 * reference belongs there only while an auto retrieve is running.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;

/**
 * The STUDYDB reference "autoretrieve": it is held only while an automatic retrieve of the study runs.
 */
public class AutoRetrieveReferenceError extends ReferenceError {

	private static final long serialVersionUID = -2473588391502661730L;

	public AutoRetrieveReferenceError(String study, Reference reference) throws IMException {
		super(study, reference);
	}

	public String toString() {
		return "Auto retrieve reference [" + m_reference.toString() + "] found on study " + m_study
				+ ": it requires a running auto retrieve";
	}

	/**
	 * Type and name must both match exactly; for example, a STUDYDIR reference named autoretrieve
	 * already fails the type test.
	 */
	void checkReference() throws IMException {
		String referenceType = m_reference.getType();
		if (!"STUDYDB".equals(referenceType)) {
			throw new IMException("Invalid reference counter type was passed to Auto Retrieve Reference Error: " + referenceType);
		}
		String referenceName = m_reference.getReference();
		if (!"autoretrieve".equals(referenceName)) {
			throw new IMException("Invalid reference was passed to Auto Retrieve Reference Error: " + referenceName);
		}
	}
}
