package mellevex.tables;

import mellevex.util.Helper;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The rows of a list: a result is generated once (generateResult) on the first call of next, then next steps
 * through its rows, whose fields getValue answers.
 */
public abstract class Result
{
	/** How the items of a list (e.g. of a user list) are shown. */
	public enum ExpandMode
	{
		/** one row a list */
		EXP_NONE,
		/** one row an item */
		EXP_ITEMS;

		/**
		 * @return the mode of the name, EXP_NONE for none or an unknown name
		 */
		public static ExpandMode getExpandModeFor(String value)
		{
			for (ExpandMode mode : values())
				if (mode.name().equals(value))
					return mode;
			return EXP_NONE;
		}
	}

	protected FieldManager m_fieldManager;
	protected TableParams m_tableParams;
	protected String[] m_requiredFields;
	/** the result has been generated */
	protected boolean m_hasResult;
	/** the number of rows stepped through */
	protected int m_rowNum;
	private final StringBuilder m_debug = new StringBuilder();

	public Result(TableDescriptor table)
	{
		this(table.m_fieldManager, table.m_tableParams, null);
	}

	/**
	 * @param requiredFields fields the result holds besides those of the table parameters
	 */
	public Result(FieldManager fieldManager, TableParams tableParams, String[] requiredFields)
	{
		m_fieldManager = fieldManager;
		m_tableParams = tableParams;
		m_requiredFields = requiredFields;
	}

	/**
	 * @return the number of all rows of the result
	 */
	public abstract int countAll();

	/**
	 * Makes the rows of the result.
	 *
	 * @return false if it could not be made
	 */
	public abstract boolean generateResult();

	/**
	 * @return false if there is no further row
	 */
	protected abstract boolean nextRow();

	protected abstract String getFieldValue(String field, String defaultValue);

	protected abstract String[] getFieldValues(String field);

	/**
	 * Steps to the next row, generating the result first if needed.
	 *
	 * @return false if there is no further row
	 */
	public boolean next()
	{
		if (!m_hasResult && !(m_hasResult = generateResult()))
			return false;
		if (!nextRow())
			return false;
		m_rowNum++;
		return true;
	}

	/**
	 * Lets the result be generated anew by the next call of next.
	 *
	 * @return true
	 */
	public boolean reset()
	{
		m_hasResult = false;
		m_rowNum = 0;
		return true;
	}

	/**
	 * Frees what the result holds; a result without resources has nothing to free.
	 */
	public void close()
	{
		m_hasResult = false;
	}

	/**
	 * @return the value of the field in the current row, or null
	 */
	public String getValue(String field)
	{
		return getFieldValue(field, null);
	}

	/**
	 * @return the fields that identify a row; none unless a result has them
	 */
	public String[] getIDFields()
	{
		return new String[0];
	}

	/**
	 * @return the fields given with the required fields added
	 */
	protected String[] getFields(String[] fields)
	{
		Set<String> all = new LinkedHashSet<String>();
		if (fields != null)
			for (String field : fields)
				all.add(field);
		if (m_requiredFields != null)
			for (String field : m_requiredFields)
				all.add(field);
		return all.toArray(new String[0]);
	}

	/**
	 * Logs the message and keeps it for getDebug.
	 */
	protected void DEBUG(String msg)
	{
		Helper.DEBUG(getClass().getSimpleName(), msg);
		m_debug.append(msg).append('\n');
	}

	/**
	 * @return the messages of DEBUG
	 */
	public String getDebug()
	{
		return m_debug.toString();
	}
}
