package mellevex.imtables;

import mellevex.tables.Result;

import java.util.Properties;
import java.util.function.Function;

/**
 * Orders the current rows of two results by the sorts of a list ("a_&lt;field&gt;" ascending, "d_&lt;field&gt;"
 * descending): a field of a number type compares as a number, any other as text; a missing value comes first.
 */
public class IMResultComparator
{
	private final String[] m_sortFields;
	private final IMBaseFieldManager m_fieldManager;
	private final StringBuilder m_debug = new StringBuilder();

	public IMResultComparator(String[] sortFields, IMBaseFieldManager fieldManager)
	{
		m_sortFields = sortFields == null ? new String[0] : sortFields;
		m_fieldManager = fieldManager;
	}

	/**
	 * @return below 0 if r1's row comes first, above 0 if r2's, 0 if they sort alike
	 */
	public int compare(Result r1, Result r2)
	{
		return compare(r1::getValue, r2::getValue);
	}

	/**
	 * Compares two rows given as the values of their fields.
	 */
	int compare(Properties r1, Properties r2)
	{
		return compare(r1::getProperty, r2::getProperty);
	}

	private int compare(Function<String, String> r1, Function<String, String> r2)
	{
		for (String sort : m_sortFields) {
			String field = sort.substring(2);
			String v1 = r1.apply(field), v2 = r2.apply(field);
			int result;
			if (v1 == null || v2 == null)
				result = v1 == null ? (v2 == null ? 0 : -1) : 1;
			else if (m_fieldManager.sortsAsNumber(field))
				result = Double.compare(number(v1), number(v2));
			else
				result = v1.compareToIgnoreCase(v2);
			if (sort.startsWith("d_"))
				result = -result;
			m_debug.setLength(0);
			m_debug.append(sort).append(": [").append(v1).append("] <=> [").append(v2).append("] = ").append(result);
			if (result != 0)
				return result;
		}
		return 0;
	}

	private static double number(String value)
	{
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return Double.NEGATIVE_INFINITY;
		}
	}

	/**
	 * @return how the last comparison came out
	 */
	public String getDebug()
	{
		return m_debug.toString();
	}
}
