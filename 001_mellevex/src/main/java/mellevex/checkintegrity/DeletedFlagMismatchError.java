package mellevex.checkintegrity;

/**
 * The study's deleted state disagrees between the storestate (ProcessMode "Deleted"), the study table (Dcstudy_D) and
 * the STUDYDB "database" reference, which a study that is not deleted must hold and a deleted one must not.
 */
public class DeletedFlagMismatchError extends IntegrityError {

	private static final long serialVersionUID = 6010848297345625473L;

	private final boolean m_storeStateDeleted;
	private final boolean m_studyDbDeleted;
	private final boolean m_hasDatabaseReference;

	public DeletedFlagMismatchError(String study, boolean storeStateDeleted, boolean studyDbDeleted,
			boolean hasDatabaseReference) {
		super(study);
		m_storeStateDeleted = storeStateDeleted;
		m_studyDbDeleted = studyDbDeleted;
		m_hasDatabaseReference = hasDatabaseReference;
	}

	public String toString() {
		return "Deleted state of study " + m_study + " is inconsistent: storestate deleted: " + m_storeStateDeleted
				+ ", study table deleted: " + m_studyDbDeleted + ", STUDYDB 'database' reference: "
				+ m_hasDatabaseReference;
	}
}
