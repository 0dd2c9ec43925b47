/*
 * Records one user session as a serializable value set once in the constructor: id, user,
 * location, sign-on and last-seen times, a status string and a time zone id.
 */
package com.calretro.rmisubstitute.param;

import java.io.Serializable;
import java.util.Date;

public class RmiSessionInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public final String m_sessionId;
	public final String m_userId;
  public final Integer m_locationId;
  /**
   * These Date fields are final references only and are stored as passed, so changing that Date
   * object later also changes this value.
   */
  public final Date m_signOn;
  public final Date m_lastSeen;
  public final String m_signStat;
  public final String m_timeZoneID;

	public RmiSessionInfo(
					String sessionId,
					String userId,
					Integer locationId,
					Date signOn,
					Date lastSeen,
					String signStat,
					String timeZoneID) {
		m_sessionId = sessionId;
		m_userId = userId;
		m_locationId = locationId;
		m_signOn = signOn;
		m_lastSeen = lastSeen;
		m_signStat = signStat;
		m_timeZoneID = timeZoneID;
	}
}
