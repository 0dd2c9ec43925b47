package mellevex.dotcom;

/**
 * Converts a value of a row that SyncStudy receives for a field that it stores otherwise.
 */
public interface SyncConvert
{
	/**
	 * @param value the SQL literal of the value as sent
	 * @return the SQL literals to store, each with a leading comma
	 */
	String convertValue(String value);
}
