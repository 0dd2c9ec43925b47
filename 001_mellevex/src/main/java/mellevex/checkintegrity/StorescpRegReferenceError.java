package mellevex.checkintegrity;

import mellevex.exception.IMException;

/**
 * The STUDYDIR reference "storescp_reg" of a DICOM receive: it is held only while the received objects wait to be
 * registered by a task, so finding it needs a look at the task.
 */
public class StorescpRegReferenceError extends ReferenceError {

	private static final long serialVersionUID = 7731940366188516124L;

	/** an optional text of the caller (null: none) */
	String m_message;

	public StorescpRegReferenceError(String study, String message, Reference reference) throws IMException {
		super(study, reference);
		m_message = message;
	}

	public String toString() {
		return "DICOM receive reference [" + m_reference.toString() + "] found on study " + m_study
				+ ": it requires a pending registration task" + (m_message == null ? "" : " (" + m_message + ")");
	}

	void checkReference() throws IMException {
		String referenceType = m_reference.getType();
		if (!"STUDYDIR".equals(referenceType)) {
			throw new IMException("Invalid reference counter type was passed to Storescp Reg Reference Error: " + referenceType);
		}
		String referenceName = m_reference.getReference();
		if (!"storescp_reg".equals(referenceName)) {
			throw new IMException("Invalid reference was passed to Storescp Reg Reference Error: " + referenceName);
		}
	}
}
