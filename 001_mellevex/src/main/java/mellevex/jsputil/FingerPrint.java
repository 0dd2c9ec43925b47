/*
 * Builds, stores and compares per-study fingerprints: lists of object entries in ascending SOP
 * Instance UID order, each holding a SOP class, an image flag and an acquisition date and time. A
 * fingerprint is loaded from the object table, from the cached .info/fingerprint text, from a
 * private tag in a PbR object, or from RMI vectors. It can be written back as text or converted to
 * RMI data. The comparison methods walk two lists in step and rely on both being sorted by
 * SOPIUID. A properties allowlist, rechecked on each lookup, decides which SOP classes addObject
 * admits and which are hashed into an ETag.
 */
package mellevex.jsputil;

import com.calretro.rmisubstitute.param.RmiObjectFingerprint;

import mellevex.dicom.DicomParser;
import mellevex.dicom.DicomTag;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.FilterNames;
import mellevex.util.Helper;
import mellevex.util.IMKey;
import mellevex.util.IMPropsConfigReader;
import mellevex.util.IMPropsConfiguration;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Class that holds a sorted collection of objects, such that two FingerPrint
 * instances can be used to determine if the corresponding studies are identicle.
 * The ObjectFingerPrint includes the following fields:
 * <ul>
 * <li> SOP Instance UID (SOPIUID) - identifies object by UID</li>
 * <li> SOP Class UID (SOPCLUID) - identifies type of object</li>
 * <li> Is an image? (true if the object is an image object) </li>
 * <li> PB Acquisition Date/Time</li>
 * </ul>
 *
 * <p>
 * FingerPrints are stored on disk in the study's data repository under
 * .info/fingerprint, or in the DICOM header of a PbR object.
 */
public class FingerPrint extends Vector<ObjectFingerPrint>
{
	/**
	 * Allowlist of SOP Class UIDs, created on first use and filled or cleared only inside the
	 * synchronized loader; callers reach it through isFingerprintSOPClass.
	 */
	static HashSet<String> FINGERPRINT_SOP_CLASSES = null;
	private static final long serialVersionUID = 1L;

	// well known SOP Class UIDs
  protected static final String GSPresentationState = "1.2.840.10008.5.1.4.1.1.11.1";
  protected static final String MammographyCADSR = "1.2.840.10008.5.1.4.1.1.88.50";

  // the etag version of a viewer is 1
  private static final String ETAG_VERSION = "1";
  
  // allowlist for the SOP classes to be included into the fingerprint
  static IMPropsConfigReader EXTRASOPCLUID_CFG = new IMPropsConfigReader(
			IMEnvBase.getEnv("CONF") + "/viewerNotifySOPClasses.prp",
			IMEnvBase.getEnv("DOWNLOAD_HOME") + "/viewerNotifySOPClasses.prp");

	/**
	 * Determine if any objects in the arguement fingerprint differ from
	 * this fingerprint of the same SOPIuid.
	 * Check all the objects in the passed in fingerprint to determine if
   * any are changed or if extra objects are present.
   */
	public ChangedFlag isChanged(FingerPrint imSharedFP)
	{
		// An empty argument counts as unchanged before any walk, even when this fingerprint holds
		// entries.
		if (imSharedFP.isEmpty()) {
			return ChangedFlag.UNCHANGED;
		}
		ChangedFlag retFlag = ChangedFlag.UNCHANGED;
		// For each entry here, the other iterator is advanced past smaller UIDs until an equal one
		// appears, so both lists must be sorted by SOPIUID.
		FPIterator thisit = getFPIterator();
		Iterator<ObjectFingerPrint> otherit = imSharedFP.iterator();
		while( thisit.hasNext() && otherit.hasNext() )
		{
			ObjectFingerPrint thisfp = thisit.next();
			boolean found = false;
			// Entries held only by the argument are passed over silently; e.g. this [A, C] against
			// [A, B, C] skips B and returns UNCHANGED when the dates agree.
			while( otherit.hasNext() )
			{
				ObjectFingerPrint otherfp = otherit.next();
				int comp = thisfp.m_sopiuid.compareTo(otherfp.m_sopiuid);
				// A negative comparison means the argument has already moved past this UID, so it
				// lacks this object; e.g. this [A, B] against [A, C] stops at B versus C with
				// EXTENDED.
				if ( comp < 0 ) {
					return ChangedFlag.EXTENDED;
				} else if ( comp == 0 ) {
					// A date or time difference only marks CHANGED and the walk goes on, so a
					// later missing object can still make the result EXTENDED.
					if (!thisfp.compareDates(otherfp)) {
						retFlag = ChangedFlag.CHANGED;
					}
					found = true;
					break;
				}
			}
			// The argument ran out before this UID was matched.
			if (!found)
				return ChangedFlag.EXTENDED;
		}
		// Entries left here once the argument is exhausted are objects it does not contain.
		if (thisit.hasNext())
			return ChangedFlag.EXTENDED;
		else
			return retFlag;
	}

