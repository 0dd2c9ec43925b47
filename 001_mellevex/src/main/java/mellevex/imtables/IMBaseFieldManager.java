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
import java.util.Properties;
import java.util.Set;

/**
 * The fields of the device's lists, as the fields table ($FIELDSTBL, Dcfields: column, name, DICOM tag and type of
 * each field ID), Dctables (the tables holding each field) and the types table ($TYPESTBL, Dctypes: how a type
 * sorts) describe them. The descriptions are read once.
 */
public class IMBaseFieldManager extends FieldManager
{
	private static final Map<String, Map<String, Properties>> s_fields = new HashMap<String, Map<String, Properties>>();

	/** the fields and types tables the manager reads */
	final String m_fieldsTable;
	final String m_typesTable;

	protected IMBaseFieldManager(String fieldsTable, String typesTable, String[] tables)
	{
		m_fieldsTable = fieldsTable;
		m_typesTable = typesTable;
		m_tables = tables;
	}

	/**
	 * @return the descriptions of the fields (DBNAME, UINAME, DICOMTAG, TYPE, SORTAS) by field ID
	 */
	static synchronized Map<String, Properties> getDescriptions(String fieldsTable, String typesTable)
	{
		String key = fieldsTable + "/" + typesTable;
		if (!s_fields.containsKey(key)) {
			Map<String, Properties> fields = new HashMap<String, Properties>();
			try (ResultSet rs = IMEnv.getDB().createStatement().executeQuery("SELECT f.*, t.SORTAS FROM " + fieldsTable + " f LEFT JOIN "
					+ typesTable + " t ON f.TYPE=t.TYPE")) {
				while (rs.next()) {
					Properties field = new Properties();
					for (String column : new String[] { "DBNAME", "UINAME", "DICOMTAG", "TYPE", "SORTAS" })
						if (rs.getString(column) != null)
							field.setProperty(column, rs.getString(column));
					fields.put(rs.getString("COLID"), field);
				}
			} catch (SQLException e) {
				throw new IllegalStateException("Reading the fields of " + fieldsTable + " failed", e);
			}
			s_fields.put(key, fields);
		}
		return s_fields.get(key);
	}

	/**
	 * @return the description's value of the field, or null
	 */
	String describe(String colid, String what)
	{
		Properties field = getDescriptions(m_fieldsTable, m_typesTable).get(colid);
		return field == null ? null : field.getProperty(what);
	}

	/**
	 * @return true if the field sorts as a number
	 */
	boolean sortsAsNumber(String colid)
	{
		return "N".equals(describe(colid, "SORTAS"));
	}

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
		PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT COLID FROM Dctables WHERE TABLENAME=?");
		ps.setString(1, tableName);
		ResultSet rs = ps.executeQuery();
		Set<String> colids = new HashSet<String>();
		while (rs.next())
			colids.add(rs.getString("COLID"));
		rs.close();
		return colids;
	}

	/**
	 * @return the database column (DBNAME) of the field, or null if the field is unknown
	 */
	public static String staticGetDbName(String colid)
	{
		Properties field = getDescriptions(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL")).get(colid);
		return field == null ? null : field.getProperty("DBNAME");
	}

	/**
	 * @return the name of the field in the pages, the field ID if it has none
	 */
	public static String staticGetUiName(String colid)
	{
		Properties field = getDescriptions(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL")).get(colid);
		return field == null ? colid : field.getProperty("UINAME", colid);
	}
}
