/*
 * Answers a viewer request to open one or more studies with a plain-text reply of "# Name: value"
 * lines, or with an HTML error page when the rights or access checks fail. The constructor reads
 * the request flags and context and runs the rights check. collectAndCheckStudiesToOpen then turns
 * the cGr, cExpMain and key parameters into access-checked Check objects. sendResponse writes the
 * session lines and then one block per study through printPerStudyPart. Each step reads fields the
 * previous one set, so the calls must come in that order, and m_errorMessage carries the first
 * failure through to the reply.
 */
package mellevex.jsputil;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.DBLDSWrapperSqlResult;
import mellevex.imtables.IMSQLFieldManager;
import mellevex.imtables.QueryPart;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.tables.FieldManager;
import mellevex.tables.SingleRowResult;
import mellevex.tables.TableDescriptor;
import mellevex.types.enumeration.IMTypeCHGD;
import mellevex.util.Button;
import mellevex.util.Check;
import mellevex.util.Helper;
import mellevex.util.IMKey;
import mellevex.util.IMProperties;
import mellevex.util.MessageBox;
import mellevex.util.OperLogEntry;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

public class GetpbsToolbox
{
   /**
    * Shared by all instances and built at most once by checkAndCreateFieldManager over the
    * Dcstudy, Dcobject and Dcreport_full tables.
    */
   static FieldManager FIELD_MANAGER = null;

   IMSession			m_is              = null;

   /**
    * Each of these flags is true only when its request parameter (cPrevNext, cReDictate, cDictate,
    * cEditReport, cTranscribe) is exactly "true"; any other value or absence leaves it false.
    */
   boolean                      m_bPrevNext = false;
   boolean 			m_bRedictateOnly = false;
   boolean 			m_bDictateOnly = false;

   boolean                      m_bEditReportOnly = false;
   boolean 			m_bTranscribeOnly = false;
   /**
    * Studies that passed collection, in the order they are written to ThisURL, OpenInfoURL and the
    * per-study blocks.
    */
   Vector<Check>			m_studies = null;
   /**
    * Set once a base study (cExpMain, or the first selected study in expanded prev/next mode) has
    * been accepted; it adds cExpMain to ThisURL and isExpMain to the prev/next URLs.
    */
   boolean                      m_isExpanded = false;
   /**
    * True when only the base study was named and its priors came from expanding its worklist row;
    * ThisURL then leaves out the cGr list, because the expansion rebuilds it.
    */
   boolean                      m_openAllPriors = false;
   String                       m_baseStudy = null;
   String                       m_user = null;
   /**
    * Created lazily by checkAndCreateWorklistResult and reused for access checks and for the
    * prev/next scan.
    */
   WorklistResult               m_wr; 

   /**
    * Request context id, replaced in the constructor by a fresh copy unless cClone=false; it is
    * embedded in ThisURL and the prev/next URLs.
    */
   String                       m_context;
   /**
    * Holds the first failure; null means the request may proceed, and sendResponse writes the HTML
    * error page instead when it is set.
    */
   String                       m_errorMessage = null;
   /**
    * Raw cOpenMan value; when present, access checks are lenient and the value is echoed verbatim
    * as the OpenInfoURL query.
    */
   String                       m_openParams = null;
   boolean                      m_lenientCheck = false;
   
   /**
    * Returns the JSP path, or in servlet mode "/GetPbs/<current millis>.pbs", so in that mode two
    * calls made in different milliseconds give different paths.
    */
   public static String getURLforGetpbs() 
   {
      final String URL_GETPBS = "/cases/getpbs.jsp";
      
      String getpbs = URL_GETPBS;
      if (IMSession.isGetPbsServlet())
      {
         getpbs = "/GetPbs/"+ System.currentTimeMillis()+".pbs";
      }
      return getpbs;
   }

   /**
    * Same choice as getURLforGetpbs but relative to a page under /cases/: "oper.jsp", or
    * "../GetPbs/<millis>.pbs" in servlet mode.
    */
   public static String getURLforOperInCases() 
   {
      final String URL_OPER = "oper.jsp";
      
      String getpbs = URL_OPER;
      if (IMSession.isGetPbsServlet())
      {
         getpbs = "../GetPbs/"+ System.currentTimeMillis()+".pbs";
      }
      return getpbs;
   }


