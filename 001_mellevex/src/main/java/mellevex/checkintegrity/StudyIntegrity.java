package mellevex.checkintegrity;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.call.singlestudy.OwnerStatusCall;
import com.calretro.rmisubstitute.param.checkintegrity.OwnerStatus;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.DicomToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.DirHash;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
 * This class checks the different information parts that belong to a
 * given study for consistency of the information.
 * These different information parts are:
 * <ul>
 *   <li>study database table:
 *     <ul>
 *       <li>choose correct storage location (folder is set or not)</li>
 *       <li>check existence of object table rows</li>
 *       <li>check existence of reference counter which is consistent
 *           with the 'Deleted' flag</li>
 *       <li>check for references which are not found for the study</li>
 *     </ul>
 *   </li>
 *   <li>study directory:
 *     <ul>
 *       <li>check integrity of the list of study directory files</li>
 *       <li>check if reference counters exist which reference
 *           non-existing files</li>
 *       <li>check for references which are not allowed on the study</li>
 *      </ul>
 *   </li>
 *   <li>checking the study on other devices of the same Dotcom
 *       environment:
 *    <ul>
 *       <li>special integrity check for checking the study ownership only</li>
 *       <li>check the whole other parts of the study on other devices
 *           of the same Dotcom environment</li>
 *    </ul>
 *   </li>
 * </ul>
 */
