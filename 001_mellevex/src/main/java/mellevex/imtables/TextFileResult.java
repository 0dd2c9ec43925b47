package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.tables.FieldManager;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * A result kept in a text file of $LOGIN_TMP (&lt;result ID&gt;.res), so that the pages of a list that took long to
 * collect read it again: its rows, the fields they hold, and the sorts, filters and other values it was made with.
 */
public abstract class TextFileResult extends RowsResult
{
	/** What a result file was made with. */
	public static class MetaData
	{
		final Properties m_values = new Properties();
		String[] m_fields = new String[0];
		String[] m_sorts = new String[0];
		Properties m_filters = new Properties();

		public void setMetaValue(String key, String value)
		{
			m_values.setProperty(key, value);
		}

		public String getMetaValue(String key)
		{
			return m_values.getProperty(key);
		}

		public void setFields(String[] fields)
		{
			m_fields = fields;
		}

		public void setSorts(String[] sorts)
		{
			m_sorts = sorts;
		}

		public void setFilters(Properties filters)
		{
			m_filters = filters;
		}
	}

	/** the file is removed when the result is closed */
	protected boolean m_cleanupOnClose = true;
	/** the rows, the values of m_fields each */
	protected String[][] m_content;
	protected MetaData m_metaData;
	protected String[] m_fields;
	protected String m_resultID;

	public TextFileResult(TableDescriptor table)
	{
		super(table);
	}

	public TextFileResult(FieldManager fieldManager, TableParams tableParams, String[] requiredFields)
	{
		super(fieldManager, tableParams, requiredFields);
	}

	/**
	 * Sets up the fields (those of the table parameters, the required and the hidden ones) and the result ID (the
	 * table parameters' one, else a new one).
	 */
	protected void objectInit()
	{
		Set<String> fields = new LinkedHashSet<String>(Arrays.asList(getFields(m_tableParams.getFields())));
		fields.addAll(getHiddenFields());
		m_fields = fields.toArray(new String[0]);
		m_resultID = m_tableParams.getResultID() != null ? m_tableParams.getResultID() : "result" + System.currentTimeMillis() + "_" + Helper.getCounter();
		m_metaData = new MetaData();
	}

	/**
	 * @return fields the result holds without the table parameters asking for them
	 */
	protected List<String> getHiddenFields()
	{
		return new ArrayList<String>();
	}

	private File file()
	{
		return new File(IMEnvBase.getEnv("LOGIN_TMP"), m_resultID + ".res");
	}

	/**
	 * Reads the result's file, if it has one that holds the fields asked for.
	 *
	 * @return true if the file can be used
	 */
	protected boolean checkTextFile()
	{
		if (!file().exists())
			return false;
		String[] fields = m_fields;
		readContent();
		boolean holdsFields = m_content != null && Arrays.asList(m_fields).containsAll(Arrays.asList(fields));
		if (!holdsFields)
			m_fields = fields;
		return holdsFields;
	}

	/**
	 * Collects the rows into m_content and writes the file.
	 *
	 * @return false if they could not be collected
	 */
	protected abstract boolean createTextFile();

	/**
	 * @return true if the file read was made with the table parameters' filters
	 */
	protected boolean isFilteredCorrectly()
	{
		return m_metaData.m_filters.equals(m_tableParams.getFilters());
	}

	/**
	 * @return true if the file read was made with the table parameters' sorts
	 */
	protected boolean isSortedCorrectly()
	{
		return Arrays.equals(m_metaData.m_sorts, m_tableParams.getSort() == null ? new String[0] : m_tableParams.getSort());
	}

	/**
	 * Reads m_fields, m_content and m_metaData from the result's file (m_content stays null if it cannot be read).
	 */
	protected void readContent()
	{
		Properties file = new Properties();
		try (InputStream is = new FileInputStream(file())) {
			file.load(is);
		} catch (IOException e) {
			m_content = null;
			return;
		}
		m_metaData = new MetaData();
		m_fields = split(file.getProperty("fields"));
		m_metaData.m_fields = m_fields;
		m_metaData.m_sorts = split(file.getProperty("sorts"));
		List<String[]> rows = new ArrayList<String[]>();
		for (String key : file.stringPropertyNames()) {
			if (key.startsWith("meta."))
				m_metaData.setMetaValue(key.substring(5), file.getProperty(key));
			else if (key.startsWith("filter."))
				m_metaData.m_filters.setProperty(key.substring(7), file.getProperty(key));
		}
		for (int i = 0; file.getProperty("row." + i) != null; i++) {
			String[] values = file.getProperty("row." + i).split("\t", -1);
			for (int j = 0; j < values.length; j++)
				values[j] = values[j].length() == 0 ? null : Helper.URLDecode(values[j].substring(1));
			rows.add(values);
		}
		m_content = rows.toArray(new String[0][]);
	}

	private static String[] split(String list)
	{
		return list == null || list.length() == 0 ? new String[0] : list.split("\t");
	}

	/**
	 * Writes m_fields, m_content and m_metaData to the result's file.
	 */
	protected void writeContent()
	{
		Properties file = new Properties();
		file.setProperty("fields", String.join("\t", m_fields));
		file.setProperty("sorts", String.join("\t", m_metaData.m_sorts));
		for (String key : m_metaData.m_values.stringPropertyNames())
			file.setProperty("meta." + key, m_metaData.getMetaValue(key));
		for (String key : m_metaData.m_filters.stringPropertyNames())
			file.setProperty("filter." + key, m_metaData.m_filters.getProperty(key));
		for (int i = 0; i < m_content.length; i++) {
			StringBuilder row = new StringBuilder();
			for (int j = 0; j < m_content[i].length; j++)
				row.append(j == 0 ? "" : "\t").append(m_content[i][j] == null ? "" : "=" + Helper.URLEncode(m_content[i][j]));
			file.setProperty("row." + i, row.toString());
		}
		file().getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(file())) {
			file.store(os, null);
		} catch (IOException e) {
			Helper.ERRORLOG("TextFileResult", file() + ": " + Helper.throwable2String(e));
		}
	}

	@Override
	public int countAll()
	{
		return m_rows.size();
	}

	/**
	 * Reads the result's file if it can be used, else collects the result and writes it.
	 */
	@Override
	public boolean generateResult()
	{
		if (!checkTextFile() && !createTextFile())
			return false;
		List<Properties> rows = new ArrayList<Properties>();
		for (String[] values : m_content) {
			Properties row = new Properties();
			for (int i = 0; i < m_fields.length && i < values.length; i++)
				if (values[i] != null)
					row.setProperty(m_fields[i], values[i]);
			rows.add(row);
		}
		setRows(rows);
		return true;
	}

	@Override
	public void close()
	{
		if (m_cleanupOnClose && m_resultID != null)
			file().delete();
		super.close();
	}
}
