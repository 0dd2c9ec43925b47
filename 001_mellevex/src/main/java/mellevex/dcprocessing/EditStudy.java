/*
 * Applies field edits to a stored study or one of its series, either locally or by forwarding them
 * to the proxy that Dotcom reports for the study. Edits arrive as request fields through
 * parseRequest, or as correction records keyed like s(tag) or h!(tag) through parseTagProperties.
 * Each accepted field adds an entry to the shared ModFile and adds SQL SET fragments, merge config
 * lines, display text and log text to one Properties object. The local edit then checks the
 * DontEdit state and the lock, updates the object and study tables, writes the ModFile to a
 * temporary file for processedit.sh or seriesedit.sh, starts synchronisation and unlocks. The
 * parse step fills m_modFile, and the later edit or createOrder step on the same instance reads
 * it.
 */
package mellevex.dcprocessing;

import com.calretro.rmisubstitute.call.singlestudy.CommitStudyCall;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.IMProperties;
import mellevex.util.MultipartRequest;
import mellevex.util.OperLogEntry;
import mellevex.util.Proxy;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class EditStudy {

    /**
     * Study identifier, used for StoreState, the lock, the proxy lookup and the post data. Unless
     * shortcut editing is active, it is also the STYIUID bound in the SQL updates and the -s
     * script argument.
     */
    String m_study;
    /**
     * Series UID; null means a study-level edit. When set, the object update adds a SERIUID
     * condition, seriesedit.sh runs instead of processedit.sh, MODA is not remapped to MODY, and
     * log writes a second study-level entry.
     */
    String m_series;
    Syslog m_logger;
    CommitStudyCall.EditMode m_editMode;
    /**
     * Shortcut study identifier; with an edit-shortcut mode it replaces m_study as acNumber for
     * SQL, the script, synchronisation and logging.
     */
    String m_shortcut;
    /**
     * STUDY mode updates and synchronises both the study and the shortcut; SHORTCUT_DETACH marks
     * the shortcut's shortcut.cfg after the edit.
     */
    CommitStudyCall.ShortcutMode m_shortcutEditMode;
    /**
     * Filled by addMod during parsing; its hasChanges decides whether a mod file is written and
     * passed to the script with -f.
     */
    ModFile m_modFile;

    /**
     * How a correction record names its tag: s(tag) soft, h(tag) hard; a forced record (s!, h!) applies an empty
     * value too.
     */
    public enum CorrectionFlag {
        /**
         * getEntry tries values() in this declaration order and takes the first key that exists,
         * so a record s(tag) wins over h(tag) for the same tag.
         */
        SOFT("s"), HARD("h"), SOFT_FORCE("s!"), HARD_FORCE("h!");

        private final String m_flag;

        CorrectionFlag(String flag) {
            m_flag = flag;
        }

        public String getFlag() {
            return m_flag;
        }

        public boolean isForced() {
            return this == SOFT_FORCE || this == HARD_FORCE;
        }

        public boolean isSoft() {
            return this == SOFT || this == SOFT_FORCE;
        }
    }

    /**
     * Passed to the field manager's display and displayText calls in addChangeProperties, carrying
     * FROM_EDIT=true.
     */
    static Properties DISPLAY_PROPERTIES = new Properties();

    static {
        DISPLAY_PROPERTIES.setProperty("FROM_EDIT", "true");
    }


    /**
     * Study-level edit: no series, no shortcut (mode NONE) and the DEFAULT edit mode.
     */
    public EditStudy(String accNo, Syslog logger) {
        this(accNo, null, logger, CommitStudyCall.EditMode.DEFAULT);
    }


    /**
     * Shortcut-aware edit; the series is always null here, so shortcut edits are study-level. A
     * null logger is replaced by a Syslog on the LOG_OPER_FACILITY facility.
     */
    public EditStudy(String study, String shortcut, CommitStudyCall.ShortcutMode shortcutEditMode, Syslog logger, CommitStudyCall.EditMode editMode) {
        m_study = study;
        m_series = null;
        m_shortcut = shortcut;
        m_shortcutEditMode = shortcutEditMode;

        m_logger = logger == null ? new Syslog("EditStudy", 0,
                                               IMEnvBase.getEnv("LOG_OPER_FACILITY")) : logger;
        m_editMode = editMode;

        m_modFile = new ModFile();
    }


    /**
     * Edit of a whole study (null series) or of one series, with no shortcut.
     */
    public EditStudy(String study, String series, Syslog logger, CommitStudyCall.EditMode editMode) {
        m_study = study;
        m_series = series;
        m_shortcut = null;
        m_shortcutEditMode = CommitStudyCall.ShortcutMode.NONE;

        m_logger = logger == null ? new Syslog("EditStudy", 0,
                                               IMEnvBase.getEnv("LOG_OPER_FACILITY")) : logger;
        m_editMode = editMode;

        m_modFile = new ModFile();
    }


    /**
     * Records one field in m_modFile and appends its merge line to MERGE_CFG. A null or empty mod
     * flag counts as A, N drops the field, and a soft edit turns any other flag into R. R writes
     * "name S", any other flag "name H"; for example flag A on a hard edit of PANM appends the
     * line "PANM H".
     */
    private void addMod(String name, String value, Properties prop, boolean softEdit) {
        m_logger.syslog(7, "AddMod " + name + " := [" + value + "] [isSoft = " + softEdit + "]");
        String modFlag = IMBaseFieldManager.DEFAULTFIELDMANAGER.getModFlag(name);
        if (modFlag == null || "".equals(modFlag))
            modFlag = "A";                                  // default
        m_logger.syslog(7, "ModFlag " + name + " := [" + modFlag + "]");

        // N fields get no mod entry and no merge line, but the callers still pass them to
        // addChangeProperties.
        if ("N".equals(modFlag))
            return;

        if (softEdit)
            modFlag = "R";

        String mergeCfg = prop.getProperty("MERGE_CFG", "");
        mergeCfg += name + " " + ("R".equals(modFlag) ? "S" : "H") + "\n";

        m_modFile.addModEntry(name, value);
        prop.setProperty("MERGE_CFG", mergeCfg);
    }


    /**
     * Finds the correction for a field from records named flag(tag), for example h(tag). Returns
     * null when the field has no DICOM tag or no record matches. A tag containing underscores is
     * treated as a composite of several tags.
     */
    static CorrectionEntry getEntry(IMProperties par, String name) {
        String dicomTag = IMBaseFieldManager.staticGetDicomTag(name);

        if (dicomTag == null)
            return null;
        // Simple tag: the first flag with a record wins, in enum order.
        if (dicomTag.indexOf("_") == -1) {
            for (CorrectionFlag flag : CorrectionFlag.values()) {
                String correction = par.getProperty(flag.getFlag() + "(" + dicomTag + ")");
                if (correction != null)
                    return new CorrectionEntry(flag, correction);
            }
            return null;
        }

        // Composite tag: each "_"-separated part adds a "_" and then its value. The first part
        // with a record of any flag fixes the flag, later parts use that same flag with empty as
        // default, and parts before it add only the separator. With parts X and Y, h(X)=A and
        // h(Y)=B give "_A_B", returned as "A_B"; with only h(Y)=B the result is "_B".
        StringBuilder sb = new StringBuilder();
        StringTokenizer st = new StringTokenizer(dicomTag, "_");
        CorrectionFlag lastFlag = null;
        while (st.hasMoreTokens()) {
            String tag = st.nextToken();

            sb.append("_");
            if (null == lastFlag) {
                for (CorrectionFlag flag : CorrectionFlag.values()) {
                    String correction = par.getProperty(flag.getFlag() + "(" + tag + ")");
                    if (correction != null) {
                        lastFlag = flag;
                        sb.append(correction);
                        break;
                    }
                }
            } else {
                sb.append(par.getProperty(lastFlag.getFlag() + "(" + tag + ")", ""));
            }
        }


        // No part had a record under any flag.
        if (null == lastFlag)
            return null;

        // Drops the first separator. A result made only of separators, such as "_" when both parts
        // were forced empty, becomes an empty string, so a forced record can still clear the
        // field.
        String correction = sb.substring(1);
        if (!correction.matches(".*[^_].*"))
            correction = "";

        return new CorrectionEntry(lastFlag, correction);
    }


    /**
     * Adds, in prop, SQL SET fragments for the study and object tables, an HTML display line,
     * operation log text and LOG_* values for one field. Every fragment is prefixed with a comma,
     * which edit strips with substring(1) before building the query. A field that the field
     * manager maps to no table is ignored completely, including display and log.
     */
    private void addChangeProperties(String name, String value, Properties prop, IMSession session) {
        String display;
        String log;
        String updateStudy;
        String updateObject;

        display = prop.getProperty("DISPLAY", "");
        log = prop.getProperty("LOG", "");
        updateStudy = prop.getProperty("UPDATE_Dcstudy", "");
        updateObject = prop.getProperty("UPDATE_Dcobject", "");

        String updateName = name;

        // At study level the modality field is updated under MODY; a series edit keeps MODA.
        if ("MODA".equals(name)) {
            if (m_series == null)
                updateName = "MODY";
        }

        Set tables = IMBaseFieldManager.staticGetTableNames(updateName);

        if (tables.isEmpty())
            return;

        String update = IMBaseFieldManager.DEFAULTFIELDMANAGER.createUpdateClause(updateName, value);
        m_logger.syslog(7, "UPDATE " + updateName + "[" + value + "] = [" + update + "]");

        // The clause goes to each table the field belongs to, so a field in both tables adds a
        // fragment to each.
        if (update != null && !"".equals(update)) {
            if (tables.contains("Dcstudy")) {
                updateStudy += "," + update;
            }
            if (tables.contains("Dcobject")) {
                updateObject += "," + update;
            }

        }
        // Display and log text are added even when the update clause came back empty.
        display += IMBaseFieldManager.staticGetUiName(updateName) + " := " + IMBaseFieldManager.DEFAULTFIELDMANAGER.display(value, updateName, null, DISPLAY_PROPERTIES, session) + "<BR>";
        log += IMBaseFieldManager.staticGetUiName(updateName) + ":=\"" + IMBaseFieldManager.DEFAULTFIELDMANAGER.displayText(value, updateName, null, DISPLAY_PROPERTIES) + "\" ";

        // DATE TABLE
        if ("SYDT".equals(updateName)) {
            // These two fields also add the clause of the DATE field to the study update,
            // independently of their own clause.
            updateStudy += "," + IMBaseFieldManager.DEFAULTFIELDMANAGER.createUpdateClause("DATE", value);
        } else if ("SCHD".equals(updateName)) {
            updateStudy += "," + IMBaseFieldManager.DEFAULTFIELDMANAGER.createUpdateClause("DATE", value);
        }
        // DCPROP: LOG_PATIENT
        if ("PANM".equals(updateName)) {
            // Empty values leave PATIENT and LOG_PATIENT as they were, so clearing the name does
            // not blank the logged patient.
            if (!"".equals(value)) {
                prop.setProperty("PATIENT", value);
                prop.setProperty("LOG_PATIENT", value);
            }
        }
        // DCPROP: LOG_MODALITY
        if ("MODY".equals(updateName) || "MODA".equals(updateName)) {
            if (!"".equals(value)) {
                prop.setProperty("LOG_MODALITY", value);
            }
        }
        // DCPROP: LOG_STATUS
        if ("STAT".equals(updateName)) {
            if (!"".equals(value)) {
                prop.setProperty("LOG_STATUS", value);
            }
        }

        // Written back on every call because the locals only hold copies of the accumulated
        // strings.
        prop.setProperty("UPDATE_Dcstudy", updateStudy);
        prop.setProperty("UPDATE_Dcobject", updateObject);
        prop.setProperty("DISPLAY", display);
        prop.setProperty("LOG", log);
    }


    /**
     * Copies every key of p_from into p_to, overwriting existing values. A null source does
     * nothing, and any failure is swallowed, keeping the keys already copied.
     */
    private void copyPropertyValues(Properties p_from, Properties p_to) {
        if (p_from == null)
            return;

        try {
            Enumeration names = p_from.propertyNames();

            while (names.hasMoreElements()) {
                String key = (String) names.nextElement();
                p_to.setProperty(key, p_from.getProperty(key));
            }
        } catch (Throwable e) {}

        return;
    }


    /**
     * Builds the edit Properties from correction records for every field the default field manager
     * lists. Returns null only when that list is null. Properties from pprop are copied last, so
     * they override computed keys such as LOG or DISPLAY.
     */
    private Properties parseTagProperties(IMProperties par, Properties pprop, IMSession session) {
        String[] fields;
        CorrectionEntry corrEntry;

        Properties prop = new Properties();

        fields = IMBaseFieldManager.DEFAULTFIELDMANAGER.getFields();

        if (fields == null)
            return null;

        for (int i = 0; i < fields.length; i++) {
            String name = fields[i];

            corrEntry = getEntry(par, name);

            // An empty correction is applied only under a forced flag (s! or h!); otherwise an
            // empty value means no change.
            if (corrEntry == null || corrEntry.getValue() == null ||
                    ("".equals(corrEntry.getValue()) && !corrEntry.getFlag().isForced()))
                continue;

            // record modification and change properties
            addMod(name, corrEntry.getValue(), prop, corrEntry.getFlag().isSoft());
            addChangeProperties(name, corrEntry.getValue(), prop, session);
        }

        // copy passed values
        copyPropertyValues(pprop, prop);

        return prop;
    }


    /**
     * Builds edit Properties from request input. With fieldValues, the map supplies the names and
     * already converted values and fields is ignored. Otherwise each name in fields is converted
     * from the servlet request, through the generic IMType for HTTP interface sessions, else
     * through the field manager. The cSoftEdit request parameter makes every field a soft edit.
     */
    public Properties parseRequest(IMSession session, String[] fields, Properties pprop, Map<String, String> fieldValues) throws IMException {
        String value;
        Properties prop = new Properties();
        boolean softEdit = "true".equals(session.imRequest.getVal("cSoftEdit"));
        boolean httpIface = false;
        if (null != session.sessionVariables)
            httpIface = "true".equals(session.sessionVariables.getProperty("httpIface", "false"));

        String errors = "";
        for (String name : (fieldValues != null ? fieldValues.keySet() : Arrays.asList(fields))) {
            value = null;
            if (fieldValues != null)
                value = fieldValues.get(name);
            else
                try {
                    if (httpIface)
                        value = IMType.getTypeFor("").convertInputField(session.request, name);
                    else
                        value = IMBaseFieldManager.DEFAULTFIELDMANAGER.convertInputField(session.request, name);
                } catch (IMException e) {
                    // Conversion errors are collected per field so all bad fields are reported
                    // together. The loop continues, and valid fields are still added to m_modFile
                    // before the exception below.
                    errors += IMBaseFieldManager.staticGetUiName(name) + ":\n" + e.getMessage() + "\n";
                }

            // A field missing from the input is skipped, not cleared.
            if (value == null)
                continue;

            addMod(name, value, prop, softEdit);
            addChangeProperties(name, value, prop, session);

        }
        // copy passed values
        copyPropertyValues(pprop, prop);

        // Thrown after pprop was copied; the built Properties is discarded, but m_modFile keeps
        // its entries.
        if (!"".equals(errors))
            throw new IMException(errors);

        return prop;
    }

    /**
     * Applies parsed Properties locally in this order: DontEdit check, lock, object update, study
     * update, edit script, shortcut detach, synchronisation, unlock. Returns prop on success and
     * null if the study is marked DontEdit, the lock check fails or any step fails; details go to
     * propRes as Exception or IMLock. A non-null acNo is passed to processedit.sh as -m and makes
     * the script run even with no mod entries.
     */
    public Properties edit(Properties prop, Properties propRes, IMSession session, String acNo) {
        boolean successful;
        IMLock lock = null;
        String updateObject;
        String updateStudy;
        String mergeCfg;
        String acNumber;

m_logger.syslog(7, "EDIT :: " + m_study + " [Shortcut: " + m_shortcut + "]");

        acNumber = m_shortcutEditMode.isEditShortcut() ? m_shortcut : m_study;
        boolean unlock = true;
        boolean lockStudy = true;
        if (null != session.sessionVariables) {
            // Unlocking is skipped only when the session sets unlock=false; locking is skipped
            // only for HTTP interface sessions with IfaceLockStudies=false.
            unlock = !"false".equals(session.sessionVariables.getProperty("unlock"));
            if ("true".equals(session.sessionVariables.getProperty("httpIface"))) {
                lockStudy = "false".equals(session.sessionVariables.getProperty("IfaceLockStudies")) ? false : true;
            }
        }

        // don't edit study when DontEdit is set
        try {
            // A StoreState that fails to load is ignored and the edit continues; only an explicit
            // DontEdit=yes stops it.
            StoreState ss = new StoreState(m_study);
            ss.load();
            if ("yes".equals(ss.getAttribute("DontEdit"))) {
                Syslog.debugLog("EditStudy", "Study is not editable!");
                return null;
            }
        } catch (Throwable e) {}

        if (lockStudy) {
            // With no study this is order creation, which uses the r_neworder lock and skips
            // checkLock. For a study, a failed checkLock returns the lock details in propRes.
            lock = (m_study == null) ? new IMLock("r_neworder", session) : IMLock.createLocalStudyLock(m_study, session);
            if (m_study != null && !lock.checkLock()) {
                propRes.setProperty("IMLock", "FAILED");
                lock.getLockInfo(propRes);
                Syslog.debugLog("EditStudy", "The study is not locked!");
                return null;
            }
        }

        updateObject = prop.getProperty("UPDATE_Dcobject", "");
        updateStudy = prop.getProperty("UPDATE_Dcstudy", "");
        // MERGE_CFG stays null when no field passed addMod's flag checks, and then no -c config
        // file is written.
        mergeCfg = prop.getProperty("MERGE_CFG");

m_logger.syslog(7, "Updates :: " + updateObject + " | " + updateStudy);
m_logger.syslog(7, "Mergecfg :: " + mergeCfg);

        successful = true;

        // UPDATE Dcobject
        //
        if (!"".equals(updateObject)) {
            successful = false;

            try {
                // Strips the leading comma added by addChangeProperties; the identifiers are bound
                // as statement parameters.
                String setClause = updateObject.substring(1);
                String query = "update " + IMEnvBase.getEnv("OBJECTTBL") + " set " + setClause + " where STYIUID=?";
                if (m_series != null) {
                    query += " and SERIUID=?";
                }
m_logger.syslog(7, "Update OBJECT query: " + query);

                PreparedStatement ps = IMEnv.getDB().prepareStatement(query);
                ps.setString(1, acNumber);
                if (m_series != null) {
                    ps.setString(2, m_series);
                }
                ps.executeUpdate();
                ps.close();

                successful = true;
            } catch (Throwable e) {
                propRes.setProperty("Exception", Helper.toString(e));
            }

m_logger.syslog(7, "edit::OK1 :" + successful);
            // A failed object update returns before the study update and the script run.
            if (!successful)
                return null;
        }

        // UPDATE Dcstudy
        //
        if (!"".equals(updateStudy)) {
            successful = false;

            try {
                String setClause = updateStudy.substring(1);
                String query = "update " + IMEnvBase.getEnv("STUDYTBL") + " set " + setClause + " where STYIUID=?";
m_logger.syslog(7, "Update STUDY query: " + query);

                PreparedStatement ps = IMEnv.getDB().prepareStatement(query);
                ps.setString(1, acNumber);
                ps.executeUpdate();

                // in study shortcut mode, also update the shortcut study
                if (m_shortcutEditMode == CommitStudyCall.ShortcutMode.STUDY && m_shortcut != null) {
                    // The same statement runs again for the shortcut study, so both get the same
                    // values.
                    ps.setString(1, m_shortcut);
                    ps.executeUpdate();
                }
                ps.close();

                successful = true;
            } catch (Throwable e) {
                propRes.setProperty("Exception", Helper.toString(e));
m_logger.syslog(7, Helper.toString(e));
            }

m_logger.syslog(7, "edit::OK2 :" + successful);
            if (!successful)
                return null;
        }

        // MODIFY
        //
        if (m_modFile.hasChanges() || acNo != null) {
            successful = false;

            try {
                String modFile = null;
                boolean fgExec = false;
                Vector vCmd = new Vector();

                if (m_modFile.hasChanges()) {
                    // The current time plus Helper's counter form the temporary file name, giving
                    // each write its own file name.
                    modFile = IMEnvBase.getEnv("TMP") + "/editmod." + System.currentTimeMillis() + "." + Helper.getCounter();
                    m_modFile.writeToFile(modFile);
                }

                // study edit
                //
                if (m_series == null) {
                    String mergeCfgFile = null;

                    if (mergeCfg != null) {
                        mergeCfgFile = IMEnvBase.getEnv("TMP") + "/editcfg." + System.currentTimeMillis() + "." + Helper.getCounter();
                        Helper.writeTextFile(mergeCfgFile, mergeCfg);
                    }

                    vCmd.add(IMEnvBase.getEnv("IFACE_HOME") + "/processedit.sh");
                    if (mergeCfgFile != null) {
                        vCmd.add("-c"); vCmd.add(mergeCfgFile);
                    }
                    if (modFile != null) {
                        vCmd.add("-f"); vCmd.add(modFile);
                    }
                    vCmd.add("-u"); vCmd.add(session.regID);
                    vCmd.add("-s"); vCmd.add(acNumber);
                    vCmd.add("-n");
                    vCmd.add("-r");
                    if (acNo != null) {
                        vCmd.add("-m"); vCmd.add(acNo);
                    }
                    // HARD adds -H and runs in the background; SOFT adds -S and runs in the
                    // foreground so its exit code decides success; other modes add neither.
                    if (m_editMode == CommitStudyCall.EditMode.HARD) {
                        vCmd.add("-H");
                    } else if (m_editMode == CommitStudyCall.EditMode.SOFT) {
                        vCmd.add("-S");
                        fgExec = true;
                    }

                // series edit
                //
                } else {
                    // Series edits always pass m_study, not the shortcut, and send no merge config
                    // and no -m.
                    vCmd.add(IMEnvBase.getEnv("IFACE_HOME") + "/seriesedit.sh");
                    if (modFile != null) {
                        vCmd.add("-f"); vCmd.add(modFile);
                    }
                    vCmd.add("-u"); vCmd.add(session.regID);
                    vCmd.add("-s"); vCmd.add(m_study);
                    vCmd.add("-e"); vCmd.add(m_series);
                    vCmd.add("-n");
                    vCmd.add("-r");
                }

m_logger.syslog(7, (fgExec ? "FG: " : "BG: ") + vCmd.toString());

                // Foreground: success means exit code 0. Background: the process starts with
                // output discarded and stdin closed, and success is set without waiting, so a
                // script failure is not seen here.
                if (fgExec) {
                    successful = Helper.runCommandEx((String[]) vCmd.toArray(new String[0]), null).getExitCode() == 0;
                } else {
                    new ProcessBuilder((String[]) vCmd.toArray(new String[0])).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                            .redirectError(ProcessBuilder.Redirect.DISCARD).start().getOutputStream().close();
                    successful = true;
                }

            } catch (Throwable e) {
                // On failure this step does not return yet: detach and synchronisation below still
                // run, then null is returned and the lock is not released.
                propRes.setProperty("Exception", Helper.toString(e));
m_logger.syslog(7, "EXCEPTION " + e.toString());
            }
        }

        // detach shortcut
        if (m_shortcutEditMode == CommitStudyCall.ShortcutMode.SHORTCUT_DETACH) {
m_logger.syslog(7, "edit::detach shortcut");
            // Marks the shortcut by setting EditShortcut=true in .info/shortcut.cfg under its data
            // repository location.
            String shortcutDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_shortcut);
            IMProperties shortcutProps = IMEnv.getConfigProperties(shortcutDir + "/.info/shortcut.cfg");
            shortcutProps.setProperty("EditShortcut", "true");

            shortcutProps.recWrite(shortcutDir + "/.info/shortcut.cfg");

        }

m_logger.syslog(7, "edit::start sync task");
        // Synchronisation starts for the edited study and, in STUDY mode, also for the shortcut.
        StudySynchronizer.startTask(null, acNumber, false);
        if (m_shortcutEditMode == CommitStudyCall.ShortcutMode.STUDY && m_shortcut != null) {
            StudySynchronizer.startTask(null, m_shortcut, false);
        }

m_logger.syslog(7, "edit::OK3 :" + successful);
        if (!successful)
            return null;

        // The lock is released only after success and unless the session asked to keep it.
        if (unlock && lock != null)
            lock.unlock();

        return prop;
    }


    /**
     * Creates an order from the recorded mod entries by running processedit.sh -o with only HOME
     * in its environment. Returns null when nothing was recorded or any step threw. Output
     * starting with "ORDER UID:" sets GENERATEDUID to the trimmed rest; for example "ORDER UID:
     * 1.2.3" stores "1.2.3". Other output leaves prop unchanged.
     */
    private Properties createOrder(Properties prop, Properties propRes, IMSession session) {
        boolean successful;
        String modFile = null;

m_logger.syslog(7, "CreateOrder :: " + m_study);

        if (!m_modFile.hasChanges())
            return null;

        successful = false;

        try {
            modFile = IMEnvBase.getEnv("TMP") + "/editmod." + System.currentTimeMillis() + "." + Helper.getCounter();
            m_modFile.writeToFile(modFile);

            String cmd[] = new String[] {
                    IMEnvBase.getEnv("IFACE_HOME") + "/processedit.sh",
                    "-f", modFile,
                    "-u", session.regID,
                    "-o"                                    // create order
            };

            String env[] = new String[] { "HOME=" + IMEnvBase.getEnv("HOME") };

            Helper.DEBUG("createOrder command:" + Helper.toString(cmd));

            String output = Helper.runCommand(cmd, env);

            if (output != null) {
                Helper.DEBUG("createOrder output:" + output);
                String pfx = "ORDER UID:";
                if (output.startsWith(pfx)) {
                    String genUID = output.substring(pfx.length()).trim();
                    if (genUID.length() > 0) {
                        prop.setProperty("GENERATEDUID", genUID);
                    }
                }
            }

            Helper.writeTextFile(modFile, null);

            successful = true;
        } catch (Throwable e) {
m_logger.syslog(7, "EXCEPTION " + e.toString());
        }

m_logger.syslog(7, "CreateOrder::OK :" + successful);
        if (!successful)
            return null;

        return prop;
    }

    /**
     * Writes operation log entries at level 6, typed merge or edit; spaces in the study id become
     * underscores. A non-null extraMsg is prefixed to the LOG text, and the status defaults to
     * "-". A series edit logs a series entry first, then a study entry with empty FNAME and the
     * LOG_PARTIAL value.
     */
    public void log(Properties prop, boolean logMerged, String regID, String extraMsg) {
        String acNumber = m_shortcutEditMode.isEditShortcut() ? m_shortcut.replace(' ', '_') : m_study.replace(' ', '_');
        String patient = null;
        String modality = null;
        String changes = extraMsg;
        String type = logMerged ? "merge" : "edit";
        String partial = null;
        String status = null;

        try {
            patient = prop.getProperty("LOG_PATIENT");
            modality = prop.getProperty("LOG_MODALITY");
            partial = prop.getProperty("LOG_PARTIAL");
            changes = (changes == null) ?
                    prop.getProperty("LOG") :
                    changes + prop.getProperty("LOG", "");
            status = prop.getProperty("LOG_STATUS", "-");
        } catch (Throwable e) {}

        OperLogEntry logEntry = new OperLogEntry(m_series == null ? OperLogEntry.LEVEL.STUDY : OperLogEntry.LEVEL.SERIES,
                                                 type);
        logEntry.setField(OperLogEntry.FIELD.USER, regID);
        logEntry.setField(OperLogEntry.FIELD.FNAME, m_series);
        logEntry.setField(OperLogEntry.FIELD.STUDY, acNumber);
        logEntry.setField(OperLogEntry.FIELD.PNAME, patient);
        logEntry.setField(OperLogEntry.FIELD.MODALITY, modality);
        logEntry.setField(OperLogEntry.FIELD.CHANGES, changes);
        logEntry.setField(OperLogEntry.FIELD.STATUS, status);

        logEntry.log(m_logger, 6);

        if (m_series != null) {
            logEntry.setLevel(OperLogEntry.LEVEL.STUDY);
            logEntry.setField(OperLogEntry.FIELD.FNAME, "");
            logEntry.setField(OperLogEntry.FIELD.PARTIAL, partial);
            logEntry.log(m_logger, 6);
        }
    }

    // for direct edit
    private String createPostData(IMSession session, String[] fields) {
        StringBuffer postData = new StringBuffer();
        postData.append("study=").append(Helper.URLEncode(m_study));
        if (m_series != null) {
            postData.append("&series=").append(Helper.URLEncode(m_series));
        }
        if (m_editMode == CommitStudyCall.EditMode.SOFT) {
            postData.append("&cEditMode=Soft");
        } else if (m_editMode == CommitStudyCall.EditMode.HARD) {
            postData.append("&cEditMode=Hard");
        }
        if (null != session.sessionVariables) {
            String param;
            if (null != (param = session.sessionVariables.getProperty("unlock"))) {
                postData.append("&unlock=").append(param);
            }
            if ("true".equals(session.sessionVariables.getProperty("httpIface", "false"))) { // use IMType class for value handling
                postData.append("&httpIface=true");
            }
            if ("false".equals(session.sessionVariables.getProperty("IfaceLockStudies"))) {  // do not use/get IMLocks via interface
                postData.append("&ifaceLockStudies=false");
            }
        }

        String editFields = "";
        try {
            for (int i = 0; i < fields.length; i++) {
                // Builds "\nNAME" pairs, and substring(1) below drops the first newline; a null
                // fields array is swallowed, so no cEditFields is sent.
                editFields += '\n' + fields[i];
            }
        } catch (Throwable e) {}
        if (!"".equals(editFields)) {
            postData.append("&cEditFields=").append(Helper.URLEncode(editFields.substring(1)));
        }

        // always forward the softedit flag
        String param = session.request.getParameter("cSoftEdit");
        if (null != param)
            postData.append("&cSoftEdit=").append(Helper.URLEncode(param));

        // forward all params, except cEditFields which is already added above
        Enumeration e = session.request.getParameterNames();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            String valArr[] = session.request.getParameterValues(name);
            if (valArr != null && !"cEditFields".equals(name)) {
                for (int i = 0; i < valArr.length; i++) {
                    postData.append("&").append(Helper.URLEncode(name)).append("=").append(Helper.URLEncode(valArr[i]));
                }
            }
        }

        if (postData.length() == 0)
            postData = null;
        else
            return postData.toString();
        return null;
    }


    // for indirect edit via dotcom
    private String createPostData(Properties prop, String extraMsg) {
        StringBuffer postData = new StringBuffer();

        postData.append("cMode=merge&study=").append(Helper.URLEncode(m_study));
        if (m_series != null) {
            postData.append("&series=").append(Helper.URLEncode(m_series));
        }
        if (m_shortcut != null) {
            postData.append("&cShortcut=").append(Helper.URLEncode(m_shortcut));
            postData.append("&cShortcutMode=" + m_shortcutEditMode.getValue());
        }
        if (m_editMode == CommitStudyCall.EditMode.SOFT) {
            postData.append("&cEditMode=Soft");
        } else if (m_editMode == CommitStudyCall.EditMode.HARD) {
            postData.append("&cEditMode=Hard");
        }

        if (extraMsg != null) {
            postData.append("&cExtraMsg=").append(Helper.URLEncode(extraMsg));
        }

        Enumeration e = prop.propertyNames();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            String val = prop.getProperty(name);
            if (null == val)
                continue;
            postData.append("&tag_").append(name).append("=").append(Helper.URLEncode(val));
        }

        return postData.toString();
    }


    // Multipart - for indirect edit via dotcom,
    // parameter type 0 = normal value, 1 = file
    private MultipartRequest createMultipartPostData(Properties prop, String extraMsg, String modFile) {
        MultipartRequest request = new MultipartRequest();
        request.addParam("cMode", "merge", 0);
        request.addParam("study", m_study, 0);

        if (m_series != null)
            request.addParam("series", m_series, 0);
        if (m_shortcut != null) {
            request.addParam("cShortcut", m_shortcut, 0);
            request.addParam("cShortcutMode", m_shortcutEditMode.getValue(), 0);
        }
        if (m_editMode == CommitStudyCall.EditMode.SOFT) {
            request.addParam("cEditMode", "Soft", 0);
        } else if (m_editMode == CommitStudyCall.EditMode.HARD) {
            request.addParam("cEditMode", "Hard", 0);
        }

        if (extraMsg != null)
            request.addParam("cExtraMsg", extraMsg, 0);

        if (null != modFile)
            request.addParam("cMModFile", modFile, 1);

        Enumeration e = prop.propertyNames();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            String val = prop.getProperty(name);
            if (null == val)
                continue;
            request.addParam("tag_" + name, val, 0);
        }

        return request;
    }

    /**
     * Edits from correction records. Without a proxy the edit runs locally and is logged as a
     * merge with acNo as the extra message; mmodFile is passed to the local edit as its acNo, so
     * it becomes the script's -m argument. With a proxy the raw records in par are forwarded,
     * multipart when mmodFile is set, and the locally parsed prop is returned if the proxy
     * accepted them.
     */
    public Properties edit(IMProperties par, String acNo, IMSession session, Properties res, String mmodFile, Properties msg) {

        Properties prop = parseTagProperties(par, msg, session);

        if (prop == null)
            return null;

        String proxyID = null;
        try {
            // An error while looking up the proxy returns null; a null proxy ID means the study is
            // edited locally.
            proxyID = Dotcom.getProxyID(session, m_study, false);
        } catch (Throwable e) {
            return null;                    // no order when current location not known
        }
        if (proxyID == null) {
            prop = edit(prop, res, session, mmodFile);
            if (prop != null)
                log(prop, true, session.regID, acNo);

        } else {
            boolean result;
            if (mmodFile != null)
                result = Proxy.issueAndCheckMultipartProxyURL(session, proxyID, "/cases/savechanges.jsp", createMultipartPostData(par, acNo, mmodFile), res);
            else
                result = Proxy.issueAndCheckProxyURL(session, proxyID, "/cases/savechanges.jsp", createPostData(par, acNo), res);

            if (!result)
                return null;
        }

        return prop;

    }

    public Properties edit(IMProperties par, String acNo, IMSession session, Properties res) {
        return edit(par, acNo, session, res, null, null);
    }

    /**
     * Parses the request fields with res copied into the result, then creates the order from the
     * recorded mod entries; parse errors propagate as IMException.
     */
    public Properties createOrder(String tags[], IMSession session, Properties info,
                                  Properties res) throws IMException {

        Properties prop = parseRequest(session, tags, res, null);
        prop = createOrder(prop, info, session);
        return prop;
    }

    public Properties createOrder(String tags[], IMSession session, Properties res)
            throws IMException, SQLException {
        // Passes res as info and gives parseRequest no caller properties.
        return createOrder(tags, session, res, null);
    }

    /**
     * Edits from HTTP request fields; unlike the correction-record path, errors from getProxyID
     * propagate. Locally the edit runs without acNo and is logged as an edit; with a proxy, the
     * whole request is forwarded through createPostData(session, tags), and the locally parsed
     * prop is returned on success.
     */
    public Properties edit(String tags[], IMSession session, Properties res, Properties msg)
            throws IMException, SQLException {

        Properties prop = parseRequest(session, tags, msg, null);

        String proxyID = Dotcom.getProxyID(session, m_study, false);

        if (proxyID == null) {
            prop = edit(prop, res, session, null);
            if (prop != null)
                log(prop, false, session.regID, null);

        } else if (!Proxy.issueAndCheckProxyURL(session, proxyID,
                        "/cases/savechanges.jsp",
                        createPostData(session, tags),
                        res)) {
            return null;
        }

        return prop;
    }

    public Properties edit(String tags[], IMSession session, Properties res)
            throws IMException, SQLException {
        // Same edit with no caller properties to copy.
        return edit(tags, session, res, null);
    }

}
