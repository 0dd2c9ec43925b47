/*
 * Packs one study's database rows into a Properties message and sends it to the parent device,
 * which must answer "OK". syncQuery is the driver: it takes a per-study lock and, unless forced,
 * limits the object rows to those flagged DIRTY. It clears those flags, builds the message with
 * makePrp, adds extra keys and sends it with sendPrpToHost. On any failure it sets the flags back
 * so a later run picks the objects up again. startTask and runTask are static entry points that
 * queue the work as a child task or run it inline, falling back to a task if the inline run fails.
 */
package mellevex.dotcom;

import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.call.singlestudy.SyncStudyCall;

import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.LockMgr;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

public class StudySynchronizer {
    
    /**
     * Each entry is "table:column", split on the colon in makePrp. The column's value is sent per
     * row in cUniqValues so each row can be paired with its cValues line.
     */
    public static final String [] TableNameWithUniqAttr = {
    "Dcstudy:FOLDER",
    "Dcobject:FNAME",
    "Dcreport:SOPIUID"
    };
    public static final String VERSION_V8 = "v8";
    public static final String VERSION_72 = "72";
    
    /**
     * Static, so one lock table is shared by all instances. Two synchronizations of the same study
     * in this process therefore run one after the other.
     */
    static LockMgr lm = new LockMgr();
    /**
     * Lock wait in milliseconds, reread by calcTimeout at the start of every syncQuery.
     */
    static int m_timeout = 1000;
    
    String m_parent = DotcomConfig.selfParent();    
    String m_study;
    Properties m_props;
    boolean m_isForced;
    boolean m_isStudyForced;
    
    /**
     * Null means forced mode, where whole tables are sent. Otherwise it holds the SOPIUIDs whose
     * DIRTY flag was 1, filled by getDirtyObjects.
     */
    Vector<String> m_dirtyObjects;
    
    /**
     * Reads SyncStudyTimeout from dotcom.cfg, with "1000" as the default. Any exception, such as a
     * non-numeric value, is swallowed, and the previous m_timeout stays in force.
     */
    static void calcTimeout (){
        try {
            String fn = IMEnvBase.getEnv("CONF") + "/dotcom.cfg";
            m_timeout = Integer.parseInt (IMEnv.getConfigProperty (fn, "SyncStudyTimeout", "1000")); 
        } catch (Throwable thr){}
    }
    
    public StudySynchronizer(String study, boolean isForced, boolean isStudyForced) throws IMException {
        super();
        m_study = study;
        
        m_isForced = isForced;
        m_isStudyForced = isStudyForced;
        // null list indicates force
        m_dirtyObjects = isForced? null : new Vector<String>();
    }

    /**
     * Blocks until the parent answers. Any result other than the exact string "OK", including
     * null, becomes an IMException carrying that result. Remote and class-loading failures are
     * rewrapped the same way, so syncQuery sees only IMException here.
     */
    private void sendPrpToHost(IMScriptContext context) throws SQLException, IOException, IMException, ClassNotFoundException, RMIException {
        try {
            String result = RMISubstitute.invokeThere(RMISubstitute.getContext(), DotcomConfig.selfParent(),
                    new SyncStudyCall(m_props, null, context.toRmiSC()));
           
            Helper.DEBUG("new studysynchronizer runs, result:" + result);
            if(!"OK".equals(result)) {
                throw new IMException("Database Only server failed: " + result);
            }   
        } catch (ClassNotFoundException e) {
            throw new IMException(e.toString());
        } catch (RMIException e) {
            throw new IMException(e.toString());
        }
    }
    
