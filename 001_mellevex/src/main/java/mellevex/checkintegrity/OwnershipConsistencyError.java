package mellevex.checkintegrity;

import com.calretro.rmisubstitute.param.checkintegrity.OwnerStatus;

/**
 * A peer device reports an ownership status of the study other than the one this device's storestate expects of it.
 */
public class OwnershipConsistencyError extends IntegrityError {

	private static final long serialVersionUID = -7318470520395524812L;

	private final String m_peer;
	private final int m_status;
	private final int m_expectedStatus;

	public OwnershipConsistencyError(String study, String peer, int status, int expectedStatus) {
		super(study);
		m_peer = peer;
		m_status = status;
		m_expectedStatus = expectedStatus;
	}

	public String toString() {
		return "Ownership of study " + m_study + " is inconsistent with device " + m_peer + ": it reports "
				+ OwnerStatus.fromLegacy(m_status) + " (" + m_status + "), expected "
				+ OwnerStatus.fromLegacy(m_expectedStatus) + " (" + m_expectedStatus + ")";
	}
}
