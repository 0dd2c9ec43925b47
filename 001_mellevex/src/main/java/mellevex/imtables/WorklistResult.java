package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;

import java.sql.SQLException;
import java.util.Properties;

/**
 * The studies of this device ($STUDYTBL) as a list shows them: the fields, filters, sorts and page of its table
 * parameters, read with the columns of its field manager (an IMFieldManager).
 */
public class WorklistResult extends RowsResult
{
	private final IMSession m_session;
	private final boolean m_paged;
	private final boolean m_filtered;
	private int m_count;

	/**
	 * @param paged the rows are those of the table parameters' page, else all
	 * @param filtered the table parameters' filters apply
	 */
	public WorklistResult(IMSession session, TableDescriptor descriptor, boolean paged, boolean filtered)
	{
		super(descriptor);
		m_session = session;
		m_paged = paged;
		m_filtered = filtered;
	}

	@Override
	public int countAll()
	{
		return m_count;
	}

	@Override
	public boolean generateResult()
	{
		IMFieldManager fm = (IMFieldManager) m_fieldManager;
		String table = IMEnvBase.getEnv("STUDYTBL");
		Properties filters = m_filtered ? m_tableParams.getFilters() : new Properties();
		try {
			m_count = fm.countRows(table, filters);
			String limit = m_paged ? " limit " + m_tableParams.getPageSize() + " offset "
					+ Math.max(0, (m_tableParams.getPage() - 1) * m_tableParams.getPageSize()) : "";
			setRows(fm.readRows(table, getFields(m_tableParams.getFields()), filters, m_tableParams.getSort(), limit));
			return true;
		} catch (SQLException e) {
			Helper.ERRORLOG("WorklistResult", "The studies of " + (m_session == null ? null : m_session.getRegID()) + " could not be read: "
					+ Helper.throwable2String(e));
			return false;
		}
	}
}
