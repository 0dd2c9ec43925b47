package mellevex.checkintegrity;

/**
 * The study's storestate must name exactly one owner: StudyOwner="yes" (owned here) or an OwnerDevice.
 */
public class StorestateOwnerInconsistency extends IntegrityError {

	private static final long serialVersionUID = -1207433370520858455L;

	public enum TYPE {
		/** StudyOwner is "yes" and an OwnerDevice is set */
		BOTH,
		/** StudyOwner is not "yes" and no OwnerDevice is set */
		NONE
	}

	private final TYPE m_type;

	public StorestateOwnerInconsistency(String study, TYPE type) {
		super(study);
		m_type = type;
	}

	public String toString() {
		if (m_type == TYPE.BOTH)
			return "Storestate of study " + m_study + " has both StudyOwner=yes and an OwnerDevice";
		return "Storestate of study " + m_study + " has neither StudyOwner=yes nor an OwnerDevice";
	}
}
