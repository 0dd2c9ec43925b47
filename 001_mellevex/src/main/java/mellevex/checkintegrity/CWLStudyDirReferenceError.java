/*
 * Flags a STUDYDIR file reference found on a Consolidation Worklist server, and the constructor
 * ties it to one owner device. Recovery removes the reference only for a study whose storestate
 * ProcessMode is Database, and only when the integrity settings allow removeReference.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.util.StoreState;

import java.io.IOException;
import java.sql.SQLException;

/**
 * A STUDYDIR file reference "&lt;owner&gt;_FNAME_&lt;file&gt;" of a 'Database' study on a Consolidation Worklist
 * server (a device without object table): the study has no files there.
 */
public class CWLStudyDirReferenceError extends ReferenceError {

	private static final long serialVersionUID = -1519283304417719564L;

	String m_ownerDevice;

	public CWLStudyDirReferenceError(String study, String ownerDevice, Reference reference) throws IMException {
		super(study, reference);
		// The reference must start with the owner plus _FNAME_: owner dev2 accepts
		// dev2_FNAME_a.dcm but rejects dev3_FNAME_a.dcm.
		if (!m_reference.getReference().startsWith(ownerDevice + "_FNAME_")) {
			throw new IMException("Reference of another owner than " + ownerDevice + " was passed to CWL StudyDir Reference Error: "
					+ m_reference.getReference());
		}
		m_ownerDevice = ownerDevice;
	}

	public String toString() {
		return "File reference [" + m_reference.toString() + "] of owner " + m_ownerDevice + " found on study " + m_study
				+ " on a Consolidation Worklist server";
	}

	void checkReference() throws IMException {
		if (!"STUDYDIR".equals(m_reference.getType())) {
			throw new IMException("Invalid reference counter type was passed to CWL StudyDir Reference Error: " + m_reference.getType());
		}
		if (!m_reference.getReference().contains("_FNAME_")) {
			throw new IMException("Invalid reference was passed to CWL StudyDir Reference Error: " + m_reference.getReference());
		}
	}

	public int calcRecoveryMethod(ErrorList errorList) throws IOException, IMException {
		StoreState storeState = new StoreState(m_study);
		storeState.load();
		// Any other process mode, or none at all, leaves the error unrecovered.
		if (!"Database".equals(storeState.getAttribute("ProcessMode"))) {
			DEBUG("ProcessMode is not database");
			return 2;
		}
		m_settingName = m_reference.getConfigPrefix() + ".ForDatabaseOnlyStudy";
		m_validSettings.add("removeReference");
		m_settingValue = errorList.getSetting(m_settingName, m_validSettings);
		m_recoveryMethod = m_settingValue;
		// getSetting yields null for a missing setting or for any value other than
		// removeReference, and null leaves the error without recovery (2).
		return m_recoveryMethod == null ? 2 : 0;
	}

	public int recover() throws IOException, SQLException, IMException {
		DEBUG("Recovering CWLStudyDirReferenceError started. Recovery method is " + m_recoveryMethod);
		// ErrorList.handleErrors calls recover only after calcRecoveryMethod has returned 0, so
		// m_recoveryMethod is set by then.
		return "removeReference".equals(m_recoveryMethod) ? removeReference() : 2;
	}
}
