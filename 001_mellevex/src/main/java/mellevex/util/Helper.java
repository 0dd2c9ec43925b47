package mellevex.util;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

/**
 * Static helpers of the device: logging to the console, encodings (URL, HTML, SQL), date/time strings in the
 * database's format, text files and folders.
 */
public class Helper
{
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * AtomicLong gives distinct numbers to concurrent callers. The first call returns 1.
	 */
	private static final AtomicLong s_counter = new AtomicLong();
	private static final Pattern UNICODE_ESCAPE = Pattern.compile("\\\\u(\\p{XDigit}{4})");

	/**
	 * @return the stack trace of t as text
	 */
	public static String throwable2String(Throwable t)
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * @return o as text: the stack trace of a Throwable, the elements of an array, else String.valueOf(o)
	 */
	public static String toString(Object o)
	{
		if (o instanceof Throwable)
			return throwable2String((Throwable) o);
		if (o instanceof Object[])
			return Arrays.deepToString((Object[]) o);
		return String.valueOf(o);
	}

	public static void ERRORLOG(String where, String msg)
	{
		System.err.println(getTimeDate() + " ERROR " + where + ": " + msg);
	}

	public static void ERRORLOG(String msg)
	{
		System.err.println(getTimeDate() + " ERROR " + msg);
	}

	public static void INFOLOG(String msg)
	{
		System.err.println(getTimeDate() + " INFO " + msg);
	}

	/**
	 * Logs the stack of the calling thread.
	 */
	public static void debugTrace()
	{
		// The trace starts at debugTrace itself, followed by its caller.
		DEBUG(throwable2String(new Throwable("trace")));
	}

	public static void DEBUG(String where, String msg)
	{
		System.err.println(getTimeDate() + " DEBUG " + where + ": " + msg);
	}

	public static void DEBUG(String msg)
	{
		System.err.println(getTimeDate() + " DEBUG " + msg);
	}

	/**
	 * Logs an exception that the caller does not handle further.
	 */
	public static void defaultCatch(Throwable t)
	{
		ERRORLOG(throwable2String(t));
	}

	/**
	 * @return a number that grows by one on each call
	 */
	public static long getCounter()
	{
		return s_counter.incrementAndGet();
	}

