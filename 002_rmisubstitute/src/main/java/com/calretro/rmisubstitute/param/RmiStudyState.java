/*
 * Describes a study's state through a type, a final flag, a number and a list of note ids, and
 * keeps the note ids as a Vector.
 */
package com.calretro.rmisubstitute.param;

import java.io.Serializable;
import java.util.Collection;
import java.util.Vector;

public class RmiStudyState implements Serializable {
	public final String m_type;
	public final Boolean m_isFinal;
	public final Integer m_ATNO;
	public final Vector<String> m_noteIDs;

	public RmiStudyState(String type,
	                     Boolean isFinal,
	                     Integer atno,
	                     Collection<String> noteIDs) {
		m_type = type;
		m_isFinal = isFinal;
		m_ATNO = atno;
		Vector<String> _noteIDs = null;
		if (noteIDs != null) {
			// A Vector argument is kept as the same object, any other collection is copied into a
			// new Vector, and null stays null.
			if (noteIDs instanceof Vector)
				_noteIDs = (Vector<String>)noteIDs;
			else {
				_noteIDs = new Vector<String>();
				_noteIDs.addAll(noteIDs);
			}
		}
		m_noteIDs = _noteIDs;
	}
}
