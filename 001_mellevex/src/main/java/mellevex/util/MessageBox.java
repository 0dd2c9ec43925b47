/*
 * Builds a one-column HTML table for a page: an encoded title row, a message row and a centered
 * row of buttons in the order they were added. Callers set the message and add buttons before
 * print or getPrintable, which render the state at that moment.
 */
package mellevex.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspWriter;

/**
 * A message window of a page: a title, a message (HTML) and buttons.
 */
public class MessageBox
{
	private final String m_title;
	private final String m_width;
	private String m_message = "";
	private final List<Button> m_buttons = new ArrayList<Button>();

	public MessageBox(String title, String width)
	{
		m_title = title;
		m_width = width;
	}

	public void setMessage(String msg)
	{
		m_message = msg;
	}

	public void addButton(Button button)
	{
		m_buttons.add(button);
	}

	public void print(JspWriter out) throws IOException
	{
		out.println(getPrintable());
	}

	/**
	 * @return the box's HTML
	 */
	public String getPrintable()
	{
		StringBuilder sb = new StringBuilder("<table class=messageBox width=\"" + m_width + "\" border=1><tr><th>" + Helper.htmlEncode(m_title) + "</th></tr>\n");
		// m_message is inserted as is, so it must already be HTML; only the title is encoded.
		sb.append("<tr><td>" + m_message + "</td></tr><tr><td align=center>\n");
		for (Button button : m_buttons)
			sb.append(button.toHtml()).append('\n');
		return sb.append("</td></tr></table>").toString();
	}
}
