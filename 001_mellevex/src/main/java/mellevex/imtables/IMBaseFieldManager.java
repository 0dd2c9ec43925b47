package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.FieldManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The fields of the device's tables, as the Fields table ($FIELDSTBL) describes them.
 */
public class IMBaseFieldManager extends FieldManager
{
	private static Map<String, String> s_dbNames = null;

	/**
	 * @return the field IDs of the manager's tables
	 */
	@Override
	public String[] getFields()
	{
		Set<String> fields = new LinkedHashSet<String>();
		try {
			for (String table : m_tables)
				fields.addAll(getColidSet(table));
		} catch (SQLException e) {
			throw new IllegalStateException("Reading the fields of " + Arrays.toString(m_tables) + " failed", e);
		}
		return fields.toArray(new String[0]);
	}

	/**
	 * @return the field IDs (COLID) of the table
	 */
	public static Set<String> getColidSet(String tableName) throws SQLException
	{
		PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT COLID FROM " + IMEnvBase.getEnv("FIELDSTBL") + " WHERE TABLENAME=?");
		ps.setString(1, tableName);
		ResultSet rs = ps.executeQuery();
		Set<String> colids = new HashSet<String>();
		while (rs.next())
			colids.add(rs.getString("COLID"));
		rs.close();
		return colids;
	}

	/**
	 * @return the database column (DBNAME) of the field, or null if the field is unknown; the Fields table is read
	 *         once
	 */
	public static synchronized String staticGetDbName(String colid) throws SQLException
	{
		if (s_dbNames == null) {
			Map<String, String> dbNames = new HashMap<String, String>();
			ResultSet rs = IMEnv.getDB().createStatement().executeQuery("SELECT COLID, DBNAME FROM " + IMEnvBase.getEnv("FIELDSTBL"));
			while (rs.next())
				dbNames.put(rs.getString("COLID"), rs.getString("DBNAME"));
			rs.close();
			s_dbNames = dbNames;
		}
		return s_dbNames.get(colid);
	}
}
