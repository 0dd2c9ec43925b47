package mellevex.util;

/**
 * HTML pieces for pages that use JavaScript.
 */
public class JSHelper
{
	/**
	 * @param textKey the message key of the button's text
	 * @param titleKey the message key of the button's tooltip
	 * @param bInJsString the HTML is escaped to stand in a single-quoted JavaScript string
	 * @return the HTML of a button with localized text and tooltip
	 */
	public static String getJsLocalizedButton(String textKey, String titleKey, boolean bInJsString)
	{
		String html = "<span class=\"Button\" title=\""
				+ Helper.htmlEncode(LocalizedMessage.getSimpleMessage(titleKey), false, false) + "\">"
				+ Helper.htmlEncode(LocalizedMessage.getSimpleMessage(textKey), false, false) + "</span>";
		return bInJsString ? html.replace("\\", "\\\\").replace("'", "\\'") : html;
	}
}
