/*
 * Drives sign-on and sign-off through the HTTP pages of the child device and of the parent,
 * sending the client address in X-Forwarded-For. request() returns either the session id taken
 * from a Set-Cookie header or the page body. Tests detect the login form by its reg_user field and
 * a signed-on page by its "Signed on as" text. Setup registers one user with rights O in both
 * devices' Access tables. A last test checks that IMProperties rec files and context file names
 * round-trip.
 */
package mellevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Signing on and off through the pages, as a browser at another address would (devices see the address in
 * X-Forwarded-For; requests from the loopback address itself run as the system user).
 */
public class SessionTest
{
	/**
	 * Marks the login form in a page body: any page that contains it counts as not signed on.
	 */
	private static final String FORM = "name=\"reg_user\"";

	@BeforeClass
	public static void devices() throws Exception
	{
		Devices.start();
		// The same user goes on both devices because one test signs on at the parent.
		Devices.sql(IMEnvBase.getEnv("DB_NAME"), "REPLACE INTO Access (ID, NAME, RIGHTS) VALUES ('alice', 'Alice', 'O')");
		Devices.sql("mellevex_test1", "REPLACE INTO Access (ID, NAME, RIGHTS) VALUES ('alice', 'Alice', 'O')");
	}

	/** @return the answer's body, or its session cookie for a sign-on */
	static String request(int port, String path, String ip, String cookie, String form) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		// Redirects are not followed, so the Set-Cookie of a sign-on answer is read from the first
		// response.
		con.setInstanceFollowRedirects(false);
		con.setRequestProperty("X-Forwarded-For", ip);
		if (cookie != null)
			con.setRequestProperty("Cookie", "sessionid=" + cookie);
		if (form != null) {
			con.setDoOutput(true);
			try (OutputStream os = con.getOutputStream()) {
				os.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Reading a header sends the request. A session cookie takes precedence over the body, so
		// a header of sessionid=abc; Path=/ yields abc.
		String setCookie = con.getHeaderField("Set-Cookie");
		if (setCookie != null && setCookie.startsWith("sessionid="))
			return setCookie.substring("sessionid=".length()).split(";")[0];
		// Statuses of 400 and up are read from the error stream, because getInputStream throws for
		// them.
		try (InputStream is = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String page(String ip, String cookie) throws Exception
	{
		return request(Integer.parseInt(IMEnvBase.getEnv("HTTP_PORT")), "/cases/index.jsp", ip, cookie, null);
	}

	private static String signOn(int port, String ip, String user) throws Exception
	{
		return request(port, "/signon.jsp", ip, null, "reg_user=" + user);
	}

	@Test
	public void signOnAndOff() throws Exception
	{
		int port = Integer.parseInt(IMEnvBase.getEnv("HTTP_PORT"));
		// Without a cookie the page shows the form, and so do a sign-on of an unregistered user
		// and a reg_user name given in the query string.
		assertTrue(page("198.51.100.7", null).contains(FORM));
		assertTrue(request(port, "/signon.jsp", "198.51.100.7", null, "reg_user=mallory").contains(FORM));
		assertTrue(request(port, "/cases/index.jsp?reg_user=%40support", "198.51.100.7", null, null).contains(FORM));

		String first = signOn(port, "198.51.100.7", "alice");
		assertTrue(page("198.51.100.7", first).contains("Signed on as alice"));
		// Asking for the page twice shows that the session lasts beyond one request.
		assertTrue(page("198.51.100.7", first).contains("Signed on as alice"));

		String second = signOn(port, "198.51.100.8", "alice");
		// A second sign-on of the same user from another address ends the first session on this
		// device.
		assertTrue("one login per user", page("198.51.100.7", first).contains(FORM));
		assertTrue(page("198.51.100.8", second).contains("Signed on as alice"));

		request(port, "/signoff.jsp", "198.51.100.8", second, null);
		assertTrue(page("198.51.100.8", second).contains(FORM));
	}

	@Test
	public void severalLoginsOfAUserWhereSelfRecAllowsThem() throws Exception
	{
		// On the parent, the first session stays valid after the same user signs on again from
		// elsewhere.
		String first = signOn(Devices.PARENT_PORT, "198.51.100.7", "alice");
		signOn(Devices.PARENT_PORT, "198.51.100.8", "alice");
		assertTrue(request(Devices.PARENT_PORT, "/cases/index.jsp", "198.51.100.7", first, null).contains("Signed on as alice"));
	}

	@Test
	public void aSessionOfADeviceOutsideTheTreeGetsTheLoginForm() throws Exception
	{
		// The session id abc_devX is accepted neither by the child nor by the parent.
		assertTrue("on the child", page("198.51.100.7", "abc_devX").contains(FORM));
		assertTrue("on the top", request(Devices.PARENT_PORT, "/cases/index.jsp", "198.51.100.7", "abc_devX", null).contains(FORM));
	}

	@Test
	public void loopbackRequestRunsAsSystem() throws Exception
	{
		assertTrue(page("127.0.0.1", null).contains("Signed on as system"));
	}

	@Test
	public void aForwardedLoopbackAddressFromAnotherPeerGetsTheLoginForm() throws Exception
	{
		try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), Integer.parseInt(IMEnvBase.getEnv("HTTP_PORT")),
				InetAddress.getByName("127.0.0.2"), 0)) {
			// HTTP/1.0 lets the server close the connection after answering, which ends
			// readAllBytes.
			s.getOutputStream().write("GET /cases/index.jsp HTTP/1.0\r\nX-Forwarded-For: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			assertTrue(new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains(FORM));
		}
	}

	@Test
	public void savedValuesAndContextsKeepTheirTextAndFolder() throws Exception
	{
		File file = new File(IMEnvBase.getEnv("LOGIN_TMP"), "roundtrip.rec");
		IMProperties saved = new IMProperties();
		// Backslashes must survive the write and the read unchanged.
		saved.setProperty("dir", "C:\\new\\tmp\\");
		// A multi-valued entry reads back as one property with its values joined by newlines.
		saved.setValues("lines", new String[] { "a", "b" });
		saved.recWrite(file.getPath());
		IMProperties read = new IMProperties();
		read.recRead(file.getPath());
		assertEquals("C:\\new\\tmp\\", read.getProperty("dir"));
		assertEquals("a\nb", read.getProperty("lines"));
		// getContextFileName("../roundtrip") must resolve into the same folder, LOGIN_TMP, as the
		// rec file just written.
		assertEquals(file.getParentFile().getCanonicalFile(), new File(new IMRequest().getContextFileName("../roundtrip")).getCanonicalFile().getParentFile());
	}
}
