package mellevex.tables;

/**
 * The base of the classes that describe the fields (columns) of the device's tables.
 */
public abstract class FieldManager
{
	/** the tables whose fields the manager describes */
	protected String[] m_tables = new String[0];

	/**
	 * @return the main table
	 */
	public String getTableName()
	{
		return m_tables.length == 0 ? null : m_tables[0];
	}

	public String[] getTableNames()
	{
		return m_tables;
	}

	/**
	 * @return the fields (field IDs) of the manager's tables
	 */
	public abstract String[] getFields();
}
