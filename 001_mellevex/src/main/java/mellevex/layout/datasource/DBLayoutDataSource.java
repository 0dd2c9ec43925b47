package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * The values of a table's row (the study table's for a report), by field ID; none of them is editable.
 */
public class DBLayoutDataSource extends LayoutDataSource
{
	private final String m_table;
	private List<String> m_rowId;

	DBLayoutDataSource(IMSession session, String table)
	{
		super(session);
		m_table = table;
	}

	/**
	 * @param rowId the row's study UID
	 */
	public void setRowID(List<String> rowId)
	{
		m_rowId = rowId;
	}

	/**
	 * @return the value of the field in the row, null if the field has no column or the row no value
	 */
	public String getValue(String fieldId)
	{
		String column = IMBaseFieldManager.staticGetDbName(fieldId);
		if (column == null || m_rowId == null)
			return null;
		try {
			PreparedStatement ps = IMEnv.getDB().prepareStatement("select " + column + " from " + m_table + " where STYIUID=?");
			ps.setString(1, m_rowId.get(0));
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Reading " + fieldId + " of " + m_rowId + " failed", e);
		}
	}

	@Override
	protected String getValue_(FieldPointer pointer)
	{
		return getValue(pointer.m_sfieldID);
	}

	@Override
	public int getRepeatCount(SourcePointer pointer)
	{
		return -1;
	}

	@Override
	public int getRepeatPointer(SourcePointer pointer)
	{
		return -1;
	}

	@Override
	public void setRepeatPointer(SourcePointer pointer, int value)
	{
		throw new UnsupportedOperationException("The row of " + m_table + " does not repeat");
	}

	@Override
	public String getFormInputName(FieldPointer pointer)
	{
		return pointer.m_sfieldID;
	}

	@Override
	public boolean isEditable(FieldPointer pointer)
	{
		return false;
	}

	@Override
	public boolean isEditable(SourcePointer source)
	{
		return false;
	}
}
