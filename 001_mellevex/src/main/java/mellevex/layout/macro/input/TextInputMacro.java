package mellevex.layout.macro.input;

import mellevex.layout.ChildlessLayoutPart;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * A field of a layout (properties table, field and label): its value, or when the layout is edited and the field can
 * be, a text input for it named as the data source says; "hidden" makes it a hidden input.
 */
public class TextInputMacro extends ChildlessLayoutPart
{
	private static final Map<String, Object> VALIDPROPS = new HashMap<String, Object>();
	static {
		for (String name : new String[] { "id", "styleClass", "table", "field", "label", "rows", "hidden" })
			VALIDPROPS.put(name, "");
	}

	public TextInputMacro(LayoutPart parent)
	{
		super(parent, VALIDPROPS);
	}

	/**
	 * @return the MD5 checksum of the text (hex), which ties the HTML version of a text to the text
	 */
	public static String createChecksum(String text)
	{
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8))));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getNonXmlEditingHtml(String headTag, OperatingMode mode, LayoutDataSource ds, String iframeTag)
	{
		FieldPointer field = new FieldPointer(getProperty("table"), getProperty("field"));
		String value = ds.getValue(field);
		boolean editing = mode.isEditing() && ds.isEditable(field);
		if ("true".equals(getProperty("hidden")))
			return editing && value != null ? "<input type=hidden name='" + ds.getFormInputName(field) + "' value=\"" + Helper.htmlEncode(value) + "\">\n" : "";
		StringBuilder sb = new StringBuilder("<div class='" + getProperty("styleClass", "field") + "'><span class=label>")
				.append(Helper.htmlEncode(getProperty("label", ""))).append("</span> ");
		if (editing)
			sb.append("<textarea name='").append(ds.getFormInputName(field)).append("' rows=").append(getProperty("rows", "1")).append('>')
					.append(value == null ? "" : Helper.htmlEncode(value)).append("</textarea>");
		else
			sb.append("<span class=value>").append(value == null ? "" : Helper.htmlEncode(value, false, true)).append("</span>");
		return sb.append("</div>\n").toString();
	}
}