	/**
	 * Get the fingerprints of the objects that are changed or missing
	 * from the argument.
	 */
	public Vector<String> getChangedList(FingerPrint imSharedFP)
	{
		// Collects, as getFingerPrint strings, each entry here that is absent from the argument or
		// has different dates; entries found only in the argument are never listed.
		Vector<String> changedList = new Vector<String>();
		FPIterator thisit = getFPIterator();
		Iterator<ObjectFingerPrint> otherit = imSharedFP.iterator();
		// A two-pointer merge over both sorted lists; if either side is empty the merge is skipped
		// and the trailing loop lists all remaining entries here.
		if ( thisit.hasNext() && otherit.hasNext() )
		{
			ObjectFingerPrint thisfp = thisit.next();
			ObjectFingerPrint otherfp = otherit.next();
			while( true )
			{
				int comp = thisfp.m_sopiuid.compareTo(otherfp.m_sopiuid);
				if ( comp == 0 ) {
					if (!thisfp.compareDates(otherfp)) {
						changedList.add(thisfp.getFingerPrint());
					}
					// Equal UIDs advance both sides; when either side is exhausted, the trailing
					// loop appends whatever remains here.
					if (thisit.hasNext() && otherit.hasNext()) {
						thisfp = thisit.next();
						otherfp = otherit.next();
					} else {
						break;
					}
				} else if ( comp < 0 ) {
					// A smaller UID here has no counterpart in the argument; e.g. this [A, B, D]
					// against [A, C, D] lists B, skips C and matches D.
					changedList.add(thisfp.getFingerPrint());
					if (!thisit.hasNext()) break;
					thisfp = thisit.next();
				} else {
					// With the argument exhausted, the current entry is unmatched and the rest
					// follow in the trailing loop.
					if (!otherit.hasNext()) {
						changedList.add(thisfp.getFingerPrint());
						break;
					}
					otherfp = otherit.next();
				}
			}
		}
		while (thisit.hasNext())
			changedList.add(thisit.next().getFingerPrint());
		return changedList;
	}

	/**
	 * Create the defined Iterator Object
	 */
	FPIterator getFPIterator()
	{
		return new FPIterator(this);
	}

  public void writeTo(Writer writer) throws IOException {
    this.writeTo(writer, true);
  }
  
	public void writeTo(Writer writer, boolean newline) throws IOException
	{
		FPIterator it = getFPIterator();
		while(it.hasNext())
		{
			it.next().writeTo(writer);
      // Without newlines the entries are written back to back; readFrom still separates them
      // because it starts each entry at '<' and ignores other characters between entries.
      if (newline) {
			  writer.write('\n');
      }
		}
	}

