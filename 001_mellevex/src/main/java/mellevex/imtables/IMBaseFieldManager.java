package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.FieldManager;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * The fields of the device's lists, as the fields table ($FIELDSTBL, Dcfields: column, name, DICOM tag and type of
 * each field ID), Dctables (the tables holding each field) and the types table ($TYPESTBL, Dctypes: how a type
 * sorts) describe them. The descriptions are read once.
 */
public class IMBaseFieldManager extends FieldManager
{
	private static final Map<String, Map<String, Properties>> s_fields = new HashMap<String, Map<String, Properties>>();

	/** the fields of the studies and their objects */
	public static IMBaseFieldManager DEFAULTFIELDMANAGER = new IMBaseFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"),
			new String[] { IMEnvBase.getEnv("STUDYTBL"), IMEnvBase.getEnv("OBJECTTBL") });

	/** the fields that the device itself keeps, which no edit changes */
	public static Set<String> INTERNALFIELDS = Set.of("SYUI", "SSUI", "DATE", "RCVD", "NIMG", "NOBJ", "RSRC");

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
	 * @return the descriptions of the fields (DBNAME, UINAME, DICOMTAG, TYPE, SORTAS, MODFLAG) by field ID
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
					for (String column : new String[] { "DBNAME", "UINAME", "DICOMTAG", "TYPE", "SORTAS", "MODFLAG" })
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

	private static String staticDescribe(String colid, String what)
	{
		return DEFAULTFIELDMANAGER.describe(colid, what);
	}

	/**
	 * @return the tables holding the field
	 */
	public static Set<String> staticGetTableNames(String colid)
	{
		Set<String> tables = new HashSet<String>();
		try {
			PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT TABLENAME FROM Dctables WHERE COLID=?");
			ps.setString(1, colid);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					tables.add(rs.getString(1));
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Reading the tables of " + colid + " failed", e);
		}
		return tables;
	}

	/**
	 * @return the fields, in the order of their names in the pages
	 */
	public static String[] sortFieldsByUiName(Vector colids)
	{
		String[] sorted = (String[]) colids.toArray(new String[0]);
		Arrays.sort(sorted, Comparator.comparing(IMBaseFieldManager::staticGetUiName));
		return sorted;
	}

	/**
	 * @return true if the device computes the field: it has neither a column nor a DICOM tag
	 */
	public static boolean staticIsCalculated(String colid)
	{
		return staticDescribe(colid, "DBNAME") == null && "".equals(staticDescribe(colid, "DICOMTAG"));
	}

	/**
	 * @return the DICOM tag of the field ("gggg,eeee", several joined by '_'), or null if it has none
	 */
	public static String staticGetDicomTag(String colid)
	{
		String tag = staticDescribe(colid, "DICOMTAG");
		return tag == null || tag.length() == 0 ? null : tag;
	}

	/**
	 * @return how an edit changes the field (MODFLAG): N not at all, R softly, else ("" or A) hard
	 */
	public String getModFlag(String colid)
	{
		return describe(colid, "MODFLAG");
	}

	/**
	 * @param value the value as DICOM holds it (a date yyyymmdd)
	 * @return "column='value'" for an SQL update of the field, or null if it has no column
	 */
	public String createUpdateClause(String colid, String value)
	{
		String column = describe(colid, "DBNAME");
		if (column == null)
			return null;
		if ("DA".equals(describe(colid, "TYPE")))
			value = value.replaceAll("^(\\d{4})(\\d{2})(\\d{2})$", "$1-$2-$3");
		return column + "='" + Helper.sqlEncode(value) + "'";
	}

	/**
	 * @return the value as a page shows it (HTML)
	 */
	public String display(String value, String colid, String s, Properties displayProps, IMSession session)
	{
		return Helper.htmlEncode(displayText(value, colid, s, displayProps));
	}

	/**
	 * @return the value as text: a person name as it is written
	 */
	public String displayText(String value, String colid, String s, Properties displayProps)
	{
		return "PN".equals(describe(colid, "TYPE")) ? IMTypePN.displayOrdinaryText(value) : value;
	}

	/**
	 * @return the value of the field in the posted form as DICOM holds it (a date yyyy-mm-dd as yyyymmdd), or null
	 *         if the form has no such field
	 * @throws IMException if a date is none
	 */
	public String convertInputField(HttpServletRequest request, String colid) throws IMException
	{
		String value = request.getParameter(colid);
		if (value == null || value.length() == 0 || !"DA".equals(describe(colid, "TYPE")))
			return value;
		if (!value.matches("\\d{4}-?\\d{2}-?\\d{2}"))
			throw new IMException("\"" + value + "\" is no date (yyyy-mm-dd)");
		return value.replace("-", "");
	}

	/**
	 * Creates, re-registers or deletes the calculated field: its expression is the file
	 * {@link ConfigFileResult#getCalculatedFieldsDir()}/expId/field.exp.
	 *
	 * @param op "create" or "reregister" (write the expression, then re-register the field) or "delete" (remove the
	 *            expression file)
	 * @param expr the expression (for create and reregister)
	 * @param logId who asks, for the log
	 * @return 0 on success, -1 on failure (unknown operation, bad name, no expression, file not written)
	 */
	public static int doCalcFieldOper(IMSession session, String op, String expId, String field, String expr, String logId)
	{
		if (!isPlainName(expId) || !isPlainName(field)) {
			Helper.ERRORLOG(logId, "invalid calculated field " + expId + "/" + field);
			return -1;
		}
		File file = new File(ConfigFileResult.getCalculatedFieldsDir() + '/' + expId + '/' + field + ".exp");
		try {
			if ("delete".equals(op)) {
				Files.deleteIfExists(file.toPath());
			} else if ("create".equals(op) || "reregister".equals(op)) {
				if (expr == null) {
					Helper.ERRORLOG(logId, op + " of calculated field " + expId + "/" + field + " without expression");
					return -1;
				}
				Files.createDirectories(file.getParentFile().toPath());
				Files.write(file.toPath(), expr.getBytes(StandardCharsets.UTF_8));
			} else {
				Helper.ERRORLOG(logId, "unknown calculated field operation " + op);
				return -1;
			}
		} catch (IOException e) {
			Helper.ERRORLOG(logId, op + " of calculated field " + file + ": " + Helper.throwable2String(e));
			return -1;
		}
		reRegisterCalcField(field);
		return 0;
	}

	private static boolean isPlainName(String name)
	{
		return name != null && name.length() > 0 && !name.contains("/") && !name.contains("\\") && !name.startsWith(".");
	}

	/**
	 * @return the names (field IDs) of the calculated fields: every F of a file E/F.exp in
	 *         {@link ConfigFileResult#getCalculatedFieldsDir()}, sorted, each once
	 */
	public static Collection<String> getAllCalcFields()
	{
		Set<String> names = new TreeSet<String>();
		File[] expDirs = new File(ConfigFileResult.getCalculatedFieldsDir()).listFiles(File::isDirectory);
		if (expDirs != null)
			for (File expDir : expDirs) {
				String[] files = expDir.list((dir, name) -> name.endsWith(".exp"));
				if (files != null)
					for (String file : files)
						names.add(file.substring(0, file.length() - ".exp".length()));
			}
		return names;
	}

	/**
	 * Re-registers the calculated field after its expression or its name (fieldNames.rec) changed: the cached field
	 * descriptions are dropped, so that they are read afresh.
	 */
	public static void reRegisterCalcField(String name)
	{
		synchronized (IMBaseFieldManager.class) {
			s_fields.clear();
		}
		Helper.DEBUG("IMBaseFieldManager.reRegisterCalcField", name);
	}
}
