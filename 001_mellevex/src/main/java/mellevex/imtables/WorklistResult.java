package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.tables.SingleRowResult;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
	private Result.ExpandMode m_expMode;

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
			List<String> fields = new ArrayList<String>(Arrays.asList(getFields(m_tableParams.getFields())));
			fields.add("SYUI");
			setRows(fm.readRows(table, fields.toArray(new String[0]), filters, m_tableParams.getSort(), limit));
			return true;
		} catch (SQLException e) {
			Helper.ERRORLOG("WorklistResult", "The studies of " + (m_session == null ? null : m_session.getRegID()) + " could not be read: "
					+ Helper.throwable2String(e));
			return false;
		}
	}

	/**
	 * @return the value of the field in the current row, or defaultValue
	 */
	public String getValue(String field, String defaultValue)
	{
		return getFieldValue(field, defaultValue);
	}

	/**
	 * Lets the list hold studies outside the site's access list. The device's worklist applies no site access list,
	 * so there is nothing to lift.
	 */
	public void setGlobal(boolean global)
	{
	}

	/**
	 * @return true if the list (read now) holds the study
	 */
	public boolean isInAccessList(String study)
	{
		if (!generateResult())
			return false;
		for (Properties row : m_rows)
			if (study.equals(row.getProperty("SYUI")))
				return true;
		return false;
	}

	public DBLDSWrapperSqlResult.IncrementalContext getIncrementalContext()
	{
		return m_tableParams.getIncrementalContext();
	}

	/**
	 * @return the mode set, else the table parameters'
	 */
	public Result.ExpandMode getExpMode()
	{
		return m_expMode != null ? m_expMode : m_tableParams.getExpMode();
	}

	public void setExpMode(Result.ExpandMode mode)
	{
		m_expMode = mode;
	}

	/**
	 * @param priorsOnly leave out the current row's study
	 * @return the studies of the current row's patient, newest first
	 */
	public SingleRowResult[] expandRow(IMSession session, boolean priorsOnly) throws SQLException
	{
		String table = IMEnvBase.getEnv("STUDYTBL"), study = getFieldValue("SYUI", null);
		PreparedStatement ps = IMEnv.getDB().prepareStatement("select p.STYIUID from " + table + " p, " + table
				+ " s where s.STYIUID=? and p.PID=s.PID" + (priorsOnly ? " and p.STYIUID<>s.STYIUID" : "") + " order by p.THEDATE desc");
		ps.setString(1, study);
		List<SingleRowResult> rows = new ArrayList<SingleRowResult>();
		try (ResultSet rs = ps.executeQuery()) {
			while (rs.next())
				rows.add(new SingleRowResult(rs.getString(1)));
		}
		return rows.toArray(new SingleRowResult[0]);
	}
}
