/*
 * Keeps per-login study fingerprint files named <infix>.vid in the LOGIN_TMP directory, where each
 * study is a "[uid]" header line followed by its serialized FingerPrint. Writers either fetch
 * fingerprints for all studies in one batched remote call or take a supplied map, and hold a named
 * lock per infix while the file is open. addToVidFile re-reads the whole file, adds one object to
 * a study and rewrites it. Readers parse the sections back, skipping "NA-" lines and turning an
 * UNKNOWN CHANGE line into a marker entry on the fingerprint.
 */
package mellevex.jsputil;

import com.calretro.rmisubstitute.call.studybatch.BatchStudyCaller;
import com.calretro.rmisubstitute.call.studybatch.StudyGetFingerprintExecutable;
import com.calretro.rmisubstitute.param.RmiObjectFingerprint;

import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.util.LockMgr;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

@SuppressWarnings({ "javadoc", "serial" })
public class VIDManager implements Serializable {

	private static final long serialVersionUID = 1L;

	// A line in a .vid section equal to this text flags the study as changed in an unknown way;
	// readers re-add it to the parsed fingerprint as an entry with a 1970-01-01 00:00:00
	// timestamp.
	static final String UNKNOWN_CHANGE_LINE = "UNKNOWN CHANGE"; 
	// Shared by every writer in this JVM; locks are keyed by "vidfile_" plus the infix, so
	// different infixes do not block each other.
	static LockMgr LOCK_MGR = new LockMgr();
	
	/**
	 * @param infix prefix for filename
	 * @param studyUIDs UIDs of the studies
	 * @param append append to existing <infix>.vid file or overwrite? 
	 * @throws Exception
	 * @return the file contents (which is also written to the file...)
	 */
	static Properties createVIDFile(String infix, String[] studyUIDs, boolean append) throws Exception {
		// A null map makes the private overload fetch all fingerprints remotely.
		return createVIDFile(infix, studyUIDs, append, null);
	}
	
	// Writes one section per UID in array order and returns a Properties mapping each UID to
	// "<eTag>|<serialized fingerprint>". If the ETag digest algorithm is missing, the eTag part is
	// the text "null".
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Properties createVIDFile(String infix, String[] studyUIDs, boolean append, Map<String, FingerPrint> fingerprints) throws Exception {
		// The directory is created if needed, so the first write for a login works without setup.
		File temp = new File( IMEnvBase.getEnv("LOGIN_TMP") );
		temp.mkdirs();		
		File vidfile = new File(temp, infix + ".vid");
		
		Properties ret = new Properties();
		
		String lockName = "vidfile_" + infix;
		LOCK_MGR.lock(lockName);
		BufferedWriter out = null;
		try {
			// With append false the file is truncated, so the output holds only the studies passed
			// in this call.
			out = new BufferedWriter(new FileWriter(vidfile, append));
			// One batched call covers all UIDs; it is skipped when the caller already supplies
			// fingerprints.
			HashMap rmiFingers = (fingerprints == null) ? BatchStudyCaller.makeCallCombined(RMISubstitute.getContext(), studyUIDs, new StudyGetFingerprintExecutable()) : null;
			for (String study : studyUIDs) {
				out.write("["+study+"]\n");
				StringWriter sw = new StringWriter(8192);
				FingerPrint fp = (fingerprints != null) ? fingerprints.get(study) : FingerPrint.fromRmi((Vector) rmiFingers.get(study));
				String eTag = null;
				try {
					eTag = fp.toETag();
				} catch (NoSuchAlgorithmException e) { }
				fp.writeTo(sw);
				String data = sw.toString();
				// The same serialized text goes to both the file and the returned map, so callers
				// can compare against the file without re-reading it.
				if (ret != null) ret.setProperty(study, eTag + '|' + data);
				out.write(data);
			}
		} finally {
			// Closing before the release keeps another writer from opening the file while buffered
			// data is still unflushed.
			if (out != null) out.close();
			LOCK_MGR.release(lockName);
		}
		return ret;
	}

	// Does nothing when the file does not exist, when the study is not in it, or when addObject
	// reports no change; otherwise it rewrites the whole file from the parsed map, in the map's
	// iteration order.
	public static void addToVidFile(String infix, String studyUID, RmiObjectFingerprint fingerPrint) throws Exception {
		String toFileName = IMEnvBase.getEnv("LOGIN_TMP") + '/' + infix + ".vid";		
		if (!new File(toFileName).exists()) return;
		
		String lockName = "vidfile_" + infix;
		LOCK_MGR.lock(lockName);
		try {
			Map<String, FingerPrint> fingerprints = readStudyFingerprintsFromVID(infix);
			if (fingerprints.containsKey(studyUID) && fingerprints.get(studyUID).addObject(fingerPrint)) {
				// Passing the parsed map avoids a remote call, and overwriting replaces the
				// previous content.
				createVIDFile(infix, fingerprints.keySet().toArray(new String[0]), false, fingerprints);
			}
		} finally {
			LOCK_MGR.release(lockName);
		}
	}
	
