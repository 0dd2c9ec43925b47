package mellevex.tables;

/**
 * A list page's table: its fields (FieldManager), parameters, index page and the pages that edit it.
 */
public class TableDescriptor
{
	/** The depth of sorts the sorts page offers. */
	static final int SORT_DEPTH = 3;

	final String m_name;
	FieldManager m_fieldManager;
	TableParams m_tableParams;
	private final TableProperties m_tableProperties = new TableProperties();

	public TableDescriptor()
	{
		this(null);
	}

	/**
	 * @param name the index page of the table (the page listing it), or null
	 */
	public TableDescriptor(String name)
	{
		m_name = name;
	}

	public FieldManager getFieldManager()
	{
		return m_fieldManager;
	}

	public void setFieldManager(FieldManager fieldManager)
	{
		m_fieldManager = fieldManager;
	}

	public void setTableParams(TableParams tableParams)
	{
		m_tableParams = tableParams;
	}

	/**
	 * @return the page listing the table
	 */
	public String getIndexPage()
	{
		return m_name;
	}

	public TableProperties getTableProperties()
	{
		return m_tableProperties;
	}

	public int getSortDepth()
	{
		return SORT_DEPTH;
	}
}