   /**
    * Joins the values with newlines, then collapses doubled newlines and strips carriage returns;
    * a null array gives null and an empty array gives "".
    */
   public static String getParGr(String[] parGr)
   {
      StringBuffer pargr = new StringBuffer("");
      
      if (parGr == null) return null;
      // Each value is prefixed with "\n", so {"a","","b"} builds "\na\n\nb"; the leading newline
      // is dropped below, and the "\n\n" left by the empty entry becomes "\n", giving "a\nb".
      for (int i=0; i<parGr.length; i++)
         pargr.append("\n"+parGr[i]);

      if (pargr.length() == 0) return "";

      return Helper.replace(Helper.replace(pargr.substring(1), "\n\n", "\n"), "\r", "");
      
   }

   /**
    * Reads the selected studies from the cGr parameter, keeping only those whose study rows have
    * images and a non-negative MAINST; the callers here treat a null result as "nothing selected".
    */
   public static String[] getPbsStudies(IMSession is) throws SQLException
   {
      return WorklistToolbox.getPrevNextStudies(is, "cGr", new QueryPart(" and NUMOFIMG>0 and MAINST>=0"));
   }

   /**
    * Scans the worklist for the eligible rows just before and after the given study and prints
    * NextURL/PrevURL lines; nothing is printed when the study is not found among the eligible
    * rows.
    */
   void printPrevNextPart(String study)
      throws IOException
   {
      String prevPbs = null;
      String nextPbs = null;

      final int STATE_SEARCHING = 0;
      final int STATE_NEXT      = 1;
      final int STATE_END       = 2;

      String prevStudy = null;
      String nextStudy = null;

      // State moves SEARCHING -> NEXT when the study is matched and NEXT -> END on the following
      // eligible row, which also stops the loop.
      int state = STATE_SEARCHING;

      checkAndCreateWorklistResult();
      // The shared result may already have been iterated by access checks, so it is rewound before
      // scanning.
      m_wr.reset();
      DBLDSWrapperSqlResult.IncrementalContext incrCtx = null;

      while (state != STATE_END && m_wr.next())
      {
         // Only rows whose STAT does not start with "-" and whose NIMG is positive count as
         // neighbours; a non-numeric NIMG would make parseInt throw.
         if (!m_wr.getValue("STAT", "").startsWith("-") &&
             Integer.parseInt(m_wr.getValue("NIMG", "0")) > 0)
         {
            String value = m_wr.getValue("SYUI", "");

            if (state == STATE_SEARCHING)
            {
               if (!study.equals(value))
               {
                  // Overwritten on every eligible row before the match, so it ends as the nearest
                  // preceding one: for eligible rows A, B, C and study B, prevStudy is A and
                  // nextStudy is C.
                  prevStudy = value;
               }
               else
               {
                  // The worklist position at the matched row is captured and sent as
                  // PrevNextContext, so the follow-up request can step from here instead of
                  // rescanning.
                  incrCtx = m_wr.getIncrementalContext();
               
                  state = STATE_NEXT;
               }
            }
            else if (state == STATE_NEXT)
            {
               nextStudy = value;
               state = STATE_END;
            }
         }
      }

      if (state >= STATE_NEXT) 
      {
         String getpbs = "/cases/getpbs.jsp?";
         if (IMSession.isGetPbsServlet())
         {
            getpbs = "/GetPbs/"+ System.currentTimeMillis()+".pbs?";
         }

         // Both links share this base and differ only in isPrev; cClone=false keeps the already
         // cloned context rather than copying it again.
         String base = getpbs+
                       (m_isExpanded ? "isExpMain=true" : "")+
                       "&cContext="+m_context+
                       "&cPrevNext=true&cClone=false&"+
                       "PrevNextContext"+"="+Helper.URLEncodeUTF8(incrCtx.toString());

         // If the study is the first eligible row only NextURL is printed, and if it is the last
         // only PrevURL.
         if (prevStudy != null)
         {
            prevPbs = base+"&"+"isPrev"+"=true";
         }
         if (nextStudy != null)
         {
            nextPbs = base+"&"+"isPrev"+"=false";
         }
      }

      if (nextPbs != null)
      {
         m_is.out.println("# NextURL: "+nextPbs);
      }
      if (prevPbs != null)
      {
         m_is.out.println("# PrevURL: "+prevPbs);
      }
   }

