package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fields of the lists, with their filters and sorts. A filter pattern is alternatives separated by ';', all of
 * them negated by a leading '!': "~text" or "\"text\"" match the value exactly, "(from)(to)()" a range whose bounds
 * may be relative to now ("-24 hours", "-7 days"; an empty bound is open), any other text the values starting with
 * it ('*' stands for any characters, '?' for one). An empty pattern matches all.
 */
public class IMFieldManager extends IMBaseFieldManager
{
	/**
	 * Matches (from)(to) with an optional third group, which is accepted but not used. A bound
	 * cannot hold ')'.
	 */
	private static final Pattern RANGE = Pattern.compile("\\(([^)]*)\\)\\(([^)]*)\\)(\\([^)]*\\))?");
	/**
	 * A sign is required, so "-24 hours" and "+1 week" are relative, but "24 hours" is a plain
	 * bound. The unit may be singular or plural.
	 */
	private static final Pattern RELATIVE = Pattern.compile("([+-]\\d+)\\s*(minute|hour|day|week|month|year)s?");

	public IMFieldManager(String fieldsTable, String typesTable)
	{
		this(fieldsTable, typesTable, new String[] { IMEnvBase.getEnv("STUDYTBL") });
	}

	protected IMFieldManager(String fieldsTable, String typesTable, String[] tables)
	{
		super(fieldsTable, typesTable, tables);
	}

	public String getDbName(String colid)
	{
		return describe(colid, "DBNAME");
	}

	public String getDicomTag(String colid)
	{
		return describe(colid, "DICOMTAG");
	}

	/**
	 * @return the alternatives of a pattern, without its negation
	 */
	private static String[] alternatives(String pattern)
	{
		// The negation applies to the whole pattern; a '!' inside an alternative is plain text. An
		// empty middle alternative, as in "a;;b", matches every value.
		return (pattern.startsWith("!") ? pattern.substring(1) : pattern).split(";");
	}

