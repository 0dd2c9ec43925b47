/*
 * Reports a wrong or missing child_<device> STUDYDIR reference, with the reason stored as an index
 * into REASONS. Of the seven reasons, only an unknown device can be recovered, by removing the
 * reference when the integrity settings allow it.
 */
package mellevex.checkintegrity;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;

import java.io.IOException;
import java.sql.SQLException;

/**
 * A STUDYDIR reference "child_&lt;device&gt;" (a neighbour device that holds the study) that is wrong, or missing.
 */
public class ChildReferenceError extends ReferenceError {

	private static final long serialVersionUID = -3391620274476021853L;

	public static final int UNKNOWN_DEVICE = 0, NOT_NEIGHBOUR = 1, NOT_EXPECTED = 2, NEXT_TO_STUDY_TOP = 3,
			DB_ONLY_DEVICE = 4, DATABASE_ONLY_STUDY = 5, MISSING = 6;
	private static final String[] REASONS = { "the device is unknown", "the device is neither child nor parent",
			"the device is not expected to hold the study", "the device next to the study top holds no reference",
			"the device is database only", "the study is database only here", "the reference is missing" };

	int m_reason;

	public ChildReferenceError(String study, Reference reference, int reason) throws IMException {
		super(study, reference);
		// Keeps REASONS[m_reason] in toString inside the array: only 0 to 6 pass.
		if (reason < 0 || reason >= REASONS.length) {
			throw new IMException("Invalid reason was passed to Child Reference Error: " + reason);
		}
		m_reason = reason;
	}

	public String toString() {
		return "Child reference [" + m_reference.toString() + "] on study " + m_study + ": " + REASONS[m_reason];
	}

	void checkReference() throws IMException {
		if (!"STUDYDIR".equals(m_reference.getType())) {
			throw new IMException("Invalid reference counter type was passed to Child Reference Error: " + m_reference.getType());
		}
		if (!m_reference.getReference().startsWith("child_")) {
			throw new IMException("Invalid reference was passed to Child Reference Error: " + m_reference.getReference());
		}
	}

	public int calcRecoveryMethod(ErrorList errorList) throws IOException, IMException {
		// Every reason except UNKNOWN_DEVICE returns 2, so those errors stay in the list.
		if (m_reason != UNKNOWN_DEVICE) {
			return 2;
		}
		// The setting is read as <config prefix>.ToUnknownDevice and counts only if its value is
		// removeReference.
		m_settingName = m_reference.getConfigPrefix() + ".ToUnknownDevice";
		m_validSettings.add("removeReference");
		m_settingValue = errorList.getSetting(m_settingName, m_validSettings);
		m_recoveryMethod = m_settingValue;
		return m_recoveryMethod == null ? 2 : 0;
	}

	public int recover() throws IOException, SQLException, IMException {
		DEBUG("Recovering ChildReferenceError started. Recovery method is " + m_recoveryMethod);
		// Strips the prefix: child_dev2 gives dev2.
		String device = m_reference.getReference().substring("child_".length());
		// The device is looked up again at recovery time; if the configuration now knows it, the
		// reference is kept and 2 is returned.
		if (!"removeReference".equals(m_recoveryMethod) || DotcomConfig.getConfig().getDevice(device) != null) {
			return 2;
		}
		return removeReference();
	}
}
