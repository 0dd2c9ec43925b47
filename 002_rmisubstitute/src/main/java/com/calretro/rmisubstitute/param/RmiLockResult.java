/*
 * Holds the outcome of a lock request: a status plus, depending on the constructor, a lock id, a
 * descriptor, both or neither. All fields are public and final, so a result cannot change after it
 * is built.
 */
package com.calretro.rmisubstitute.param;

import java.io.Serializable;

public class RmiLockResult implements Serializable {
	private static final long serialVersionUID = 1L;
	public enum ResultStatus {FAILED, UNEDITABLE, OK}
	public final String m_lockID;
	public final ResultStatus m_rs;
	public final RmiLockDescriptor m_descriptor;
	
	public RmiLockResult(ResultStatus rs, RmiLockDescriptor descriptor) {
		this(rs, null, descriptor);
	}

	public RmiLockResult(ResultStatus rs, String lockID) {
		this(rs, lockID, null);
	}
	
	public RmiLockResult(ResultStatus rs) {
		this(rs, null, null);
	}
	
	public RmiLockResult(ResultStatus rs, String lockID, RmiLockDescriptor descriptor) {
		m_rs = rs;
		m_lockID = lockID;
		m_descriptor = descriptor;
	}

	@Override
	public String toString() {
		return "RmiLockResult{" +
						" m_rs=" + m_rs +
						", m_lockID=" + m_lockID +
						", m_descriptor=" + m_descriptor +
						'}';
	}

	/**
	 * Only OK counts; FAILED, UNEDITABLE or a null status give false.
	 */
	public boolean isOK() {
		return (m_rs == ResultStatus.OK);
	}
}