   /**
    * Reads the study's ETAG column; a missing row, null or empty value yields "NA", so the
    * returned tag is never null or empty.
    */
   public static String getETag(String STYIUID)
      throws SQLException
   {
      String etag = null;
      String query = "select ETAG from Dcstudy WHERE STYIUID=?";
      try (PreparedStatement ps1 = IMEnv.getDB().prepareStatement(query))
      {
         ps1.setString(1, STYIUID);
         ResultSet resultSQL = ps1.executeQuery();
         if (resultSQL.next())
         {
            etag = resultSQL.getString("ETAG");
         }
         resultSQL.close();
      }

      if (etag == null || "".equals(etag)) etag = "NA";

      return etag;
   }

   /**
    * Maps the configured group names for a role to the distinct user names in the access table
    * that belong to any of those groups, sorted by name.
    */
   private static List<String> getGroupMembers(String groupsName, String rightName)
   {
      List<String> ret = new Vector<String>();
      try
      {
	 Connection db = IMEnv.getDB();

	 // Group names come from the GUI configuration under groupsName; a one-element array holding
	 // rightName is passed as the third argument.
	 String[] transGroups = IMProperties.readValuesFromFile(IMEnv.GUI_CONF,groupsName,new String[]{rightName});
	 if (transGroups == null || transGroups.length == 0)
	 {
	    // No configured groups gives null, which the print methods treat as "omit the line",
	    // unlike an empty list.
	    return null;
	 }
	 try (PreparedStatement ps = db.prepareStatement("select distinct USERNAME from "+IMEnvBase.getEnv("ACCESSTBL")+" where AGROUP in ('"+IMProperties.assemble(transGroups,"', '")+"') order by USERNAME");
	      ResultSet rs = ps.executeQuery())
	 {
	    while (rs.next())
	    {
	       ret.add(rs.getString("USERNAME"));
	    }
	 }
      }
      catch (SQLException sqle)
      {
	 Helper.DEBUG("getpbs.jsp",Helper.throwable2String(sqle));
      }
      return ret;
   }

   public static List<String> getRadiologists()
   {
      return getGroupMembers("RadiologistGroups","Radiologist");
   }

   /**
    * Prints the radiologist names joined with "|", e.g. [ann, bob] gives "# Radiologists:
    * ann|bob".
    */
   public static void printRadiologistsPart(JspWriter out)
      throws IOException
   {
      StringBuffer buff = new StringBuffer(256);
      List<String> radiologists = getRadiologists(); 

      // Null means no groups are configured, so no line at all; an empty list still prints the
      // label with an empty value.
      if (radiologists == null)
      {
         return;
      }

      for (String radiologist : radiologists)
      {
         // Every name is prefixed with "|" and the first separator is cut off below.
         buff.append("|").append(radiologist);
      }

      out.print("# Radiologists: ");
      if (buff.length() > 0)
      {
         out.print(buff.substring(1));
      }
      out.println();
   }

   public static List<String> getTranscriptionists()
   {
      return getGroupMembers("TranscriptionistGroups","Transcriptionist");
   }

   /**
    * Same output shape as printRadiologistsPart, for the transcriptionist groups.
    */
   public static void printTranscriptionistsPart(JspWriter out)
      throws IOException
   {
      StringBuffer buff = new StringBuffer();
      List<String> transcriptionists = getTranscriptionists(); 

      if (transcriptionists == null)
      {
         return;
      }

      for (String transcriptionist : transcriptionists)
      {
         buff.append("|").append(transcriptionist);
      }

      out.print("# Transcriptionists: ");
      if (buff.length() > 0)
      {
         out.print(buff.substring(1));
      }
      out.println();
   }

   /**
    * Prints which document types the current user may see in the thumbnail panel.
    */
   public static void printDocumentTypePart(IMSession is)
      throws IOException
   {
      is.out.print("# Attachment Visibility: ");
      is.out.print(AttachmentManager.getAccessInfoForDoctypes(is.regID, AttachmentManager.LOCATION.THUMBNAILPANEL));
      is.out.println();
   }

   //prints nothing unless the study has a redirect host and redirectHost is set
   public static void printServerLocal(IMSession is, String STYIUID, String redirectHost, String prefix)
      throws IOException, IMException
   {
      // A null host means the study has no redirect target, and nothing is printed.
      String redirectHostForStudy = RedirectToolbox.getClosestRedirectHostForStudy(is, STYIUID);

      if (redirectHostForStudy != null) 
      {
         boolean serverLocal = RedirectToolbox.isRedirectLocalByDefault(is, redirectHostForStudy);

         // The caller's redirectHost comes from a separate RedirectToolbox lookup, so both lookups
         // must be non-null for the line to appear; prefix "SourceStudy" yields "#
         // SourceStudyServerLocal: ...".
         if (redirectHost != null) 
         {
            is.out.println("# "+prefix+"ServerLocal: "+serverLocal);
         }
      }
   }

