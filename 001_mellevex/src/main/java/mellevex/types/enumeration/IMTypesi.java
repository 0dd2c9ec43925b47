package mellevex.types.enumeration;

import mellevex.types.IMType;

/**
 * The status of a report interpretation: CREATED, RECORDED, PRELIMINARY or APPROVED. The desktop viewer and the
 * report form give it as a number (below 50 created, 50 recorded, below 100 preliminary, from 100 on approved).
 */
public class IMTypesi extends IMType
{
	/**
	 * @return the status of a number, or the value itself if it is no number (null for null)
	 */
	public String getStatusFromPBStatus(String value)
	{
		if (value == null)
			return null;
		int number;
		try {
			number = Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return value;
		}
		return number < 50 ? "CREATED" : number == 50 ? "RECORDED" : number < 100 ? "PRELIMINARY" : "APPROVED";
	}

	/**
	 * @return the status for display, e.g. "Approved" ("" for null)
	 */
	public String displayText(String value)
	{
		String status = getStatusFromPBStatus(value);
		return status == null || status.length() == 0 ? "" : status.charAt(0) + status.substring(1).toLowerCase();
	}
}
