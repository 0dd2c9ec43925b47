package mellevex.util;

import mellevex.imsession.IMSession;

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
	 * @return the HTML of an image of the page's images
	 */
	public static String getJsImage(IMSession session, String image, int width, int height, String attributes)
	{
		return "<img src=\"/images/" + image + ".gif\" width=" + width + " height=" + height + " border=0" + attributes + ">";
	}

	/**
	 * @return the HTML of a button whose caption is the message of the key
	 */
	public static String getJsButton(IMSession session, String textKey, String attributes)
	{
		return "<input type=button value=\"" + Helper.htmlEncode(LocalizedMessage.getSimpleMessage(textKey)) + "\"" + attributes + ">";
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
