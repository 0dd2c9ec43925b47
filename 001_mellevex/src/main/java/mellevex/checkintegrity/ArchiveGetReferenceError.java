package mellevex.checkintegrity;

import mellevex.exception.IMException;

/**
 * A STUDYDIR reference of an archive retrieve ("archive_get" or "archive_&lt;server&gt;_get"): it is held only while a
 * retrieve task runs, so finding it needs a look at the task(s).
 */
public class ArchiveGetReferenceError extends ReferenceError {

	private static final long serialVersionUID = 4129385512708390317L;

	public ArchiveGetReferenceError(String study, Reference reference) throws IMException {
		super(study, reference);
	}

	public String toString() {
		return "Archive retrieve reference [" + m_reference.toString() + "] found on study " + m_study
				+ ": it requires a running archive retrieve task";
	}

	void checkReference() throws IMException {
		String referenceType = m_reference.getType();
		if (!"STUDYDIR".equals(referenceType)) {
			throw new IMException("Invalid reference counter type was passed to Archive Get Reference Error: " + referenceType);
		}
		String referenceName = m_reference.getReference();
		if (!"archive_get".equals(referenceName)
				&& !(referenceName.startsWith("archive_") && referenceName.endsWith("_get"))) {
			throw new IMException("Invalid reference was passed to Archive Get Reference Error: " + referenceName);
		}
	}
}