    /**
     * Rebuilds m_props from scratch. Keys for each sent table use the index cntTables, which
     * counts only sent tables, so indices run 0..cNumTables-1 with no gaps. Dcstudy is always
     * sent. The other tables are dropped in non-forced mode when nothing is dirty, and Dcobject is
     * also dropped when this device has no object table.
     */
    private void makePrp() throws SQLException, IMException {
        ResultSetMetaData metadata;
        
        m_props = new Properties ();
        // hardcoded for now:
        m_props.setProperty ("cServerVersion", VERSION_72);
        
        m_props.setProperty ("cStudy", m_study);
        
        int cntTables = 0;
        for (int i = 0; i < TableNameWithUniqAttr.length; i++)
        {
            String tableName = TableNameWithUniqAttr[i].split(":")[0];
            String uniqAttr = TableNameWithUniqAttr[i].split(":")[1];
            boolean sendTable = true;
            // Dcreport rows point at their study through SRCSTUDY; the other tables use STYIUID.
            String wherePart = "Dcreport".equals(tableName)? "SRCSTUDY" : "STYIUID";

            if ("Dcobject".equals(tableName) && (DotcomConfig.selfDevice().isNoObjectTable())) {
                sendTable = false;
            }
            String sqlQuery = "select * from " + tableName + " where " + wherePart + " = ?";
            // In non-forced mode both Dcobject and Dcreport are narrowed to the dirty SOPIUID
            // list, so only changed objects and their reports travel.
            if (m_dirtyObjects != null && !"Dcstudy".equals(tableName)) {
                if (m_dirtyObjects.isEmpty()) {
                    sendTable = false;
                } else if ("Dcobject".equals(tableName) || "Dcreport".equals(tableName)) {
                    sqlQuery += createSOPIUIDWhereClausePart();
                }
            }
            if(sendTable)
            {
                int rows = 0;
                StringBuffer rawValues = new StringBuffer(1024);
                StringBuffer uniqValues = new StringBuffer(2048); // just a guess
                StringBuffer fields = new StringBuffer(1024);

                Helper.DEBUG("StudySynchronizer Sending Query: " + sqlQuery);

                PreparedStatement ps = IMEnv.getDB().prepareStatement(sqlQuery);
                ps.setString(1, m_study);
                ResultSet rs = ps.executeQuery();

                metadata = rs.getMetaData();
                int size = metadata.getColumnCount();
                int idField = -1;
                int dirtyField = -1;
                String rawdata;
                // The row key column (ID or table name plus ID) is left out of both cFields and
                // each value line. The receiving side therefore never gets this side's internal
                // keys.
                for(int j = 1; j <= size; j ++)
                {
                    String column = metadata.getColumnName(j);
                    if (column.equals("DIRTY")) {
                        dirtyField = j;
                    }
                    if(column.equals("ID") || column.equals(tableName+"ID")) {
                        idField = j;
                    } else {
                        fields.append(",");
                        fields.append(column);
                    }
                }
                while(rs.next())
                {
                    StringBuffer single = new StringBuffer(1024);
                    for(int j = 1; j <= size; j ++)
                    {
                        if(j != idField)
                        {
                            rawdata = rs.getString(j);

                            // DIRTY is always sent as 1, even though the local flag was cleared
                            // just before. A database NULL still goes out as null, because wasNull
                            // is checked first.
                            if(dirtyField == j) {
                                rawdata = "1";
                            }
                            
                            // String-typed columns are quoted and passed through Helper.sqlEncode;
                            // all other types go out as their raw text. For example, a row with
                            // FOLDER 'a' and NUMSRC 2 becomes the line 'a',2 after the leading
                            // comma is cut.
                            if(rs.wasNull()) {
                            	single.append(",");
                            	single.append("null");
                            } else if (metadata.getColumnClassName(j).equals("java.lang.String")) {
                            	single.append(",'");
                            	single.append(Helper.sqlEncode(rawdata));
                            	single.append("'");
                            } else {
                            	single.append(",");
                            	single.append(rawdata);
                            }
                        }
                    }
                    // Rows are joined with newlines, and the leading newline is cut when stored.
                    // cUniqValues line n and cValues line n therefore describe the same row.
                    uniqValues.append("\n");
                    uniqValues.append(rs.getString(uniqAttr));
                    rawValues.append("\n");
                    rawValues.append(single.toString().substring(1));
                    rows++;
                }
                ps.close();

                Helper.DEBUG ("StudySynchronizer fields: " + fields.toString().substring(1));
                m_props.setProperty ("cTableName"+cntTables, tableName);
                m_props.setProperty ("cTableRows"+cntTables, ""+rows);
                m_props.setProperty ("cUniqAttr"+cntTables, uniqAttr);
                m_props.setProperty ("cFields"+cntTables, fields.toString().substring(1));

                if(rows > 0)
                {
                    Helper.DEBUG ("StudySynchronizer Uniqvalues: " + uniqValues.toString().substring(1));
                    Helper.DEBUG ("StudySynchronizer values: " + rawValues.toString().substring(1));
                    m_props.setProperty ("cUniqValues"+cntTables, uniqValues.toString().substring(1));
                    m_props.setProperty ("cValues"+cntTables, rawValues.toString().substring(1));
                }
                else
                {
                    m_props.setProperty ("cUniqValues"+cntTables, "");
                    m_props.setProperty ("cValues"+cntTables, "");
                }
                cntTables ++;
            } else {
                Helper.DEBUG ("Not sending table " + tableName + " for study: " + m_study);
            }
        }
        m_props.setProperty("cNumTables", "" + cntTables);

    }

