package mellevex.http;

import mellevex.util.Helper;
import mellevex.util.MultipartRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * An HTTP request to a page of another device: a POST of a body (a GET when there is none), with the given request
 * headers; the answer's headers are handed back in a Properties given by the caller.
 */
public class IMRemoteHttpCommand
{
	private final URL m_url;

	public IMRemoteHttpCommand(String protocol, String host, int port, String path)
	{
		m_url = IMProxy.createURL(protocol, host, port, path);
	}

	/**
	 * @param body the form-encoded body to post, or null for a GET
	 * @param postRequest the request headers (e.g. cookie, IMRegID)
	 * @param header receives the header fields of the answer, or null
	 * @return the text of the answer, or null on failure
	 */
	public String call(byte[] body, Properties postRequest, Properties header)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!getToStream(out, body, postRequest, header))
			return null;
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Posts a multipart/form-data request.
	 *
	 * @return the text of the answer, or null on failure
	 */
	public String call(MultipartRequest body, Properties postRequest, Properties header)
	{
		String boundary = "IMBoundary" + Long.toHexString(System.nanoTime());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ByteArrayOutputStream parts = new ByteArrayOutputStream();
			body.writeTo(parts, boundary);
			HttpURLConnection con = send(parts.toByteArray(), "multipart/form-data; boundary=" + boundary, postRequest);
			if (!receive(con, out, header))
				return null;
		} catch (IOException e) {
			Helper.ERRORLOG("IMRemoteHttpCommand", m_url + ": " + Helper.throwable2String(e));
			return null;
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Copies the body of the answer to out (which stays open).
	 *
	 * @return true if the device answered with success (2xx) and the body was copied
	 */
	public boolean getToStream(OutputStream out, byte[] body, Properties postRequest, Properties header)
	{
		try {
			return receive(send(body, "application/x-www-form-urlencoded", postRequest), out, header);
		} catch (IOException e) {
			Helper.ERRORLOG("IMRemoteHttpCommand", m_url + ": " + Helper.throwable2String(e));
			return false;
		}
	}

	private HttpURLConnection send(byte[] body, String contentType, Properties postRequest) throws IOException
	{
		HttpURLConnection con = (HttpURLConnection) IMProxy.openConnection(m_url, null, postRequest);
		if (body != null) {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			if (con.getRequestProperty("Content-Type") == null)
				con.setRequestProperty("Content-Type", contentType);
			try (OutputStream os = con.getOutputStream()) {
				os.write(body);
			}
		}
		return con;
	}

	private boolean receive(HttpURLConnection con, OutputStream out, Properties header) throws IOException
	{
		int code = con.getResponseCode();
		if (header != null) {
			String key;
			for (int i = 1; (key = con.getHeaderFieldKey(i)) != null; i++)
				header.setProperty(key, con.getHeaderField(i));
		}
		if (code / 100 != 2) {
			Helper.ERRORLOG("IMRemoteHttpCommand", m_url + " answered " + code + " " + con.getResponseMessage());
			con.disconnect();
			return false;
		}
		try (InputStream is = con.getInputStream()) {
			is.transferTo(out);
		}
		out.flush();
		return true;
	}
}