   /**
    * Prints the block for one study; with mainStudy null it is the opened study, otherwise it is
    * the source study of mainStudy and its lines carry SourceStudy names. It recurses once per
    * differing source study.
    */
   public void printPerStudyPart(Check check, ViewSessionProps vsp, String etag, String mainStudy)
      throws SQLException, IOException, IMException
   {
      String STYIUID = check.getStudy();
      String key = check.getKey();
      
      String query;
      PreparedStatement ps1 = null, ps2 = null;
      ResultSet resultSQL1 = null, resultSQL2 = null;
      String value;
      

      query = "select * from Dcstudy WHERE STYIUID=?";

      // Base path for study URLs: the request URI up to getpbs.jsp or oper.jsp, e.g.
      // "/cases/getpbs.jsp" gives "/cases/"; a servlet path like "/GetPbs/<n>.pbs" contains
      // neither, so "/cases/" is used.
      String redir = m_is.request.getRequestURI();
      int iCF = redir.indexOf("getpbs.jsp");
      if (iCF == -1)
      {
         iCF = redir.indexOf("oper.jsp");
      }

      if (iCF != -1) redir = redir.substring(0, iCF);
      else redir = "/cases/";

      String redirectURL = m_is.httpx_host+redir;

      ps1 = IMEnv.getDB().prepareStatement(query);
      ps1.setString(1, STYIUID);
      resultSQL1 = ps1.executeQuery();

      // On devices with an object table the image count is counted live from objects with non-zero
      // rows and columns; otherwise the stored NUMOFOBJ column is used.
      if (!DotcomConfig.selfDevice().isNoObjectTable())
      {
         query = "select COUNT(*) as N from Dcobject WHERE STYIUID=? AND IROWS<>0 AND ICOLUMNS<>0";
         ps2 = IMEnv.getDB().prepareStatement(query);
         ps2.setString(1, STYIUID);
         resultSQL2 = ps2.executeQuery();
      }

      if(resultSQL1.next())
      {
         String patientName = resultSQL1.getString("PNAME");

         String studyIuid;
         String redirectHost;

         studyIuid = resultSQL1.getString("SRCSTUDY");

         // Stays "0" when the count query returns no row.
         String packedNo = "0";

         // A SRCSTUDY different from the study itself triggers a nested source-study block further
         // down.
         boolean differs = !STYIUID.equals(studyIuid);

         if (DotcomConfig.selfDevice().isNoObjectTable())
         {
            packedNo = resultSQL1.getString("NUMOFOBJ");
         }
         else if (resultSQL2 != null)
         {
            if (resultSQL2.next())
            {
               packedNo = resultSQL2.getString("N");
            }
            resultSQL2.close();
         }
         else
         {
            Helper.ERRORLOG("resultSQL1 is null on normal server!");
         }

         // Redirect target for this study, or null when it is served here; it picks the host used
         // in the study URL and whether ParentSession is appended.
         redirectHost = RedirectToolbox.getClosestRedirectForStudy(m_is, STYIUID);

         printServerLocal(m_is, STYIUID, redirectHost, mainStudy != null ? "SourceStudy" : "");
         
         // Patient and study details and the operation-log entry are written for the opened study
         // only, not for its source studies.
         if (mainStudy == null)
         {
            String modality = resultSQL1.getString("MODALITY");

            String studyDate;
            value = resultSQL1.getString("THEDATE");
            studyDate = value;


            m_is.out.println("# Modality: "+modality);
            m_is.out.println("# PatientsName: "+(patientName==null?"":patientName));
            m_is.out.println("# StudyDate: "+(studyDate==null?"":studyDate));
            value = resultSQL1.getString("THETIME");

            m_is.out.println("# StudyTime: "+(value==null?"":value));
            value = resultSQL1.getString("PID");
            m_is.out.println("# PatientID: "+(value==null?"":value));
            value = resultSQL1.getString("PSEX");
            m_is.out.println("# PatientsSex: "+(value==null?"":value));
            value = resultSQL1.getString("PBDATE");
            m_is.out.println("# BirthDate: "+(value==null?"":value));
            value = resultSQL1.getString("ACCNO");
            m_is.out.println("# OrderNr: "+(value==null?"":value));
            value = resultSQL1.getString("REFPHNAME");

            m_is.out.println("# Referrer: "+(value==null?"":value));
            value = resultSQL1.getString("STYDESCR");

            m_is.out.println("# Reason: "+(value==null?"":value));

            int mainst = resultSQL1.getInt("MAINST");
            // A negative MAINST marks the study as not a main study, and only then is its proposed
            // study UID reported.
            if (mainst < 0)
            {
               value = resultSQL1.getString("PSTYIUID");
               m_is.out.println("# ProposedStudyIUID: "+(value == null ? "" : value));
            }

            //LOG_OPER
            Syslog logoper = new Syslog("getpbs",0,IMEnvBase.getEnv("LOG_OPER_FACILITY")); 

            // Records the open in the operation log at level 6 with user, study, patient, modality
            // and redirect host.
            OperLogEntry ole = new OperLogEntry(OperLogEntry.LEVEL.STUDY,"open");
            ole.setField(OperLogEntry.FIELD.USER,m_is.regID);
            ole.setField(OperLogEntry.FIELD.STUDY,STYIUID);
            ole.setField(OperLogEntry.FIELD.PNAME,patientName);
            ole.setField(OperLogEntry.FIELD.MODALITY,modality);
            ole.setField(OperLogEntry.FIELD.HOST,redirectHost);
            ole.log(logoper,6);          
         
         }
         String prefix = "# Packed: ";
         String urlPrefix = "# StudyURL: ";

         if (mainStudy != null)
         {
            urlPrefix = "# SourceStudyURL: ";
         }
         else
         {
         // Later flags override earlier ones: with cDictate and cTranscribe both set, the Packed
         // prefix and TranscribeURL win.
         if (m_bDictateOnly)
         {
            prefix = "# Dictate: ";
            urlPrefix = "# DictationURL: ";
         }
         if (m_bEditReportOnly)
         {
            prefix = "# Packed: ";
            urlPrefix = "# EditReportURL: ";
         }

         if (m_bTranscribeOnly)
         {
            prefix = "# Packed: ";
            urlPrefix = "# TranscribeURL: ";
         }


         // This line always points at the local server path, unlike the URL line below, which may
         // point at the redirect host.
         m_is.out.print(prefix+redirectURL+"herpa.jsp?f="+STYIUID+
                        "&nImgs="+packedNo+"&t="+Helper.URLEncode(etag));

         if (key != null)
         {
            m_is.out.print("&cKey="+Helper.URLEncode(key));
         }

         m_is.out.println();
         // Maps the source study id through the view session to its main study.
         m_is.out.println("# MainStudy: "+vsp.getMainStudy(studyIuid));



         }

         // Written for main and source studies alike, so a source study gets "# SourceStudyURL: ".
         m_is.out.print(urlPrefix);

         // Redirected studies use the other host with the same path, plus the current session
         // cookie as ParentSession.
         if (redirectHost != null)
         {
            m_is.out.print(redirectHost+redir);
         }
         else
         {
            m_is.out.print(redirectURL);
         }

         m_is.out.print("herpa.jsp?f="+STYIUID
                        +"&nImgs="+packedNo+"&t="+Helper.URLEncode(etag));

         if (key != null)
         {
            m_is.out.print("&cKey="+Helper.URLEncode(key));
         }
         if (m_bTranscribeOnly)
         {
            m_is.out.print("&cTranscribe=true");
         }
         if (m_bEditReportOnly)
         {
            m_is.out.print("&cEditReport=true");
         }
         if (redirectHost != null)
         {
            m_is.out.print("&ParentSession="+m_is.regCookie); 
         }

         m_is.out.println();

	 //EXIST SOURCE STUDIES
	 if (differs)
         {
	    // The source study gets a key generated for this session, and its access check result is
	    // not acted on; its lines appear between this study's URL line and its Changed/PackedNo
	    // lines.
	    Check check2 = new Check(studyIuid, IMKey.genStudyKey(studyIuid,m_is._sid));
            check2.hasAccess(m_is,m_wr,m_lenientCheck);
	    printPerStudyPart(check2, vsp, getETag(studyIuid), STYIUID);
	 }

         // Reports a changed study as "Changed", or as "SourceStudyChanged" inside a source-study
         // block.
         if (IMTypeCHGD.isIndicatedAsChanged(STYIUID))
         {
            if (mainStudy != null)
            {
               m_is.out.println("# SourceStudyChanged: true");
            }
            else
            {
	       m_is.out.println("# Changed: true");
            }

	 }

         if (mainStudy != null)
         {
            m_is.out.println("# SourceStudyPackedNo: "+packedNo);
         }
         else
         {
            m_is.out.println("# PackedNo: "+packedNo);
         }
      }
      // The statements are closed only after the whole block, including any nested source-study
      // block, has been written.
      ps1.close();
      if (ps2 != null) ps2.close();
   }
   
