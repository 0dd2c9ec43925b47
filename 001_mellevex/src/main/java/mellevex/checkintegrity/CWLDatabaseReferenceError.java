/*
 * Handles a consistency error in which a study on a Consolidation Worklist server holds its
 * "database" reference counter. checkReference rejects any reference that is not of type "STUDYDB"
 * named "database". calcRecoveryMethod reads the study's store state and a configured setting to
 * pick a recovery method, and recover carries it out: it removes the reference and may then ask
 * the owner device to resynchronize the study. calcRecoveryMethod must run before recover, because
 * it sets both m_recoveryMethod and m_resyncFrom; 0 means success and 2 means the error cannot be
 * or was not recovered.
 */
package mellevex.checkintegrity;

import com.calretro.rmisubstitute.call.singlestudy.ReSyncStudyCall;

import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.util.Helper;
import mellevex.util.StoreState;

import java.io.IOException;
import java.sql.SQLException;

public class CWLDatabaseReferenceError extends ReferenceError {
	
	private static final long serialVersionUID = 2802806709584421812L;
	
	/**
	 * Device the study is resynchronized from, taken from the OwnerDevice store-state attribute;
	 * it is filled only when the removeReferenceAndResyncStudy setting is chosen.
	 */
	String m_resyncFrom = null;
	
	public CWLDatabaseReferenceError(String study, Reference reference) throws IMException {
		super(study, reference);
	}

	public String toString() {
		return "Reference [" + m_reference.toString() + "] found on study " + m_study + " on a Consolidation Worklist server";
	}

	void checkReference() throws IMException {
		String referenceType = m_reference.getType();
		if (!"STUDYDB".equals(referenceType)) {
			throw new IMException("Invalid reference counter type was passed to CWL Database Reference Error: " + referenceType);
		}
		String referenceName = m_reference.getReference();
		if (!"database".equals(referenceName)) {
			throw new IMException("Invalid reference was passed to CWL Database Reference Error: " + referenceName);
		}
	}
	
	public int calcRecoveryMethod(ErrorList errorList) throws IOException, IMException {
		
		StoreState storeState = new StoreState(m_study);
		storeState.load();
		// Studies whose ProcessMode is not "Database" get 2 and no recovery method, so a later
		// recover also returns 2.
		if (!"Database".equals(storeState.getAttribute("ProcessMode"))) {
			DEBUG("ProcessMode is not database");
			return 2;
		}
		
		// The setting name is the reference's config prefix plus ".ForDatabaseOnlyStudy", and the
		// two values added here are passed as its valid values.
		m_settingName = m_reference.getConfigPrefix() + ".ForDatabaseOnlyStudy";
		m_validSettings.add("removeReference");
		m_validSettings.add("removeReferenceAndResyncStudy");
		m_settingValue = errorList.getSetting(m_settingName, m_validSettings);
		if ("removeReferenceAndResyncStudy".equals(m_settingValue)) {
			// "NULL" is the default that marks a missing OwnerDevice; with no owner there is
			// nowhere to resync from, so 2 is returned.
			m_resyncFrom = storeState.getAttribute("OwnerDevice", "NULL");
			if ("NULL".equals(m_resyncFrom)) {
				DEBUG("No OwnerDevice set for the study");
				return 2;
			}
			m_recoveryMethod = m_settingValue;
		} else {
			m_recoveryMethod = m_settingValue;
		}
			
		return 0;

	}

	public int recover() throws IOException, SQLException, IMException {
		
		DEBUG("Recovering CWLDatabaseReferenceError started. Recovery method is " + m_recoveryMethod);
				
		if (m_recoveryMethod == null) {
			return 2;
		}
		
		if ("removeReference".equals(m_recoveryMethod)) {
			return removeReference();
		}
		
		if ("removeReferenceAndResyncStudy".equals(m_recoveryMethod)) {
			// The resync is requested only when removing the reference did not return 2.
			if (removeReference() == 2) {
				return 2;
			}
			try {
				// Any failure here is logged and gives 2, even though the reference has already
				// been removed.
				RMISubstitute.invokeThere(null, m_resyncFrom, new ReSyncStudyCall(m_study, null));
			} catch (Exception e) {
				Helper.defaultCatch(e);
				DEBUG("Could not start resynchronizing study from " + m_resyncFrom + ":[" + Helper.throwable2String(e) + "]");
				return 2;
			}
			return 0;
		}
		DEBUG("Invalid recovery method for Reference Error: " + m_recoveryMethod);
		return 2;
	}

}
