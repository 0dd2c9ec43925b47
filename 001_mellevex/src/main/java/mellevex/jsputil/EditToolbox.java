/*
 * Holds shared helpers for the study edit and batch edit pages. At class load, two static blocks
 * read the field tables to build the list of editable study-level fields and the set of fields
 * stored in the database; the value lookup and save paths use both. Other helpers render link
 * buttons, read field values from a DICOM dataset or a result row, and check whether a study may
 * be edited. A batch edit runs in two steps: checkBatchEditStudies sorts and locks the selected
 * studies and stores their lock ids in the request, then saveBatchEdit(IMSession) applies the
 * posted values, grouped by owner device, and unlocks every selected study.
 */
package mellevex.jsputil;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.call.singlestudy.CommitStudyCall;
import com.calretro.rmisubstitute.call.studybatch.StudyGetLockInfoExecutable;
import com.calretro.rmisubstitute.call.studybatch.StudyLockerExecutable;
import com.calretro.rmisubstitute.call.studybatch.StudyUnlockerExecutable;
import com.calretro.rmisubstitute.param.RmiLockDescriptor;
import com.calretro.rmisubstitute.param.RmiLockResult;
import com.calretro.rmisubstitute.param.StudyLockMode;

import mellevex.dcprocessing.EditStudy;
import mellevex.dicom.DicomFile;
import mellevex.dicom.DicomItem;
import mellevex.dicom.DicomParser;
import mellevex.dicom.DicomSequence;
import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.exception.IMMessageBoxException;
import mellevex.http.RMISubstitute;
import mellevex.http.rmi.BatchStudyCallerFacade;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.WorklistResult;
import mellevex.layout.datasource.StudyDataSource;
import mellevex.layout.macro.misc.ShredEditMacro;
import mellevex.tables.Result;
import mellevex.types.string.IMTypePN;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.LocalizedMessage;
import mellevex.util.MessageBox;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class EditToolbox
{
    /**
     * Stays null until the first static block ends; it then holds an unmodifiable list of
     * study-level field ids, sorted by UI name, that the batch save reads values for.
     */
    public static List<String> allEditColids = null;
    /**
     * The subset of allEditColids whose database name is non-empty, in the same order; also
     * unmodifiable.
     */
    public static List<String> allDbColids = null;
    /**
     * Filled by the second static block, which runs after the first because static blocks run in
     * textual order.
     */
    static final Set<String> DBFIELDSET;
    static 
    {
    	// Field ids that are never offered for editing: the internal fields, three fixed ids, and
    	// every Dcobject column listed in Dctables.
    	Set editColids = new HashSet();
    	editColids.addAll(IMBaseFieldManager.INTERNALFIELDS);
    	editColids.add("PSYU");
    	editColids.add("SONR");
    	editColids.add("WFLG");
    	try { 
    		ResultSet rs = IMEnv.getDB().createStatement().executeQuery( "select COLID from Dctables where TABLENAME='Dcobject'");
    		while( rs.next()) editColids.add( rs.getString( "COLID"));
    	} catch( SQLException err) { throw new RuntimeException( Helper.throwable2String( err)); }
    	try { 
    		//collect the object and report level fields, which are excluded
    		Set excludeAsStudyLevel=new HashSet();
    		// Object-table and report-table fields start out excluded, because they are not
    		// study-level.
    		excludeAsStudyLevel.addAll( IMBaseFieldManager.getColidSet(IMEnvBase.getEnv("OBJECTTBL")));
    		Set reportColids= IMBaseFieldManager.getColidSet(IMEnvBase.getEnv("REPORTTBL"));
    		excludeAsStudyLevel.addAll( reportColids);
    		// report fields which are also in other tables are not excluded
    		Iterator it = reportColids.iterator();
    		while (it.hasNext())
            	{
            		String colid =(String) it.next();
            		// A report field that is also listed under another table counts as a study
            		// field, so it is taken back out of the exclusion set.
            		if( IMBaseFieldManager.staticGetTableNames(colid).size() >1 )
            			excludeAsStudyLevel.remove(colid); 
            	}
    		excludeAsStudyLevel.addAll( editColids);
	        // Candidates are fields with a DICOM tag or a custom field whose MODFLAG is 'R' or
	        // empty, with each COLID returned once.
	        ResultSet rs = IMEnv.getDB().createStatement().executeQuery( "SELECT DISTINCT COLID FROM " + IMEnvBase.getEnv( "FIELDSTBL") + " WHERE (DICOMTAG<>'' OR CUSTOMFIELD<>'') AND MODFLAG in ('R','') ORDER BY UINAME");
			Vector allStudyColids = new Vector();
    		while( rs.next()) {
				String colid = rs.getString( "COLID");
				// include all from Dcstudy or Dcreport
				//in report only those which are unique to dcreport  
    			if( !excludeAsStudyLevel.contains(colid))
                    		allStudyColids.add( colid);
            }
            
			// we add the two additional ones
			allStudyColids.add( "MODA");
			allStudyColids.add( "RPDT");
            
            Vector dbFields = new Vector();
            allEditColids = Collections.unmodifiableList(Arrays.asList( IMBaseFieldManager.sortFieldsByUiName( allStudyColids)));
			
			//Gives only database fields
			Iterator edit_itr = allEditColids.iterator();
			while (edit_itr.hasNext())
			{
				String colid = (String) edit_itr.next();
				String dbName = IMBaseFieldManager.staticGetDbName(colid);				
				// A field with no database name, or an empty one, is left out of allDbColids.
				if( null != dbName && dbName.length() >0)
					dbFields.add(colid);
			}
			allDbColids = Collections.unmodifiableList(dbFields);
		}
		catch( SQLException err) {
            Helper.ERRORLOG( Helper.toString( err));
			throw new RuntimeException( Helper.toString( err));
		}
    }
	
	static 
    	{ 
        	DBFIELDSET = new HashSet();
        	//stays false if DotcomConfig.selfDevice().isNoObjectTable() throws
        	boolean isTherenocobject=false;
        	//does the device have no objecttable as part of the database?
        	try { isTherenocobject= DotcomConfig.selfDevice().isNoObjectTable(); } catch( IMException err ) { Helper.ERRORLOG("couldn't call DotcomConfig.selfDevice().isNoObjectTable(): " +Helper.toString( err));  }
        	// Without an object table the query reads only Dcstudy, for example "in ('Dcstudy')";
        	// otherwise it reads "in ('Dcstudy', 'Dcobject')".
        	try { ResultSet rs = IMEnv.getDB().createStatement().executeQuery( "select COLID from Dctables where TABLENAME in ('Dcstudy'"
        		+ (isTherenocobject? "":", 'Dcobject'")+ ")");
		while( rs.next()) DBFIELDSET.add( rs.getString( "COLID"));
        	} catch( SQLException err) { throw new RuntimeException( Helper.throwable2String( err)); }
    	}
	/**
	 * A field is read from the DICOM file only when it is neither calculated nor stored in Dcstudy
	 * or Dcobject; all other fields come from the result row.
	 */
	public static boolean fromDicom(String colid) { return !IMBaseFieldManager.staticIsCalculated( colid) && !DBFIELDSET.contains( colid);}
	/**
	 * The same five ids that isSelect recognises.
	 */
	public static final String[] selectFields = { "PAID", "PANM", "PHRF", "PHRD", "PHPR"};

	public static boolean isSelect( String fieldname)
	{
		// PAID and PANM are always select fields.
		if( fieldname.equals( "PAID") || fieldname.equals( "PANM"))
			return true;
        if((fieldname.equals("PHRF")) || (fieldname.equals("PHRD")) || (fieldname.equals("PHPR")))
        {
            // The three PH fields are select fields unless CONF/<field>.lst holds more than one
            // line; a missing file (null) or a single line keeps them as select fields.
            String list = Helper.readTextFile( IMEnvBase.getEnv("CONF") + "/" + fieldname + ".lst");
            if(list != null && -1 != list.indexOf('\n'))  //a list file with several lines is no select field
                return false;
            return true;
        }
		return false;
	}


	/**
	 * Reads a field's value from the dataset using the field's DICOM tag, which may join several
	 * "group,element" hex pairs with '_'.
	 */
	public static String getValue( DicomItem dicomDataset, String colid)
    {
        try {
            String value="";
            String dicomTag = IMBaseFieldManager.staticGetDicomTag(colid);
            // Each '_'-separated token is parsed as two hex numbers split at the comma. A token
            // without a comma, or an element that is missing, adds an empty part.
            StringTokenizer st = new StringTokenizer( dicomTag, "_");
            while(st.hasMoreTokens())
            {
                String elementValue = null;
                String dicomTagItem = st.nextToken();
                int index = dicomTagItem.indexOf(",");
                if (index == -1)
                    elementValue = "";
                else
                {
                    elementValue = dicomDataset.getElementValueRecursively(Integer.parseInt(dicomTagItem.substring(0, index), 16), Integer.parseInt(dicomTagItem.substring(index + 1), 16));
                    if (elementValue == null) elementValue = "";
                }
                // Parts are joined with a leading '_' that is cut off below. For "0010,0010" with
                // value X, value becomes "_X" and X is returned; two empty parts give "__" and the
                // result is "_".
                value = value + "_" + elementValue;
            }
            // An empty value means the tag had no tokens. Any exception, such as a null tag or a
            // bad hex number, also returns null.
            if ("".equals(value)) return null;
            else return value.substring(1); // remove the first '_'
        } catch( Throwable err) {
            return null;
        }
    }


	/**
	 * Returns true when the parsed file's dataset holds either of the two report elements; a null
	 * file name returns false without parsing.
	 */
	public static boolean hasReport( String fileName)
	{
		if( fileName==null) return false;
		DicomItem ds = DicomFile.createDicomFile( new DicomParser( fileName)).getDicomParser().getDataset();

		final int IMREPORTTEXTSERIES=0xf215;
		final int IMREPORTOVERLAY=0xf215;

		DicomSequence reports = (DicomSequence) ds.getElement( IMREPORTTEXTSERIES, 0x1031);
		DicomSequence overlays = (DicomSequence) ds.getElement( IMREPORTOVERLAY, 0x1032);

		if( reports==null && overlays==null) return false;
		return true;
	}


	public static void printCopyStudy( IMSession session, String[] fieldname, String formName) throws IOException 
        { session.out.print( getCopyStudy(session, fieldname, formName)); } 

	/**
	 * Builds a link that opens groupselect.jsp for the form. The field ids are joined with '_' and
	 * URL-encoded, so {"PAID","PANM"} gives cFields=PAID_PANM; an empty array leaves out cFields.
	 */
	public static String getCopyStudy( IMSession session, String[] fieldname, String formName) 
	{
		String cFields = "";
		for( int i=0; i<fieldname.length; i++)
			cFields += "_" + fieldname[ i];
		if( !"".equals( cFields)) cFields = "&cFields=" + Helper.URLEncodeUTF8( cFields.substring( 1));
		StringBuilder ret = new StringBuilder();
		ret.append( "&nbsp;&nbsp;<A href=\"javascript:openSelect('groupselect.jsp?cFormName=" + formName);
		ret.append( cFields + "', 600)\" onMouseOver=\"window.status='Copy patient'; return true;\">");
		ret.append( Button.getJsImage( session, "dotdot", 18, 18, " align=top alt=\\\"Copy patient\\\"") + "\n");
		ret.append( "</A>" );
		
		return ret.toString();
	}
	
	/**
	 * Counts the non-null entries; a null array counts as zero.
	 */
	public static int getNumOfValidValues( String[] values)
	{
		if( values == null) return 0;
		int ret=0;
		for( int i=0; i < values.length; i++)
		{
			if( values[ i] != null)
				ret++;
		}
		return ret;	
	}
	
	/**
	 * Copies the non-null entries into target starting at pos and returns the next free position.
	 * The caller must size target to fit, as addArrays does.
	 */
	public static int addValidValuesToArray( String[] values, String[] target, int pos)
	{
		if( values == null) return pos;
		for( int i=0; i < values.length; i++)
		{
			if( values[ i] != null)
				target[ pos++] = values[ i];
		}
		return pos;	
	}
	
	/**
	 * Concatenates the two arrays and drops nulls; for example {"a",null} and {"b"} give
	 * {"a","b"}. Either argument may be null.
	 */
	public static String[] addArrays( String[] val1, String[] val2)
	{
		// check how large the array to be returned should be; null entries are ignored
		String[] ret = new String[ getNumOfValidValues( val1) + getNumOfValidValues( val2)];

		int index = addValidValuesToArray( val1, ret, 0);
		
		addValidValuesToArray( val2, ret, index);
		
		return ret;
	}


	/**
	 * Resolves a field's display value. SCHD in state mode gets the current time; otherwise
	 * fromDicom decides between the DICOM dataset and the result row.
	 */
	public static String getValue(String fieldname, boolean isState, DicomItem dicomDataset, Result result)
	{
		String value = "";
		// The following else binds to this if, because the try/catch counts as a single statement.
		if( isState && "SCHD".equals(fieldname))
			try {
				value = Helper.longToDateTime(System.currentTimeMillis());
				// An underscore goes in after the eighth character. If formatting fails, value
				// keeps whatever had been assigned before the exception.
				value = value.substring(0,8) + "_" + value.substring(8);
			} catch (Throwable err) {}

		else if( fromDicom(fieldname)) {
			value = getValue( dicomDataset, fieldname);
		} else {
			value = result.getValue( fieldname);
		}
		return value;
	}


	public static void printSelectButton( IMSession session, String cField, String formName, String cValues, String title) throws IOException 
        { session.out.println( getSelectButton(session, cField, formName, cValues, title)); }

	public static String getSelectButton( IMSession session, String cField, String formName, String cValues, String title) 
        { return getSelectButton(session, cField, formName, cValues, title, false); }

	/**
	 * Builds a link that opens editselect.jsp for one field of the form. fromFile adds
	 * cUseLst=true to the URL. The title is only used as the image's alt text.
	 */
	public static String getSelectButton( IMSession session, String cField, String formName, String cValues, String title, boolean fromFile)
	{
		StringBuilder sbSelect = new StringBuilder();
		sbSelect.append( "<A href=\"javascript:openSelect('editselect.jsp?cField=" + cField + "&cFormName=" + formName + (fromFile? "&cUseLst=true":"") + "', 460)\">");
		sbSelect.append( Button.getJsImage( session, "dotdot", 18, 18, " align=top vspace=3 hspace=2 alt=\\\"" + title + "\\\""));
		sbSelect.append( "</a>\n");
		return sbSelect.toString();
	}


	/**
	 * Prints the message in red, followed by a table of the given studies as built by OperToolbox.
	 */
	private static void printTable(IMSession session, String msg, List<String> studies) throws IOException, SQLException, IMException{
		session.out.println( "<center><P><FONT color=red><B>" + msg);
		session.out.println( "<table> <tr> <td> " + 
					OperToolbox.getPatientNames(studies.toArray(new String[]{}), session, 
					false, false, null).getStudiesTable() + 
					"</td></tr></table></b></FONT></p</center>");
	}
        /**
         * A study counts as retrieved when either its Retrieved or its FromQR state attribute is
         * "yes".
         */
        public static boolean isRetrieved(StoreState state) { return "yes".equals( state.getAttribute( "Retrieved")) || "yes".equals( state.getAttribute( "FromQR")); }
	
	/**
	 * Throws when the study's stored state has DontEdit set to "yes". The message and title depend
	 * on whether the study was retrieved. If the state fails to load, the error is ignored, no
	 * attribute is set, and nothing is thrown.
	 */
	public static void isStudyEditable(IMSession session, String syui, String name, String cBack) throws IMGeneralException{
		StoreState state = new StoreState( syui);
		try { state.load(); } catch ( IMException err) {}
		if( "yes".equals( state.getAttribute( "DontEdit")))
		throw new IMGeneralException(session, isRetrieved(state) ? "<center>Can't edit study of " + name + ".<BR><font size=-1>(" + syui + ")</font>" + "<p>The study is retrieved from the Archive.&nbsp;&nbsp;</center>" : "<center>Can't edit study of " + name + ".<BR><font size=-1>(" + syui + ")</font>" + "<p> Editing this study is disabled on this server.</center>", "cases/index.jsp", "Edit Error (" + (isRetrieved(state) ? "Prior study" : "Edit disabled") + ")", cBack);
	}
	
	/**
	 * Runs the first step of a batch edit. It returns false after printing a choice page (skip,
	 * break or cancel), throws for batches it cannot handle, and returns true once the studies are
	 * locked and their lock ids are saved in the request as cLocks.
	 */
	public static boolean checkBatchEditStudies(IMSession session)  throws Exception
	{
		String[] syuis = session.imRequest.getVals("cGr");
		String back = session.imRequest.getVal("cBack");
		if (syuis == null || syuis.length == 0) 
			throw new IMGeneralException(LocalizedMessage.getSimpleMessage("EXCEPTION_CASES_BATCHREPORTSIGN_SELECT_STUDY"),
			 "cases/index.jsp", LocalizedMessage.getSimpleMessage("GENERAL_BATCH_ERROR_TITLE"), back);
		
		//get SONR and SSUI of the studies
		Map studyInfos = getStudiesProperties(Arrays.asList(syuis));
		List<String> shortcuts = new Vector<String>();
		List<String> bc = new Vector<String>();
		List<String> orders = new Vector<String>();
		List<String> dontEdits = new Vector<String>();
		List<String> goodStudies = new Vector<String>();
		for (int i=0; i<syuis.length; ++i)
		{
			// setGlobal(true) is called before the access check so that the site access list does
			// not apply to it. A study that fails the check aborts the whole batch.
			WorklistResult wlr = StudyDataSource.staticGetWLR( session, syuis[i]);
			wlr.setGlobal(true); //override the site access list
			if (!wlr.isInAccessList( syuis[i]))
				throw new IMGeneralException("This study is not accessible:" + syuis[i], "cases/index.jsp", "Batch Error", back);
				
			Properties studyInfo = (Properties )studyInfos.get(syuis[i]);
			// An id that differs from its own SSUI is treated as a shortcut and skipped for all
			// further checks.
			if (!syuis[i].equals(studyInfo.getProperty( "SSUI")))
			{
				shortcuts.add(syuis[i]);
				continue;
			}
			StoreState state = new StoreState( syuis[i]);
			state.load();
			if( "yes".equals( state.getAttribute( "DontEdit")))
				dontEdits.add( syuis[i]);
			else if (StudyToolbox.isOrder(syuis[i]))
			{
				// An order with a non-empty SONR cannot be batch edited and makes the whole batch
				// fail below.
				if (studyInfo.getProperty("SONR").length() >=1)
					bc.add(syuis[i]);
				else
					orders.add(syuis[i]);
			}
			else 
				goodStudies.add(syuis[i]);
		}
		
		if (bc.size() >0)
			throw new IMGeneralException("Batch editing orders is not supported.", "cases/index.jsp", "Batch Error", back);
			
		// Each list adds at most 1, so the sum goes above 1 only when both orders and plain
		// studies are present.
		if (Math.min(1, orders.size())+ Math.min(1, goodStudies.size()) >1)
			throw new IMGeneralException("Batch editing orders and studies mixed is not supported.", "cases/index.jsp", "Batch Error", back);

		List<String> available = new Vector<String>();
		available.addAll( orders);
		available.addAll( goodStudies );
		// From here on only orders and editable studies remain, orders first.
		syuis = available.toArray(new String[available.size()]);
		
		if (shortcuts.size() >0 || dontEdits.size() >0)
		{		
			if (shortcuts.size() >0)
			{
				int c = shortcuts.size();
				printTable(session, "Cannot edit the following sortcut"+ (c >1? "s": "") + ", batch editing shortcuts is not supported.", shortcuts);
			}
			if (dontEdits.size() >0)
			{
				int c = dontEdits.size();
				printTable(session, "Cannot edit the following stud"+ (c >1? "ies": "y") + ", as "+ (c >1? "they are": "it is") + " read only.", dontEdits);
			}
			// The request is saved with only the remaining ids, so following the SkipThem link
			// reruns this check without the skipped studies.
			session.imRequest.delProperty("ccContext"); //erase old context
			session.imRequest.setProperty("cGr", syuis);
			session.imRequest.save();
			String op1Url = "/cases/batchEdit.jsp?cContext="+ session.imRequest.m_context,
					op2Url = back;
			printButtons(session, new String[]{op1Url, op2Url}, new String[]{ "SkipThem", "Cancel" });
			return false;
		}
		List<String> locked = new Vector<String>();
		// Asks each study's owner whether the study is already locked; the map is keyed by study
		// id.
		HashMap lockInfos = (HashMap) BatchStudyCallerFacade.makeCallCombined(syuis, new StudyGetLockInfoExecutable());
		for (int i=0; i <syuis.length; ++i)
			if (((RmiLockDescriptor )lockInfos.get(syuis[i])).isLocked())
				locked.add(syuis[i]);
				
		if (locked.size() >0)
		{
			// With cSkip the locked studies are dropped. The rest pass through a HashSet, so their
			// order is not kept, and the batch fails if none remain.
			if ("true".equals(session.imRequest.getVal("cSkip")))
			{ 
				//recompute studies
				Set unlocked = new HashSet();
				unlocked.addAll(Arrays.asList(syuis));
				unlocked.removeAll(locked);
				syuis = (String[] )unlocked.toArray(new String[unlocked.size()]);
				if (syuis.length ==0)
					throw new IMGeneralException(LocalizedMessage.getSimpleMessage("EXCEPTION_CASES_BATCHREPORTSIGN_SELECT_STUDY"),
			 		"cases/index.jsp", LocalizedMessage.getSimpleMessage("GENERAL_BATCH_ERROR_TITLE"), back);
				session.imRequest.setProperty("cGr", syuis);
				session.imRequest.save();
			}
			else if (!"true".equals(session.imRequest.getVal("cBreak")))
			{
				boolean manyLocked = locked.size() >1;
				// Skipping is offered only when at least one study is not locked.
				boolean canSkip = syuis.length > locked.size();
				StringBuilder buf = new StringBuilder(256);
				buf.append(LocalizedMessage.getSimpleMessage( manyLocked ? "CASES_BATCHEDIT_STUDIES_LOCKED" : "CASES_BATCHEDIT_STUDY_LOCKED"));
				buf.append(" ");
				// Only sessions with right A1 are offered Break. Without A1, if every study is
				// locked, the only button is Cancel.
				if (session.hasRight("A1"))
					buf.append(canSkip ? LocalizedMessage.getSimpleMessage( manyLocked ? "CASES_BATCHEDIT_BREAK_OR_SKIP_PLURAL" : "CASES_BATCHEDIT_BREAK_OR_SKIP") : LocalizedMessage.getSimpleMessage( manyLocked ? "CASES_BATCHEDIT_BREAK_PLURAL" : "CASES_BATCHEDIT_BREAK"));
				else
					if (canSkip)
						buf.append( LocalizedMessage.getSimpleMessage( manyLocked ? "CASES_BATCHEDIT_SKIP_PLURAL" : "CASES_BATCHEDIT_SKIP"));
				printTable(session, buf.toString(), locked);
				session.imRequest.save();
				//the possible operation url's
				String op1Url = "/cases/batchEdit.jsp?cContext="+ session.imRequest.m_context;
				
				if (canSkip)
				{
					if (session.hasRight("A1"))
					{
						printButtons(session, new String[] { op1Url + "&cSkip=true", op1Url + "&cBreak=true", back }, new String[] { "SkipThem", "Break", "Cancel" });
					}
					else
						printButtons(session, new String[] { op1Url + "&cSkip=true", back }, new String[] { "SkipThem", "Cancel" });
				}
				else
				{
					if (session.hasRight("A1"))
					{
						printButtons(session, new String[] { op1Url + "&cBreak=true", back }, new String[] { "Break", "Cancel" });
					}
					else
						printButtons(session, new String[] { back }, new String[] { "Cancel" });
				}		
				return false;
			}
		}
		List locks = new ArrayList();
		
		//lock the studies
		boolean doBreak = "true".equals(session.imRequest.getVal("cBreak"));
		// Locks every remaining study, breaking existing locks when cBreak is set.
		HashMap locksHashInfo = (HashMap )BatchStudyCallerFacade.makeCallCombined(syuis, new StudyLockerExecutable(  doBreak?StudyLockMode.BREAKANDLOCK:StudyLockMode.LOCK));
		for (int i=0; i <syuis.length; ++i)
		{
			String lockid = ((RmiLockResult )locksHashInfo.get(syuis[i])).m_lockID;
			// A study whose lock result has no lock id gets no cLocks entry. Each entry encodes
			// the study id and its lock id as a pair.
			if (lockid != null)
				locks.add(Helper.encodeList(new String[]{syuis[i], lockid}));
		}
		session.imRequest.setProperty( "cLocks", (String[]) locks.toArray( new String[locks.size()]));
		session.imRequest.save();
		return true;
	}
	/**
	 * urls and ops are parallel arrays, so ops needs at least as many entries as urls. Each URL is
	 * HTML-encoded before it goes into the href.
	 */
	private static void printButtons(IMSession session, String[] urls, String[] ops) throws IOException{
		session.out.println( "<p><center><table><tr>");
		for (int i=0; i <urls.length; ++i)
			session.out.println( "<td><a href=\""+ Helper.htmlEncode(urls[i])+ "\">" + Button.getJsButton( session, ops[i], "") + "</td>");
		session.out.println( "</tr></table></center></p>");
	}
	/**
	 * Reads SSUI and SONR for each id from Dcstudy in one query and keys the result by id. Ids not
	 * found in Dcstudy have no entry.
	 */
	private static Map<String, Properties> getStudiesProperties(List<String>	syuis) throws SQLException{
	
			Map<String, Properties> ret = new HashMap<String, Properties>();
			if( syuis == null || syuis.size() == 0) return ret;

			String sonr = IMBaseFieldManager.staticGetDbName( "SONR");
			String ssui = IMBaseFieldManager.staticGetDbName( "SSUI");
			String syui = IMBaseFieldManager.staticGetDbName( "SYUI");

			StringBuilder sbQuery = new StringBuilder();
			// Adds one placeholder per id; three ids give "in (?, ?, ?)". The column names come
			// from the field manager's database names.
			sbQuery.append( "select " + syui + ", " + ssui + ", " + sonr + " from Dcstudy where " + syui + " in (?");
			for( int i=1; i<syuis.size(); i++)
			{sbQuery.append( ", ?"); }
			sbQuery.append( ")");

			try (PreparedStatement ps = IMEnv.getDB().prepareStatement( sbQuery.toString()))
			{
				for( int i=0; i<syuis.size(); i++)
					ps.setString( i+1, syuis.get(i));
				ResultSet rs = ps.executeQuery();
				while ( rs.next()) 
				{
					Properties props = new Properties( );
					
					String tmp = rs.getString( sonr);
					// A null SONR is stored as an empty string, so the order check above can call
					// length() on it.
					if( tmp == null) tmp = "";
					props.setProperty( "SONR", tmp);
					props.setProperty( "SSUI", rs.getString( ssui));
					
					ret.put( rs.getString( syui), props);
				} 
			}
				
			return ret;
		
	}
	/**
	 * Saves one set of field values to many studies. Each study is sent to its owner device: ids
	 * without a proxy are saved here, and the rest are grouped per proxy and sent there with the
	 * same method and arguments. Returns a text report with one line per study.
	 */
	public static String saveBatchEdit(RMIContext rmiContext, String regID, String[] syuis, HashMap<String,String> map, CommitStudyCall.EditMode editMode, HashMap<String,String> hashLockID)
	{
		HashMap<String,List<String>> hashCallables = new HashMap<String,List<String>>();
		List<String> local = new Vector<String>();
		HashMap<String,String> exceptions = new HashMap<String,String>();
		for (int i=0; i < syuis.length; ++i)
		{
			try
			{
				// If looking up the owner fails, the study is reported as failed and is not saved.
				String proxy = Dotcom.getProxyID(null, syuis[i], false);
				if (proxy != null)
				{
					if (hashCallables.get(proxy) == null)
						hashCallables.put(proxy, new Vector<String>());
					hashCallables.get(proxy).add(syuis[i]);
				}
				else
					local.add(syuis[i]);
			}catch (Exception exc)
			{
				exceptions.put(syuis[i], "Acquiring owher failed: "+ Helper.toString(exc));
			}
		}
		// The report lists local results first, then owner lookup failures, then each remote
		// device's output.
		StringBuilder buf = new StringBuilder( saveBatchEditLocal( regID, local, map, editMode, hashLockID));
		for (Map.Entry<String,String> exc : exceptions.entrySet())
			buf.append( exc.getKey() + " -> FAILED: " + exc.getValue() + "\n");
		Iterator<String> it = hashCallables.keySet().iterator();
		while (it.hasNext())
		{
			String proxy = it.next();
			String[] ownSyuis = hashCallables.get(proxy).toArray(new String[0]);
			try
			{
				Object[] args = new Object[]{ regID, ownSyuis, map, editMode, hashLockID};
				buf.append(RMISubstitute.invokeThere(rmiContext, proxy, EditToolbox.class, "saveBatchEdit", args));
			} catch (Exception exc)
			{
				// If a device cannot be called, every study sent to it is reported as FAILED, with
				// the patient name and modality shown when they can be read.
				buf.append("------------------------------------------------\nFailed to call device \"" + proxy + "\": " + Helper.toString(exc));
				IMSession sess = new IMSession(regID);
				for (int j=0; j <ownSyuis.length; ++j)
				{
					Properties props = StudyToolbox.getStudyProperties( ownSyuis[j], new String[]{ "PANM", "MODA"}, sess);
					if( props==null)
					{
						buf.append( ownSyuis[j] + " -> FAILED.\n");
						continue;
					}
					String panm=props.getProperty( "PANM");
					String moda=props.getProperty( "MODA");
					panm = IMTypePN.displayOrdinaryText( panm);	
					// Spaces in the modality become '_'; an empty or missing modality is shown as
					// "=".
					moda = (null ==moda || "".equals(moda))? "=": Helper.replace(moda, " ", "_");
					buf.append( ownSyuis[j] + "(" + panm + "/" + moda + ") -> FAILED.\n");
				}
				buf.append("------------------------------------------------\n");
			}
		}
		return buf.toString();
	}
	/**
	 * Edits each local study in turn with one shared session and returns a report line per study.
	 * An empty list returns an empty string at once.
	 */
	private static String saveBatchEditLocal(String regID, List<String> local, Map<String,String> map, CommitStudyCall.EditMode editMode, HashMap<String,String> hashLockID)
	{
		if (local.size() ==0) return "";
		StringBuilder buf = new StringBuilder();
		Syslog log = new Syslog( "batchEdit.jsp", 0, IMEnvBase.getEnv( "LOG_OPER_FACILITY"));
		
		IMSession session = new IMSession( regID);
		for (int i=0; i <local.size(); ++i)
		{
			Properties props = StudyToolbox.getStudyProperties( local.get(i), new String[]{ "PANM", "MODA"}, session);
			if( props==null)
			{
				buf.append( local.get(i) + " -> FAILED: could not find study in database on owner device.\n");
				continue;
			}
			String panm=props.getProperty( "PANM");
			String moda=props.getProperty( "MODA");
			panm = IMTypePN.displayOrdinaryText( panm);
			moda = (null ==moda || "".equals(moda))? "=": Helper.replace(moda, " ", "_");
			Properties logInfo = new Properties();
			logInfo.setProperty("LOG_PATIENT", props.getProperty( "PANM"));
			logInfo.setProperty("LOG_MODALITY", moda);

			// IMLockID is overwritten for each study before the edit, so the edit runs under that
			// study's own lock id.
			session.sessionVariables.setProperty("IMLockID", hashLockID.get(local.get(i)));
			EditStudy proccs = new EditStudy( local.get(i), null, log, editMode);
			Properties prop = null;
			try
			{
				prop =proccs.parseRequest( session, null, logInfo, map);
			}catch (IMException exc)
			{
				buf.append( panm + "/" + moda + " -> FAILED: "+ Helper.toString(exc) + "\n");
				continue;
			}
			
			Properties errs = new Properties();
			// A null result means the edit failed. errs tells a lost lock (IMLock is FAILED) apart
			// from an exception or an unknown cause.
			Properties ret = proccs.edit(prop, errs, session, null);
			if (ret == null)
			{
				if ("FAILED".equals(errs.getProperty( "IMLock")))
					buf.append( panm + "/" + moda + " -> FAILED: Lock has been stolen.\n");
				else if (errs.containsKey("Exception"))
					buf.append( panm + "/" + moda + " -> FAILED: "+ errs.getProperty("Exception") +"\n");
				else
					buf.append( panm + "/" + moda + " -> FAILED: An unknown error occurred.\n");
				continue;
			}
			// Only successful edits are logged.
			proccs.log( ret, false, session.regID, null);
			buf.append( panm + "/" + moda + " -> SAVED.\n");
		}
		return buf.toString();
	}
	/**
	 * Runs the second step of a batch edit from the request. It gathers the posted values of the
	 * editable fields, saves them to the studies listed in cGr under the lock ids held in the
	 * session, unlocks the studies, and prints the report.
	 */
	public static void saveBatchEdit(IMSession session) throws IOException, IMMessageBoxException
	{
		String sback = session.imRequest.getVal( "cBack");
		HashMap<String,String> map = new HashMap<String,String>();
		Iterator<String> it = allEditColids.iterator();
		while (it.hasNext())
		{
			String colid = it.next();
			String val = session.imRequest.getVal(colid);
			// Only fields present in the request are changed; fields that are absent keep their
			// stored values.
			if (val != null)
				map.put(colid, val);
		}
		String[] syuis = session.imRequest.getVals("cGr");
		HashMap<String,String> hashLockID = new HashMap<String,String>(); 
		for (int i=0; i < syuis.length; ++i)
		{
			String lockID = IMLock.getLockIDFromIS( session, syuis[i]);
			hashLockID.put(syuis[i], lockID);
		}
		// With nothing to change, the studies are unlocked before the error is raised, so their
		// locks are not left held.
		if (map.isEmpty()) //no changes
		{
			try {    
			BatchStudyCallerFacade.makeCallWithSession(syuis,
                                               new StudyUnlockerExecutable(hashLockID, false));
            		}
			catch( Exception err) { Helper.defaultCatch( err); }
			throw new IMGeneralException("Nothing changed.", "cases/index.jsp", "Batch Error", sback);
		}
		Properties toSave = new Properties();
		RMIContext rmiContext = null;
		ShredEditMacro.getEditMode( session, toSave);
		// The edit mode defaults to Soft and is Hard only when ShredEditMacro sets Mode to "Hard".
		CommitStudyCall.EditMode editMode = ("Hard".equals(toSave.getProperty("Mode", "Soft")))? CommitStudyCall.EditMode.HARD: CommitStudyCall.EditMode.SOFT;
		String res = saveBatchEdit(rmiContext, session.regID, syuis, map, editMode, hashLockID);
		try {    
			// The unlock follows the save whatever the save reported. Unlock errors are handed to
			// the default handler, so the result is still shown.
			BatchStudyCallerFacade.makeCallWithSession(syuis,
                                               new StudyUnlockerExecutable(hashLockID, false));
            	}
		catch( Exception err) { Helper.defaultCatch( err); }
				
		MessageBox mb = new MessageBox( "Batch edit results", "");
		mb.setMessage( "<pre>"+ res+ "</pre>");
		mb.addButton( new Button(sback, "BUTTON_OK", "BUTTON_NULL"));
		session.out.println( "<br><br><center>" + mb.getPrintable() + "</center>");
	}

}
