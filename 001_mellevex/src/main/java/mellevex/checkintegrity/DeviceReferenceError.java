package mellevex.checkintegrity;

/**
 * A device named in the study's storestate.rec (OwnerDevice, a staged device, a forward device) that is wrong there:
 * unknown, no neighbour, database only, or (the database-only parent) missing from the staged devices.
 */
public class DeviceReferenceError extends IntegrityError {

	private static final long serialVersionUID = 2264901837465520993L;

	public static final int UNKNOWN_DEVICE = 0, NOT_NEIGHBOUR = 1, DB_ONLY_DEVICE = 3, MISSING = 4;
	private static final String[] REASONS = { "is unknown", "is neither child nor parent", "is invalid",
			"is database only", "is missing" };

	public static final int OWNER_DEVICE = 0, STAGED_DEVICE = 1, FORWARD_DEVICE = 2;
	private static final String[] KINDS = { "Owner device", "Staged device", "Forward device" };

	String m_deviceId;
	int m_reason;
	int m_kind;

	/**
	 * @param reason UNKNOWN_DEVICE, NOT_NEIGHBOUR, DB_ONLY_DEVICE or MISSING
	 * @param kind where storestate.rec names the device: OWNER_DEVICE, STAGED_DEVICE or FORWARD_DEVICE
	 */
	public DeviceReferenceError(String study, String deviceId, int reason, int kind) {
		super(study);
		m_deviceId = deviceId;
		m_reason = reason;
		m_kind = kind;
	}

	public String toString() {
		String kind = m_kind >= 0 && m_kind < KINDS.length ? KINDS[m_kind] : "Device (" + m_kind + ")";
		String reason = m_reason >= 0 && m_reason < REASONS.length ? REASONS[m_reason] : "is invalid (" + m_reason + ")";
		return kind + " " + m_deviceId + " of study " + m_study + " " + reason;
	}
}