	public static String URLEncode(String s)
	{
		// Form encoding: a space becomes '+', and non-ASCII characters become their UTF-8 bytes as
		// %XX.
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	public static String URLEncodeUTF8(String s)
	{
		return URLEncode(s);
	}

	public static String URLDecode(String s)
	{
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/**
	 * @param encoding the charset of the encoded bytes
	 */
	public static String URLDecode(String s, String encoding)
	{
		// Charset.forName throws for an unknown or unsupported charset name.
		return URLDecoder.decode(s, Charset.forName(encoding));
	}

	public static String URLDecodeUTF8(String s)
	{
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/**
	 * @return the properties as lines "key=value", sorted by key
	 */
	public static String props2String(Properties props)
	{
		StringBuilder sb = new StringBuilder();
		for (String key : new TreeSet<String>(props.stringPropertyNames()))
			sb.append(key).append('=').append(props.getProperty(key)).append('\n');
		return sb.toString();
	}

	/**
	 * Splits s at each separator that stands outside a quoted part; the parts keep their quotes.
	 */
	public static String[] splitNotQuoted(String s, String separator, char quote)
	{
		List<String> parts = new ArrayList<String>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			// A quote character toggles the quoted state, and separators inside quotes do not
			// split. For example, "a,'b,c',d" split at "," with '\'' gives "a", "'b,c'", "d". An
			// unclosed quote leaves the rest unsplit.
			if (s.charAt(i) == quote)
				quoted = !quoted;
			else if (!quoted && s.startsWith(separator, i)) {
				parts.add(s.substring(start, i));
				start = i + separator.length();
				// Setting i to start-1 lets the loop's i++ land just past a separator longer than
				// one character.
				i = start - 1;
			}
		}
		// The last part is always added, so an empty s gives one empty part, and a trailing
		// separator gives an empty last part.
		parts.add(s.substring(start));
		return parts.toArray(new String[0]);
	}

	/**
	 * @return the Java package of a task folder: the last part of its path (e.g. ".../cases" gives "cases")
	 */
	public static String convertPathForJavaTask(String path)
	{
		return new File(path).getName();
	}

	/**
	 * Runs a program in the device's environment and waits for it.
	 */
	public static RunCommandResult runCommandEx(String[] cmd)
	{
		return runCommandEx(cmd, null);
	}

	/**
	 * Runs a program and waits for it.
	 *
	 * @param env "NAME=value" entries set over the device's environment, or null
	 */
	public static RunCommandResult runCommandEx(String[] cmd, String[] env)
	{
		ProcessBuilder pb = new ProcessBuilder(cmd);
		// The device's environment is laid over the inherited one, and the env entries override
		// both.
		pb.environment().putAll(IMEnvBase.getEnvironment());
		if (env != null) {
			for (String entry : env)
				pb.environment().put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
		}
		try {
			// Errors go to a file, so a program that writes much to its error stream cannot block
			// while its output is being read.
			File err = File.createTempFile("cmd", ".err");
			try {
				Process p = pb.redirectError(err).start();
				// Output is read to the end before waitFor, since waiting first could hang once
				// the output pipe is full.
				String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				int exitCode = p.waitFor();
				return new RunCommandResult(exitCode, output, new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8));
			} finally {
				err.delete();
			}
		} catch (IOException | InterruptedException e) {
			// A program that cannot be started, or an interrupted wait, gives exit code -1, empty
			// output and the stack trace as the error.
			return new RunCommandResult(-1, "", throwable2String(e));
		}
	}

	/**
	 * @return the output of the program (its errors are logged)
	 * @see #runCommandEx(String[], String[])
	 */
	public static String runCommand(String[] cmd, String[] env)
	{
		RunCommandResult result = runCommandEx(cmd, env);
		if (result.getExitCode() != 0)
			ERRORLOG("Helper.runCommand", Arrays.toString(cmd) + " exited with " + result.getExitCode() + ": " + result.getError());
		return result.getOutput();
	}

	public static String replace(String s, String from, String to)
	{
		return s.replace(from, to);
	}

	/**
	 * @param allowed the allowed characters; "a..z" stands for the range from a to z, e.g. "0..9." are digits and dots
	 * @return true if s holds no other characters than the allowed ones
	 */
	public static boolean containsOnly(String s, String allowed)
	{
		for (char c : s.toCharArray()) {
			boolean ok = false;
			for (int i = 0; i < allowed.length() && !ok; i++) {
				// A range is written as a character, "..", and a character, e.g. "0..9". Skipping
				// three characters moves past it, so "0..9." allows the digits and '.'. An empty s
				// always passes; an empty allowed rejects every character.
				if (allowed.startsWith("..", i + 1) && i + 3 < allowed.length()) {
					ok = allowed.charAt(i) <= c && c <= allowed.charAt(i + 3);
					i += 3;
				} else {
					ok = allowed.charAt(i) == c;
				}
			}
			if (!ok)
				return false;
		}
		return true;
	}

	/**
	 * @return "class.method" of the caller of the method calling this one
	 */
	public static String getCallerJsp()
	{
		// [0] is this method, [1] its caller, and [2] the caller's caller.
		StackTraceElement caller = new Throwable().getStackTrace()[2];
		return caller.getClassName() + "." + caller.getMethodName();
	}

	/**
	 * @return the local date and time as "yyyy-MM-dd HH:mm:ss"
	 */
	public static String getTimeDate()
	{
		// Uses the system's default time zone.
		return LocalDateTime.now().format(DATE_TIME);
	}

	/**
	 * @return the UTC date and time as "yyyy-MM-dd HH:mm:ss"
	 */
	public static String getTimeDateUTC()
	{
		return LocalDateTime.now(ZoneOffset.UTC).format(DATE_TIME);
	}

	/**
	 * @param time milliseconds since the epoch
	 * @return the UTC date and time as "yyyy-MM-dd HH:mm:ss"
	 */
	public static String longToDateTimeSeparatedUTC(long time)
	{
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneOffset.UTC).format(DATE_TIME);
	}