public class StudyIntegrity
    implements Serializable
{

    private static final long serialVersionUID = 2415501835964561828L;

  /**
   * Return value of {@link #getOwnershipStatus()} for unknown ownership
   */
  public static final int OWNER_STATUS_UNKNOWN = 0;
  /**
   * Return value of {@link #getOwnershipStatus()} for ownership
   */
  public static final int OWNER_STATUS_OWNER = 1;
  /**
   * Return value of {@link #getOwnershipStatus()} for staged ownership
   */
  public static final int OWNER_STATUS_STAGED  = 2;
  /**
   * Return value of {@link #getOwnershipStatus()}
   * for not located object on this server
   */
  public static final int OWNER_STATUS_NONE  = 3;

  String             m_study;
  /**
   * These stay null until first loaded, which is how the loaders tell whether loading is still
   * needed.
   */
  Hashtable<String, Integer> m_studyDirRefs;
  Hashtable<String, Integer> m_studyDbRefs;
  HashSet<String> m_objectRefs;
  ErrorList          m_errors;
  /**
   * Being transient, this is not serialized and is null after deserialization, which silences
   * DEBUG().
   */
  transient Writer   m_debugOutput;
  StoreState         m_storestate;
  /**
   * This is the device that requested the check, or null for a local run. m_selfID is this
   * server's own ID.
   */
  String             m_peer;
  String             m_selfID;
  int                m_ownerStatus;
  String             m_mode;

  /**
   * These are the object file names seen in the study directory, filled by
   * checkStudyDirectory(File).
   */
  TreeSet<String> m_files;

  /**
   * Used as call from RMI substitute'd clients to check the given study
   * on the here running server.
   * @param context RMI context containing the call information
   * @return errors found on this server
   */
  public static ErrorList rmiCheckIntegrity(
          RMIContext context, String study, String selfID, int ownerStatus)
  {
    // Both the debug output and the error handling output go to StringWriters that are discarded.
    // Only the returned list reaches the caller.
    ErrorList errors = new ErrorList(new StringWriter());
    StudyIntegrity integrity = new StudyIntegrity(study, errors,
            new StringWriter(), selfID, ownerStatus,
            "full");
    
    try
    {
      integrity.check();
      if(errors.size() > 0)
      {
        errors.handleErrors(new StringWriter());
      }
    }
    catch (Exception e)
    {
          Helper.ERRORLOG ("rmiCheckIntegrity", Helper.throwable2String(e));
          // A null result tells callOnPeer()'s caller that the remote check itself failed, as
          // opposed to finding no errors.
          errors =  null;
    }
    return errors;
  }
  /**
   * call the rmicheckintegrity method on the server(s) specified.
   * @param peerID is the ID of the peer on which the call is being made.
   * @param study is the Study on which the RMI call should be made.
   * @param ownerStatus the ownership status of the study expected on the peer
   * @return the result of the rmicheckintegrity call.
   * @throws SQLException
   * @throws IMException
   * @throws IOException
   * @throws ClassNotFoundException
   * @throws RMIException
   */
  static ErrorList callOnPeer(
      String peerID,
      String study,
      int ownerStatus)
    throws
      SQLException,
      IMException,
      IOException, ClassNotFoundException, RMIException
  {
      ErrorList result = null;

      // The remote side stores this device's ID as its m_peer and computes ownership relative to
      // us. If the peer is our OwnerDevice we send OWNER, and the peer, having no OwnerDevice of
      // ours, computes OWNER. If the peer is in our StagedDevices we send STAGED, and the peer,
      // whose OwnerDevice is us, computes STAGED.
      Object[] param = new Object[] {study, DotcomConfig.selfId(), ownerStatus};
      result = (ErrorList)RMISubstitute.invokeThere(
              null, peerID, StudyIntegrity.class, "rmiCheckIntegrity", param);
      
      return result;
  }

  /**
   * Constructor to setup some data structure equally for all constructors
   *
   * @param debugOutput
   *              the output stream used for writing debug information
   */
  public StudyIntegrity(
      String study,
      ErrorList errors,
      Writer   debugOutput,
      String selfId,
      int ownerStatus,
      String mode)
  {
    m_study         = study;
    m_studyDirRefs  = null;
    m_studyDbRefs   = null;
    m_errors        = errors;
    m_debugOutput   = debugOutput;
    m_storestate    = new StoreState(m_study);
    m_peer          = selfId;
    m_ownerStatus   = ownerStatus;
    m_mode          = mode;
    m_selfID        = DotcomConfig.selfId();
    m_files         = new TreeSet<String>();
    m_objectRefs    = new HashSet<String>();
  }

  /**
   * Constructor used when all errors should follow a normal check() process.
   *
   * @param selfId
   *              The device calling the server, or null/""
   *              if this check is run locally (e.g. checkintegrity.jsp)
   * @param study Study being checked
   * @param errors List of errors, passed by refreference. Is modified.
   */
  public StudyIntegrity(
      String study,
      ErrorList errors,
      String selfId)
  {
    // Partial mode writes no debug output. An UNKNOWN expected status disables the ownership
    // mismatch test in checkOwnership().
    this(study, errors, null, selfId, OWNER_STATUS_UNKNOWN, "partial");
  }

  /**
   * Write a message to m_debugOutput (cheap version)
   *
   * @param message
   *              the message to be written
   */
  void DEBUG(
          String message)
      throws IOException
  {
    // Without a writer, debug messages are dropped. Each line is flushed so the output survives an
    // exception.
    if(m_debugOutput != null)
    {
      m_debugOutput.write(message);
      m_debugOutput.write("\n");
      m_debugOutput.flush();
    }
  }

  /**
   * Get the ownership status of the checked study on this server
   * <ul>
   *   <li>
   *     {@link #OWNER_STATUS_UNKNOWN} (0):
   *     if no peer is known or the storestate owner attributes are inconsistent
   *   </li>
   *   <li>{@link #OWNER_STATUS_OWNER} (1): if Owner status of the study is yes</li>
   *   <li>
   *     {@link #OWNER_STATUS_STAGED} (2):
   *     if the requesting Device is the OwnerDevice of the study
   *   </li>
   *   <li>{@link #OWNER_STATUS_NONE} (3): if the study does not exist on this server</li>
   * </ul>
   *
   * @return ownership status of the checked study
   * @throws SQLException
   * @throws IMException
   * @throws IOException
   */
  public int getOwnershipStatus()
    throws IMException, IOException, SQLException
  {
    int ownershipStatus = OWNER_STATUS_UNKNOWN;

    m_storestate.load();
    // Contents are not checked here, so only existence decides between NONE and the calculated
    // status.
    if (!checkStudyDirectory(false))
    {
      DEBUG("STUDY does not exist on this server");
      ownershipStatus = OWNER_STATUS_NONE;
    }
    else
    {
      ownershipStatus = calcOwnershipStatus();
    }
    
    return ownershipStatus;
  }

  /**
   * A help method for getting the ownership status in other methods of this class.
   * Calculates the ownership status of the study relative to the peer from the loaded storestate.
   * @return the values are any one of OWNER_STATUS_UNKNOWN, OWNER_STATUS_OWNER, OWNER_STATUS_STAGED
   */
  int calcOwnershipStatus()
  {
    int ownershipStatus = OWNER_STATUS_UNKNOWN ;

    // Without a peer, no relative status exists, so UNKNOWN is returned.
    if (m_peer == null)
    {
      // if the m_peer is null, then we are probably checking on ourselves
    }
    else
    {
      String  sOwner        = m_storestate.getAttribute("StudyOwner");
      // A missing attribute and the literal "NULL" are treated alike through this default.
      String  sOwnerDevice  = m_storestate.getAttribute("OwnerDevice", "NULL");
      
      // Status is relative to m_peer. If the peer is our OwnerDevice, we hold a staged copy for
      // it, so STAGED wins before the attribute checks. The final else covers StudyOwner "yes"
      // with no OwnerDevice, and also an OwnerDevice other than the peer without StudyOwner "yes".
      if (m_peer.equals(sOwnerDevice))
      {
        // we are talking about the staging device
        ownershipStatus = OWNER_STATUS_STAGED;
      }
      else if(!"NULL".equals(sOwnerDevice) && "yes".equals(sOwner))
      {
        // both owner attributes are set
        ownershipStatus = OWNER_STATUS_UNKNOWN;
      }
      else if ("NULL".equals(sOwnerDevice) && !"yes".equals(sOwner))
      {
        // no owner attribute is set
        ownershipStatus = OWNER_STATUS_UNKNOWN;
      }
      else
      {
        ownershipStatus = OWNER_STATUS_OWNER;
      }
    }
       
    return ownershipStatus;
  }

  /**
   * Start integrity check for this study
   *
   * @throws SQLException
   *             database access failed
   * @throws IOException
   *             project IO operations failed
   * @throws IMException
   *             project operations failed
   * @throws RMIException
   */
  public void check()
      throws
      IOException,
      SQLException,
      IMException, RMIException
      
  {
    DEBUG("Check " + m_study + " started. Mode: " + m_mode);
    DEBUG("Peer ID:" + m_peer);
    m_storestate.load();

    // The storestate must be loaded before this call, because the directory check reads its
    // attributes.
    if (!checkStudyDirectory(true))
    {
      DEBUG("STUDY does not exist on this server");

      // if there is no study on this server then don't check the database tables
      if("full".equals(m_mode))
      {
        // In "full" mode the study may still exist on neighbours, so they are checked even when it
        // is absent here. In "partial" mode nothing more is done.
        checkStudyOnDotcomDevices();
      }
      return;
    }
    else
    {
      // if the study directory exists then perform normal checks;
      checkStudyDatabase();
      // Database and ownership checks run only when the study exists locally.
      checkStudyOnDotcomDevices();
      checkOwnership();
    }
    DEBUG("Check " + m_study + " finished.");
  }

  /**
   * Check study relation between database table and study directory
   *
   * @throws IOException
   *           IO error on writing output
   * @throws SQLException
   *              database error
   * @throws IMException
   */
  void checkStudyDatabase() throws IOException, SQLException, IMException
  {
    DEBUG("checkStudyDatabase started");

    boolean isStoreStateDeleted          = false;
    boolean isStudyDBDeleted             = false;
    boolean t_isDBConsolidationWorklist  = false;
    boolean hasDatabaseReference;

    String studyDbRefName     = null;
    int    studyDbRefCount    = -1;
    String studyFolder        = null;
    String dbFolder           = null;

    isStoreStateDeleted = "Deleted".equals(m_storestate.getAttribute("ProcessMode"));
    t_isDBConsolidationWorklist = "Database".equals(IMEnv.getConfigProperty(
        IMEnvBase.getEnv("CONF") + "/self.rec",
        "ProcessMode"));
    PreparedStatement stmt = IMEnv.getDB().prepareStatement(
        "select " + "FOLDER, " + "MAINST, " + "Dcstudy_D " + "from "
            + IMEnvBase.getEnv("STUDYTBL") + " " + "where " + "STYIUID=?");
    stmt.setString(1, m_study);
    // Only the first study table row is used.
    ResultSet rs = stmt.executeQuery();

    if (rs.next())
    {
      isStudyDBDeleted = "yes".equals(rs.getString("Dcstudy_D"));
      dbFolder = rs.getString("FOLDER");
      
    }
    else
    {
      // the study has no study table entry
      checkAndLoadStudyDirRefs();
      // m_files and the STUDYDIR references come from the directory check when it ran first.
      // Otherwise they are loaded now, and m_files may be empty.
      m_errors.add(new MissingStudyTableEntryError(
              m_study,
              m_objectRefs,
              m_studyDirRefs.keySet(),
              m_files.size()));
    }

    rs.close();
    rs = null;
    stmt.close();

    // check if there are object rows without files
    TreeSet<String> objectSet = new TreeSet<String>();
    stmt = IMEnv
        .getDB()
        .prepareStatement(
            "select FNAME from " + IMEnvBase.getEnv("OBJECTTBL")
                + " where STYIUID=?");
    stmt.setString(1, m_study);
    rs = stmt.executeQuery();

    while (rs.next())
    {
      objectSet.add(rs.getString("FNAME"));
    }
    rs.close();
    rs = null;
    stmt.close();
    // m_files is filled only by checkStudyDirectory(File), so the study directory contents must
    // have been read first. If they were not, every object row would be reported as having no
    // file.
    objectSet.removeAll(m_files);
    if (!objectSet.isEmpty())
    {
      // Consolidation worklist servers keep object rows without files for non-order studies, so
      // these are not reported.
      if (t_isDBConsolidationWorklist && !StudyToolbox.isOrder(m_study))
      {
        DEBUG("This is a consolidation worklist server, and no studyDB references are needed for studies");
      }
      else {
        Iterator<String> objectIt = objectSet.iterator();
        String fileName = null;
        while(objectIt.hasNext())
        {
          fileName = objectIt.next();
          m_errors.add(new OTEntryWithoutObjectFileError(m_study,fileName));
        }

      }
    }
    
    // If no STUDYDB counter file exists, it is an error only on a normal server for a study that
    // is not deleted. In every case the rest of the database check is skipped.
    if (!checkAndLoadStudyDbRefs())
    {
      if (t_isDBConsolidationWorklist)
      {
        DEBUG("This is a consolidation worklist server, and no studyDB references are needed");
      }
      else if(!isStoreStateDeleted)
      {
        m_errors.add(new NoRefCountFileError(
            "STUDYDB",
            m_study,
            null));
        return;
      }
      DEBUG("checkStudyDatabase finished (reference counter file does not exist)");
      return;
    }

    hasDatabaseReference  = m_studyDbRefs.containsKey("database");

    DEBUG("isStoreStateDeleted: " + isStoreStateDeleted
          + ";"
          + " isDBDeleted: " + isStudyDBDeleted + ";"
          + "hasDatabaseReference: " + hasDatabaseReference);

    // The flags are consistent only when the storestate and the database agree on deletion and a
    // "database" reference exists exactly when the study is not deleted. Example: not deleted, DB
    // not deleted, "database" present passes; deleted, DB "yes", no "database" reference passes;
    // deleted with a "database" reference fails.
    if (isStoreStateDeleted != isStudyDBDeleted
        || hasDatabaseReference == isStoreStateDeleted)
    {
      m_errors.add(new DeletedFlagMismatchError(
              m_study,
              isStoreStateDeleted,
              isStudyDBDeleted,
              hasDatabaseReference));
    }
    // A 'Database' study may hold no STUDYDB reference at all, apart from orders. The folder and
    // shortcut checks are skipped by the return below.
    String proccessMode = m_storestate.getAttribute("ProcessMode","Process");
    // studies in 'Database' process mode must not have STUDYDB references
    if (proccessMode.equals("Database")
        && !ArchiveChecker.isOrder(m_study))
    {
      if (!m_studyDbRefs.isEmpty())
      {
        Enumeration<String> refs = m_studyDbRefs.keys();
        while (refs.hasMoreElements())
        {
          studyDbRefName  = refs.nextElement();
          studyDbRefCount = m_studyDbRefs.get(studyDbRefName).intValue();
          DEBUG("ERROR added: STUDYDB reference" + studyDbRefName
                + " found on 'Database' study " + m_study);
          m_errors.add(
              new CWLDatabaseReferenceError(
                  m_study,
                  new Reference(
                      "STUDYDB",
                      m_study,
                      studyDbRefName,
                      studyDbRefCount)));
        }
      }
      return;
    }
    else
    {
      // A non-empty Folder attribute marks a copy or shortcut in a folder, and it must equal the
      // study table FOLDER. A FOLDER in the table without the attribute is a mismatch.
      studyFolder = m_storestate.getAttribute("Folder", "");
      if(!("".equals(studyFolder)))
      {
        DEBUG("  Study is a copy in folder " + studyFolder);
        if(!studyFolder.equals(dbFolder))
        {
          m_errors.add(new UnhandledIntegrityError(
                  "Copy/Shortcut in a folder (" + studyFolder
                  + ") has no proper study table entry"));
        }
      }
      else if(null != dbFolder && !"".equals(dbFolder))
      {
        m_errors.add(new UnhandledIntegrityError(
                "Folder name mismatch [storestate: "
                + studyFolder + "; database: " + dbFolder + "]"));
      }
      String sourceStudy = m_storestate.getSourceStudy(false);
      if(sourceStudy != null)
      {
        // study is shortcut. Additional checks needed
        if(RepositoryHandler.getLocation(RepositoryHandler.DATA, sourceStudy) == null)
        {
          m_errors.add(new UnhandledIntegrityError(
                  "Source study " + sourceStudy + " for shortcut does not exist"));
        }
        else
        {
          ReferenceCounter studyDbCounter = new ReferenceCounter("STUDYDB", sourceStudy);
          studyDbCounter.load();
          // A shortcut must be registered in its source study's STUDYDB counter as "link_"
          // followed by its own UID.
          if(!studyDbCounter.containsReferrer("link_" + m_study))
          {
            m_errors.add(new ShortcutError(
                  m_study, sourceStudy));
          }
        }
      }
      // about to start checking the entries.
      DEBUG("Check references");
      Enumeration<String> refs1 = m_studyDbRefs.keys();
      while (refs1.hasMoreElements())
      {
        studyDbRefName = refs1.nextElement();
        studyDbRefCount = m_studyDbRefs.get(studyDbRefName).intValue();
        Reference refer = new Reference("STUDYDB",  m_study,  studyDbRefName,
            studyDbRefCount);
        DEBUG("REFERRER: " + studyDbRefName +  " (" + studyDbRefCount + ")");
        if ("database".equals(studyDbRefName))
        {
          // More than one "database" reference is an error; one is the expected count.
          if (studyDbRefCount > 1)
          {
            DEBUG("ERROR added: more than one 'database' reference");
            m_errors.add(new MultipleDatabaseReferences(m_study, null, refer));
          }
        }
        else if ("autoretrieve".equals(studyDbRefName))
        {
          m_errors.add(new AutoRetrieveReferenceError(m_study, refer));
        }
        else if (studyDbRefName.startsWith("link_"))
        {
          // Shortcuts may only point at real studies. A link_ reference on a study that is itself
          // a shortcut is an error.
          if(sourceStudy != null)
          {
            // disallow shortcuts pointing to a shortcut
            m_errors.add(new UnhandledIntegrityError(
                    "Shortcut reference ["
                    + studyDbRefName.substring("link_".length())
                    + "] found on a shortcut."));
          }
          else
          {
            StoreState shortcutStoreState = new StoreState(studyDbRefName.substring("link_".length()));
            if(!shortcutStoreState.load())
            {
              m_errors.add(new ShortcutReferenceError(
                    m_study, refer, ShortcutReferenceError.ERROR_TYPE.MISSING));
            }
            else
            {
              // The referring study must be a shortcut whose source is exactly this study.
              String referedSource = shortcutStoreState.getSourceStudy(false);
              if(referedSource == null)
              {
                // the referer is not a shortcut
                m_errors.add(new ShortcutReferenceError(
                      m_study, refer, ShortcutReferenceError.ERROR_TYPE.NOT_SHORTCUT));
              }
              else if(!m_study.equals(referedSource))
              {
                // the referer is a shortcut of another study
                m_errors.add(new ShortcutReferenceError(
                      m_study, refer, ShortcutReferenceError.ERROR_TYPE.BAD_SHORTCUT));
              }
            }
          }
        }
        else
        {
          DEBUG("   Folder reference");
          // Any other reference name must be the study table FOLDER. A matching name also requires
          // the storestate Folder attribute.
          if(!studyDbRefName.equals(dbFolder))
          {
            m_errors.add(new UnknownReferenceError(m_study, null, refer));
          }
          else if ("".equals(studyFolder))
          {
            m_errors.add(new UnhandledIntegrityError(
                    "Folder entry in study table without Folder attribute in storestate.rec"));
          }
        }
      }
    }

    DEBUG("checkStudyDatabase finished");
  }

  /**
   * Check if there is a study directory
   *
   * @param checkContents
   *              true if the contents of the study directory may be checked.
   *              This method should be called with false if the study directory can only exist
   *              locally rather than on a remote dotcom device
   *
   * @return true if there is a directory for STUDY, false otherwise
   * @throws IOException
   * @throws SQLException
   * @throws IMException
   */
  boolean checkStudyDirectory(
      boolean checkContents)
    throws IOException, SQLException, IMException
  {
      DEBUG("checkStudyDirectory started");
      boolean studyLocationFound  = false;
      File    studyDir            = null;

      String location     = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);

      if (null == location)
      {
        // no repository location is known for the study
        DEBUG("No study directory exists (I)");
        // This runs whenever no directory is found, both when no repository location is known and
        // when no directory exists at any of the three paths.
        StudyDirEmptyError.check(m_debugOutput, m_study, m_errors);
        studyLocationFound = false;
      }
      else
        
      {
        studyDir = new File(location);

        if(studyDir.exists())
        {
          DEBUG("Study directory exists in repository");
          studyLocationFound = true;
          if (checkContents)
          {
            checkStudyDirectory(studyDir);
          }
        }
        else if (new File(IMEnvBase.getEnv("DICOM_DATA") + "/" + m_study).exists())
        {
          // Directories in DICOM_DATA or HASHED_DICOM_DATA count as found, so the study is still
          // checked, but their location is reported. Only the repository location has its contents
          // inspected.
          m_errors.add(new UnhandledIntegrityError("Study directory exists in DICOM_DATA"));
          studyLocationFound = true;
        }
        else if (new File(IMEnvBase.getEnv("HASHED_DICOM_DATA") + "/" + DirHash.getHashed(m_study)).exists())
        {
          m_errors.add(new UnhandledIntegrityError("Study directory exists in HASHED_DICOM_DATA"));
          studyLocationFound = true;
        }
        else
        {
            DEBUG("No study directory exists");
            StudyDirEmptyError.check(m_debugOutput, m_study, m_errors);

            studyLocationFound = false;
          }
        }
      return studyLocationFound;
    }

  
  /**
   * Load the STUDYDIR references from the reference counter if they have
   * not been loaded before.
   * @throws IOException - if the reference counter can't be accessed.
   */
      
  void checkAndLoadStudyDirRefs() throws IOException
    {
    DEBUG("Check if STUDYDIR references have already been loaded");
    if (null == m_studyDirRefs)
    {
      DEBUG("Load STUDYDIR references");
  
      ReferenceCounter studyDirCount = new ReferenceCounter("STUDYDIR", m_study);
      studyDirCount.load();
      m_studyDirRefs = studyDirCount.copyReferrers();
    }
  }


  /**
   * Check for STUDYDB references and load these references if not already loaded before.
   *
   * @return <code>true</code> if the references are loaded,
   *         <code>false</code> if no STUDYDB reference counter file exists
   * @throws IOException if the reference counter can't be accessed
   */
  boolean checkAndLoadStudyDbRefs()
      throws IOException
  {
    DEBUG("Check if STUDYDB references have already been loaded");
    if (null == m_studyDbRefs)
    {
      String hashedStudy = DirHash.getHashed(m_study);
      // The counter file may exist under the hashed path or the plain UID. A trailing slash from
      // the hash is removed so the hashed path names a file.
      if (hashedStudy.endsWith("/"))
      {
        hashedStudy = hashedStudy.substring(0, hashedStudy.length() - 1);
      }
      // m_studyDbRefs stays null when this returns false, so a later call tests for the file
      // again.
      if (!new File(IMEnvBase.getEnv("REFCOUNT_VAR") + "/STUDYDB/"
                   + hashedStudy).exists()
          && !new File(IMEnvBase.getEnv("REFCOUNT_VAR") + "/STUDYDB/"
              + m_study).exists())
      {
        return false;
      }
      DEBUG("Load STUDYDB references");

      ReferenceCounter studyDBCount = new ReferenceCounter("STUDYDB", m_study);
      studyDBCount.load();
      m_studyDbRefs = studyDBCount.copyReferrers();
    }
    return true;
  }

  /**
   * Check study directory contents and the referred objects
   *
   * @param studyDir
   *            'studydir' representing the study directory to be checked
   * @throws IOException
   * @throws SQLException
   * @throws IMException
   */
  void checkStudyDirectory(
      File studyDir)
    throws
      IOException,
      SQLException,
      IMException
  {
    DEBUG("Check study directory integrity");

    checkAndLoadStudyDirRefs();

    // Even a directory with no files is expected to carry STUDYDIR references.
    if(m_studyDirRefs.isEmpty())
    {
      m_errors.add(new StudyDirReferenceEmpty(m_study, studyDir));
    }

    String[] list = studyDir.list();
    DotcomDevice self = DotcomConfig.selfDevice();
    // devices which are expected to hold a child_ reference
    Set<String> missingChildDevices = new HashSet<String>();
    // Every staged device must be a known parent or child of this device. Those neighbours are
    // expected to hold a child_ reference.
    Set<String> t_stagedDevices = m_storestate.getStagedDevices();
    // check the staged devices
    for(String dev: t_stagedDevices)
    {
      if(DotcomConfig.getConfig().getDevice(dev) != null)
      {
        if(self.isChild(dev) || self.isParent(dev))
        {
          missingChildDevices.add(dev);
        }
        else
        {
          m_errors.add(new DeviceReferenceError(m_study, dev, DeviceReferenceError.NOT_NEIGHBOUR, DeviceReferenceError.STAGED_DEVICE));
        }
      }
      else
      {
        m_errors.add(new DeviceReferenceError(m_study, dev, DeviceReferenceError.UNKNOWN_DEVICE, DeviceReferenceError.STAGED_DEVICE));
      }
    }
    
    String ownerDevice = m_storestate.getAttribute("OwnerDevice", "NULL");
    if (!("NULL".equals(ownerDevice)))
    {
      DotcomDevice dev = DotcomConfig.getConfig().getDevice(ownerDevice);
      if(dev == null)
      {
        m_errors.add(new DeviceReferenceError(m_study, ownerDevice, DeviceReferenceError.UNKNOWN_DEVICE, DeviceReferenceError.OWNER_DEVICE));
      }
      else if(self.isChild(ownerDevice) || self.isParent(ownerDevice))
      {
        // A DB-only owner neighbour is expected to hold no child_ reference. Being a DB-only
        // parent owner is an error unless the study is an order.
        if (dev.isDbOnly())
        {
          if (!ArchiveChecker.isOrder(m_study)
                  && !self.isChild(ownerDevice))
          {
            m_errors.add(new DeviceReferenceError(m_study, ownerDevice, DeviceReferenceError.DB_ONLY_DEVICE, DeviceReferenceError.OWNER_DEVICE));
          }
        }
        else
        {
          missingChildDevices.add(ownerDevice);
        }
      }
      else
      {
        m_errors.add(new DeviceReferenceError(m_study, ownerDevice, DeviceReferenceError.NOT_NEIGHBOUR, DeviceReferenceError.OWNER_DEVICE));
      }
    }

    String studyServer = m_storestate.getArchiveServer();
    // "@TOP" is exempt. Any other archive server reached through a DB-only server is reported.
    if (studyServer != null && !"@TOP".equals(studyServer)
            && DotcomConfig.getConfig().isDbOnlyServerOnRouteTo(studyServer))
    {
      m_errors.add(new UnhandledIntegrityError("Archive Server set for " 
              + m_study + " is on a different HUB: " + studyServer));
    }

    // Below a DB-only parent, the parent must be among the staged devices, except for orders.
    if(DotcomConfig.isParentDbOnly()
            && !t_stagedDevices.contains(self.getParent())
            && !ArchiveChecker.isOrder(m_study))
    {
      m_errors.add(new DeviceReferenceError(m_study, self.getParent(), DeviceReferenceError.MISSING, DeviceReferenceError.STAGED_DEVICE));
    }

    // remove the next device to study top and we aren't expecting a reference for it.
    String skipDevice = m_storestate.getNextToStudyTop(self);
    // The neighbour next to the study top is not expected to hold a child_ reference. A child_
    // reference it does hold is reported as NEXT_TO_STUDY_TOP below.
    if(skipDevice != null)
    {
      missingChildDevices.remove(skipDevice);
    }

    String[]            fileNames;
    Vector<String> pbrFiles         = new Vector<String>();
    Reference           refer               = null;
    String              studyDirRefName   = null;
    int                 studyDirRefCount = -1;
    boolean             isEmpty;

    fileNames = list;
    if(null == fileNames)
    {
      DEBUG("ERROR added: studyDir is not a Directory or an IO Error occured");
      m_errors.add(new UnhandledIntegrityError(studyDir.getPath()
              + " is not a directory"));
      return;
    }

    // Matches names ending in ".tmp" plus digits, for example "a.dcm.tmp0" or "x.tmp12". These are
    // reported and not treated as objects, so their references stay and are reported later.
    String tmp0Pattern = "^.*\\.tmp\\p{Digit}+$";
    isEmpty   = true;

    for (int i = 0; i < fileNames.length; i++)
    {
      if (fileNames[i].matches(tmp0Pattern))
      {
        m_errors.add(new Tmp0FileError(m_study, fileNames[i]));
      }
      else if (!(fileNames[i].startsWith(".")))
      {
        // Names starting with "." are skipped entirely. PbR files are counted, and more than one
        // per study is an error.
        if (fileNames[i].startsWith("PbR."))
        {
          pbrFiles.add(fileNames[i]);
        }
        m_files.add(fileNames[i]);
        isEmpty = false;
        DEBUG("Check object: " + fileNames[i]);

        if (!m_studyDirRefs.containsKey(fileNames[i]))
        {
          DEBUG("ERROR added: There is no reference counter entry for "
              + fileNames[i]);
          m_errors.add(new NoStudyDirRefCountEntry(m_study, fileNames[i]));
        }
        ObjectIntegrity objectIntegrity = new ObjectIntegrity(this, fileNames[i], m_errors, m_debugOutput);
        objectIntegrity.check();

        // Each file's own STUDYDIR reference is consumed here, so the loops below see only
        // references that did not match a file. This also changes m_studyDirRefs for later
        // readers: checkStudyDatabase() runs after this in check() and reports the reduced key set
        // in MissingStudyTableEntryError.
        m_studyDirRefs.remove(fileNames[i]);
      }
    }
    if(pbrFiles.size() > 1)
    {
      m_errors.add(new MultiplePbrError(m_study, pbrFiles));
    }

    // A 'Database' study must hold no object files. Every remaining reference must match a row in
    // the object, study or report table.
    if (m_storestate.getAttribute("ProcessMode","Process")
        .equals("Database"))
    {
      if (!isEmpty)
      {
        DEBUG("ERROR added: studyDir is not empty");
        m_errors.add(new UnhandledIntegrityError(studyDir.getPath()
                               + " is not empty for 'Database'"));
      }
      
      PreparedStatement stmt;
      ResultSet rs;

      stmt = IMEnv.getDB().prepareStatement(
          "SELECT FNAME FROM " + IMEnvBase.getEnv("OBJECTTBL") + " "
              + "WHERE " + "STYIUID=?");
      stmt.setString(1, m_study);
      rs = stmt.executeQuery();

      Object  removed = null;

      while (rs.next())
      {
        // Database-mode references are keyed as owner device, column tag and value. For example,
        // OwnerDevice "hubA" and FNAME "img1" give "hubA_FNAME_img1". Without an OwnerDevice the
        // prefix becomes "NULL_". A matched key is removed so it is not reported again below.
        removed = m_studyDirRefs.remove(ownerDevice + "_FNAME_" + rs.getString("FNAME"));
        if(removed == null)
        {
          DEBUG("ERROR added, FNAME: " + rs.getString("FNAME")
              + " exists in sql tables, but has no entry in the studyDirRefs");
          m_errors
              .add(new UnhandledIntegrityError("FNAME: " + rs.getString("FNAME")
                  + " exists in sql tables, but has no entry in the studyDirRefs"));
        }
      }

      rs.close();
      rs = null;
      stmt.close();

      stmt = IMEnv.getDB().prepareStatement(
          "SELECT FOLDER FROM " + IMEnvBase.getEnv("STUDYTBL") + " "
              + "WHERE " + "STYIUID=?");
      stmt.setString(1, m_study);
      rs = stmt.executeQuery();

      while (rs.next())
      {
        removed = m_studyDirRefs.remove(ownerDevice + "_FOLDER_" + rs.getString("FOLDER"));
        if(removed == null)
        {
          DEBUG("ERROR added, FOLDER: " + rs.getString("FOLDER")
              + " exists in sql tables, but has no entry in the studyDirRefs");
          m_errors.add(new UnhandledIntegrityError("FOLDER: "
              + rs.getString("FOLDER")
              + " exists in sql tables, but has no entry in the studyDirRefs"));
        }
        DEBUG("No errors for " + rs.getString("FOLDER"));
      }

      rs.close();
      rs = null;
      stmt.close();

      stmt = IMEnv.getDB().prepareStatement(
          "SELECT SOPIUID FROM " + IMEnvBase.getEnv("REPORTTBL") + " "
              + "WHERE " + "SRCSTUDY=?");
      stmt.setString(1, m_study);
      rs = stmt.executeQuery();

      while (rs.next())
      {
        removed = m_studyDirRefs.remove(ownerDevice + "_SOPIUID_" + rs.getString("SOPIUID")); 
        if(removed == null)
        {
          // A report row can be matched either by its current SOPIUID key or by the legacy PBRIUID
          // key. Only when both are missing is it an error.
          removed = m_studyDirRefs.remove(ownerDevice + "_PBRIUID_" + rs.getString("SOPIUID")); 
        }
        if(removed == null)
        {
          DEBUG("ERROR added, SOPIUID: " + rs.getString("SOPIUID")
                      + " exists in sql tables, but has no entry in the studyDirRefs");
          m_errors.add(new UnhandledIntegrityError("SOPIUID: "
                      + rs.getString("SOPIUID")
                      + " exists in sql tables, but has no entry in the studyDirRefs"));
        }
      }
      rs.close();
      rs = null;
      stmt.close();
      // Anything still here matched neither a file nor a database row.
      Enumeration<String> refs = m_studyDirRefs.keys();

      // Any refs that are left in m_studyDirRefs have no matching database entry
      while (refs.hasMoreElements())
      {
        studyDirRefName = refs.nextElement();
        studyDirRefCount = m_studyDirRefs.get(studyDirRefName).intValue();

        DEBUG("REFERRER: " + studyDirRefName + " (" + studyDirRefCount + ")");

        refer = new Reference("STUDYDIR", m_study, studyDirRefName, studyDirRefCount);

        // This branch must stay before the generic FNAME branch below, which would otherwise also
        // match these keys on a no-object-table device.
        if(DotcomConfig.selfDevice().isNoObjectTable()
                && studyDirRefName.startsWith(ownerDevice + "_FNAME_"))
        {
          DEBUG("  Creating CWLStudyDirReferenceError for " + studyDirRefName);
          m_errors.add(new CWLStudyDirReferenceError(m_study, ownerDevice, refer));
        }
        else if (studyDirRefName.startsWith(ownerDevice + "_FNAME_")
                || studyDirRefName.startsWith(ownerDevice + "_FOLDER_")
                || studyDirRefName.startsWith(ownerDevice + "_SOPIUID_"))
        {
          m_errors.add(new UnhandledIntegrityError("Reference without database table entry: "
                  + refer.toString()));
        }
        else if (studyDirRefName.startsWith(ownerDevice + "_PBRIUID_"))
        {
          m_errors.add(new UnhandledIntegrityError("Legacy PBRIUID reference without report table entry: "
                  + refer.toString()));
        }
        else if (studyDirRefName.startsWith("FNAME_")
                || studyDirRefName.startsWith("FOLDER_")
                || studyDirRefName.startsWith("PBRIUID_"))
        {
            m_errors.add(new UnhandledIntegrityError("Reference (old style) without database table entry: "
                    + refer.toString()));
        }
        else if (studyDirRefName.startsWith("child_"))
        {
            m_errors.add(new ChildReferenceError(m_study, refer, ChildReferenceError.DATABASE_ONLY_STUDY));
        }
        else
        {
            m_errors.add(new UnknownReferenceError(m_study, null, refer));
        }
      }
    }
    // This is a non Database Study check
    else
    {
      DEBUG("Check non file or unhandled references");
      Enumeration<String> refs = m_studyDirRefs.keys();

      while (refs.hasMoreElements())
      {
        studyDirRefName = refs.nextElement();
        studyDirRefCount = m_studyDirRefs.get(studyDirRefName).intValue();

        DEBUG("REFERRER: " + studyDirRefName + " (" + studyDirRefCount + ")");

        refer = new Reference("STUDYDIR", m_study, studyDirRefName, studyDirRefCount);

        // The names matched here are "archive_get" itself and "archive_*_get".
        if (studyDirRefName.equals("archive_get")
                || (studyDirRefName.startsWith("archive_") && studyDirRefName.endsWith("_get")))
        {
          DEBUG("ERROR added: archive_get referenece requires task(s)");
          m_errors.add(new ArchiveGetReferenceError(m_study, refer));
        }
        else if (studyDirRefName.startsWith("qr_") && studyDirRefName.endsWith("_get"))
        {
          DEBUG("ERROR added: " + studyDirRefName + " reference requires task");
          m_errors.add(new QrGetReferenceError(m_study, refer));
        }
        else if ("storescp_reg".equals(studyDirRefName))
        {
          DEBUG("ERROR added: storescp_reg reference requires task");
          m_errors.add(new StorescpRegReferenceError(m_study, null, refer));
        }
        else if (studyDirRefName.startsWith("child_"))
        {
          // Strip off the child_ prefix to get just the name of the Device
          String device = studyDirRefName.substring("child_".length());
          DEBUG("Device in child reference: " + device);

          DotcomDevice childDevice = DotcomConfig.getConfig().getDevice(device);

          if(childDevice == null)
          {
            DEBUG("Device in child reference: " + device + " IS NOT A DOTCOM DEVICE");
            m_errors.add(new ChildReferenceError(m_study, refer, ChildReferenceError.UNKNOWN_DEVICE));
          }
          else if(self.isChild(device) || self.isParent(device))
          {
            // A DB-only neighbour must not hold a child_ reference. It is also dropped from the
            // expected set so that it is not reported a second time as MISSING.
            if(childDevice.isDbOnly())
            {
              m_errors.add(new ChildReferenceError(m_study, refer, ChildReferenceError.DB_ONLY_DEVICE));
              missingChildDevices.remove(device);
            }
            else if(device.equals(skipDevice))
            {
              // next to study top child has only deleted
              m_errors.add(new ChildReferenceError(m_study, refer, ChildReferenceError.NEXT_TO_STUDY_TOP));
            }
            else if(missingChildDevices.contains(device))
            {
              // A matched child_ reference on a DB-only server is still an error for non-order
              // studies. The device is removed either way because its reference was found.
              if(self.isDbOnly() && !ArchiveChecker.isOrder(m_study))
              {
                m_errors.add(new ChildReferenceError(m_study, refer, ChildReferenceError.DATABASE_ONLY_STUDY));
              }
              missingChildDevices.remove(device);
            }
            else
            {
              m_errors.add(new ChildReferenceError(m_study, refer, ChildReferenceError.NOT_EXPECTED));
            }
          }
          else
          {
            m_errors.add(new ChildReferenceError(m_study, refer, ChildReferenceError.NOT_NEIGHBOUR));
          }
        }
        else
        {
          DEBUG("ERROR added: unhandled STUDYDIR reference");
          m_errors.add(new UnknownReferenceError(
                  "Unknown STUDYDIR reference " + studyDirRefName + " ["
                  + String.valueOf(studyDirRefCount) + "] on " + m_study,
                  null, refer));
        }
      }
    }
    // Left over are the neighbours that are staged or own the study but sent no child_ reference.
    // getDevice(dev) cannot be null here because only known devices were added to the set.
    if(!missingChildDevices.isEmpty())
    {
      for(String dev: missingChildDevices)
      {
        // No MISSING error is raised when this server is DB-only for a non-order study, or when
        // the neighbour itself is DB-only.
        if((!self.isDbOnly() || ArchiveChecker.isOrder(m_study))
                && !DotcomConfig.getConfig().getDevice(dev).isDbOnly())
        {
          m_errors.add(new ChildReferenceError(m_study,
                  new Reference("STUDYDIR", m_study, "child_" + dev, 1),
                  ChildReferenceError.MISSING));
        }
      }
    }
    String forwardDevices = m_storestate.getAttribute("ForwardDevices");
    if(forwardDevices != null)
    {
      // ForwardDevices is a whitespace-separated list of device IDs. Unknown IDs are ignored; only
      // DB-only devices are errors.
      StringTokenizer tokens = new StringTokenizer(forwardDevices);
      while (tokens.hasMoreTokens())
      {
        String forwardDeviceId = tokens.nextToken();
        DotcomDevice forwardDevice = DotcomConfig.getConfig().getDevice(forwardDeviceId);
        if(forwardDevice != null && forwardDevice.isDbOnly())
        {
          DEBUG("Add Forward Device reference to " + forwardDeviceId + " error");
          m_errors.add(new DeviceReferenceError(m_study, forwardDeviceId, DeviceReferenceError.DB_ONLY_DEVICE, DeviceReferenceError.FORWARD_DEVICE));
        }
      }
    }

    DEBUG("Check study directory integrity finished");
  }

  /**
   * Check the study on the parent and the child devices, except the peer
   * which initiated this check.
   * @throws IOException
   * @throws SQLException
   * @throws IMException
   * @throws RMIException
   */
  void checkStudyOnDotcomDevices()
    throws 
    IOException,
    SQLException,
    IMException, RMIException
  {
    // Get the contents of StagedDevices and the OwnerDevice
    Set<String> devStagedDevices = m_storestate.getStagedDevices();
    String devOwnerDevice = m_storestate.getAttribute("OwnerDevice", "NULL");

    DEBUG("Staged Devices in checkStudyOnDotcomDevices(): " + devStagedDevices.size());
    
    DotcomDevice self = DotcomConfig.selfDevice();
    // The neighbours are all children plus the parent, if there is one.
    Vector<String>          peers = new Vector<String>(Arrays.asList(self.getChildren()));
    if(self.getParent() != null)
    {
        peers.add(self.getParent());
    }
    
    // don't check back with the peer which initiated the check
    for(String peer: peers)
    {
      // The remote call runs in "full" mode and checks its own neighbours in turn. Without
      // skipping the caller, two neighbours would keep calling each other back without end.
      if(peer.equals(m_peer))
      {
        continue;
      }
      // A neighbour that is neither owner nor staged is expected not to hold the study. The owner
      // test comes first, so a device listed both as owner and as staged is expected to be OWNER.
      int                     iPeerStatus     = OWNER_STATUS_NONE;
      DEBUG("Staged Devices: " + devStagedDevices.size());
      for(String stageDevice: devStagedDevices)
      {
        DEBUG("   " + stageDevice + " <-> " + peer  + " :: " + stageDevice.equals(peer));
      }
      // Look for the device in the staged set and owner
      if(peer.equals(devOwnerDevice))
      {
        DEBUG("Device " + peer + " is the OwnerDevice");
        iPeerStatus = OWNER_STATUS_OWNER;
      }
      else if(devStagedDevices.contains(peer))
      {
        DEBUG("Device " + peer + " is a StagedDevice");
        iPeerStatus = OWNER_STATUS_STAGED;
      }

      // if m_mode is partial, just do the ownership integrity check
      // otherwise check the whole study
      if("partial".equals(m_mode))
      {
        DEBUG("Check ownership on " + peer + " for " + ownerStatus2String(iPeerStatus));
        checkOwnershipOnDevice(peer, iPeerStatus);
      }
      else
      {
        DEBUG("Check study and study ownership on " + peer + " for " + ownerStatus2String(iPeerStatus));
        checkStudyOnDevice(peer, iPeerStatus);
      }
    }
  }

  /**
   * Connect to other server for receiving the state setting for the
   * currently checked study on that server, and check the status set there
   * with the ownership status of the currently checked study here
   * @param peer
   * @throws IOException
   * @throws SQLException
   * @throws IMException
   */
  void checkOwnershipOnDevice(String peer, int expectedStatus)
      throws
      IOException,
      SQLException,
      IMException
  {
      // Ownership-only queries belong to "partial" mode; "full" mode uses checkStudyOnDevice().
      if (!"partial".equals(m_mode))
      {
          throw new IMException("checkOwnershipOnDevice() has been called in non " +
          		"partial mode");
      }
      
      OwnerStatusCall.Result res = null;
      try
      {
          DEBUG("Getting study ownership status from " + peer);
          // Any failure of the remote call is only logged. It surfaces as the null result below.
          res = RMISubstitute.invokeThere(null, 
                  peer, new OwnerStatusCall(m_study));
      }
      catch (Throwable t)
      {
          DEBUG("Getting Study Owner status from " + peer + " failed: " + Helper.throwable2String(t));
      }
      if (res == null)
      {
          throw new IMException("Error getting study ownership information from " + peer);
      }

      DEBUG("Peer returned status " + res.getStatus() + "; error :" + res.getMessage());
      
      // A status of null means the peer refused or failed, and its message says why.
      if (res.getStatus() == null)
      {
          throw new IMException("Error getting study ownership information from " + peer + 
                  " ( " +res.getMessage()+")");
      }

      // A differing status is recorded as an error, not thrown, so the remaining peers are still
      // checked.
      if (res.getStatus().getLegacyValue() != expectedStatus)
      {
          m_errors.add(new OwnershipConsistencyError(
                  m_study, peer, res.getStatus().getLegacyValue(), expectedStatus));
      }
      else
      {
          DEBUG("Study ownership consistency between current" + 
                  " device and " + peer + " is OK");

      }
  }

  /**
   * This is not a method believed to be called locally but on RMI side.
   * @param context RMI context of the call, providing the calling device
   * @param study the UID of the study being checked on the current server
   * @throws SQLException
   */
  public static OwnerStatusCall.Result  getOwnerStatus(RMIContext context, String study) 
      throws SQLException
  {
      OwnerStatusCall.Result res = new OwnerStatusCall.Result();
      String callerDevice = context.getCallerDevice();
      if (study == null)
      {
          Helper.ERRORLOG("checkintegrity", 
                  "getOwnerStatus() was called with null study from " + callerDevice );
          res.setMessage("getOwnerStatus() was called with null study from " + callerDevice);
          return res;
      }
      
      //to prevent inappropriate calls to this service method
      DicomToolbox.DeviceType callerType = DicomToolbox.getType(callerDevice);
      // Only direct parent or child devices get an answer. Others get a message with no status.
      if (!EnumSet.of(DicomToolbox.DeviceType.PARENT, DicomToolbox.DeviceType.CHILD)
              .contains(callerType))
      {
          Helper.ERRORLOG("checkintegrity", 
                  "Unexpected 'getOwnerStatus()' request received from "
                  + callerDevice + " for " + study);
          res.setMessage("getOwnerStatus() request received from unexpected device " 
                  + callerDevice);
          return res;
      }
      
      // prepare a StudyIntegrity instance and call getOwnershipStatus
      StringWriter errWriter = new StringWriter();
      ErrorList    errList = new ErrorList(errWriter);
     
      StudyIntegrity integrity = new StudyIntegrity(study, errList, errWriter, 
              callerDevice, StudyIntegrity.OWNER_STATUS_UNKNOWN, "partial");
      try
      {
          // Status is computed relative to the calling device, which becomes m_peer. If an
          // exception is thrown, the status stays unset and the caller turns that into an
          // IMException.
          res.setStatus(OwnerStatus.fromLegacy(integrity.getOwnershipStatus()));
          if (errList.size() != 0)
          {
              res.setMessage(errList.toString());
          }
      }

      catch (Exception e)
      {
          res.setMessage("Exception caught:" + Helper.throwable2String(e));
      }

    return res;
  }
  /**
   * Connect to other server for invoking RMIsubstitution
   * for checking the whole study
   * @param peer
   * @throws IOException
   * @throws SQLException
   * @throws IMException
   * @throws RMIException
   */
  void checkStudyOnDevice(String peer,  int expectedStatus)
      throws
      IOException,
      SQLException,
      IMException, RMIException
  {
      StringWriter err = new StringWriter();
      if (!"full".equals(m_mode))
      {
          throw new IMException("checkStudyOnDevice() has been called in non " + "full mode");
      }
     ErrorList errors = null;
      try
      {
          errors = callOnPeer(peer, m_study, expectedStatus);
      } catch (ClassNotFoundException e)
      {
          e.printStackTrace();
      }

      // This branch also covers a ClassNotFoundException, which is only printed above and leaves
      // errors null.
      if (errors == null)
      {
          throw new IMException("callOnPeer(" + peer + "," + m_study + ") returned null");
      }

      // copy this peer server errors to m_errors
      DEBUG("BEGIN RESULT of checking study on " + peer);
      DEBUG("===================================");
      errors.printAll(err);
      DEBUG("===================================");
      DEBUG("END RESULT of checking study on " + peer);

      // The peer's errors are merged into this check's list.
      m_errors.addAll(errors);
    }

  /**
   * Checks the consistency of <i>StudyOwner</i> and <i>OwnerDevice</i>
   * attributes in <i>(STY)storestate.rec</i>. Exactly one of them is expected to be set.
   *
   * @throws IOException
   * @throws SQLException
   */
  void checkOwnership()
      throws
      IOException,
      SQLException
  {
    // Exactly one of StudyOwner "yes" and OwnerDevice must be set; both or neither is an error.
    if ("yes".equals(m_storestate.getAttribute("StudyOwner")))
    {
      if (!"NULL".equals(m_storestate.getAttribute("OwnerDevice", "NULL")))
      {
        m_errors
            .add(new StorestateOwnerInconsistency(m_study, StorestateOwnerInconsistency.TYPE.BOTH));
      }

    }
    else
    {
      
      if ("NULL".equals(m_storestate.getAttribute("OwnerDevice", "NULL")))
      {
        m_errors
            .add(new StorestateOwnerInconsistency(m_study, StorestateOwnerInconsistency.TYPE.NONE));
      }
    }
    
    if (m_storestate.getAttribute("ProcessMode","Process")
        .equalsIgnoreCase("Database"))
    {
      if ("yes".equals(m_storestate.getAttribute("StudyOwner")))
      {
        m_errors
        .add(new UnhandledIntegrityError("When Processmode is 'Database', the StudyOwner attribute cannot be 'yes', for study " + m_study));
      }
    }
    else if(m_peer != null && m_ownerStatus != OWNER_STATUS_UNKNOWN)
    {
      // The comparison is made only when called by a peer that sent a known expected status, and
      // never for 'Database' studies.
      int ownerStatusLocal = calcOwnershipStatus();
      if (ownerStatusLocal != m_ownerStatus)
      {
        m_errors.add(new UnhandledIntegrityError("Ownership Mismatch: "
                + ownerStatus2String(m_ownerStatus)
                + " <==> " + ownerStatus2String(ownerStatusLocal)));
      }
    }
  }

  /**
   * Parse internal int values for some ownership status value.
   * values are interpreted in the way
   * <ul>
   *   <li>{@link #OWNER_STATUS_OWNER} for "OWNER"</li>
   *   <li>{@link #OWNER_STATUS_STAGED} for "STAGED"</li>
   *   <li>{@link #OWNER_STATUS_NONE} for "NONE"</li>
   *   <li>{@link #OWNER_STATUS_UNKNOWN} otherwise</li>
   * </ul>
   * @param status status string to be converted
   * @return internal int representation of the string
   */
  public static int string2OwnerStatus(String status)
  {
    // Null and "UNKNOWN" both fall through to UNKNOWN, so this reverses ownerStatus2String() for
    // all four values.
    int value = OWNER_STATUS_UNKNOWN;
    if("OWNER".equals(status))
    {
      value = OWNER_STATUS_OWNER;
    }
    else if("STAGED".equals(status))
    {
      value = OWNER_STATUS_STAGED;
    }
    else if("NONE".equals(status))
    {
      value = OWNER_STATUS_NONE;
    }
    return value;
  }

  /**
   * Map an internal int (ownership) value to some string
   *
   * @param status the status value to be converted
   * @return the string representation of the status:
   *         <ul>
   *           <li>"OWNER" for {@link #OWNER_STATUS_OWNER}</li>
   *           <li>"STAGED" for {@link #OWNER_STATUS_STAGED}</li>
   *           <li>"NONE" for {@link #OWNER_STATUS_NONE}</li>
   *           <li>"UNKNOWN" otherwise</li>
   *         </ul>
   */
  public static String ownerStatus2String(int status)
  {
    String stringStatus;

    if (status == OWNER_STATUS_OWNER)
    {
      stringStatus = "OWNER";
    }
    else if (status == OWNER_STATUS_STAGED)
    {
      stringStatus = "STAGED";
    }
    else if (status == OWNER_STATUS_NONE)
    {
      stringStatus = "NONE";
    }
    else
    {
      stringStatus = "UNKNOWN";
    }
    return stringStatus;
  }

  public static String getHttpPage(String sURL, String page, String query)
      throws SQLException, IOException, IMException
  {

      String result = Dotcom.getHttpPage(sURL, page, query, new Properties(), null);
      // A null page is turned into an exception, so callers never see null.
      if (result == null)
      {
          throw new IMException("HTTP page could not be retrieved from " + sURL);
      }
      
      return result;
  }

}
