package mellevex.checkintegrity;

import mellevex.exception.IMException;

/**
 * A STUDYDIR reference of a Q/R retrieve ("qr_&lt;device&gt;_get"): it is held only while a retrieve task runs, so
 * finding it needs a look at the task.
 */
public class QrGetReferenceError extends ReferenceError {

	private static final long serialVersionUID = -6032717446102281941L;

	public QrGetReferenceError(String study, Reference reference) throws IMException {
		super(study, reference);
	}

	public String toString() {
		return "Q/R retrieve reference [" + m_reference.toString() + "] found on study " + m_study
				+ ": it requires a running Q/R retrieve task";
	}

	void checkReference() throws IMException {
		String referenceType = m_reference.getType();
		if (!"STUDYDIR".equals(referenceType)) {
			throw new IMException("Invalid reference counter type was passed to Qr Get Reference Error: " + referenceType);
		}
		String referenceName = m_reference.getReference();
		if (!(referenceName.startsWith("qr_") && referenceName.endsWith("_get"))) {
			throw new IMException("Invalid reference was passed to Qr Get Reference Error: " + referenceName);
		}
	}
}