	/**
	 * @return s made fit to stand between single quotes in an SQL statement
	 */
	public static String sqlEncode(String s)
	{
		// "O'Brien" becomes "O''Brien", and a single backslash becomes two.
		return s.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * @return the parameters of the request as a URL-encoded query string (without '?'), leaving out the names in
	 *         exceptNames
	 */
	public static String passParamsExcept(HttpServletRequest request, Set<String> exceptNames)
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String[]> param : request.getParameterMap().entrySet()) {
			if (exceptNames.contains(param.getKey()))
				continue;
			// Each value of a parameter with several values becomes its own name=value pair.
			for (String value : param.getValue()) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncode(param.getKey())).append('=').append(URLEncode(value));
			}
		}
		return sb.toString();
	}

	/**
	 * @return the parameters of the request (and of the context it names) as a URL-encoded query string (without
	 *         '?'), leaving out the one named excludeParam
	 */
	public static String passParamsExcept(IMRequest request, String excludeParam)
	{
		return passParamsExcept(request, Collections.singleton(excludeParam));
	}

	/**
	 * @return the parameters of the request (and of the context it names) as a URL-encoded query string (without
	 *         '?'), leaving out the names in exceptNames
	 */
	public static String passParamsExcept(IMRequest request, Set<String> exceptNames)
	{
		StringBuilder sb = new StringBuilder();
		for (String name : request.digUpParameterNames()) {
			if (exceptNames.contains(name))
				continue;
			for (String value : request.digUpVals(name)) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncode(name)).append('=').append(URLEncode(value));
			}
		}
		return sb.toString();
	}

	/**
	 * @return the request line, the peer's address and the headers of the request, one a line
	 */
	public static String request2String2(HttpServletRequest request)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(request.getMethod()).append(' ').append(request.getRequestURL());
		if (request.getQueryString() != null)
			sb.append('?').append(request.getQueryString());
		sb.append(" from ").append(request.getRemoteAddr());
		for (Enumeration<String> names = request.getHeaderNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			sb.append('\n').append(name).append(": ").append(request.getHeader(name));
		}
		return sb.toString();
	}

	/**
	 * Encodes text for a JavaScript string literal in a page: all but ASCII letters, digits, '.', '-' and '_' become
	 * unicode escapes.
	 */
	public static String jsEncode(String s)
	{
		StringBuilder sb = new StringBuilder();
		// String.valueOf turns null into "null".
		for (char c : String.valueOf(s).toCharArray()) {
			if ((c < 128 && Character.isLetterOrDigit(c)) || c == '.' || c == '-' || c == '_')
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}

	/**
	 * Encodes text for HTML as a value: the markup characters and quotes become entities, spaces and newlines stay.
	 */
	public static String htmlEncode(String s)
	{
		return htmlEncode(s, false, false);
	}

	/**
	 * Encodes text for HTML: the markup characters and quotes become entities.
	 *
	 * @param bNbsp spaces become "&amp;nbsp;"
	 * @param bBreaks newlines become "&lt;br&gt;" (else "&amp;#10;")
	 */
	public static String htmlEncode(String s, boolean bNbsp, boolean bBreaks)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			// With bBreaks the '\r' is dropped, so "\r\n" gives a single "<br>".
			case '\r': sb.append(bBreaks ? "" : "&#13;"); break;
			case '\n': sb.append(bBreaks ? "<br>" : "&#10;"); break;
			case ' ': sb.append(bNbsp ? "&nbsp;" : " "); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Deletes a file or a folder with all it holds.
	 */
	public static void removeDirectoryRecursively(String path)
	{
		try (Stream<Path> tree = Files.walk(Paths.get(path))) {
			// Reverse order puts each path after its parent, so a folder's contents are deleted
			// before the folder itself. A missing path is logged as an error.
			tree.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
			ERRORLOG("Helper.removeDirectoryRecursively", path + ": " + throwable2String(e));
		}
	}

	/**
	 * @return the text of the file (UTF-8), or null if there is none or it cannot be read
	 */
	public static String readTextFile(String fileName)
	{
		if (fileName == null)
			return null;
		try {
			return new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Writes the text (UTF-8) in place of the file; null deletes the file.
	 */
	public static void writeTextFile(String fileName, String text)
	{
		try {
			if (text == null) {
				Files.deleteIfExists(Paths.get(fileName));
				return;
			}
			Files.write(Paths.get(fileName), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			ERRORLOG("Helper.writeTextFile", fileName + ": " + throwable2String(e));
		}
	}

	/**
	 * Writes the text as ISO-8859-1 in place of the file; a character outside ISO-8859-1 is written as its Unicode
	 * escape (see convertUnicode).
	 *
	 * @param checkSizeDiff unused by every caller's mode (-1, 0 and 1 all write the same)
	 */
	public static void writeTextFileISO(String fileName, String text, int checkSizeDiff)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray())
			sb.append(c < 256 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		try {
			Files.write(Paths.get(fileName), sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			ERRORLOG("Helper.writeTextFileISO", fileName + ": " + throwable2String(e));
		}
	}

	/**
	 * Decodes a JavaScript escape()d text: %XX and %uXXXX sequences.
	 *
	 * @param mode 1 for an HTML value, whose '+' stays; else '+' stands for a space
	 */
	public static String unescape(String s, int mode)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// %uXXXX is tried before %XX. A '%' without enough characters after it is kept as it
			// is, and digits that are not hex throw NumberFormatException. For example, "%41"
			// gives "A".
			if (c == '%' && i + 6 <= s.length() && s.charAt(i + 1) == 'u') {
				sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
				i += 5;
			} else if (c == '%' && i + 3 <= s.length()) {
				sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				sb.append(c == '+' && mode != 1 ? ' ' : c);
			}
		}
		return sb.toString();
	}

	/**
	 * Turns the Unicode escapes (backslash, 'u', four hex digits) of a text into their characters.
	 *
	 * @param mode unused by every caller's mode (0 and 1 convert the same)
	 * @return null for null
	 */
	public static String convertUnicode(String s, int mode)
	{
		if (s == null)
			return null;
		Matcher m = UNICODE_ESCAPE.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * @return the name of the user in the Access table, or null if the user is unknown
	 */
	public static String getUserName(String regId) throws SQLException
	{
		PreparedStatement ps = IMEnv.getDB().prepareStatement("select NAME from " + IMEnvBase.getEnv("ACCESSTBL") + " where ID=?");
		ps.setString(1, regId);
		try (ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * @return the words separated by spaces
	 */
	public static String array2String(String[] array)
	{
		return String.join(" ", array);
	}

	/**
	 * @param time milliseconds since the epoch
	 * @return the local date and time, yyyyMMddHHmmss
	 */
	public static String longToDateTime(long time)
	{
		// Uses the system's default time zone, with no separators, e.g. "yyyyMMddHHmmss" gives 14
		// digits.
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
	}

	/**
	 * @return the items, each URL-encoded, joined by ','
	 */
	public static String encodeList(String[] list)
	{
		StringBuilder sb = new StringBuilder();
		for (String item : list)
			sb.append(sb.length() == 0 ? "" : ",").append(URLEncode(item));
		return sb.toString();
	}

	/**
	 * @param time milliseconds since the epoch
	 * @return the local date, yyyy-MM-dd
	 */
	public static String longToDate(long time)
	{
		// LocalDate.toString gives yyyy-MM-dd for four-digit years.
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault()).toLocalDate().toString();
	}

	/**
	 * @param time milliseconds since the epoch
	 * @return the local time, HH:mm:ss
	 */
	public static String longToTime(long time)
	{
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
	}

	/**
	 * @return null-safe a.equals(b)
	 */
	public static boolean equals(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Merges the validation results of the peers (device id to the problems found, empty if none).
	 *
	 * @return the peers whose validation found problems, with their problems; empty if all are valid
	 */
	public static HashMap<String, String> mergeValidateResult(HashMap<String, String> orig)
	{
		HashMap<String, String> merged = new HashMap<String, String>();
		for (Map.Entry<String, String> e : orig.entrySet())
			if (e.getValue() != null && !e.getValue().trim().isEmpty())
				merged.put(e.getKey(), e.getValue().trim());
		return merged;
	}

	/**
	 * @return a table row holding the title as the header of a framed box
	 */
	public static String header3D(String title)
	{
		// The title is inserted as it is, without HTML encoding.
		return "<TR><TD class=Header3D align=center><B>" + title + "</B></TD></TR>";
	}
}
