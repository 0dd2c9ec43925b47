/*
 * Merges the report data of one or more orders into a target study and then cancels those orders.
 * mergeStudies drives the flow. It takes a corrections lock and a study lock, then
 * checkTmpTagFiles writes hard and soft tag lists to temporary files. runMerge runs the external
 * merge program over the order reports and reads its output as properties, mergeReportFiles
 * rewrites force-empty fields, and EditStudy applies the result. The hard and soft fields come
 * either from the constructor or from the shared static MergeConfigReader. The temporary tag file
 * paths are instance fields, so checkTmpTagFiles must run before runMerge on the same instance.
 */
package mellevex.dcprocessing;

import com.calretro.rmisubstitute.call.singlestudy.CommitStudyCall;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.IMProperties;
import mellevex.util.Lock;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class Merge
{
    /**
     * Fields that must end up with a value. The static block selects them from the study table,
     * checkAndAddNullFields turns any that are empty on the study into soft fields, and
     * readMergeConfig gives each one a default MergeFlag when a configuration omits it.
     */
    private static String[] NO_NULL_FIELDS  = new String[] {
        "PAID",
        "PANM",
        "PDOB",
        "PSEX",
        "ACCN",
        "MODY",
        "PHRF",
        "PHRD",
        "PHPR",
        "PHRR",
	"BDYP",
	"DSCR",
	"INSN" 
    };
    /**
     * Shared field manager, built from the FIELDSTBL and TYPESTBL environment settings when the
     * class loads; it maps field names to database columns and to tag strings.
     */
    private static IMFieldManager m_fm = new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"),
							    IMEnvBase.getEnv("TYPESTBL"));

    /**
     * Select statement over the study table with one column per NO_NULL_FIELDS entry; it is built
     * once in the static block, and checkAndAddNullFields appends the where clause.
     */
    private static String m_queryPrefix;
    /**
     * Maps each selected column name back to a field name, so a result row can be read by column
     * and reported by field.
     */
    private static Properties m_db2field = new Properties();

    /**
     * Path of the temporary hard tag file written by checkTmpTagFiles, or null when no hard field
     * has a tag; runMerge passes it with -h only if the file exists.
     */
    String m_tmpHardTagFile;
    String m_tmpSoftTagFile;
    /**
     * True unless the two-argument constructor supplied the hard and soft fields; in that case the
     * shared configuration is not used to choose them.
     */
    boolean m_useDefaultConfig = true;

    static
    {
        StringBuffer query = new StringBuffer(256);
        query.append("select ");
        for (int i = 0; i < NO_NULL_FIELDS.length; i++)
        {
            String db_field = m_fm.getDbName(NO_NULL_FIELDS[i]);
            // A database name may list several comma-separated columns, and only the first is
            // selected; for example, "A,B" becomes A.
            int ix = db_field.indexOf(",");
            if (ix != -1)
		{
		    db_field = db_field.substring(0, ix);
		}
	    query.append(db_field).append(",");
	    // MODY is recorded under MODA, so an empty modality column is later reported as the field
	    // MODA rather than MODY.
	    if ("MODY".equals(NO_NULL_FIELDS[i]))
	    {
		m_db2field.setProperty(db_field, "MODA");
	    }
	    else
	    {
		m_db2field.setProperty(db_field, NO_NULL_FIELDS[i]);
	    }
	}
        // Drops the trailing comma left by the loop, giving "select c1,...,c13 from <study
        // table>".
        query.setLength(query.length() - 1);
        query.append(" from ").append(IMEnvBase.getEnv("STUDYTBL"));
    	m_queryPrefix = query.toString();
    }

    /**
     * Shared by all instances. Both constructors and getMergeFlag call checkAndLoad before they
     * read getConfiguration.
     */
    static MergeConfigReader m_mergeConfigReader;

    static
    {
	m_mergeConfigReader = new MergeConfigReader();
    }


    /**
     * Get an array of merge field names.
     * @return an array of merge field names.
     */
    public static String[] getMergeFields()
    {
        // Returns a fresh array of the thirteen required fields followed by INSA, fourteen in all,
        // so callers cannot change the static array.
        LinkedList fields = new LinkedList(Arrays.asList(NO_NULL_FIELDS));
        fields.add("INSA");

        return (String[])fields.toArray(new String[fields.size()]);
    }

    /**
     * Read the merge configuration file
     * @return <code>Hashtable</code> mapping from a merge field to a <code>MergeFlag</code> object.
     * @throws <code>IOException</code> if the file is not accessible.
     */
    public static Hashtable<String, MergeFlag> readMergeConfig(String mergeConfigFile) throws IOException
    {
	MergeConfiguration config = new MergeConfiguration();
	config.load(new File(mergeConfigFile));
	Hashtable mergeConfig = config.getConfig();
        // Add required fields to the configuration, if they do not exists.
        for (int i = 0; i < NO_NULL_FIELDS.length; i++)
	{
	    // Fields the file already defines keep their flags, and only missing required fields get a
	    // default MergeFlag; INSA is not added here.
	    if (!mergeConfig.containsKey(NO_NULL_FIELDS[i]))
	    {
		mergeConfig.put(NO_NULL_FIELDS[i], new MergeFlag());
	    }
	}
	return mergeConfig;
    }

    /**
     * Write the merge configuration to a file
     *
     * @throws <code>IOException</code> if the file is not writable.
     */
    public static void writeMergeConfig(Hashtable<String, MergeFlag> mergeConfig, String mergeConfigFile)
	throws IOException
    {
	// Writes one line per field: the name, a space, then the flag's text form. Line order follows
	// Hashtable key enumeration and is not sorted.
	BufferedWriter out = new BufferedWriter(new FileWriter(mergeConfigFile));
	Enumeration e = mergeConfig.keys();
	while (e.hasMoreElements())
	{
	    String field = (String)e.nextElement();
	    MergeFlag flag = mergeConfig.get(field);
	    out.write(field); out.write(" "); out.write(flag.toString());
	    out.newLine();
	}
	out.close();
    }

    /**
     * Adds the fields that are empty for the study to the soft fields,
     * unless they already are soft or hard fields.
     *
     * @return the resulting soft fields, or null if there are none.
     */
    private static String[] checkAndAddNullFields(String[] softFields,
						  String[] hardFields,
						  String studyUID) throws SQLException
    {
        // Null arrays are treated as empty, so a study with no configured fields still gets its
        // empty required fields added.
        Set softFieldSet = ((softFields == null) ? new HashSet() : new HashSet(Arrays.asList(softFields)));
        Set hardFieldSet = ((hardFields == null) ? new HashSet() : new HashSet(Arrays.asList(hardFields)));

        StringBuffer query = new StringBuffer(m_queryPrefix);
        // Only the study row whose FOLDER is the empty string is examined, and only the first such
        // row is read. If no row matches, the given soft fields come back unchanged, or null when
        // there are none.
        query.append(" where ")
            .append("STYIUID")
            .append("=? and FOLDER=''");
        PreparedStatement ps = IMEnv.getDB().prepareStatement(query.toString());
        ps.setString(1, studyUID);
        ResultSet rs = ps.executeQuery();

        if (rs.next())
	{
	    for (Enumeration propIter = m_db2field.propertyNames();
		 propIter.hasMoreElements();)
	    {
		String db_field = (String)propIter.nextElement();
		String field = m_db2field.getProperty(db_field);
		// A field that is already hard or soft is left alone, so the configuration wins over the
		// empty-value rule. For example, with soft {PANM}, hard {PAID} and an empty ACCN column,
		// the result holds PANM and ACCN.
		if (!softFieldSet.contains(field) && !hardFieldSet.contains(field))
		{
		    String value = rs.getString(db_field);
		    if (value == null || "".equals(value))
		    {
			softFieldSet.add(field); // add empty fields to soft corrections.
		    }
		}
	    }
	}
        rs.close();
        ps.close();

	// An empty set gives null, which getTags also treats as having no fields.
	if (softFieldSet.isEmpty())
	{
	    return null;
	}

        return (String[])softFieldSet.toArray(new String[0]);
    }

    /**
     * Builds the text of a tag file. Each field's tag string is split on underscores, and every
     * piece is written as "(piece)" on its own line; for example, "x_y" gives "(x)\n(y)\n". Fields
     * without a tag string are skipped, and null is returned when no line was produced.
     */
    private static String getTags(String[] fields)
    {
	String tag = "";
	if (fields == null)
	{
	    return null;
	}

	for (int i = 0; i < fields.length; i++)
	{
	    String tagString = m_fm.getDicomTag(fields[i]);
	    if (tagString == null || "".equals(tagString))
	    {
		continue;
	    }

	    StringTokenizer tk = new StringTokenizer(tagString, "_");
	    while (tk.hasMoreTokens())
	    {
		String t = tk.nextToken();
		tag += "(" + t + ")\n";
	    }
	}

	if ("".equals(tag))
	{
	    return null;
	}
	return tag;
    }

    /**
     * Settles the effective hard and soft fields, adds the study's empty required fields to the
     * soft ones, and writes each non-empty tag list to a file under TMP. The resulting paths, or
     * null, replace any paths left by an earlier call, and runMerge reads them.
     */
    private void checkTmpTagFiles(String entryUID)
	throws SQLException 
    {
	String[] hardFields = m_hardFields;
	String[] softFields = m_softFields;

	if (m_useDefaultConfig)
	{
	    m_mergeConfigReader.checkAndLoad();
	    MergeConfiguration config = (MergeConfiguration)m_mergeConfigReader.getConfiguration();

	    hardFields = config.getHardFields();
	    softFields = config.getSoftFields();
	}

	softFields = checkAndAddNullFields(softFields, hardFields, entryUID);

	String hardTag = getTags(hardFields);
	String softTag = getTags(softFields);

	// A file name is TMP plus hard. or soft., this timestamp and a Helper counter value, e.g.
	// TMP/hard.<ms>.<counter>.
	long timestamp = System.currentTimeMillis();
	if (hardTag != null)
	{ 
	    m_tmpHardTagFile = IMEnvBase.getEnv("TMP") + "/hard." + timestamp + "." + 
		Helper.getCounter();
	    Helper.writeTextFile(m_tmpHardTagFile, hardTag);
	}
	else
	{
	    m_tmpHardTagFile = null;
	}

	if (softTag != null)
	{
	    m_tmpSoftTagFile = IMEnvBase.getEnv("TMP") + "/soft." + timestamp + "." + 
		Helper.getCounter();
	    Helper.writeTextFile(m_tmpSoftTagFile, softTag);
	}
	else
	{
	    m_tmpSoftTagFile = null;
	}
    }

    /**
     * Fields given to the two-argument constructor; they stay null with the default constructor,
     * where the shared configuration supplies them.
     */
    String[] m_hardFields = null;
    String[] m_softFields = null;

    public Merge()
    {
	// Loads the shared merge configuration up front, so getHardFields, getSoftFields and
	// mergeReportFiles can read it without calling checkAndLoad themselves.
	m_mergeConfigReader.checkAndLoad();
    }

    /**
     * Constructor providing the hard and soft merge fields.
     *
     * @param hard hard merge fields.
     * @param soft soft merge fields.
     */
    public Merge(String[] hard,String[] soft)
    {
	m_useDefaultConfig = false;
	m_softFields = soft;
	m_hardFields = hard;
	m_mergeConfigReader.checkAndLoad();
    }

    /**
     * Looks up the stored file name of the study's object whose SOP class equals
     * PBREPORT_SOPCLASS. It returns the first row's FNAME, or null when there is no row or the
     * query fails; mergeStudies treats null as a reason to stop.
     */
    private String getReportFileName(String orderUID)
    {
	String rname = null;
	try
	{
	    String query = "select FNAME from " +
		IMEnvBase.getEnv("OBJECTTBL") +
		" where STYIUID=? AND SOPCLUID='" + 
                IMEnvBase.getEnv("PBREPORT_SOPCLASS") + "'" ;
	    PreparedStatement pstmt = IMEnv.getDB().prepareStatement(query);
	    pstmt.setString(1, orderUID);
	    ResultSet rs = pstmt.executeQuery();
	    if (rs.next())
	    {
		rname = rs.getString("FNAME");
	    }
	    rs.close();
	    pstmt.close();
	}
	catch (SQLException e)
	{
	    // ignore, no report file name
	}
	return rname;
    }

    /**
     * Runs the merge utility and returns the resulting <code>Properties</code>
     * object.
     * 
     * @param reports Report file names to be merged.
     * @return a <code>Properties</code> object read from the merge utility's output,
     *         or null if the merge utility fails.
     *
     */
    private IMProperties runMerge(String[] reports, String mergeConfigFile)
    {
	IMProperties ret = new IMProperties();
        try
	{
	    // The argument count is computed first so the array fits exactly, and the file checks here
	    // must match the ones below. For two reports with both tag files present and a config
	    // file, the count is 1 + 2 + 2 + 2 + 2 = 9.
	    int length = reports.length + 1; // 1 for merge
	    if (m_tmpHardTagFile != null && new File(m_tmpHardTagFile).exists())
	    {
		length += 2; // for "-h" HardTagFile
	    }
	    if (m_tmpSoftTagFile != null && new File(m_tmpSoftTagFile).exists())
            {   
                length += 2; // for "-s" SoftTagFile
            }
	    if (mergeConfigFile != null)
	    {
		length += 2;
	    }

            String[] cmd = new String[length];
            int index = 0;
            // Argument order is the program, then the optional -h, -s and -m pairs, then the
            // report paths.
            cmd[index++] = IMEnvBase.getEnv("DCVIEWER_HOME") + "/merge";
	    if (m_tmpHardTagFile != null && new File(m_tmpHardTagFile).exists())
	    {
		cmd[index++] = new String("-h");
		cmd[index++] = m_tmpHardTagFile;
	    }
	    if (m_tmpSoftTagFile != null && new File(m_tmpSoftTagFile).exists())
            {
                cmd[index++] = new String("-s");
                cmd[index++] = m_tmpSoftTagFile;
            }

	    if (mergeConfigFile != null)
	    {
		cmd[index++] = new String("-m");
		cmd[index++] = mergeConfigFile;
	    }

	    for (int i = 0; i < reports.length; i++)
	    {
		cmd[index++] = reports[i];
	    }
	    // Standard error is discarded, and standard output is parsed as properties before the
	    // method waits for the program to exit. A nonzero exit code or any throwable yields null,
	    // so partial output is never returned.
	    Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start(); 
	    ret.recLoad(p.getInputStream());
	    if (0 != p.waitFor())
	    {
		p.destroy();
		p = null;
		return null;
	    }
	    p.destroy();
	    p = null;
	}
	catch (Throwable e)
	{
	    Syslog.debugLog("Merge","runMerge Exception: " + e.toString());
	    return null;
	}
	return ret;
    }

    private IMProperties mergeReportFiles(String orderUIDs,
			       String studyReportFile,
			       String[] reportFiles,
			       String mergeConfigFile)
    {
	// A failed merge propagates as null. The orderUIDs parameter receives the target study UID
	// from mergeStudies; when the study report file does not exist, that UID is stored under
	// s(0020,000d) and "0" under s(f215,1002).
	IMProperties props = runMerge(reportFiles, mergeConfigFile);
	if (props == null)
	    return null;
        if (!new File(studyReportFile).exists())
        {
            props.setProperty("s(0020,000d)", orderUIDs);
            props.setProperty("s(f215,1002)", "0");
        }

	Hashtable config = ((MergeConfiguration)m_mergeConfigReader.getConfiguration()).getConfig();
        for (Iterator i = config.keySet().iterator(); i.hasNext();)
        {
	    String field = (String)i.next();
	    MergeFlag flag = (MergeFlag)config.get(field);
            // For each tag of a force-empty field, the prefix is the soft or hard correction flag
            // according to isTemporary. A merged value under the plain prefix moves to the force
            // prefix; with no merged value, the forced entry is set to the empty string. Either
            // way the tag ends up as a forced entry.
            if (flag.isForceEmpty())
            {
                String tagStr = IMBaseFieldManager.staticGetDicomTag(field);
                if (tagStr != null)
                {
                    for (StringTokenizer tk = new StringTokenizer(tagStr, "_"); tk.hasMoreTokens();)
                    {
                        String tag = "(" + tk.nextToken() + ")";
                        EditStudy.CorrectionFlag correcFlag = flag.isTemporary() 
                            ? EditStudy.CorrectionFlag.SOFT
                            : EditStudy.CorrectionFlag.HARD;
                        EditStudy.CorrectionFlag correcForceFlag = flag.isTemporary() 
                            ? EditStudy.CorrectionFlag.SOFT_FORCE
                            : EditStudy.CorrectionFlag.HARD_FORCE;
                        String value = (String)props.remove(correcFlag.getFlag() + tag);
			if (value != null)
			{
			    // turn the merged change into a forced change
			    props.setProperty(correcForceFlag.getFlag() + tag, value);
			}
			else
			{
			    // force the tag empty
			    props.setProperty(correcForceFlag.getFlag() + tag, "");
			}
                    }
                }
            }
        }

        return props;
    }


    /**
     * Cancels one order by writing a three-line instruction file under TMP that names the order
     * UID, then running processorder.sh on it as user SYSTEM_MERGE. Any failure is logged and
     * swallowed, so removeOrders goes on with the remaining orders.
     */
    private void removeOrder(String orderUID)
    {
        try
        {
            // cancel the order via processorder.sh
            String[] cmd = new String[5];
            String cancelOrderFile = IMEnvBase.getEnv("TMP") + "/cancelorder." + System.currentTimeMillis()
                                      + "." + Helper.getCounter();
            Helper.DEBUG("removeOrder", orderUID + " : " + cancelOrderFile);
            Helper.writeTextFile(cancelOrderFile, 
                                    "-t \"(f215,1044)\" -r SQ\n" +
                                    "-t \"(0020,000d)\" -s \"(f215,1044)\" -r UI -v \"" + orderUID + "\"\n" +
                                    "-t \"(f215,1002)\" -s \"(f215,1044)\" -r IS -v \"-5\"\n" 
                                );

            cmd[0] = IMEnvBase.getEnv("IFACE_HOME") + "/processorder.sh";
	    cmd[1] = "-f";
            cmd[2] = cancelOrderFile;
	    cmd[3] = "-u";
            cmd[4] = "SYSTEM_MERGE";
            Helper.runCommand(cmd, null);
        }
        catch (Throwable t)
        {
            Helper.ERRORLOG("removeOrder", Helper.throwable2String(t));
        }
    }

    /**
     * Does nothing for a null collection, and each element must be an Order.
     */
    private void removeOrders(Collection orders)
    {
	if (orders == null)
	{
	    return;
	}
	for (Iterator i = orders.iterator(); i.hasNext();)
	{
	    removeOrder(((Order)i.next()).getUID());
	}
    }

    /**
     * Lets priority properties override the merge result. For each source key, the first character
     * is stripped and the s, s!, h and h! variants of the rest are removed from the target. The
     * source entry is then copied unless its key starts with d. E.g. h(0010,0010)=X clears the s
     * and h entries for (0010,0010) and sets h(0010,0010)=X, while a d key only clears them.
     * Errors are ignored.
     */
    private void moveProp(IMProperties sourceProp, IMProperties targetProp)
    {
	try
	{
	    for (Enumeration enumeration = sourceProp.propertyNames(); enumeration.hasMoreElements();)
	    {
		String field = (String)enumeration.nextElement();
		String tag = field.substring(1);
		targetProp.remove("s" + tag);
		targetProp.remove("s!" + tag);
		targetProp.remove("h" + tag);
		targetProp.remove("h!" + tag);
		if (!field.startsWith("d"))
		{
		    targetProp.setProperty(field, sourceProp.getProperty(field));
		}
	    }
	}
	catch (Throwable t)
	{
	    // ignore
	}
    }

    /**
     * Same as the full overload, with no priority properties and no session, so a system session
     * is created.
     */
    public boolean mergeStudies(String entryUID, 
                                Collection<Order> orders, 
                                IMFieldManager fieldManager, 
                                Syslog syslog) throws SQLException
    {
	return mergeStudies(entryUID, orders, fieldManager, syslog, null, null);
    }


    /**
     * Same as the full overload, with no session, so a system session is created.
     */
    public boolean mergeStudies(String entryUID, 
                                Collection<Order> orders, 
                                IMFieldManager fieldManager, 
                                Syslog syslog,
				IMProperties priorityProperties) throws SQLException
    {
	return mergeStudies(entryUID, orders, fieldManager, syslog, priorityProperties, null);
    }

    /**
     * Merges studies manually. 
     * 
     * @param entryUID UID of the study into which the orders are merged.
     * @param orders a collection of Orders to be merged.
     * @param fieldManager <code>IMFieldManager</code> instance.
     * @param syslog Syslog instance for debugging.
     *
     * @return true if the operation is succesful; false, otherwise.
     */
    public boolean mergeStudies(String entryUID, 
				Collection<Order> orders, 
				IMFieldManager fieldManager, 
				Syslog syslog,
				IMProperties priorityProperties,
				IMSession session) throws SQLException
    {
	// The corrections lock keeps merges into the same study apart. If lock(50) returns null the
	// merge is refused at once, and the finally block releases the lock on every later path.
	String lockID = System.currentTimeMillis() + "." + Helper.getCounter();
	Lock lock = new Lock("correction_" + entryUID, lockID);
	if (lock.lock(50) == null)
	{
	    return false;
	}
	String studyLockID = null;
	try 
        {
  	    // These checks run before the study lock is taken, so returning here needs only the
  	    // corrections lock released.
  	    if (orders == null || orders.isEmpty())
	    {
		return false;
	    }

	    // collect report names...
	    String[] reportFiles = new String[orders.size()];
	    String[] reportFilesFullPath = new String[orders.size()];
	    int index = 0;                                                                                           
	    String firstOrderUID = null;                                                                             
	    StringBuilder orderUIDs = new StringBuilder();                                                           
	    for (Iterator iterator = orders.iterator(); iterator.hasNext();)                                            
	    {                                                                                      
		String orderUID = ((Order)iterator.next()).getUID();
	        if (firstOrderUID == null)                                                                           
	        {                                                                                                    
		    firstOrderUID = orderUID;                                                                    
	        }                                                                                                    
		reportFiles[index] = getReportFileName(orderUID);
                if (null == reportFiles[index])
	        {
		    return false;
	        }
	        reportFilesFullPath[index] = RepositoryHandler.getLocation(RepositoryHandler.DATA, orderUID) 
	  	    + "/" + reportFiles[index];
		    
                if (new File(reportFilesFullPath[index]).exists() == false)
                {
                    return false;
                }
	        // UIDs are collected with a leading comma, e.g. ",A,B", and the comma is stripped when
	        // they are passed to EditStudy.
	        orderUIDs.append(",").append(orderUID);
                index++;
	    }

	    // When the target study has no report of its own, the first order's report name is used
	    // under the target study's data location. If that path does not exist, mergeReportFiles
	    // seeds the study UID and (f215,1002).
	    String studyReportFile = getReportFileName(entryUID);
	    if (null == studyReportFile)
	    {
		studyReportFile = reportFiles[0];
	    }
	    studyReportFile = RepositoryHandler.getLocation(RepositoryHandler.DATA, entryUID) + 
		"/" + studyReportFile;

	    // Without a caller session, a system session is built with a synthetic session id so the
	    // study lock has an owner.
	    if (session == null)
	    {
		session = new IMSession("system", "System", "ER");
		session.COOKIE.setProperty("sessionid", "00" + System.currentTimeMillis() + Helper.getCounter());
	    }

	    // Without a study lock the merge is refused. The lock ID is kept in the session variables
	    // as IMLockID.
	    studyLockID = IMLock.lockStudy(session, entryUID, IMLock.StudyLockOper.LOCK).m_lockID;
	    if (studyLockID == null)
	    {
		return false;
	    }

	    if (session.sessionVariables == null)
	    {
		session.sessionVariables = new Properties();
	    }
	    session.sessionVariables.setProperty("IMLockID", studyLockID);                                                                                                 
    
	    // Path passed both to the merge program with -m and to EditStudy.edit, named after the
	    // first order and the target study.
	    String mergeConfigFile = IMEnvBase.getEnv("TMP") + "/merge." + firstOrderUID + "_" + entryUID;
	    // create temporary files for tags
	    checkTmpTagFiles(entryUID);
	    IMProperties cparams = mergeReportFiles(entryUID, studyReportFile, reportFilesFullPath, mergeConfigFile);
	    // On each refusal from here on, the study lock is released before returning.
	    if (cparams == null)
	    {
		IMLock.lockStudy(session, entryUID, IMLock.StudyLockOper.UNLOCK);
		return false;
	    }

	    if (priorityProperties != null)
	    {
		moveProp(priorityProperties, cparams);
	    }

	    // Hard edit mode is used only when CorrectionMode in edit.cfg is exactly "Hard"; any other
	    // value, or a missing entry, gives soft mode.
	    CommitStudyCall.EditMode mode = "Hard".equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("IFACE_VAR") + "/edit.cfg", "CorrectionMode")) ?
							  CommitStudyCall.EditMode.HARD
							  : CommitStudyCall.EditMode.SOFT;
	    EditStudy editStudy = new EditStudy(entryUID, null, syslog, mode);   
	    Properties errorMessage = new Properties();
	    // get study level target properties here...
	    Properties props = editStudy.edit(cparams, 
					      orderUIDs.substring(1), // get rid of first ","
					      session,
					      errorMessage,
                                              mergeConfigFile,
                                              null); 
	    if (null == props)
	    {
		IMLock.lockStudy(session, entryUID, IMLock.StudyLockOper.UNLOCK);
		return false;
	    }
	    else
	    {
		// A result carrying ERROR or EXCEPTION counts as failure, even though EditStudy returned
		// properties.
		if (null != props.getProperty("ERROR") ||  
		    null != props.getProperty("EXCEPTION"))
		{
		    IMLock.lockStudy(session, entryUID, IMLock.StudyLockOper.UNLOCK);
		    syslog.syslog(7,"MERGE::Editstudy returns Error [" + props.getProperty("ERROR") + "]" +
				  " or EXCEPTION [" + props.getProperty("EXCEPTION") + "]");
		    return false;
		}
	    }

        // If the order has a source device, create a sub-task for correcting
        // its attachments.
        for (Iterator iterator = orders.iterator(); iterator.hasNext();)
        {
            Order order = (Order)iterator.next();
            StoreState storestate = new StoreState(order.getUID());
            // A storestate that cannot be loaded is logged, and the order is still processed; if
            // SourceDevice is then missing, the attachment task is skipped.
            try
            {
                storestate.load();
            }
            catch (IMException e)
            {
                Helper.ERRORLOG("correction", 
                    "storestate.rec file could not be read for order " + 
                    order.getUID());
            }   
            String deviceUID = storestate.getAttribute("SourceDevice");
            if (deviceUID != null)
            {
                // The child task runs CorrectAttachments as a class, with the study UID, the
                // order's attachment name and the source device passed quoted as -s, -o and -d.
                StringBuilder argBuf = new StringBuilder();
                String orderNbr = order.getAttachmentOrderName();
                argBuf.append("mellevex.dcprocessing.CorrectAttachments");
                argBuf.append(" -s \"").append(entryUID).append("\"");
                argBuf.append(" -o \"").append(orderNbr).append("\"");
                argBuf.append(" -d \"").append(deviceUID).append("\"");
                new IMScriptContext().createChildTask("CORRECT_ATTACHMENTS", argBuf.toString(), "class");
            }
	    }                                                                                                     

	    // Cancel the merged orders
	    removeOrders(orders);
	    }
	    catch (SQLException | RuntimeException e)
	    {
		// the study lock taken above is released on a failure as on the refusals
		if (studyLockID != null)
		    IMLock.lockStudy(session, entryUID, IMLock.StudyLockOper.UNLOCK);
		// The exception is rethrown after the unlock, so callers still see the failure.
		throw e;
	    }
	    finally
	    {
	    	lock.unlock();
	    }
	return true;
    }

    /**
     * Get hard fields.
     * 
     * @return hard fields (array of Strings).
     */
    public String[] getHardFields()
    {
	// Constructor-supplied fields take precedence; otherwise the shared configuration as last
	// loaded answers, without a new checkAndLoad.
	if (!m_useDefaultConfig)
	{
	    return m_hardFields;
	}
	else
	{
	    return ((MergeConfiguration)m_mergeConfigReader.getConfiguration()).getHardFields();
	}
    }

    /**
     * Get soft fields.
     *
     * @return soft fields (array of Strings).
     */
    public String[] getSoftFields()
    {
	if (!m_useDefaultConfig)
	{
	    return m_softFields;
	}
	else
	{
	    return ((MergeConfiguration)m_mergeConfigReader.getConfiguration()).getSoftFields();
	}
    }

    /**
     * Checks whether <code>field</code> is one of the soft merge fields.
     *
     * @param field field name to be checked.
     * @return true if <code>field</code> is a soft merge field; false otherwise.
     */
    public boolean isSoftField(String field)
    {
	// A linear scan; a null field or a null field list gives false.
	String[] softFields = getSoftFields();
	if (softFields == null || field == null)
        {
	    return false;
	}

	for (int i = 0; i < softFields.length; i++)
	{
	    if (field.equals(softFields[i]))
	    {
		return true;
	    }
	}
	return false;
    }

    /**
     * Checks whether <code>field</code> is one of the hard merge fields.
     *
     * @param field field name to be checked.
     * @return true if <code>field</code> is a hard merge field; false otherwise.
     */
    public boolean isHardField(String field)
    {
	// A linear scan; a null field or a null field list gives false.
	String[] hardFields = getHardFields();
        if (hardFields == null || field == null)
        {
            return false;
        }

	for (int i = 0; i < hardFields.length; i++)
        {
            if (field.equals(hardFields[i]))
            {
                return true;
            }
        }
	return false;
    }

    /**
     * Returns the merge flag for a certain field.
     * 
     * @param tag field name.
     * @return <code>MergeFlag</code> object.
     */
    public static MergeFlag getMergeFlag(String tag)
    {
	// Calls checkAndLoad first, then returns the field's flag, or null when the configuration has
	// no entry for it.
	m_mergeConfigReader.checkAndLoad();
	Hashtable mergeConfig = ((MergeConfiguration)m_mergeConfigReader.getConfiguration()).getConfig();
        return (MergeFlag)mergeConfig.get(tag);
    }
}
