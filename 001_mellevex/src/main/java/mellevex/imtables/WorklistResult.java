package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The studies of this device ($STUDYTBL) as a list shows them: the fields, filters, sorts and page of its table
 * parameters, read with the columns of its field manager (an IMFieldManager).
 */
public class WorklistResult extends Result
{
	private final IMSession m_session;
	private final boolean m_paged;
	private final boolean m_filtered;
	private final List<Properties> m_rows = new ArrayList<Properties>();
	private int m_current;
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
		List<String> args = new ArrayList<String>();
		String from = " from " + IMEnvBase.getEnv("STUDYTBL") + " where 1=1"
				+ (m_filtered ? fm.createFilterCondition(m_tableParams.getFilters(), args) : "");
		List<String> fields = new ArrayList<String>();
		StringBuilder columns = new StringBuilder("STYIUID");
		for (String field : getFields(m_tableParams.getFields())) {
			if (fm.getDbName(field) != null) {
				fields.add(field);
				columns.append(", ").append(fm.getDbName(field));
			}
		}
		m_rows.clear();
		m_current = -1;
		try {
			PreparedStatement count = IMEnv.getDB().prepareStatement("select count(*)" + from);
			for (int i = 0; i < args.size(); i++)
				count.setString(i + 1, args.get(i));
			try (ResultSet rs = count.executeQuery()) {
				rs.next();
				m_count = rs.getInt(1);
			}
			String limit = m_paged ? " limit " + m_tableParams.getPageSize() + " offset "
					+ Math.max(0, (m_tableParams.getPage() - 1) * m_tableParams.getPageSize()) : "";
			PreparedStatement ps = IMEnv.getDB().prepareStatement("select " + columns + from + fm.createOrder(m_tableParams.getSort()) + limit);
			for (int i = 0; i < args.size(); i++)
				ps.setString(i + 1, args.get(i));
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Properties row = new Properties();
					for (int i = 0; i < fields.size(); i++)
						if (rs.getString(i + 2) != null)
							row.setProperty(fields.get(i), rs.getString(i + 2));
					m_rows.add(row);
				}
			}
			return true;
		} catch (SQLException e) {
			Helper.ERRORLOG("WorklistResult", "The studies of " + (m_session == null ? null : m_session.getRegID()) + " could not be read: "
					+ Helper.throwable2String(e));
			return false;
		}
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
