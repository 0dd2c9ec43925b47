package mellevex.imtables;

import mellevex.tables.FieldManager;
import mellevex.tables.Limited;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.sql.SQLException;
import java.util.Properties;

/**
 * The studies of one of this device's archives (the table of its ArchivesFieldManager) matching a list's filters,
 * in its sort order, at most the limit of them; each row's RSRC is the archive's source ID.
 */
public class LimitedSQLResult extends RowsResult implements Limited
{
	private final int m_limit;
	private final String m_source;
	private boolean m_isComplete;

	/**
	 * @param overRetrieve the limit of rows
	 * @param source the archive's source ID
	 */
	public LimitedSQLResult(FieldManager fieldManager, TableParams tableParams, String[] requiredFields, int overRetrieve, String source)
	{
		super(fieldManager, tableParams, requiredFields);
		m_limit = overRetrieve;
		m_source = source;
	}

	@Override
	public boolean isComplete()
	{
		return m_isComplete;
	}

	@Override
	public int countAll()
	{
		return m_rows.size();
	}

	@Override
	public boolean generateResult()
	{
		IMFieldManager fm = (IMFieldManager) m_fieldManager;
		try {
			// Asks for one row more than the limit, e.g. " limit 101" for a limit of 100, so that
			// getting the extra row shows the limit cut the result.
			setRows(fm.readRows(fm.getTableName(), getFields(m_tableParams.getFields()), m_tableParams.getFilters(),
					m_tableParams.getSort(), " limit " + (m_limit + 1)));
		} catch (SQLException e) {
			Helper.ERRORLOG("LimitedSQLResult", "The archive " + fm.getTableName() + " could not be read: " + Helper.throwable2String(e));
			return false;
		}
		m_isComplete = m_rows.size() <= m_limit;
		// Index m_limit is the extra row, the last one in sort order, so at most m_limit rows
		// stay.
		if (!m_isComplete)
			m_rows.remove(m_limit);
		for (Properties row : m_rows)
			row.setProperty("RSRC", m_source);
		return true;
	}
}
