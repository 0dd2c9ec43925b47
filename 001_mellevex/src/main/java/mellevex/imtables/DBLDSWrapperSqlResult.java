package mellevex.imtables;

/**
 * A result of the list pages read from the database.
 */
public class DBLDSWrapperSqlResult
{
	/**
	 * An incremental list: its rows are read in parts, each part after the value of the increment field (the row
	 * number when none is named) that the part before it ended at.
	 */
	public static class IncrementalContext
	{
		final String m_fieldName;

		public IncrementalContext()
		{
			this(null);
		}

		public IncrementalContext(String fieldName)
		{
			m_fieldName = fieldName;
		}
	}
}
