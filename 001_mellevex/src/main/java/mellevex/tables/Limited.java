package mellevex.tables;

/**
 * A result that holds at most a limited number of rows.
 */
public interface Limited
{
	/**
	 * @return true if the result holds all the rows that match, false if the limit cut them
	 */
	boolean isComplete();
}
