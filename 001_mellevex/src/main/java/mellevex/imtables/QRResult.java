/*
 * Asks a DICOM Q/R provider for studies and turns its responses into rows. generateResult reads
 * the provider's AE, host and port, runs findscu into a new temp folder held in m_responses, reads
 * each response file back with dcmdump, keeps the rows that match every filter, sorts them and
 * keeps at most the limit. isComplete and countAll describe the last generation. close removes the
 * temp folder unless setCleanupOnClose(false) was called first.
 */
package mellevex.imtables;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.FieldManager;
import mellevex.tables.Limited;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The studies of a DICOM Q/R provider (its AE, host and port in the Target table) matching a list's filters, asked
 * with dcmtk's findscu at study level for the fields that have a DICOM tag, at most the limit of them, in the list's
 * sort order; each row's RSRC is "&lt;provider&gt;@&lt;this device&gt;". This device calls with the AE title AETitle
 * of its self.rec.
 */
public class QRResult extends RowsResult implements Limited
{
	/**
	 * Matches one dcmdump line such as "(0010,0020) LO [X]": group 1 is the tag without
	 * parentheses, group 2 the text in brackets. MULTILINE lets ^ match at the start of each line
	 * of the dump.
	 */
	private static final Pattern ELEMENT = Pattern.compile("^\\((\\p{XDigit}{4},\\p{XDigit}{4})\\) .. \\[(.*)\\]", Pattern.MULTILINE);

	private final String m_provider;
	private final int m_limit;
	private boolean m_isComplete;
	private boolean m_cleanupOnClose = true;
	/**
	 * Stays null until generateResult gets past the Target lookup, so close has nothing to remove
	 * before then.
	 */
	private File m_responses;

	public QRResult(FieldManager fieldManager, TableParams tableParams, String[] requiredFields, String providerId, int overRetrieve)
	{
		super(fieldManager, tableParams, requiredFields);
		m_provider = providerId;
		m_limit = overRetrieve;
	}

	/**
	 * @param cleanup the provider's responses are removed when the result is closed
	 */
	public void setCleanupOnClose(boolean cleanup)
	{
		m_cleanupOnClose = cleanup;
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
		Set<String> asked = new LinkedHashSet<String>(Arrays.asList(getFields(m_tableParams.getFields())));
		// The filter fields are asked for too, because matching happens here on the returned
		// values; the LinkedHashSet keeps the order and drops duplicates.
		asked.addAll(m_tableParams.getFilters().stringPropertyNames()); // the rows are matched against every filter
		String[] fields = asked.toArray(new String[0]);
		try {
			PreparedStatement ps = IMEnv.getDB().prepareStatement("select AE, HOST, PORT from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?");
			ps.setString(1, m_provider);
			List<String> cmd = new ArrayList<String>();
			// Closes the statement as well as the result set once the command is built.
			try (ps; ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					Helper.ERRORLOG("QRResult", "No Target row for the Q/R provider " + m_provider);
					return false;
				}
				m_responses = Files.createTempDirectory("qr").toFile();
				String ae = IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec", "AETitle", "MELLEVEX");
				// Cancels after limit+1 responses, so one more than the limit can arrive and show
				// the result is incomplete; for a limit of 100, findscu stops after 101.
				cmd.addAll(List.of("findscu", "-S", "-aet", ae, "-aec", rs.getString("AE"), "-X", "-od", m_responses.getPath(),
						"--cancel", String.valueOf(m_limit + 1), "-k", "0008,0052=STUDY"));
				// Only fields with a non-empty DICOM tag become return keys, with the parentheses
				// stripped, e.g. "(0010,0020)" becomes "0010,0020".
				for (String field : fields)
					if (fm.getDicomTag(field) != null && fm.getDicomTag(field).length() > 0)
						cmd.addAll(List.of("-k", fm.getDicomTag(field).replaceAll("[()]", "")));
				cmd.add(rs.getString("HOST"));
				cmd.add(rs.getString("PORT"));
			}
			RunCommandResult found = Helper.runCommandEx(cmd.toArray(new String[0]), null);
			if (found.getExitCode() != 0) {
				Helper.ERRORLOG("QRResult", "Asking " + m_provider + " failed: " + found.getError());
				return false;
			}
			List<Properties> rows = new ArrayList<Properties>();
			File[] responses = m_responses.listFiles();
			// A folder that cannot be listed counts as no responses.
			for (File response : responses == null ? new File[0] : responses) {
				Properties row = row(fm, fields, Helper.runCommandEx(new String[] { "dcmdump", "-q", response.getPath() }, null).getOutput());
				boolean matches = true;
				for (String field : m_tableParams.getFilters().stringPropertyNames())
					matches &= fm.isMatching(field, m_tableParams.getFilters().getProperty(field), row.getProperty(field), false);
				if (matches)
					rows.add(row);
			}
			// Completeness counts the raw responses before filtering: with a limit of 100 and 101
			// files of which 80 match, the 80 rows are kept but the result is incomplete.
			m_isComplete = responses == null || responses.length <= m_limit;
			IMResultComparator comparator = new IMResultComparator(m_tableParams.getSort(), fm);
			rows.sort(comparator::compare);
			setRows(rows.subList(0, Math.min(rows.size(), m_limit)));
			return true;
		} catch (SQLException | java.io.IOException e) {
			Helper.ERRORLOG("QRResult", "Asking " + m_provider + " failed: " + Helper.throwable2String(e));
			return false;
		}
	}

	/**
	 * @return the fields of a response, its DICOM dates as yyyy-MM-dd
	 */
	private Properties row(IMFieldManager fm, String[] fields, String dump)
	{
		Properties elements = new Properties();
		Matcher m = ELEMENT.matcher(dump);
		while (m.find())
			elements.setProperty("(" + m.group(1).toLowerCase() + ")", m.group(2));
		Properties row = new Properties();
		for (String field : fields) {
			String tag = fm.getDicomTag(field);
			String value = tag == null ? null : elements.getProperty("(" + tag.toLowerCase() + ")");
			// An absent or empty value leaves the field unset, so the comparator sorts it first as
			// a missing value.
			if (value != null && value.length() > 0)
				row.setProperty(field, "DA".equals(fm.describe(field, "TYPE")) ? value.replaceAll("^(\\d{4})(\\d{2})(\\d{2})$", "$1-$2-$3") : value);
		}
		row.setProperty("RSRC", m_provider + "@" + DotcomConfig.selfId());
		return row;
	}

	@Override
	public void close()
	{
		if (m_cleanupOnClose && m_responses != null)
			Helper.removeDirectoryRecursively(m_responses.getPath());
		super.close();
	}
}
