package mellevex.types.date;

import mellevex.exception.IMException;
import mellevex.types.IMType;

import java.util.Properties;

/**
 * A date, a time, or both. A form's input of a date has the parts year, month and day (stored yyyyMMdd), of a
 * time hour, minute and optionally second (stored HHmm[ss]).
 */
public class IMTypeDA_TM extends IMType
{
	public static final int DATE = 1;
	public static final int TIME = 2;

	private final int m_parts;

	/**
	 * @param parts DATE, TIME or both
	 */
	public IMTypeDA_TM(int parts)
	{
		m_parts = parts;
	}

	@Override
	public String convertInput(Properties props) throws IMException
	{
		try {
			StringBuilder value = new StringBuilder();
			if ((m_parts & DATE) != 0)
				value.append(String.format("%04d%02d%02d", Integer.parseInt(props.getProperty("year")),
						Integer.parseInt(props.getProperty("month")), Integer.parseInt(props.getProperty("day"))));
			if ((m_parts & TIME) != 0) {
				value.append(String.format("%02d%02d", Integer.parseInt(props.getProperty("hour")), Integer.parseInt(props.getProperty("minute"))));
				if (props.getProperty("second") != null)
					value.append(String.format("%02d", Integer.parseInt(props.getProperty("second"))));
			}
			return value.toString();
		} catch (NumberFormatException e) {
			throw new IMException("Not a date or time: " + props);
		}
	}

	/**
	 * @return the date and the time for display, separated by a space
	 */
	public String displayTextFromTypes(String date, String time)
	{
		return (date == null ? "" : date) + (time == null || time.length() == 0 ? "" : " " + time);
	}
}
