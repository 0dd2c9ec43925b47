/*
 * Carries a snapshot of one lock's state as a serializable value. The constructor sets the age,
 * owner, owner display name, lock id and two locked flags once, and the getters only read them
 * back.
 */
package com.calretro.rmisubstitute.param;

import java.io.Serializable;

public class RmiLockDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;
	private Long m_lockAge = null;  /* age of lock in milliseconds */
	private String m_lockOwner = null; /* lock owner */
	private String m_lockOwnerName = null; /* Real lock owner name */
	private String m_lockId = null; /* lockID */
	private boolean m_isLocked; /* is it locked? -- doesn't matter if me or not */
	private boolean m_isLockedEvenMe; /* is it locked, even if me */

	public RmiLockDescriptor(Long lockAge, String lockOwner, String lockOwnerName, String lockId, boolean isLocked, boolean isLockedEvenMe) {
		m_lockAge = lockAge;
		m_lockOwner = lockOwner;
		// A null display name falls back to the owner, so getLockOwnerName gives null only when
		// both are null; for example an owner "u1" with a null name gives "u1".
		m_lockOwnerName = lockOwnerName == null ? lockOwner : lockOwnerName; 
		m_lockId = lockId;
		m_isLocked = isLocked;
		m_isLockedEvenMe = isLockedEvenMe;
	}

	public Long getLockAge() {
		return m_lockAge;
	}

	public String getLockOwner() {
		return m_lockOwner;
	}

	public String getLockOwnerName() {
		return m_lockOwnerName;
	}

	public String getLockId() {
		return m_lockId;
	}

	public boolean isLocked() {
		return m_isLocked;
	}

	public boolean isLockedEvenMe() {
		return m_isLockedEvenMe;
	}

	@Override
	public String toString() {
		// The owner display name is left out of this text, and a null lock age prints as "null".
		return "RmiLockDescriptor{" + 
						"\tm_lockAge= " + m_lockAge +
						",  m_lockOwner=" + m_lockOwner +
						", m_lockId=" + m_lockId +
						", m_isLocked=" + m_isLocked +
						", m_isLockedEvenMe=" + m_isLockedEvenMe +
						" }";
	}
}
