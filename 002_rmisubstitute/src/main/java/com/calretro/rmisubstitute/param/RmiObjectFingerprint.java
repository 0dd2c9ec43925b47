/*
 * Holds a fixed, serializable description of one object: two uid strings, an image flag, and a
 * date and a time kept as strings. All are public final fields set in the constructor and read
 * directly, with no getters.
 */
package com.calretro.rmisubstitute.param;

import java.io.Serializable;

public class RmiObjectFingerprint implements Serializable {
	private static final long serialVersionUID = 1L;
	public final String m_sopiuid;
	public final String m_sopcluid;
	public final boolean m_isImage;
	public final String m_date;
	public final String m_time;

	public RmiObjectFingerprint(String sopiuid,
	                            String sopcluid,
	                            boolean isImage,
	                            String date,
	                            String time) {
		m_sopiuid = sopiuid;
		m_sopcluid = sopcluid;
		m_isImage = isImage;
		m_date = date;
		m_time = time;
	}
}
