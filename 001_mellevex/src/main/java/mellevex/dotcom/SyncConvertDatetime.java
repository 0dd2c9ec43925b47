package mellevex.dotcom;

/**
 * A date and time sent in one field ('yyyy-MM-dd HH:mm:ss') is stored as its date and its time.
 */
public class SyncConvertDatetime implements SyncConvert
{
	@Override
	public String convertValue(String value)
	{
		String v = value.trim();
		if (!v.startsWith("'"))
			return "," + v + "," + v;
		String[] parts = v.substring(1, v.length() - 1).trim().split("\\s+", 2);
		return ",'" + parts[0] + "','" + (parts.length > 1 ? parts[1] : "") + "'";
	}
}