	// Returns every study section that has at least one content line; a header with no content
	// lines gets no map entry. Content lines are joined without separators before
	// FingerPrint.readFrom parses them.
	public static HashMap<String,FingerPrint> readStudyFingerprintsFromVID(String infix) throws IOException {
		String fromFileName = IMEnvBase.getEnv("LOGIN_TMP") + '/' + infix + ".vid";		
		File vidFile = new File(fromFileName);
	
		BufferedReader in = new BufferedReader( new FileReader(vidFile));
		
		HashMap<String,FingerPrint> ret = new HashMap<String, FingerPrint>();
		String line = null;

		String prevStudyUID = null;
		StringBuilder prevStudyString = new StringBuilder(1024);
		// Tracks whether an UNKNOWN CHANGE line appeared in the current section; it is reset at
		// each header.
		boolean unknownChange = false;
		
		while (null != (line = in.readLine()) ) {
			if (line.startsWith("[")) {
				// Flushes the finished section before starting the next; lines read before the
				// first header are discarded here because no UID is set yet.
				if (prevStudyUID != null && prevStudyString.length() > 0) {
					FingerPrint fp = FingerPrint.readFrom(new StringReader(prevStudyString.toString()));
					if (unknownChange) fp.add(UNKNOWN_CHANGE_LINE, UNKNOWN_CHANGE_LINE, true, "19700101", "000000");
					ret.put(prevStudyUID, fp);
				}
				
				// Removes every '[' and ']' from the header, so "[1.2.3]" yields the UID "1.2.3".
				prevStudyUID = line.replaceAll("[\\]\\[]", "");
				prevStudyString.setLength(0);
				unknownChange = false;
				
			} else if (line.startsWith("NA-")) {
				// lines starting with "NA-" are skipped
			} else if (UNKNOWN_CHANGE_LINE.equals(line)) {
				// The marker line is not part of the serialized data; it only sets the flag.
				unknownChange = true;
				continue;
			} else {
				prevStudyString.append(line);
			}
			
		}

		// The last section has no following header, so it is flushed after the loop.
		if (prevStudyUID != null && prevStudyString.length() > 0) {
			FingerPrint fp = FingerPrint.readFrom(new StringReader(prevStudyString.toString()));
			if (unknownChange) fp.add(UNKNOWN_CHANGE_LINE, UNKNOWN_CHANGE_LINE, true, "19700101", "000000");
			ret.put(prevStudyUID, fp);
		}
		
		in.close();
		return ret;
	}
	
	// Appends the content lines of the first section whose UID matches to sb, stopping at the next
	// header, and returns whether an UNKNOWN CHANGE line was seen. If no section matches, sb is
	// cleared. An "NA-" line inside the match returns false at once, leaving in sb any lines
	// appended before it.
	static boolean readStudyFingerPrintFromVID(String infix, String studyUID, StringBuilder sb, boolean newLines) throws IOException {
		String fromFileName = IMEnvBase.getEnv("LOGIN_TMP") + '/' + infix + ".vid";		
		File vidFile = new File(fromFileName);
	
		BufferedReader in = new BufferedReader( new FileReader(vidFile));
		try {
			String line = null;
			boolean reading = false;
			boolean unknownChange = false;
			while (null != (line = in.readLine()) ) {
				if (line.startsWith("[")) {
					if (reading) break;
					// Once a match is found, the next header hits the break above instead of
					// reaching this line.
					reading = studyUID.equals( line.replaceAll("[\\]\\[]", "") );
	 			} else if (reading) {
					if (line.startsWith("NA-")) {
						return false;
					} else if (UNKNOWN_CHANGE_LINE.equals(line)) {
						unknownChange = true;
						continue;
					} else {
						sb.append(line);
						if (newLines) sb.append('\n');
					}
				}
			}
			
			// A no-match result is signalled to callers by an empty sb.
			if (!reading) sb.setLength(0);
			
			return unknownChange;
			
		} finally {
			in.close();
		}
		
	}
	
	// Returns the raw section text, or null when the study is missing or empty; the unknown-change
	// flag is ignored here.
	public static String getStudyFingerPrintStringFromVID(String infix, String studyUID, boolean newLines) throws IOException {
		StringBuilder sb = new StringBuilder();
		readStudyFingerPrintFromVID(infix, studyUID, sb, newLines);
		if (sb.length() == 0) return null;
		return sb.toString();
	}
	
	// Returns null for a missing study; the UNKNOWN CHANGE marker entry is added only when
	// checkForChanges is true.
	public static FingerPrint getStudyFingerPrintFromVID(String infix, String studyUID, boolean checkForChanges) throws IOException {
		StringBuilder sb = new StringBuilder();
		boolean unknownChange = readStudyFingerPrintFromVID(infix, studyUID, sb, false);
		if (sb.length() == 0) return null;
		FingerPrint fp = FingerPrint.readFrom(new StringReader(sb.toString()));
		if (unknownChange && checkForChanges) fp.add(UNKNOWN_CHANGE_LINE, UNKNOWN_CHANGE_LINE, true, "19700101", "000000");
		return fp;
	}
	
	// Builds the map from the current local fingerprint of each UID; duplicate UIDs collapse into
	// one entry.
	static HashMap<String,FingerPrint> getLocalFingerPrints(Collection<String> studyUIDs) throws SQLException, IMException {
		HashMap<String, FingerPrint> ret = new HashMap<String, FingerPrint>();
		for (String uid : studyUIDs) {
			ret.put(uid, FingerPrint.getCurrentFingerprint(uid));
		}
		return ret;
	}
	
	
}
