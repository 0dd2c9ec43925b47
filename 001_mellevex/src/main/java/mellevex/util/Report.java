package mellevex.util;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The report of a study: its file .report/report.rec in the study's DATA folder, lines key=value (URL-encoded) as
 * parserep.sh prints them: version, LastModifiedDateTime, status, impression, numofinterpretations and the
 * interpretations' int&lt;i&gt;_&lt;key&gt;, numofexternals; a row in REPORTTBL for each interpretation, and its
 * sound as .report/&lt;interpretation&gt;.snd.
 */
public class Report
{
	/** The version of the report file that parserep.sh reads. */
	public static final String VERSION = "1";

	private static final DateTimeFormatter MODIFIED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	private static final Syslog OPERLOG = new Syslog("Report", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));

	/** The keys of an interpretation of the report file, by the save properties' names INT&lt;i&gt;_&lt;name&gt;. */
	private static final String[][] INT_KEYS = { { "STATID", "statid" }, { "TYPEID", "typeid" }, { "AUTHOR", "author" },
			{ "TSCRIBER", "tscriber" }, { "DATE", "recdate" }, { "TIME", "rectime" }, { "FIGURE", "figure" }, { "SOUND_SOPIUID", "dictuid" },
			{ "NORMALITY", "normality" }, { "BI_RADS", "birads" }, { "APPROVER", "approver" }, { "OVERRIDE_RECORDED", "override_recorded" } };
	/** The files of the save properties and the keys of their texts. */
	private static final String[][] INT_FILES = { { "TEXT_FILE", "text" }, { "TEXT_HTML_FILE", "text_html" }, { "NOTE_FILE", "note" } };

	static File reportDir(String study)
	{
		return new File(RepositoryHandler.createLocation(RepositoryHandler.DATA, study, false), ".report");
	}

	/**
	 * @return the report's values by key, in their order; none if the study has no report
	 */
	static Map<String, String> read(String study)
	{
		Map<String, String> report = new LinkedHashMap<String, String>();
		String dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
		String text = dir == null ? null : Helper.readTextFile(dir + "/.report/report.rec");
		if (text != null)
			for (String line : text.split("\n"))
				if (line.indexOf('=') > 0)
					report.put(line.substring(0, line.indexOf('=')), Helper.URLDecode(line.substring(line.indexOf('=') + 1)));
		return report;
	}

	/**
	 * Stores the changes of a report (the properties ReportToolbox makes from the report form or the desktop viewer):
	 * STATUS, RESULTS_IMPRESSION_FILE, RESULTS_IMPRESSION_HTML_FILE, RESULTS_SOPIUID and NUM_OF_INTERPRETATIONS
	 * interpretations INT&lt;i&gt;_..., each changing the interpretation of its SOPIUID or, without one, added (one without
	 * any value is left out).
	 *
	 * @param report the report gives the study its status (STATUS as the study's MAINST)
	 * @return false if the report could not be stored
	 */
	public static boolean putrep(IMSession session, Properties prp, boolean report)
	{
		String study = prp.getProperty("STUDY");
		try {
			Map<String, String> rep = read(study);
			rep.put("version", VERSION);
			putText(rep, "impression", prp.getProperty("RESULTS_IMPRESSION_FILE"));
			putText(rep, "impression_html", prp.getProperty("RESULTS_IMPRESSION_HTML_FILE"));
			if (prp.getProperty("STATUS") != null)
				rep.put("status", prp.getProperty("STATUS"));
			if (prp.getProperty("RESULTS_SOPIUID") != null)
				rep.put("results_sopiuid", prp.getProperty("RESULTS_SOPIUID"));
			int count = Integer.parseInt(rep.getOrDefault("numofinterpretations", "0"));
			rep.put("numofinterpretations", String.valueOf(count)); // before the interpretations, for parserep.sh's readers
			rep.putIfAbsent("numofexternals", "0");
			File dir = reportDir(study);
			dir.mkdirs();
			for (int i = 0; i < Integer.parseInt(prp.getProperty("NUM_OF_INTERPRETATIONS", "0")); i++) {
				String prefix = "INT" + i + "_", sopiuid = prp.getProperty(prefix + "SOPIUID");
				if (prp.stringPropertyNames().stream().noneMatch(name -> name.startsWith(prefix)))
					continue;
				int n = 0;
				while (n < count && !rep.get("int" + n + "_sopiuid").equals(sopiuid))
					n++;
				String key = "int" + n + "_";
				if (n == count) {
					if (sopiuid == null)
						sopiuid = study + "." + System.currentTimeMillis() + "." + Helper.getCounter();
					rep.put(key + "sopiuid", sopiuid);
					rep.put(key + "intid", sopiuid);
					rep.put(key + "InterpretationNum", String.valueOf(n));
					rep.put(key + "statid", "CREATED");
					count++;
				}
				for (String[] k : INT_KEYS)
					if (prp.getProperty(prefix + k[0]) != null)
						rep.put(key + k[1], prp.getProperty(prefix + k[0]));
				for (String[] k : INT_FILES)
					putText(rep, key + k[1], prp.getProperty(prefix + k[0]));
				if (prp.getProperty(prefix + "SOUND_FILE") != null)
					Files.copy(new File(prp.getProperty(prefix + "SOUND_FILE")).toPath(), new File(dir, sopiuid + ".snd").toPath(),
							StandardCopyOption.REPLACE_EXISTING);
			}
			rep.put("numofinterpretations", String.valueOf(count));
			rep.put("LastModifiedDateTime", LocalDateTime.now().format(MODIFIED));
			StringBuilder text = new StringBuilder();
			for (Map.Entry<String, String> e : rep.entrySet())
				text.append(e.getKey()).append('=').append(Helper.URLEncode(e.getValue())).append('\n');
			Files.write(new File(dir, "report.rec").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));

			for (int n = 0; n < count; n++) {
				PreparedStatement ps = IMEnv.getDB().prepareStatement("replace into " + IMEnvBase.getEnv("REPORTTBL")
						+ " (SOPIUID, SRCSTUDY, INTSOPIUID, ISTATUS) values (?, ?, ?, ?)");
				ps.setString(1, rep.get("int" + n + "_sopiuid"));
				ps.setString(2, study);
				ps.setString(3, rep.get("int" + n + "_sopiuid"));
				ps.setString(4, rep.get("int" + n + "_statid"));
				ps.executeUpdate();
			}
			if (report && prp.getProperty("STATUS") != null) {
				PreparedStatement ps = IMEnv.getDB().prepareStatement("update " + IMEnvBase.getEnv("STUDYTBL") + " set MAINST=? where STYIUID=?");
				ps.setInt(1, Integer.parseInt(prp.getProperty("STATUS")));
				ps.setString(2, study);
				ps.executeUpdate();
			}
			if (!"true".equals(prp.getProperty("SILENT"))) {
				OperLogEntry entry = new OperLogEntry(OperLogEntry.LEVEL.STUDY, "report");
				entry.setField(OperLogEntry.FIELD.USER, session == null ? IMSession.SYSTEMUSERID : session.getRegID());
				entry.setField(OperLogEntry.FIELD.STUDY, study);
				entry.log(OPERLOG, 6);
			}
			return true;
		} catch (IOException | SQLException | RuntimeException e) {
			Helper.ERRORLOG("Report.putrep", "The report of " + study + " could not be stored: " + Helper.throwable2String(e));
			return false;
		}
	}

	private static void putText(Map<String, String> rep, String key, String fileName)
	{
		if (fileName != null)
			rep.put(key, Helper.convertUnicode(new String(readBytes(fileName), StandardCharsets.ISO_8859_1), 0));
	}

	private static byte[] readBytes(String fileName)
	{
		try {
			return Files.readAllBytes(new File(fileName).toPath());
		} catch (IOException e) {
			throw new IllegalStateException(fileName + " cannot be read", e);
		}
	}

	/**
	 * @return when the study's report was last changed ("yyyy-MM-dd HH:mm:ss.SSS"), "" if it has none
	 */
	public static String getLastModified(String study)
	{
		return read(study).getOrDefault("LastModifiedDateTime", "");
	}

	/**
	 * Locks the study's report for the session ("Lock"), or breaks the lock another holds and takes it ("Break").
	 * prp gets IMLock (OK or FAILED), IMLockID, and when it failed the holder's IMLockOwner and IMLockAge
	 * (milliseconds), and IM_INTERRUPTED "true" when the lock the request names (cIMLockID) was broken.
	 *
	 * @return the report's LastModifiedDateTime
	 */
	public static Properties getReportModified(IMSession session, String study, String mode, Properties prp)
	{
		String held = IMLock.getLockIDFromIS(session, study);
		String id = held != null ? held : Lock.generateID();
		IMLock lock = IMLock.createLocalStudyLock(study, session, id);
		String lockId = "Break".equals(mode) ? lock.breakLock() : lock.lock(0);
		prp.setProperty("IMLock", lockId == null ? "FAILED" : "OK");
		if (lockId != null) {
			prp.setProperty("IMLockID", lockId);
		} else {
			lock.getLockInfo(prp);
			String asked = session.request == null ? null : session.request.getParameter("cIMLockID");
			if (asked != null && asked.length() > 0)
				prp.setProperty("IM_INTERRUPTED", "true");
		}
		Properties modified = new Properties();
		modified.setProperty("LastModifiedDateTime", getLastModified(study));
		return modified;
	}

	/**
	 * @return true if this device owns the study
	 */
	public static boolean isOurStudy(String study)
	{
		try {
			StoreState ss = new StoreState(study);
			return ss.load() && "yes".equals(ss.getAttribute("StudyOwner"));
		} catch (IMException e) {
			return false;
		}
	}

	/**
	 * Writes a sound that the desktop viewer sent encoded (Base64).
	 */
	public static void decodeSound(String texts, FileOutputStream fos) throws IOException
	{
		fos.write(Base64.getMimeDecoder().decode(texts));
	}
}
