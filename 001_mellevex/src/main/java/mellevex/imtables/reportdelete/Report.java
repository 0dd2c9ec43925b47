package mellevex.imtables.reportdelete;

import java.util.Properties;

/**
 * A report of a study as the list of reports to delete shows it, in the order the study's parsed report gives.
 */
public class Report implements Comparable<Report>
{
	final int order;
	public final ReportType type;
	/** the values of the list's fields */
	public final Properties values = new Properties();

	/**
	 * @param parsed the report's values as the parsed report holds them
	 */
	public Report(String study, int order, ReportType type, Properties parsed)
	{
		this.order = order;
		this.type = type;
		values.setProperty(Field.ID.colid, study + "/" + order);
		values.setProperty(Field.TYPE.colid, type.name());
		for (Field field : Field.values())
			if (field.key != null && parsed.getProperty(field.key) != null)
				values.setProperty(field.colid, parsed.getProperty(field.key));
	}

	@Override
	public int compareTo(Report other)
	{
		return Integer.compare(order, other.order);
	}
}
