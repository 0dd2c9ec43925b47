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
		out.println("<table class=messageBox width=\"" + m_width + "\" border=1><tr><th>" + Helper.htmlEncode(m_title) + "</th></tr>");
		out.println("<tr><td>" + m_message + "</td></tr><tr><td align=center>");
		for (Button button : m_buttons)
			out.println(button.toHtml());
		out.println("</td></tr></table>");
	}
}
