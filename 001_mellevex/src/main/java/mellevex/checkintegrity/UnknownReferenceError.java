package mellevex.checkintegrity;

import mellevex.exception.IMException;

/**
 * A referrer that the check does not know: neither a reference it expects nor one it can explain. The callers pass the
 * study, or a text naming the reference, as first argument; the message therefore names the reference itself.
 */
public class UnknownReferenceError extends ReferenceError {

	private static final long serialVersionUID = -8840262035171493587L;

	/** an optional text of the caller (null: none) */
	String m_message;

	public UnknownReferenceError(String study, String message, Reference reference) throws IMException {
		super(study, reference);
		m_message = message;
	}

	public String toString() {
		return "Unknown " + m_reference.getType() + " reference [" + m_reference.toString() + "]"
				+ (m_message == null ? "" : " (" + m_message + ")");
	}

	void checkReference() throws IMException {
		String referenceType = m_reference.getType();
		if (!"STUDYDB".equals(referenceType) && !"STUDYDIR".equals(referenceType)) {
			throw new IMException("Invalid reference counter type was passed to Unknown Reference Error: " + referenceType);
		}
	}
}
