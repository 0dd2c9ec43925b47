/*
 * Records a source study's STUDYDB referrer "link_<shortcut>" that points to no valid shortcut.
 * The ReferenceError constructor calls checkReference to reject other references. Only
 * ERROR_TYPE.MISSING gets a recovery: calcRecoveryMethod reads the setting, and recover removes
 * the referrer unless the shortcut's storestate loads by then.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.util.StoreState;

import java.io.IOException;
import java.sql.SQLException;

/**
 * A STUDYDB reference "link_&lt;shortcut&gt;" of a source study whose shortcut is missing, is no shortcut, or is the
 * shortcut of another study.
 */
public class ShortcutReferenceError extends ReferenceError {

	private static final long serialVersionUID = 6637240958210755418L;

	/**
	 * Each constant carries the text that toString appends.
	 */
	public enum ERROR_TYPE {
		MISSING("the shortcut study does not exist"),
		NOT_SHORTCUT("the referring study is not a shortcut"),
		BAD_SHORTCUT("the referring study is a shortcut of another study");

		private final String m_text;

		ERROR_TYPE(String text) {
			m_text = text;
		}
	}

	ERROR_TYPE m_type;

	public ShortcutReferenceError(String study, Reference reference, ERROR_TYPE type) throws IMException {
		super(study, reference);
		m_type = type;
	}

	public String toString() {
		return "Shortcut reference [" + m_reference.toString() + "] on study " + m_study + ": " + m_type.m_text;
	}

	/**
	 * This runs inside the superclass constructor before m_type is assigned, so it may only read
	 * m_reference. It throws for a non-STUDYDB type or a name without the "link_" prefix.
	 */
	void checkReference() throws IMException {
		if (!"STUDYDB".equals(m_reference.getType())) {
			throw new IMException("Invalid reference counter type was passed to Shortcut Reference Error: " + m_reference.getType());
		}
		if (!m_reference.getReference().startsWith("link_")) {
			throw new IMException("Invalid reference was passed to Shortcut Reference Error: " + m_reference.getReference());
		}
	}

	public int calcRecoveryMethod(ErrorList errorList) throws IOException, IMException {
		// NOT_SHORTCUT and BAD_SHORTCUT have no recovery and always return 2.
		if (m_type != ERROR_TYPE.MISSING) {
			return 2;
		}
		// With type STUDYDB the setting name is "Reference.STUDYDB.ToMissingShortcut".
		m_settingName = m_reference.getConfigPrefix() + ".ToMissingShortcut";
		m_validSettings.add("removeReference");
		m_settingValue = errorList.getSetting(m_settingName, m_validSettings);
		m_recoveryMethod = m_settingValue;
		return m_recoveryMethod == null ? 2 : 0;
	}

	public int recover() throws IOException, SQLException, IMException {
		DEBUG("Recovering ShortcutReferenceError started. Recovery method is " + m_recoveryMethod);
		// The shortcut UID is the referrer name without its prefix, so "link_1.2.3" gives "1.2.3".
		String shortcut = m_reference.getReference().substring("link_".length());
		// When load() returns true, the shortcut exists again and the referrer is kept.
		if (!"removeReference".equals(m_recoveryMethod) || new StoreState(shortcut).load()) {
			return 2;
		}
		// This returns 0 when the counter dropped the referrer, and 2 when it did not.
		return removeReference();
	}
}