	/**
	 * @return the bound of a range as the field holds it: a relative bound is taken from now
	 */
	private String bound(String colid, String bound)
	{
		Matcher m = RELATIVE.matcher(bound.trim());
		// A bound that is not relative is used as given, trimmed.
		if (!m.matches())
			return bound.trim();
		LocalDateTime now = LocalDateTime.now();
		long n = Long.parseLong(m.group(1).replace("+", ""));
		LocalDateTime when;
		switch (m.group(2)) {
		case "minute": when = now.plusMinutes(n); break;
		case "hour": when = now.plusHours(n); break;
		case "day": when = now.plusDays(n); break;
		case "week": when = now.plusWeeks(n); break;
		case "month": when = now.plusMonths(n); break;
		default: when = now.plusYears(n);
		}
		// The date takes the field's format, so that text comparison with stored values orders
		// correctly. For example, "-7 days" on a DA field gives the date a week ago; on other
		// fields it also gives the time of day.
		return when.format(DateTimeFormatter.ofPattern("DA".equals(describe(colid, "TYPE")) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss"));
	}

	/**
	 * @return the text of an exact alternative, or null if it is none
	 */
	private static String exact(String alternative)
	{
		if (alternative.startsWith("~"))
			return alternative.substring(1);
		if (alternative.length() >= 2 && alternative.startsWith("\"") && alternative.endsWith("\""))
			return alternative.substring(1, alternative.length() - 1);
		return null;
	}

	/**
	 * @param caseSensitive whether letters must match in case
	 * @return true if the value matches the field's filter pattern
	 */
	public boolean isMatching(String colid, String pattern, String value, boolean caseSensitive)
	{
		if (pattern == null || pattern.length() == 0)
			return true;
		boolean matches = false;
		// A missing value compares as empty text. Without caseSensitive both sides are lowercased,
		// so "~ABC" matches "abc".
		String v = value == null ? "" : caseSensitive ? value : value.toLowerCase();
		for (String alternative : alternatives(caseSensitive ? pattern : pattern.toLowerCase())) {
			Matcher range = RANGE.matcher(alternative);
			// The range must match the whole alternative, so "(a)(b)" is a range while "~(a)(b)"
			// is exact text.
			String exact = exact(alternative);
			if (range.matches()) {
				String from = bound(colid, range.group(1)), to = bound(colid, range.group(2));
				// An empty bound leaves that side open, so "()()" matches every value.
				matches |= (from.length() == 0 || compare(colid, v, from) >= 0) && (to.length() == 0 || compare(colid, v, to) <= 0);
			} else if (exact != null) {
				matches |= v.equals(exact);
			} else {
				// The alternative is quoted, with only '*' and '?' opened up as ".*" and "."; the
				// trailing ".*" makes it a prefix match. For example, "ab*d" matches "abxd" and
				// "abxdz".
				matches |= v.matches(Pattern.quote(alternative).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q") + ".*");
			}
		}
		// A leading '!' inverts the combined result of all alternatives.
		return matches != pattern.startsWith("!");
	}

	private int compare(String colid, String a, String b)
	{
		// Values compare as numbers only when both parse; otherwise text order applies, where "10"
		// sorts before "9".
		if (sortsAsNumber(colid)) {
			try {
				return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
			} catch (NumberFormatException e) {
			}
		}
		return a.compareTo(b);
	}

	/**
	 * @param inTable the fields of the table
	 * @param args receives the values of the condition's parameters
	 * @return the SQL condition of the filters of the table's fields that have a column, " and (...)" each
	 */
	private String createFilterCondition(Properties filters, Set<String> inTable, List<String> args)
	{
		StringBuilder where = new StringBuilder();
		for (String colid : filters.stringPropertyNames()) {
			String column = getDbName(colid), pattern = filters.getProperty(colid);
			// Fields without a column or not in this table, and empty patterns, add no condition.
			if (column == null || !inTable.contains(colid) || pattern.length() == 0)
				continue;
			List<String> conditions = new ArrayList<String>();
			// Unlike isMatching, this does not lowercase the pattern; case is left to the
			// database's comparison.
			for (String alternative : alternatives(pattern)) {
				Matcher range = RANGE.matcher(alternative);
				String exact = exact(alternative);
				if (range.matches()) {
					String from = bound(colid, range.group(1)), to = bound(colid, range.group(2));
					List<String> parts = new ArrayList<String>();
					// args grows in the same order as the '?' marks are placed, across all fields,
					// so the binding in readRows and countRows lines up.
					if (from.length() > 0) {
						parts.add(column + ">=?");
						args.add(from);
					}
					if (to.length() > 0) {
						parts.add(column + "<=?");
						args.add(to);
					}
					// A range open on both sides becomes 1=1, which every row meets.
					conditions.add(parts.isEmpty() ? "1=1" : String.join(" and ", parts));
				} else if (exact != null) {
					conditions.add(column + "=?");
					args.add(exact);
				} else {
					conditions.add(column + " like ?");
					// The backslash is escaped first, so the escapes added for '%' and '_' stay
					// single. Then '*' and '?' become '%' and '_', and the trailing '%' makes it a
					// prefix match. For example, "a_b*" becomes a\_b%%.
					args.add(alternative.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace('*', '%').replace('?', '_') + "%");
				}
			}
			where.append(" and ").append(pattern.startsWith("!") ? "not " : "").append("(").append(String.join(" or ", conditions)).append(")");
		}
		return where.toString();
	}

	/**
	 * Reads rows of a table: its fields that have a column, the rows matching the filters, in the order of the sorts.
	 *
	 * @param limit the SQL limit of the rows ("" for all)
	 * @return the rows, each the values of its fields by field ID (a NULL value is missing)
	 */
	List<Properties> readRows(String table, String[] fields, Properties filters, String[] sorts, String limit) throws SQLException
	{
		List<String> args = new ArrayList<String>();
		List<String> colids = new ArrayList<String>();
		Set<String> inTable = getColidSet(table);
		// The constant 1 gives the select a column even when no field qualifies, so the fields'
		// values start at column 2.
		StringBuilder columns = new StringBuilder("1");
		for (String field : fields) {
			if (getDbName(field) != null && inTable.contains(field)) {
				colids.add(field);
				columns.append(", ").append(getDbName(field));
			}
		}
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select " + columns + " from " + table + " where 1=1"
				+ createFilterCondition(filters, inTable, args) + createOrder(sorts, inTable) + limit)) {
			for (int i = 0; i < args.size(); i++)
				ps.setString(i + 1, args.get(i));
			List<Properties> rows = new ArrayList<Properties>();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Properties row = new Properties();
					for (int i = 0; i < colids.size(); i++)
						if (rs.getString(i + 2) != null)
							row.setProperty(colids.get(i), rs.getString(i + 2));
					rows.add(row);
				}
			}
			return rows;
		}
	}

	/**
	 * @return the number of rows of the table matching the filters
	 */
	int countRows(String table, Properties filters) throws SQLException
	{
		List<String> args = new ArrayList<String>();
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select count(*) from " + table + " where 1=1"
				+ createFilterCondition(filters, getColidSet(table), args))) {
			for (int i = 0; i < args.size(); i++)
				ps.setString(i + 1, args.get(i));
			try (ResultSet rs = ps.executeQuery()) {
				// count(*) always returns exactly one row.
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	/**
	 * @param sorts "a_&lt;field&gt;" (ascending) or "d_&lt;field&gt;" (descending) each
	 * @param inTable the fields of the table
	 * @return the SQL order of the sorts of the table's fields that have a column, or ""
	 */
	private String createOrder(String[] sorts, Set<String> inTable)
	{
		List<String> order = new ArrayList<String>();
		if (sorts != null)
			for (String sort : sorts)
				if (sort.length() > 2 && getDbName(sort.substring(2)) != null && inTable.contains(sort.substring(2)))
					order.add(getDbName(sort.substring(2)) + (sort.startsWith("d_") ? " desc" : " asc"));
		return order.isEmpty() ? "" : " order by " + String.join(", ", order);
	}
}
