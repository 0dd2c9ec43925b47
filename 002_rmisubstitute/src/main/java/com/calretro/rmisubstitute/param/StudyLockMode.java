package com.calretro.rmisubstitute.param;

public enum StudyLockMode {
	/** Lock the study, failing if already locked by someone else */
	LOCK,
	/** Attempt to break the lock first, and on failure then attempt to lock, returning location of pre-existing lock on failure */
	BREAKANDLOCK, 
	/** Only attempt to break lock, and if unsuccessful returned pre-existing lock */
	BREAKONLY,
}
