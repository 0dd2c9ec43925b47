package mellevex.dotcom;

/**
 * The value of a field that the table lacks is dropped.
 */
public class SyncConvertNotExists implements SyncConvert
{
	@Override
	public String convertValue(String value)
	{
		return "";
	}
}
