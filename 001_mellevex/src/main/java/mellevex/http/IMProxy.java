package mellevex.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

/**
 * Opens the HTTP connections of this device to other devices, directly or through an HTTP proxy.
 */
public class IMProxy
{
	/**
	 * @return the URL of path on host:port reached by scheme ("http" or "https")
	 */
	public static URL createURL(String scheme, String host, int port, String path)
	{
		try {
			return new URL(scheme, host, port, path);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Opens a connection to url, not yet connected.
	 *
	 * @param target the HTTP proxy ("host:port") the connection goes through, or null for a direct connection
	 * @param props the request headers to send, or null for none
	 */
	public static URLConnection openConnection(URL url, String target, Properties props) throws IOException
	{
		URLConnection con;
		if (target == null) {
			con = url.openConnection();
		} else {
			int colon = target.lastIndexOf(':');
			InetSocketAddress proxy = new InetSocketAddress(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
			con = url.openConnection(new Proxy(Proxy.Type.HTTP, proxy));
		}
		if (props != null) {
			for (String name : props.stringPropertyNames())
				con.setRequestProperty(name, props.getProperty(name));
		}
		return con;
	}
}
