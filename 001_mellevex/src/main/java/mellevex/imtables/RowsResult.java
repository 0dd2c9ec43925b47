package mellevex.imtables;

import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A result whose rows, once generated, are held as the values of their fields by field ID.
 */
abstract class RowsResult extends Result
{
	protected final List<Properties> m_rows = new ArrayList<Properties>();
	private int m_current = -1;

	RowsResult(TableDescriptor table)
	{
		super(table);
	}

	RowsResult(FieldManager fieldManager, TableParams tableParams, String[] requiredFields)
	{
		super(fieldManager, tableParams, requiredFields);
	}

	/**
	 * Takes the rows of a new generation, the first row coming next.
	 */
	protected void setRows(List<Properties> rows)
	{
		m_rows.clear();
		m_rows.addAll(rows);
		m_current = -1;
	}

	@Override
	protected boolean nextRow()
	{
		return ++m_current < m_rows.size();
	}

	@Override
	protected String getFieldValue(String field, String defaultValue)
	{
		return m_rows.get(m_current).getProperty(field, defaultValue);
	}

	@Override
	protected String[] getFieldValues(String field)
	{
		String value = getFieldValue(field, null);
		return value == null ? null : new String[] { value };
	}
}
