package mellevex.jsputil;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

/**
 * The sign-on page, written when a page needs a signed-on user.
 */
public class LogForm
{
	/**
	 * Writes the sign-on page: msg and a form posting reg_user and reg_password to the sign-on page.
	 *
	 * @param dest the page to go to once signed on, or null
	 */
	public static void writeLogForm(IMSession session, String msg, String dest) throws IOException
	{
		JspWriter out = session.out;
		out.println("<html><head><title>Sign on</title></head><body>");
		out.println("<p>" + msg + "</p>");
		out.println("<form method=\"post\" action=\"/signon.jsp\">");
		out.println("<input type=\"hidden\" name=\"dest\" value=\"" + (dest == null ? "" : Helper.htmlEncode(dest, false, false)) + "\">");
		out.println("<table>");
		out.println("<tr><td>User</td><td><input type=\"text\" name=\"reg_user\"></td></tr>");
		out.println("<tr><td>Password</td><td><input type=\"password\" name=\"reg_password\"></td></tr>");
		out.println("<tr><td></td><td><input type=\"submit\" value=\"Sign on\"></td></tr>");
		out.println("</table>");
		out.println("</form></body></html>");
	}
}