    /**
     * Lock failure throws before the try block, so no release happens for a lock never taken. On
     * success the lock is released in finally.
     */
    public void syncQuery(IMScriptContext context) throws SQLException, IMException {
        
    	calcTimeout ();

    	if (!lm.lock(m_study, m_timeout))
    		throw new IMException ("Can't get synchronization lock for study "+m_study + " [" + m_timeout +" ms]");
    	
        try {
            long start = System.currentTimeMillis();
            IMEnv.debugLog("Dotcom::syncQuery()");

            // Dirty flags are cleared before the message is built and sent. In forced mode this
            // clears DIRTY for every object of the study; otherwise only for the collected list.
            if (!DotcomConfig.selfDevice().isNoObjectTable()) 
            {
                if (!m_isForced) 
                {
                    getDirtyObjects();
                }
                // remove flags in both cases
                setOrRemoveDirtyFlags(false);
            }
            
            makePrp();
            if(m_isForced)
            {
                m_props.setProperty ("cForced", "yes");
            }
            
            String numsrc = getNumberOfSources();
            if(null != numsrc) {
                m_props.setProperty ("cNumSources", numsrc);
            }
            
            // The presence of the doAutoRetrieve file in the study's data location asks the host
            // to auto-retrieve.
            String triggerPath = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study) + "/.info/doAutoRetrieve";
            File trigger = new File(triggerPath);
            
            if(trigger.exists()) {
                m_props.setProperty("cAutoRetrieve", "true");
            }

            sendPrpToHost(context);
            // the trigger is kept for a retry until the host has the request
            if ("true".equals(m_props.getProperty("cAutoRetrieve"))) {
                trigger.delete();
            }

            IMEnv.debugLog("Dotcom::syncQuery take: " + (System.currentTimeMillis() - start));
            
        } catch (Exception ex) {
            Helper.ERRORLOG("StudySynchronizer.syncQuery", "EXCEPTION: " + Helper.throwable2String(ex));
            // set the flags again in case of exception
            setOrRemoveDirtyFlags(true);
            throw new IMException(ex.toString());
        } finally {
        	lm.release (m_study);
        }
    }

    /**
     * @return a string like " and SOPIUID IN ('1.2...','1.1...')" to be appended to a WHERE clause to only
     * select the rows matching one of the dirty objects list, or an empty string if the list is empty.
     * The list must not be null (i.e. not m_isForced).
     */
    private String createSOPIUIDWhereClausePart() {
        // Quotes in each SOPIUID are doubled before being placed in the literal. For example, the
        // list [1.2, 1.3] yields " and SOPIUID IN ('1.2','1.3')".
        String wherePart = " and SOPIUID IN (";
        if (m_dirtyObjects.isEmpty()) {
            wherePart = "";
        } else {
            StringBuilder builder = new StringBuilder((m_dirtyObjects.size() + 1) * 64);
            for (String sopiuid : m_dirtyObjects) {
                builder.append(",'").append(sopiuid.replace("'", "''")).append("'");
            }
            wherePart += builder.substring(1) + ")";
        }
        return wherePart;
    }

    /**
     * Does nothing in non-forced mode with an empty list. SQL errors are only logged, so a failed
     * flag update never aborts or changes the outcome of syncQuery.
     */
    private void setOrRemoveDirtyFlags(boolean isSet) {
        if (!m_isForced && m_dirtyObjects.isEmpty()) {
            return;
        }
        try {
            int value = isSet ? 1 : 0;
            String query = "update Dcobject set DIRTY="+value+" where STYIUID = ?";
            if (!m_isForced) {
                query += createSOPIUIDWhereClausePart();
            }
            try (PreparedStatement statement = IMEnv.getDB().prepareStatement(query)) {
                statement.setString(1, m_study);
                statement.executeUpdate();
            }
        } catch (SQLException e) {
            Helper.ERRORLOG("StudySynchronizer.setOrRemoveDirtyFlags", "EXCEPTION: " + Helper.throwable2String(e));
        }
    }

    /**
     * Appends to m_dirtyObjects, so it must only be called in non-forced mode, where the list is
     * not null. Null SOPIUIDs are skipped.
     */
    private void getDirtyObjects() throws SQLException {
        String query = "select SOPIUID from Dcobject where STYIUID = ? AND DIRTY=1";
        PreparedStatement statement = IMEnv.getDB().prepareStatement(query);
        statement.setString(1, m_study);
        ResultSet rs = statement.executeQuery();
        Helper.DEBUG("getDirtyObjects query: "+query);
        while (rs.next()) {
            String sopiuid = rs.getString(1);
            Helper.DEBUG("getDirtyObjects SOPIUID: "+sopiuid);
            if (null != sopiuid) {
                m_dirtyObjects.add(sopiuid);
            }
        }
        statement.close();
    }
    
    /**
     * Returns NUMSRC from the first matching Dcstudy row. It returns null when no row exists or
     * the column is NULL, and then syncQuery omits cNumSources.
     */
    private String getNumberOfSources() throws SQLException {
        String query = "select NUMSRC from Dcstudy where STYIUID = ?";
        try (PreparedStatement statement = IMEnv.getDB().prepareStatement(query)) {
            statement.setString(1, m_study);
            ResultSet rs = statement.executeQuery();
            Helper.DEBUG("getNumberOfSources: "+query);
            while(rs.next()) {
                String numsrc = rs.getString(1);
                Helper.DEBUG("getNumberOfSources numsrc: " + numsrc);
                return numsrc;
            }
        }
        return null;
    }
    
    /**
     * If the parent is database-only, create a StudySynchronizerTask child task that submits the
     * study summary for the given study to the host.
     * 
     * @param context The script context, which might be null; one is created then.
     * @param study The study for which the summary is to be submitted.
     * @param force Whether to force the sync (-f).
     */
    public static void startTask(IMScriptContext context, String study, boolean force) {
        startTask(context, study, force, false);
    }
    
    /**
     * Builds a command line and queues it as a STUDY_SYNCHRONIZER child task; it does nothing
     * unless the parent is database-only. The package is the last path segment of DOTCOM_HOME, so
     * "/a/b/dotcom" gives "dotcom.StudySynchronizerTask -f -y -s\"<study>\"". IMExceptions are
     * only logged.
     */
    public static void startTask(IMScriptContext context, String study, boolean force, boolean isStudyForced) {
        try {
            if(DotcomConfig.isParentDbOnly()) {
                String taskPackage = IMEnvBase.getEnv("DOTCOM_HOME");
                int pos = taskPackage.lastIndexOf('/');
                if (pos != -1)
                    taskPackage = taskPackage.substring (pos + 1);
                StringBuffer sb = new StringBuffer();
                sb.append(taskPackage).append(".StudySynchronizerTask");
                if (force) {
                    sb.append(" -f");
                }
                if (isStudyForced) {
                    sb.append(" -y");
                }
                sb.append(" -s\"").append(study).append("\"");
                // If there is no context, we need to create one.
                if (null == context) {
                    context = new IMScriptContext(new IMScriptContext.JobInfo(null, "Synchronize study data to worklist server"));
                }
                context.createChildTask("STUDY_SYNCHRONIZER", sb.toString(), "class");
            }
        } catch (IMException e) {
            IMEnv.debugLog (e.toString());
        }
    }
    
    public static void runTask(IMScriptContext context, String study, boolean force) {
        runTask(context, study, force, false);
    }
    
    /**
     * If the parent is database-only, synchronize the study directly; if that fails,
     * fall back to starting a task for it.
     * @param context
     * @param study
     * @param force
     * @param isStudyForced
     */
    public static void runTask(IMScriptContext context, String study, boolean force, boolean isStudyForced) {
        // A successful inline sync returns at once. Any throwable from it is logged at debug level
        // and control falls through to startTask, which queues the same work with the same flags.
        // When the parent is not database-only, startTask also does nothing.
        try {
            if(DotcomConfig.isParentDbOnly()) {
                try {
                    StudySynchronizer synchronizer = new StudySynchronizer(study, force, isStudyForced);
                    synchronizer.syncQuery(context);
                    return;
                } catch (Throwable thr) {
                    Helper.DEBUG("StudySynchronizer.runTask", Helper.throwable2String(thr));
                }
            }
        } catch (IMException e) {
            IMEnv.debugLog (e.toString());
        }
        // Fall-back: allow run in a task.
        startTask(context, study, force, isStudyForced);
    }
}
