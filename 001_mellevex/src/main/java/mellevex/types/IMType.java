package mellevex.types;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The base of the field types: how a field's value is read and written.
 */
public class IMType
{
	/**
	 * @return the value of the column colid of the current row, as a String (null for SQL NULL)
	 */
	public static String getValueFromRS(ResultSet rs, String colid) throws SQLException
	{
		return rs.getString(colid);
	}
}
