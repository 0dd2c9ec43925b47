package mellevex.types;

import mellevex.exception.IMException;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.enumeration.IMTypesi;
import mellevex.types.string.IMTypePN;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * The base of the field types: how a field's value is read, shown and taken from a form's input.
 */
public class IMType
{
	private static final Map<String, IMType> TYPES = new HashMap<String, IMType>();
	static {
		TYPES.put("", new IMType());
		TYPES.put("si", new IMTypesi());
		TYPES.put("PN", new IMTypePN());
		TYPES.put("DA", new IMTypeDA_TM(IMTypeDA_TM.DATE));
		TYPES.put("TM", new IMTypeDA_TM(IMTypeDA_TM.TIME));
		TYPES.put("DA_TM", new IMTypeDA_TM(IMTypeDA_TM.DATE | IMTypeDA_TM.TIME));
	}

	/**
	 * @return the value of the column colid of the current row, as a String (null for SQL NULL)
	 */
	public static String getValueFromRS(ResultSet rs, String colid) throws SQLException
	{
		return rs.getString(colid);
	}

	/**
	 * @return the type of the name ("" the plain text, "si", "PN", "DA", "TM", "DA_TM"), or null if there is none of that name
	 */
	public static IMType getTypeFor(String type)
	{
		return TYPES.get(type);
	}

	/**
	 * @param props the parts of a form's input of the type
	 * @return the value as the type stores it
	 * @throws IMException if the parts do not make a value of the type
	 */
	public String convertInput(Properties props) throws IMException
	{
		throw new IMException("The type " + getClass().getSimpleName() + " takes no input");
	}

	/**
	 * @return the value of the field in the posted form as it is, or null if the form has no such field
	 */
	public String convertInputField(HttpServletRequest request, String name) throws IMException
	{
		return request.getParameter(name);
	}
}
