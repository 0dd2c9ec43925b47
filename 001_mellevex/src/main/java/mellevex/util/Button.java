package mellevex.util;

/**
 * A button of a page that leads to a URL; its caption and title are message keys.
 */
public class Button
{
	final String m_action;
	final String m_textKey;
	final String m_altKey;

	public Button(String url, String textKey, String altKey)
	{
		m_action = url;
		m_textKey = textKey;
		m_altKey = altKey;
	}

	/**
	 * @return the button's HTML
	 */
	String toHtml()
	{
		return "<input type=button value=\"" + Helper.htmlEncode(LocalizedMessage.getSimpleMessage(m_textKey)) + "\" title=\""
				+ Helper.htmlEncode(LocalizedMessage.getSimpleMessage(m_altKey)) + "\" onclick=\"" + Helper.htmlEncode(onclick()) + "\">";
	}

	/**
	 * @return the script the button runs
	 */
	String onclick()
	{
		return m_action.startsWith("javascript:") ? m_action.substring("javascript:".length()) : "location.href='" + m_action.replace("'", "\\'") + "';";
	}
}