  public String toETag() throws NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance("MD5");
    Iterator<ObjectFingerPrint> it = this.iterator();
    while (it.hasNext()) {
      ObjectFingerPrint fp = it.next();
      // Only image entries and ETag SOP classes feed the digest, in list order, so reordering the
      // same entries changes the tag.
      if (fp.isImage() || isEtagSOPClass(fp.getSopClassUID())) {
        fp.toETag(md);
      }
    }
  	StringBuilder s = new StringBuilder(32);
		// The prefix carries the ETag version; replacing '/' and '=' keeps those characters out of
		// the Base64 text.
		s.append(ETAG_VERSION).append('.')
        .append(IMKey.m_base64Encoder.encode(md.digest())
            .replace('/','.')
            .replace('=','_'));
		return s.toString();
  }
  
	protected void add(String inSopIuid, String inSopClass, boolean isImage, String inDate, String inTime)
	{
		// Appends directly, with no SOP class check and no sorting; callers must keep the UID
		// order themselves.
		add(new ObjectFingerPrint(inSopIuid, inSopClass, isImage, inDate, inTime));
	}

	public boolean addObject(RmiObjectFingerprint c) {
	  
	  // bypass stuff we're not interested in
	  if (!isFingerprintSOPClass(c.m_sopcluid)) {	    
	    return false;
	  }
	    
		// find the insert position that keeps the list sorted by SOPIUID
		int idx = 0;
		// Linear scan for the first entry whose UID is not smaller, which keeps the list
		// ascending; an equal UID is inserted before the existing one, so both stay. Example: [A,
		// C] plus B moves past A and inserts at index 1.
		while(idx < size())
		{
			ObjectFingerPrint ofp = elementAt(idx);
			// An incoming SOPIUID of "UNKNOWN CHANGE" ends the scan at once, so that entry always
			// goes to index 0.
			if( ofp.m_sopiuid.compareTo(c.m_sopiuid) < 0 && !"UNKNOWN CHANGE".equals(c.m_sopiuid))
			{
				++idx;
			}else{
				break;
			}
		}
		insertElementAt(ObjectFingerPrint.fromRmi(c), idx);
		return true;
	}

	protected void changeDate(int nIndex)
	{
		ObjectFingerPrint ofp = elementAt(nIndex);
		// Overwrites the date with a fixed value; an index outside the list makes elementAt throw.
		ofp.m_date = "19700101";
	}

	protected void changeTime(int nIndex)
	{
		ObjectFingerPrint ofp = elementAt(nIndex);
		// Overwrites the time with a fixed value, under the same index rule.
		ofp.m_time = "010101";
	}

  public static FingerPrint readFrom(Reader reader) throws IOException {
    FingerPrint fp = new FingerPrint();
    ObjectFingerPrint ofp;
    int ch;
    // Entries are kept in the order read and not sorted, so the text must already be in SOPIUID
    // order for the comparisons to hold.
    while (-1 != (ch = reader.read())) {
      if  (Character.isWhitespace(ch)) {
        continue;
      } else if (ch == '<') {
        ofp = ObjectFingerPrint.readFrom(reader, '>');
        fp.add(ofp);
      }
    }
    return fp;
  }

  public static FingerPrint fromRmi(Vector<RmiObjectFingerprint> rmiFP) {
    // A null vector yields null rather than an empty fingerprint.
    if (rmiFP == null) {
      return null;
    }
    FingerPrint imsFP = new FingerPrint();
    Iterator<RmiObjectFingerprint> it = rmiFP.iterator();
    while (it.hasNext()) {
      // Keeps the vector order and, unlike addObject, applies no SOP class filter.
      imsFP.add(ObjectFingerPrint.fromRmi(it.next()));
    }
    return imsFP;
  }

  private static synchronized void checkAndLoadFingerprintSOPClasses() {
    // Synchronized so that concurrent lookups cannot fill or clear the shared set at the same
    // time.
    int cfgstatus = EXTRASOPCLUID_CFG.checkAndLoad();
    if (FINGERPRINT_SOP_CLASSES == null) {
      FINGERPRINT_SOP_CLASSES =  new HashSet<String>();
    } else if( cfgstatus == 1) {
      // A status of 1 clears the set so the tokens below replace the old contents; with any other
      // status they are added again, which the HashSet absorbs.
      FINGERPRINT_SOP_CLASSES.clear();
    }
    IMPropsConfiguration conf = EXTRASOPCLUID_CFG.getConfiguration();
    String watchedSC = conf.getProperties().getProperty("WatchedSopClasses", "");
    // An empty or missing WatchedSopClasses leaves the set empty, so no SOP class matches.
    if (watchedSC.length() == 0) {
      // no need to search for something we know will return false!
      return;
    }

    // Splits on commas only, so spaces around the commas stay part of each UID.
    StringTokenizer st = new StringTokenizer( watchedSC,",");
    String aSC;    
    while(st.hasMoreTokens()) {
      aSC = st.nextToken();
      aSC = Helper.replace(aSC,"'",""); // for extra safety
      if (!"".equals(aSC)) {
        FINGERPRINT_SOP_CLASSES.add(aSC);
      }
    }
  }
  
  public static boolean isFingerprintSOPClass(String aSOPClassUID) {    
    // Checks the configuration again on every call before the lookup.
    checkAndLoadFingerprintSOPClasses();
    return FINGERPRINT_SOP_CLASSES.contains(aSOPClassUID);
  }

  static boolean isEtagSOPClass(String aSopClass) {
    // Beyond the allowlist, a fixed set of UIDs and the class named by PBREPORT_SOPCLASS also
    // count for the ETag.
    return (isFingerprintSOPClass(aSopClass) 
        || ("1.2.840.10008.5.1.4.1.1.104.1".equals(aSopClass)) 
        || (IMEnvBase.getEnv("PBREPORT_SOPCLASS").equals(aSopClass))
        || (GSPresentationState.equals(aSopClass))
        || (MammographyCADSR.equals(aSopClass)));
  }

	public static FingerPrint getCurrentFingerprint(String studyUid)
      throws SQLException, IMException
	{
    FingerPrint fp = new FingerPrint();
		// When the source study differs from the study itself, the objects of both are merged into
		// one fingerprint.
		String sourceStudyDB = StudyToolbox.getSourceStudyDB(studyUid);
    boolean sameStudy = sourceStudyDB.equals(studyUid);
    StringBuffer query = new StringBuffer();
		query.append("select SOPIUID, SOPCLUID, "
        + "( IROWS<>0 AND ICOLUMNS<>0 ) as ISIMAGE, "
        + "PBACQDATE, PBACQTIME from ");
		query.append(IMEnvBase.getEnv("OBJECTTBL")).append(" WHERE ");
		if (sameStudy) {
			query.append("STYIUID=?");
		} else {
      query.append("( STYIUID=? OR STYIUID=?)");
		}
		// Sorting by SOPIUID gives the order that isChanged and getChangedList depend on.
		query.append(" ORDER BY SOPIUID");

    try (PreparedStatement ps = IMEnv.getDB().prepareStatement(query.toString())) {
      ps.setString(1, studyUid);
      if (!sameStudy) {
        ps.setString(2, sourceStudyDB);
      }
      ResultSet rs = ps.executeQuery();
      while(rs.next()) {
        // Rows are added without any SOP class filter.
        fp.add(new ObjectFingerPrint(rs.getString("SOPIUID"),
            rs.getString("SOPCLUID"),
            rs.getInt("ISIMAGE") != 0,
            rs.getString("PBACQDATE"),
            rs.getString("PBACQTIME"))
        );
      }
    }
    return fp;
	}

  static String getDICOMTag(String filename, DicomTag dicomTag) {
    DicomParser parser = new DicomParser(filename);
    try {
      parser.parse();
    } catch (Exception e) {
      // A parse failure yields null, which callers treat like an absent tag.
      return null;
    }
    return parser.getDataset().getElementValue(dicomTag);
  }

	public static FingerPrint getStoredFingerprint(String studyUid) 
  throws IOException {
		String repPath = RepositoryHandler.getLocation(RepositoryHandler.DATA, studyUid);
    if (repPath == null) {
      throw new FileNotFoundException("Study " + studyUid + " could " +
          "not be located in data repository");
    }
		// The cached text file takes precedence, and when it exists no PbR object is read.
		File stFP = new File(repPath + "/.info/fingerprint");
		if (stFP.exists()) {
			try (FileReader reader = new FileReader(stFP)) {
				return readFrom(reader);
			}
		}
    
    File studyDir = new File(repPath);
    FilterNames filter = new FilterNames("PbR", 1);
    String[] files=studyDir.list(filter);
    // A null listing means the directory could not be listed; an empty fingerprint is cached and
    // returned.
    if (files == null) {
      FingerPrint ret = new FingerPrint();
      if (stFP != null) {
        try (FileWriter writer = new FileWriter(stFP)) {
          ret.writeTo(writer, false);
        }
      }
      return ret;      
    }
    // private tag (0xF215,0x103A) holding the fingerprint in a PbR object
    DicomTag dicomTag = new DicomTag(61973, 4154);
		// The first PbR file with a non-empty tag wins, and its fingerprint is cached without
		// newlines so later calls read the file instead.
		for(int idx = 0; idx < files.length; ++idx)	{
			String filename=studyDir.getAbsolutePath() + "/" + files[idx];      
      String fpStr = getDICOMTag(filename, dicomTag);
      if (fpStr == null || fpStr.length() == 0) {
        continue;
      }
      StringReader reader = new StringReader(fpStr);
      FingerPrint ret = readFrom(reader);
      reader.close();
      if (stFP != null) {
        try (FileWriter writer = new FileWriter(stFP)) {
          ret.writeTo(writer, false);
        }
      }
      return ret;
		}
    // No PbR object held a fingerprint; the empty result is cached as well, so later calls return
    // it without rescanning.
    FingerPrint ret = new FingerPrint();
    if (stFP != null) {
      try (FileWriter writer = new FileWriter(stFP)) {
        ret.writeTo(writer, false);
      }
    }
    return ret;
	}

  static int getChangedState(String studyUid, FingerPrint fp) 
      throws SQLException, IMException {
    int ret = 0;
    // An empty fingerprint reports 0 without querying the database.
    if (fp.size() == 0) return ret;
    FingerPrint currentFP = getCurrentFingerprint(studyUid);
    // The database fingerprint is the receiver, so objects in the database but missing from fp
    // give EXTENDED, while objects only in fp are ignored.
    return currentFP.isChanged(fp).getIntValue();
  }

  public static int getChangedState(String studyUid)
      throws SQLException, IMException, IOException {
    int ret = 0;
    FingerPrint storedFP = getStoredFingerprint(studyUid);
    if (storedFP.size() == 0) return ret;
    return getChangedState(studyUid, storedFP);
  }

	public Vector<RmiObjectFingerprint> toRmi() {
		Vector<RmiObjectFingerprint> retval = new Vector<RmiObjectFingerprint>();
		// Entries are converted in the order FPIterator yields them.
		Iterator<ObjectFingerPrint> it = getFPIterator();
		while(it.hasNext()) {
			ObjectFingerPrint ofp = it.next();
			retval.add(new RmiObjectFingerprint(ofp.m_sopiuid, ofp.m_sopcluid,
        ofp.m_isImage, ofp.m_date, ofp.m_time));
		}
		return retval;
	}
}
