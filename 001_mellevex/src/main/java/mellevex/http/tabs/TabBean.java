package mellevex.http.tabs;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;

import java.io.IOException;
import java.util.Arrays;

/**
 * The tabs of a page and the style sheet they and the other page elements use.
 */
public class TabBean
{
	public TabBean()
	{
	}

	/**
	 * @return true if the configuration of this device holds the licence (its number among its Licenses)
	 */
	public static boolean hasLicense(int license)
	{
		try {
			return Arrays.asList(DotcomConfig.selfDevice().getLicenses()).contains(String.valueOf(license));
		} catch (IMException e) {
			return false;
		}
	}

	/**
	 * Writes the pages' style block to the session's output, once per session.
	 */
	public static void writeStyleOnly(IMSession session) throws IOException
	{
		if (session.isStyleWritten)
			return;
		session.out.println("<style type=\"text/css\">");
		session.out.println("body { font-family: Arial, Helvetica, sans-serif; font-size: 10pt; }");
		session.out.println(".BgLight { background-color: #f4f4f4; }");
		session.out.println(".BgShadow { background-color: #c8c8c8; }");
		session.out.println(".FieldBlock { background-color: #e4e4e4; padding: 2px; }");
		session.out.println(".note { font-size: 8pt; color: #606060; }");
		session.out.println("</style>");
		session.isStyleWritten = true;
	}
}