   /**
    * Synchronized so concurrent first requests build only one shared field manager.
    */
   static synchronized void checkAndCreateFieldManager()
   {
      if (FIELD_MANAGER == null)
      {
         FIELD_MANAGER = new IMSQLFieldManager("Dcfields", "Dctypes", new String[]{"Dcstudy", "Dcobject","Dcreport_full"});
      }
   }

   /**
    * Reads all request flags, resolves the context and runs the global rights check; a non-null
    * m_errorMessage here makes both later calls stop early.
    */
   public GetpbsToolbox(IMSession is)
   {
      m_is = is;
      m_bPrevNext = "true".equals(m_is.imRequest.getVal("cPrevNext"));
      m_bRedictateOnly = "true".equals(m_is.imRequest.getVal("cReDictate"));
      m_bDictateOnly = "true".equals(m_is.imRequest.getVal("cDictate"));
      m_bEditReportOnly = "true".equals(m_is.imRequest.getVal("cEditReport"));
      m_bTranscribeOnly = "true".equals(m_is.imRequest.getVal("cTranscribe"));
       
      m_openParams = m_is.imRequest.getVal("cOpenMan");
      // Any cOpenMan value, even empty, switches on lenient access checks.
      if (m_openParams != null)
      {
         m_lenientCheck = true;
      }
      m_context = m_is.imRequest.m_context;

      // Unless cClone is exactly "false", the context is loaded into a separate request and stored
      // again, so this reply works on its own copy under a new id; the generated URLs carry
      // cClone=false so a reopen reuses that copy.
      if (!("false".equals(m_is.imRequest.getVal("cClone"))))
      {
         IMRequest copy = new IMRequest(m_is,false);

         copy.loadContext(m_context);

         m_context = copy.backupContext();

      }

      // User whose worklist filter applies; it is passed into the worklist parameters.
      m_user = new Defs(m_is,null).getFilterUser();

      m_errorMessage = Check.checkRights(m_is, m_bTranscribeOnly, m_bEditReportOnly);

      m_studies = new Vector<Check>();

   }

