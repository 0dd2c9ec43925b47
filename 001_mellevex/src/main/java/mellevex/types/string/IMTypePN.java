package mellevex.types.string;

import mellevex.types.IMType;

/**
 * A person name, as DICOM holds it: family^given^middle^prefix^suffix.
 */
public class IMTypePN extends IMType
{
	/**
	 * @return the name as it is written: prefix given middle family suffix ("" for null)
	 */
	public static String displayOrdinaryText(String value)
	{
		if (value == null)
			return "";
		String[] parts = (value + "^^^^").split("\\^", -1);
		return String.join(" ", parts[3], parts[1], parts[2], parts[0], parts[4]).trim().replaceAll("\\s+", " ");
	}
}