   /**
    * Builds the worklist result once per instance; later calls return at once.
    */
   void checkAndCreateWorklistResult()
   {
      if (m_wr != null)
      {
         return;
      }

      checkAndCreateFieldManager();

      TableDescriptor descriptor = new TableDescriptor();
      descriptor.setFieldManager(FIELD_MANAGER);

      // Right "A" switches the worklist to expanded workflow mode.
      boolean expandedWorkflow = m_is.hasRight("A");
      WorklistTableParams tableParams = new WorklistTableParams(m_is, m_user, expandedWorkflow);

      descriptor.setTableParams(tableParams);

      // No incremental position is set, so the result starts from the beginning of the worklist.
      tableParams.setIncremental(null);
      
      m_wr = new WorklistResult(m_is, descriptor, true, true);
   }

   /**
    * Fills m_studies from the request and returns false on the first failed access check, leaving
    * its message in m_errorMessage.
    */
   public boolean collectAndCheckStudiesToOpen()
      throws SQLException
   {
      if (m_errorMessage != null)
      {
         return false;
      }

      String[] par_gr = getPbsStudies(m_is);

      m_baseStudy = m_is.imRequest.getVal("cExpMain");
      // In expanded prev/next mode the first selected study becomes the base and the selection is
      // dropped, which forces the all-priors branch below.
      if (m_bPrevNext && "true".equals(m_is.imRequest.getVal("isExpMain")))
      {
         m_baseStudy = par_gr[0];
         par_gr = null;
      }

      checkAndCreateWorklistResult();

      if (m_baseStudy != null)
      {
         m_isExpanded = true;
         String key = m_is.imRequest.getVal("cKey_"+m_baseStudy);

         Check check = new Check(m_baseStudy, key);
         m_errorMessage = check.hasAccess(m_is, m_wr, m_lenientCheck);
         
         if (m_errorMessage != null)
         {
            return false;
         }

         // Only a base study was named: it is added first, then every study found by expanding its
         // row.
         if (par_gr == null) //ALL PRIORS
         {
            m_openAllPriors = true;
            m_studies.add(check);
            WorklistResult wr = StudyToolbox.getSingleStudyResult(m_is, m_baseStudy);

            wr.setExpMode(m_wr.getExpMode());

            if (wr.next())
            {
               SingleRowResult[] pbsStudies = wr.expandRow(m_is,true);

               for (int i=0; i<pbsStudies.length; i++)
               {
                  String priorStudy = pbsStudies[i].getRowID();
                  String priorKey = IMKey.genStudyKey(priorStudy,m_is._sid);

                  Check c = new Check(priorStudy, priorKey);
                  // The prior's access result is not checked, so priors are added whatever it
                  // returns.
                  c.hasAccess(m_is,wr,m_lenientCheck);
                  m_studies.add(c);
               }
            }
         }
         else
         {
            // With a base and an explicit list, each listed study needs its own cKey_<study>
            // value; the base itself is added only if it is also listed.
            for (int i=0; i<par_gr.length; i++)
            {
               String currKey = m_is.imRequest.getVal("cKey_"+par_gr[i]);

               Check cc = new Check(par_gr[i], currKey);
               m_errorMessage = cc.hasAccess(m_is, m_wr, m_lenientCheck);
               
               if (m_errorMessage != null)
               {
                  return false;
               }

               m_studies.add(cc);
            }
         }
         
         return true;
      }

      if (par_gr == null)
      {
         // Nothing selected is accepted only with cOpenMan, giving an empty study list.
         if (m_lenientCheck)
         {
            return true;
         }
   
         m_errorMessage = "No studies has been selected.";
         return false;
      }

      // A single study may be keyed with plain cKey, e.g. cGr=S1&cKey=K; without cKey it falls
      // through to the cKey_S1 lookup below.
      if (par_gr.length == 1)
      {
         String key = m_is.imRequest.getVal("cKey");
         if (key != null)
         {
            Check check = new Check(par_gr[0], key);
            m_errorMessage = check.hasAccess(m_is, m_wr, m_lenientCheck);
         
            if (m_errorMessage != null)
            {
               return false;
            }

            m_studies.add(check);

            return true;
         }
      }

      for (int i=0; i<par_gr.length; i++)
      {
         String key = m_is.imRequest.getVal("cKey_"+par_gr[i]);
         Check check = new Check(par_gr[i], key);
         m_errorMessage = check.hasAccess(m_is, m_wr, m_lenientCheck);

         if (m_errorMessage != null)
         {
            return false;
         }

         m_studies.add(check);
      }

      return true;
   }

   /**
    * Writes an HTML page with the message in red and a Back button, plus the message in an Error
    * header.
    */
   void sendErrorResponse() throws IOException
   {
      m_is.response.setContentType("text/html");
      m_is.response.setHeader("Error", m_errorMessage);
      m_is.response.setHeader("Cache-control", "must-revalidate");

      m_is.out.println("<HTML><HEAD><TITLE>eRAD PACS - Open study/studies</TITLE>");

      TabBean.writeStyleOnly(m_is);

      m_is.out.println("</HEAD><BODY><CENTER>");

      MessageBox mb = new MessageBox("Open Error", "50%");
      mb.setMessage("<font color=\"red\">"+m_errorMessage+"</font>");
      mb.addButton(new Button ("javascript:self.history.back();",
                               "BUTTON_BACK", "BUTTON_BACK_TITLE"));
      mb.print(m_is.out);
      
      m_is.out.println("</CENTER></BODY></HEAD>");
   }

   /**
    * Writes the error page if any check failed; otherwise writes the session lines, navigation
    * lines, one block per study not yet open in this view session, then records the session.
    */
   public void sendResponse()
      throws Exception
   {
      if (m_errorMessage != null)
      {
         Helper.ERRORLOG("errormessage:"+m_errorMessage);
         sendErrorResponse();
         
         return;
      }

      String viewSessionId = m_is.imRequest.getVal("ViewSessionID");
      // Appending needs both a non-empty ViewSessionID and Append=true; otherwise a new view
      // session is started.
      boolean append = viewSessionId != null && viewSessionId.length() > 0 && "true".equals(m_is.imRequest.getVal("Append"));
      
      m_is.response.setHeader("Content-type", "application/pb-study");
      m_is.response.setHeader("Cache-control", "must-revalidate");

      if (LocalIp.isLocal(m_is.regIP))
      {
         m_is.out.println("# Local: true");
      }

      m_is.out.println("# Append: "+append);
      m_is.out.println("# Compression: cw1");
      m_is.out.println("# Host: "+m_is.httpx_host);

      m_is.out.println("# Jetty port: "+IMEnv.getEnv("JETTY_PORT"));
      m_is.out.println("# Jetty port secure: "+IMEnv.getEnv("JETTY_PORT_SECURE"));

      File vidFile = new File(IMEnvBase.getEnv("LOGIN_TMP"));
      // The temporary directory is created if needed, because createTempFile below requires it to
      // exist.
      vidFile.mkdirs();

      String vID = viewSessionId;

      if (!append)
      {
         // A new file named from the current millis plus a random part reserves a unique id on
         // disk; the id is the name before the first dot.
         String name = File.createTempFile(""+System.currentTimeMillis(), ".vid", vidFile).getName();
         vID = name.substring(0, name.indexOf('.'));
      }
         
      ViewSessionProps vsp = null;

      if (append)
      {
         vsp = ViewSessionProps.readVSP(vID);
      }

      // Also covers an append whose saved properties cannot be read, which then starts with no
      // open studies.
      if (vsp == null)
      {
         vsp = new ViewSessionProps(vID);
      }

      StringBuffer thisURL = new StringBuffer(256);

      String getpbs = "/cases/getpbs.jsp?";
      if (IMSession.isGetPbsServlet())
      {
         getpbs = "/GetPbs/" + System.currentTimeMillis() + ".pbs?";
      }

      // ThisURL rebuilds a request that reproduces this open, e.g.
      // "...cContext=C&cGr=S1&cKey_S1=k&cClone=false".
      thisURL.append(getpbs).append("cContext=").append(m_context);

      if (!m_openAllPriors)
      {
         for (Check check : m_studies)
         {
            thisURL.append("&cGr="+check.getStudy());
            if (check.getKey() != null)
            {
               thisURL.append("&cKey_"+check.getStudy()+"="+Helper.URLEncode(check.getKey()));
            }
         }
      }

      if (m_isExpanded)
      {
         thisURL.append("&cExpMain=").append(m_baseStudy);
      }

      if (m_bPrevNext)
      {
         thisURL.append("&cPrevNext=true");
      }

      // Reopening through ThisURL must reuse this context instead of cloning it again.
      thisURL.append("&cClone=false");
      
      m_is.out.println("# FrameRequest: /cases/frame.jsp?f=");
      m_is.out.println("# DocumentRequest: /cases/document.jsp?f=");

      m_is.out.println("# SessionID: "+m_is.regCookie);
      if (m_is.regID != null)
      {
         m_is.out.println("# UserName: "+m_is.regID);
      }
      if (m_is.regRights != null)
      {
         m_is.out.println("# UserRights: "+m_is.regRights);
      }

      m_is.out.println("# ViewSessionID: "+vID);
      m_is.out.println("# ThisURL: "+thisURL);

      m_is.out.print("# OpenInfoURL: /iface/openInfo.jsp?");
      if (m_openParams != null)
      {
         m_is.out.println(m_openParams);
      }
      else
      {
         // The open studies are joined with ";" and URL-encoded, e.g. S1 and S2 give SYUI=S1%3BS2.
         int numOpens = m_studies.size();
         if (numOpens > 0)
         {
            StringBuffer openStudies = new StringBuffer(numOpens*64);
            for (Check check : m_studies)
            {
               openStudies.append(";").append(check.getStudy());
            }
            m_is.out.print("SYUI=");
            m_is.out.println(Helper.URLEncode(openStudies.substring(1)));
         }
      }

      // Navigation is offered only for one opened study or for an expanded base study.
      if (m_bPrevNext && (m_isExpanded || m_studies.size() == 1))
      {
         printPrevNextPart(m_isExpanded ? m_baseStudy : m_studies.firstElement().getStudy());
      }

      printRadiologistsPart(m_is.out);
      printTranscriptionistsPart(m_is.out);
      printDocumentTypePart(m_is);

      m_is.out.println("# MultiPart: Yes");

      Vector<String> studies = new Vector<String>();

      for (Check check : m_studies)
      {
         String study = check.getStudy();

         // Studies already open in an appended view session are skipped, so each study is sent at
         // most once per session.
         if (!vsp.m_openStudies.contains(study))
         {
            studies.add(study);
            vsp.m_openStudies.add(study);

            printPerStudyPart(check, vsp, getETag(study), null);
         }
      }

      // The VID file lists only the studies added by this request, and append tells it to add to
      // an existing session; the session properties are saved afterwards with the updated open
      // list.
      VIDManager.createVIDFile(vID, studies.toArray(new String[studies.size()]), append);
      vsp.saveVSP();
   }
}
