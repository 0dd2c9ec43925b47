/*
 * Static helpers behind a study's report pages and their remote-call entry points. initSession
 * fills IMSession.sessionVariables from the request, the stored study state and the study table,
 * and the later helpers read those variables back, so it must run first on each request. Saving
 * and approving turn request parameters into a Properties map with upper-case keys, write long
 * texts to temporary files, and pass the map to Report.putrep. A pending confirmation or lock
 * problem travels to the next request through the messageType and confirmType session variables.
 * Reading a report runs parserep.sh and splits its key=value output into result, interpretation
 * and external property sets.
 */
package mellevex.jsputil;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.RedirectCallException;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.singlestudy.GetReportLastModifiedCall;
import com.calretro.rmisubstitute.call.singlestudy.ParseReportCall;
import com.calretro.rmisubstitute.param.RmiLockResult;
import com.calretro.rmisubstitute.param.StudyLockMode;

import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.layout.macro.complex.ReportButtonsMacro;
import mellevex.layout.macro.input.TextInputMacro;
import mellevex.tables.TableProperties;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypesi;
import mellevex.types.string.IMTypePN;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.LocalizedMessage;
import mellevex.util.Lock;
import mellevex.util.MessageBox;
import mellevex.util.MultipartRequest;
import mellevex.util.OnclickButton;
import mellevex.util.OperLogEntry;
import mellevex.util.Report;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;
import mellevex.util.StreamRedirecter;
import mellevex.util.Syslog;
import mellevex.util.ValTokenizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.Format;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/**
 * Has no instance state. The only shared mutable state is the logger and the checkedStudies set,
 * which guards concurrent saves of the same study.
 */
public class ReportToolbox {
   //
   // constants for parseReport()
   //
   public static final int PR_OK              = 0;
   /**
    * Return codes of the parseReport overloads that return int. PR_INVALID_VERSION means the
    * script's output began with "INVALID VERSION". PR_ERROR covers I/O or interruption in the
    * wrapper, and an empty output file in the JSP variant.
    */
   public static final int PR_INVALID_VERSION = 1;
   public static final int PR_ERROR           = 2;

   /*****************************************************************************************
    * Supported viewer version numbers
    *
    * You have to increase this number in the following cases:
    *     o You have a new important feature in the PracticeBuilder (for instance zooming)
    *         which is not supported by older versions.
    *     o There is a serious bug in the older version and you release a new one in which
    *       that bug is fixed.
    *
    * Version format: (all data: string)
    *     <name> <space> Version <space> <major#>[-<minor#>] <space> (Build <major#>.<subbuild#>)
    *****************************************************************************************/
   public static final String supportedViewer = "PracticeBuilder 1-2-3 Version 3.6 (Build 01.0)";

   //
   // constants for confirmType
   //
   public static final int CONFIRM_NONE     = 0;
   /**
    * These are bit flags. createSavePropertiesFromIS ORs them together, so a confirmType of 3
    * means an approval and a backward status change in the same save. The message helpers test
    * each bit separately.
    */
   public static final int CONFIRM_APPROVE  = 1;
   public static final int CONFIRM_BACKWARD = 1 << 1;

   //
   // Common colors - from the properties ...
   //
   public static final String colBodyText;
   public static final String colBodyLink;
   public static final String colBodyVlink;
   public static final String colMessageWindowBg;
   public static final String colEditLeftBg;
   public static final String colTextViewBg;

   static {
      // Runs once, when the class is loaded. Each constant takes the colour of one table property
      // key, so later changes to the properties are not seen by these constants.
      TableProperties tableProperties = new TableProperties();
      colBodyText        = tableProperties.getColor("BodyText");
      colBodyLink        = tableProperties.getColor("BodyLink");
      colBodyVlink       = tableProperties.getColor("BodyVlink");
      colMessageWindowBg = tableProperties.getColor("StudyRowBg");
      colEditLeftBg      = tableProperties.getColor("FieldEditRow");
      colTextViewBg      = tableProperties.getColor("FilEditSelector");
   }

   /**
    * passParameterFile compares this with the platform default charset. The result decides whether
    * an uploaded text file is read into memory and written again.
    */
   public static final Charset     LATIN1                   = Charset.forName("ISO-8859-1");

   /**
    * The facility comes from the LOG_FACILITY environment entry. The DEBUG method below writes
    * through this logger at syslog priority 7.
    */
   protected static Syslog         m_logger                 = new Syslog("ReportToolbox",0,IMEnvBase.getEnv("LOG_FACILITY"));

   protected static void DEBUG(String s) {
      m_logger.syslog(7,s);
   }
   protected static final boolean DEBUG = true;

   /**
    * Holds the source study UIDs whose save is running in checkAndDoSave. add returns false for a
    * study that is already present, so a second concurrent save of the same study returns at once
    * without saving. Every exit of checkAndDoSave removes the entry again.
    */
   private static Set<String> checkedStudies = Collections.synchronizedSet(new HashSet<String>());

   /**
    * Results-level request parameters that printHiddenParameters copies into hidden inputs. A
    * confirmation or lock-break form therefore resubmits them unchanged.
    */
   public static String[] resultsParams = {
      "impression",
      "status",
      "results_sopiuid",
   };

   /**
    * Returns false when no study identifier is found in the request; in that case only urlName has
    * been set. Otherwise it sets study, back, urlParam, bEdit, the three rights flags, and, where
    * available, sourceStudy, imageSize, HasImages and proposedStudy, and returns true.
    */
   public static boolean initSession(IMSession is) {

      // A fresh Properties replaces whatever the session held, so values from an earlier request,
      // such as a pending messageType, do not carry over.
      is.sessionVariables = new Properties();
      // study
      is.sessionVariables.setProperty("urlName","reportview.jsp");
      String study = is.imRequest.getVal("cGr",is.imRequest.getVal("cStudy"));
      String back  = is.request.getParameter("cBack");
      if (study == null) return false;
      String srcStudy = study;
      is.sessionVariables.setProperty("study",study);
      // The return target is taken from the explicit cBack parameter first, then from the Referer
      // header. If both are missing, a script that steps back in the browser history is used.
      if (null == back) {
         back = is.request.getHeader("REFERER");
         if (null == back) {
            back = "javascript:self.history.back();";
         }
      }
      is.sessionVariables.setProperty("back",back);

      // Gives the form "cGr=<study>&cBack=<back>[&RefererHost=<host>]&" with URL-encoded values.
      // The trailing '&' lets checkAndPrintMessageWindow append it after urlName + "?" and still
      // leave room for more parameters. checkAndDoSave rebuilds it the same way for a proposed
      // study.
      StringBuilder sb = new StringBuilder(256);
      sb.append("cGr=").append(Helper.URLEncode(study));
      sb.append("&cBack=").append(Helper.URLEncode(back));
      String refererHost;
      if ((refererHost = is.getReferrerHost(true)) != null) {
        sb.append("&RefererHost=").append(Helper.URLEncode((refererHost)));
      }
      sb.append("&");
      is.sessionVariables.setProperty("urlParam", sb.toString());

      // Single rights letters are looked up in the session's rights string.
      boolean bReportRight = (is.regRights.indexOf('R') != -1);
      boolean bApproveRight = (is.regRights.indexOf('G') != -1);
      boolean bForwardRight = (is.regRights.indexOf('T') != -1);
      boolean bAdminRight = (is.regRights.indexOf('A') != -1);

      boolean bUpdate = false;

      // If the stored state cannot be loaded, the exception is swallowed. bUpdate then stays
      // false, which turns off every right, sourceStudy is left unset, and srcStudy keeps the
      // requested study for the directory creation below.
      try {
         StoreState ssta = new StoreState(study);
         ssta.load();

         // Editing is allowed unless the stored DontEdit attribute is exactly "yes".
         bUpdate = !"yes".equals(ssta.getAttribute("DontEdit"));
         srcStudy = ssta.getSourceStudy(true);
         // get the source and proposed info here as well
         is.sessionVariables.setProperty("sourceStudy",srcStudy);
      } catch (Throwable t) {
      }

      //  bEdit indetifies the mode: true=edit false=preview
      // defaults to false
      String opParam = is.request.getParameter("cOp");
      // Edit mode is chosen only when cOp is exactly "Edit"; any other value or no value gives
      // preview mode.
      is.sessionVariables.setProperty("bEdit",(("Edit".equals(opParam)) ? "true"
                                                                                           : "false"));

      // An approve or report right alone is not enough; the study must also be editable. Example:
      // rights "T" on an editable study gives report=true, approve=false, admin=false. Rights
      // "RGA" with DontEdit=yes gives all three false.
      bApproveRight = (bReportRight || bApproveRight) && bUpdate;
      bReportRight = (bReportRight || bForwardRight) && bUpdate;
      bAdminRight = bAdminRight && bUpdate;
      
      is.sessionVariables.setProperty("bReportRight", "" + bReportRight);
      is.sessionVariables.setProperty("bApproveRight", "" + bApproveRight);
      is.sessionVariables.setProperty("bAdminRight", "" + bAdminRight);

      // image size for include the frame.jsp image icons
      String imgSize = is.request.getParameter("cSize");
      if (imgSize != null) is.sessionVariables.setProperty("imageSize",imgSize);

      // success on data readin:
      is.sessionVariables.remove("messageType");

      //querying the info about the study:
      try {
         // Reads the image count and the proposed study of the requested study UID. Only the first
         // matching row is used. An SQL error is swallowed, so the page still opens, just without
         // the HasImages and proposedStudy entries.
         PreparedStatement pst = IMEnv.getDB().prepareStatement("select NUMOFIMG,PSTYIUID from " +IMEnvBase.getEnv("STUDYTBL")
                                         +" where STYIUID=?");
         pst.setString(1, study);
         ResultSet res = pst.executeQuery();
         if (res.next()) {
            // HasImages is set only for a positive count; it is never written as "false".
            if (res.getInt("NUMOFIMG") > 0) is.sessionVariables.setProperty("HasImages","true");
            String tempStudy = res.getString("PSTYIUID");
            if (tempStudy != null && !"".equals(tempStudy))
               is.sessionVariables.setProperty("proposedStudy",tempStudy);
         }
      } catch (SQLException ex) {}

      // create the cache and processed directories:
      RepositoryHandler.createDirectory(RepositoryHandler.CACHE,srcStudy,false);
      // The directories are created for the source study, or for the requested study when the
      // stored state could not supply one.
      RepositoryHandler.createDirectory(RepositoryHandler.PROCESSED, srcStudy, false);

      return true;
   } // initSession

   /**
    * In a multipart request the parameter holds the path of an uploaded file, so the file's text
    * is returned. Otherwise the parameter value itself is the content.
    */
   public static String getParFileContent(MultipartRequest m,String txt) {
      if (m.isMultiPart()) {
         return Helper.readTextFile(m.getParameter(txt));
      } else {
         return m.getParameter(txt);
      }
   }

   /**
    * Stores, under valName, the path of a file that holds the parameter's content, and returns
    * whether such a path was recorded. A parName ending in "sound" is decoded by
    * Report.decodeSound into a .snd file. Any other content is written to a .txt file in TMP. When
    * texts is given it wins over the request, and an uploaded copy is deleted.
    */
   public static boolean passParameterFile(MultipartRequest m,Properties resultsProperties,
                                           String valName,String parName,String texts,int checkSizeDiff) {

      // Note that the variable is named for video, but it tests for a parameter name ending in
      // "sound".
      boolean bVideo = ((parName != null) && parName.endsWith("sound"));

      //is it a multipart request and read it in of necessary:
      if (m.isMultiPart()) {
         String fName = m.getParameter(parName);
         // On a platform whose default charset is this Latin-1 instance, the uploaded file is used
         // as it is. On any other platform its text is read so that it is written again below
         // through Helper.writeTextFileISO.
         if ((!bVideo) && (texts == null) && (LATIN1 != Charset.defaultCharset()))
            texts = Helper.readTextFile(fName);

         // With no text in hand, the uploaded file's own path is stored. The method returns false
         // when nothing was uploaded. When text is in hand, the upload is deleted because a new
         // temporary file is written below.
         if (texts == null) {
           if (fName == null) return false;
           resultsProperties.setProperty(valName,fName);
           return true;
         } else {
            //in this case the original file has to be deleted:
            if (fName != null) (new File(fName)).delete();
         }
      }

      // In a plain request the parameter value is the content itself. When it is missing too,
      // nothing is stored.
      if (texts == null)       texts = m.getParameter(parName);
      if (texts == null)       return false;
      String fileName = null;
      try {
         File tempFile;
         if (bVideo) {
            // An empty sound value yields false. A decoding or file failure is swallowed, which
            // leaves fileName null so that the method returns false below.
            if (texts.length() == 0) return false;
            try {
               tempFile = File.createTempFile("report",".snd",new File(IMEnvBase.getEnv("TMP")));
               FileOutputStream fos = new FileOutputStream(tempFile);
               Report.decodeSound(texts,fos);
               fos.close();
               fileName = tempFile.getPath();
            } catch (Throwable e) {}
         } else {
            tempFile = File.createTempFile("report",".txt",new File(IMEnvBase.getEnv("TMP")));
            fileName = tempFile.getPath();
            // checkSizeDiff is passed through unchanged. The callers in this class pass -1 for
            // plain text and 0 for notes.
            Helper.writeTextFileISO(fileName,texts,checkSizeDiff);
         }
      } catch (IOException e) {
      }
      if (fileName == null) return false; //can't create temporary file.
      resultsProperties.setProperty(valName,fileName);
      return true;
   }

   /**
    * The content comes only from the request or the uploaded file here, never from
    * reportformcontent.
    */
   public static boolean passParameterFile(MultipartRequest m,Properties resultsProperties,
                                           String valName,String parName,int checkSizeDiff) {
      return passParameterFile(m,resultsProperties,valName,parName,null,checkSizeDiff);
   }

   /**
    * Only multipart requests carry uploaded files. Callers use this when an html part is absent
    * from the structured content, so that its uploaded file does not remain in TMP.
    */
   public static void deleteTempFile(MultipartRequest m,String parName) {
      String fName;
      if (m.isMultiPart()) {
         fName = m.getParameter(parName);
         if (fName != null) (new File(fName)).delete();
      }
   }

   /**
    * A value from the parsed reportformcontent map is preferred over the request parameter. The
    * method returns false only when neither source has the key, and then leaves resultsProperties
    * untouched.
    */
   public static boolean passParameterValue(MultipartRequest m,Properties resultsProperties,
                                            Map<String,String> content,
                                            String nameInPrp,String nameInIS) {
      if (content.containsKey(nameInIS)) {
         String parVal = content.get(nameInIS);
         // For author fields, a value that differs from the "qo_"-prefixed value in the content
         // marks the author as overridden.
         if (nameInIS.endsWith("_author")) {
            String qoVal = content.get("qo_" + nameInIS);
            if (qoVal != null && !qoVal.equals(parVal)) {
               // Drops the last seven characters, which are the length of "_AUTHOR". Example:
               // nameInPrp "INT0_AUTHOR" gives the key "INT0_OVERRIDE_RECORDED". nameInPrp must
               // therefore have at least seven characters.
               String nameInPrpKey = nameInPrp.substring(0, nameInPrp.length() - 7);
               resultsProperties.setProperty(nameInPrpKey + "_OVERRIDE_RECORDED", "true");
            }
         }
         resultsProperties.setProperty(nameInPrp,parVal);
      } else {
         String parVal = m.getParameter(nameInIS);
         if (parVal == null) return false;
         resultsProperties.setProperty(nameInPrp,parVal);
      }
      return true;
   } // passParameterValue

   /**
    * Builds the save properties for a multipart or plain report form. First reportformcontent is
    * parsed into a map and its interpretation keys are renumbered to the request's numbering. Then
    * results-level and per-interpretation values are copied under upper-case keys ("INT<i>_..."),
    * with texts written to temporary files. The temporary file paths in the returned map are owned
    * by the caller.
    */
   public static Properties createPrpFromParams(IMSession is, MultipartRequest m, HttpServletRequest request) {

      Properties prp = new Properties();
      Map<String, String> content = new HashMap();
      String reportformcontent = m.getParameter("reportformcontent");
      if (reportformcontent != null) {
         // The structured content is a list of key=value pairs separated by '&', split at the
         // first '='. Pairs without '=' are logged and skipped. For a duplicated key, the later
         // pair wins.
         StringTokenizer st = new StringTokenizer(reportformcontent, "&");
         while (st.hasMoreTokens()) {
            String contentPart = st.nextToken();
            int p = contentPart.indexOf("=");
            if (p < 0) {
               Helper.DEBUG("bad contentPart in reportformcontent: " + contentPart);
               continue;
            }
            String contPartKey = Helper.unescape(contentPart.substring(0, p), 0);
            // Keys are always unescaped in mode 0. Values of keys ending in "_html" use mode 1,
            // and all other values use mode 0.
            String contPartValue = Helper.unescape(contentPart.substring(p + 1), contPartKey.endsWith("_html") ? 1 : 0);
            content.put(contPartKey, contPartValue);
         }
      }
      //content correction based on sopiuids:
      Map<String, String> sopi2intNum = new HashMap<String, String>();
      // Maps each sopiuid in the content to its interpretation index. The scan goes over int0,
      // int1, ... and stops at the first index without a sopiuid. If the same sopiuid appears
      // twice, the higher index wins.
      for (int i = 0; ; ++i) {
         String sopiInt = content.get("int" + i + "_sopiuid");
         if (sopiInt == null) break;
         sopi2intNum.put(sopiInt, "" + i);
      }
      Helper.DEBUG("reportformcontent before: " + Helper.toString(content));
      Map<String, String> intEnhancements = new HashMap<String, String>();
      // Walks the request's interpretations, stopping at the first missing int<i>_typeid. Each
      // request index i is paired with the content index that holds its data, and all of that
      // index's keys are renamed to the int<i>_ prefix. Example: the request's int0 has sopiuid B,
      // which the content stored at int1, so the content's int1_text becomes int0_text.
      for (int i = 0; ; ++i) {
         String intType = m.getParameter("int" + i + "_typeid");
         if (intType == null) break;
         String sopiuid = m.getParameter("int" + i + "_sopiuid");
         // discover proper address inside reportformcontent:
         String oldIntNum = null;
         // A newly added interpretation has no sopiuid. It is paired with the last content index
         // that has a typeid but no sopiuid, scanning up to the first index without a typeid.
         if (sopiuid == null) { //this is an appended newly inserted item
            for (int j = 0; ; ++j) {
               if (content.get("int" + j + "_typeid") == null) break;
               if (content.get("int" + j + "_sopiuid") != null) continue;
               oldIntNum = "" + j;
            }
         } else { //existing interpretation
            if (sopi2intNum.containsKey(sopiuid)) {
               oldIntNum = sopi2intNum.get(sopiuid);
            }
         }
         if (oldIntNum != null) {
            Helper.DEBUG("int" + i + " -> int" + oldIntNum);
            String intPrefix = "int" + oldIntNum + "_";
            // The loop iterates over a copy of the key set because entries are removed from the
            // HashMap inside it; removing while iterating the live key set would throw
            // ConcurrentModificationException. The prefix includes the underscore, so "int1_" does
            // not match keys of int10.
            Set<String> validKeys = new HashSet<String>(content.keySet());
            for (String key: validKeys) {
               if (!key.startsWith(intPrefix)) continue;
               intEnhancements.put("int" + i + "_" + key.substring(intPrefix.length()), content.get(key));
               content.remove(key);
            }
         } else {
            DEBUG("sopiuid not in reportformcontent: " + sopiuid);
         }
      }
      // Renamed keys are merged only after all moves are done. If they went straight back into
      // content, a later iteration could match them again by their new prefix and move them a
      // second time.
      content.putAll(intEnhancements);
      Helper.DEBUG("reportformcontent after: " + Helper.toString(content));

      //checking the study number:
      passParameterValue(m, prp, content, "STUDY", "study");
      passParameterValue(m, prp, content, "STATUS", "status");
      // A proposed study given in the request takes precedence over the one initSession found in
      // the study table.
      String proposedStudy = m.getParameter("proposedstudy");
      if (proposedStudy == null && is.sessionVariables != null)
         proposedStudy = is.sessionVariables.getProperty("proposedStudy");
      if (proposedStudy != null)
         prp.put("PROPOSED_STUDY", proposedStudy);
      // Checking the impression:
      passParameterValue(m, prp, content, "RESULTS_SOPIUID", "res_sopiuid");
      Helper.DEBUG("after RESULTS_SOPIUID");
      // The impression is written to a file. A checksum of the plain text is recorded only when an
      // html version exists. When the structured content has no html version, the uploaded html
      // file is deleted.
      if (content.containsKey("impression")) {
         //the impression is in the structured content:
         String impr = content.get("impression");
         passParameterFile(m, prp, "RESULTS_IMPRESSION_FILE", "impression", impr, -1);
         //html version of impression:
         String htmlImpr = content.get("impression_html");
         if (htmlImpr != null) {
            prp.put("RESULTS_IMPRESSION_CHECKSUM", TextInputMacro.createChecksum(impr));
            passParameterFile(m, prp, "RESULTS_IMPRESSION_HTML_FILE", "impression_html", htmlImpr, -1);
         } else {
            deleteTempFile(m, "impression_html");
         }
      } else {
         //normal store method:
         String impr = Helper.convertUnicode(getParFileContent(m, "impression"), 0);
         if (impr != null) { //write the impression into a file:
            passParameterFile(m, prp, "RESULTS_IMPRESSION_FILE", "impression", impr, -1);
            //html version of impression:
            String htmlImpr = Helper.convertUnicode(getParFileContent(m, "impression_html"), 1);
            if (htmlImpr != null) {
               prp.put("RESULTS_IMPRESSION_CHECKSUM", TextInputMacro.createChecksum(impr));
               passParameterFile(m, prp, "RESULTS_IMPRESSION_HTML_FILE", "impression_html", htmlImpr, -1);
            }
         }
      }

      // fingerprint: request or fingerprint parameter
      String cFingerprint;
      // The fingerprint is read as a request parameter first, then through m.getParam.
      if ((cFingerprint = m.getParameter("cFingerprint")) == null)
        cFingerprint = (String) m.getParam("cFingerprint");
      if (null != cFingerprint)
        prp.setProperty("FINGERPRINT", cFingerprint);


      // Interpretations:
      int i;
      // After the loop, i equals the number of consecutive int<i>_typeid parameters, which is
      // stored as NUM_OF_INTERPRETATIONS. Example: int0 and int1 present and int2 absent gives
      // "2".
      for (i = 0; ; ++i) {
         String intType = m.getParameter("int" + i + "_typeid");
         if (intType == null) {
            break;
         }
         String prefix, resultsPrefix;
         //parameter name prefixes of the interpretation:
         prefix = "int" + i + "_";
         resultsPrefix = "INT" + i + "_";

         passParameterValue(m, prp, content, resultsPrefix + "SOPIUID", prefix + "sopiuid");
         passParameterValue(m, prp, content, resultsPrefix + "STATID", prefix + "statid");
         passParameterValue(m, prp, content, resultsPrefix + "TYPEID", prefix + "typeid");
         passParameterValue(m, prp, content, resultsPrefix + "FIGURE", prefix + "figure");
         passParameterValue(m, prp, content, resultsPrefix + "AUTHOR", prefix + "author");

         passParameterValue(m, prp, content, resultsPrefix + "TSCRIBER", prefix + "tscriber");
         passParameterValue(m, prp, content, resultsPrefix + "DATE", prefix + "recdate");
         passParameterValue(m, prp, content, resultsPrefix + "TIME", prefix + "rectime");
         passParameterValue(m, prp, content, resultsPrefix + "OVERRIDE_RECORDED", prefix + "override_recorded");

         passParameterValue(m, prp, content, resultsPrefix + "SOUND_SOPIUID", prefix + "dictuid");

         passParameterValue(m, prp, content, resultsPrefix + "NORMALITY", prefix + "normality");
         passParameterValue(m, prp, content, resultsPrefix + "BI_RADS", prefix + "birads");
         //various files:
         if (content.containsKey(prefix + "text")) {
            //the text is in the structured content:
            String findings = content.get(prefix + "text");
            passParameterFile(m, prp, resultsPrefix + "TEXT_FILE", prefix + "text", findings, -1);

            //html version of report text:
            String htmlFindings = content.get(prefix + "text_html");
            if (htmlFindings != null) {
               prp.put(resultsPrefix + "TEXT_CHECKSUM", TextInputMacro.createChecksum(findings));
               passParameterFile(m, prp, resultsPrefix + "TEXT_HTML_FILE", prefix + "text_html", htmlFindings, -1);
            } else {
               deleteTempFile(m, prefix + "text_html");
            }
         } else {
            String findings = Helper.convertUnicode(getParFileContent(m, prefix + "text"), 0);
            if (findings != null) { //write the text into a file:
               passParameterFile(m, prp, resultsPrefix + "TEXT_FILE", prefix + "text", findings, -1);

               //html version of report text:
               String htmlFindings = Helper.convertUnicode(getParFileContent(m, prefix + "text_html"), 1);
               if (htmlFindings != null) {
                  prp.put(resultsPrefix + "TEXT_CHECKSUM", TextInputMacro.createChecksum(findings));
                  passParameterFile(m, prp, resultsPrefix + "TEXT_HTML_FILE", prefix + "text_html", htmlFindings, -1);
               }
            }
         }
         // A sound comes only from the request. A note comes from the structured content when
         // present, otherwise from the request.
         passParameterFile(m, prp, resultsPrefix + "SOUND_FILE", prefix + "sound", -1);
         passParameterFile(m, prp, resultsPrefix + "NOTE_FILE", prefix + "note", content.get(prefix + "note"), 0);
      }

      //adjusting the number of interpretators:
      prp.put("NUM_OF_INTERPRETATIONS", "" + i);

      // Only the property names and values are logged, not the contents of the temporary files.
      Helper.DEBUG("prp: " + Helper.toString(prp));
      return prp;
   } // createPrpFromParams

   /**
    * Collects every request parameter that starts with prfx, keyed by the rest of its name.
    * Example: prefix "int0_recdate_" and parameter "int0_recdate_X" give the key "X". The result
    * is the input that the DA and TM type converters expect.
    */
   public static Properties makeProp(IMSession is, String prfx) {
      Properties prp = new Properties();
      int len = prfx.length();
      Enumeration pn = is.request.getParameterNames();
      while (pn.hasMoreElements()) {
         String name = (String)pn.nextElement();
         if (name.startsWith(prfx)) {
            prp.setProperty(name.substring(len),
                            is.request.getParameter(name));
         }
      }
      return prp;
   }

   /**
    * Runs "parserep.sh -S <study> -w" and reads its standard output as Latin-1. "INVALID VERSION"
    * stops reading. numofinterpretations= and numofexternals= allocate the per-item sets.
    * int<N>_<name>=<value> and ext<N>_<name>=<value> fill those sets, and any other key=value goes
    * into prp. The filled sets are appended to ints and exts, which are not cleared first.
    */
   public static int parseReport(String study, Properties prp,
                                 Vector<Properties> ints, Vector<Properties> exts)
   throws IOException, InterruptedException {
      int retval = PR_OK;

      Properties[] intsProps = null;
      Properties[] extsProps = null;

      // if there is a report in the old SOPCLASS then move it
      ReportToolbox.moveOldReportToDicomData(study);

      // parsing the raw data file into called properties:
      String encoding = null;
      // Values are URL-decoded with the JVM's file.encoding, except that a missing or UTF-8
      // encoding is replaced by ISO-8859-1.
      try {
        encoding = System.getProperties().getProperty("file.encoding");
      } catch (Throwable t) {
        encoding = null;
      }
      if (encoding == null || "UTF-8".equals(encoding)) {
        encoding = "ISO-8859-1";
      }

      String[] cmd = new String[4];
      cmd[0] = IMEnvBase.getEnv("SR_HOME") + "/parserep.sh";
      cmd[1] = "-S";
      cmd[2] = study;
      cmd[3] = "-w";
      // The child process gets exactly the IMEnvBase environment, written as NAME=value entries,
      // because an explicit environment array replaces the inherited one.
      String[] env = IMEnvBase.getEnvironment().entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toArray(String[]::new);
      Process p = Runtime.getRuntime().exec(cmd, env);
      BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), "ISO-8859-1"));

      String line = null;
      while (null != (line = br.readLine())) {

        // The version marker ends reading at once; lines already stored in prp remain there.
        if (line.startsWith("INVALID VERSION")) {
          retval = PR_INVALID_VERSION; // no more information
          break;
        } else if (line.startsWith("numofinterpretations=")) {
          int intsSize = -1;
          try {
            // 21 is the length of "numofinterpretations=". A count that is not numeric leaves -1,
            // and the line is ignored. A second count line replaces the array and drops the values
            // gathered so far.
            intsSize = Integer.parseInt(line.substring(21));
          } catch (Throwable e) {
          }
          if (intsSize == -1) continue; // noop
          intsProps = new Properties[intsSize];
          for (int i = 0; i < intsSize; ++i) intsProps[i] = new Properties();
          continue;
        } else if (line.startsWith("numofexternals=")) {
          int extsSize = -1;
          try {
            extsSize = Integer.parseInt(line.substring(15));
          } catch (Throwable e) {
            // noop
          }
          if (extsSize == -1) continue;
          extsProps = new Properties[extsSize];
          for (int i = 0; i < extsSize; ++i) extsProps[i] = new Properties();
          continue;
        } else if (line.startsWith("int")) {
          int intNum = -1;
          int firstUnderScore = line.indexOf("_");
          try {
            // The number sits between "int" and the first '_'. Example: "int12_text=abc" gives
            // index 12, name "text" and value "abc". A line without '_' makes substring throw,
            // which leaves -1.
            intNum = Integer.parseInt(line.substring(3, firstUnderScore));
          } catch (Throwable e) {
            // noop
          }
          // Lines for an index outside the declared count, or lines that arrive before the count
          // line, are dropped. A line starting with "int" never reaches prp, even when its index
          // does not parse.
          if (intNum == -1 || intsProps == null || intNum >= intsProps.length) continue;
          // otherwise set the value, yet
          int firstEquals = line.indexOf("=", firstUnderScore);
          if (firstEquals == -1) continue; // noop
          String propNameShort = line.substring(firstUnderScore + 1, firstEquals);
          String propValue = "";
          try {
            propValue = line.substring(firstEquals + 1);
            // If decoding throws, propValue keeps the raw text after '=' rather than an empty
            // string.
            propValue = Helper.URLDecode(propValue, encoding);
          } catch (Throwable e) {
            // noop
          }
          intsProps[intNum].setProperty(propNameShort, propValue);
          continue;
        } else if (line.startsWith("ext")) {
          int extNum = -1;
          int firstUnderScore = line.indexOf("_");
          try {
            extNum = Integer.parseInt(line.substring(3, firstUnderScore));
          } catch (Throwable e) {
            // noop
          }
          if (extNum == -1 || extsProps == null || extNum >= extsProps.length) {
            continue;
          }
          // otherwise go, yet
          int firstEquals = line.indexOf("=", firstUnderScore);
          if (firstEquals == -1) continue; // noop
          String propNameShort = line.substring(firstUnderScore + 1, firstEquals);
          String propValue = "";
          try {
            propValue = line.substring(firstEquals + 1);
            propValue = Helper.URLDecode(propValue, encoding);
          } catch (Throwable e) {
            // noop
          }
          extsProps[extNum].setProperty(propNameShort, propValue);
          continue;
        }

        // Only the first '=' splits a line, so values may contain '='. Lines without '=' are
        // skipped.
        int firstEquals = line.indexOf("=");
        if (firstEquals == -1) continue; // oops
        String propNameShort = line.substring(0, firstEquals);
        String propValue = "";
        try {
          propValue = line.substring(firstEquals + 1);
          propValue = Helper.URLDecode(propValue, encoding);
        } catch (Throwable e) {
          // noop
        }
        prp.setProperty(propNameShort, propValue);
      } // while readline

      // The script's exit status is not checked here. Whatever was read before end of stream is
      // returned as PR_OK unless the version marker appeared.
      br.close();
      p.waitFor();
      p.destroy();

      if (intsProps != null) {
        for (int i = 0; i < intsProps.length; ++i)
          ints.add(intsProps[i]);
      }
      if (extsProps != null) {
        for (int i = 0; i < extsProps.length; ++i)
          exts.add(extsProps[i]);
      }

      return retval;
   } // parseReport(String study, ...)

  /**
   * Reads the source study that initSession stored. I/O or interruption is reported into the page
   * as an "EXCEPTION ..." line and returns PR_ERROR.
   */
  public static int parseReport(IMSession is, Properties prp,
                                 Vector<Properties> ints, Vector<Properties> exts) {
    String study = is.sessionVariables.getProperty("sourceStudy");

    try {
      return parseReport(study, prp, ints, exts);
    } catch (IOException e) {
      try {is.out.println("EXCEPTION "+e.toString()); }
      catch(IOException e1) {}
      return PR_ERROR;
    } catch (InterruptedException e) {
      try {is.out.println("EXCEPTION "+e.toString()); }
      catch(IOException e1) {}
      return PR_ERROR;
    }
  } // parseReport(IMSession is, ...)

   /**
    * Remote entry point. A negative sleepCount skips locking and the modification check. Otherwise
    * a study held on this device is locked locally when locker is given. A study held on another
    * device is asked for its last-modified time and lock through GetReportLastModifiedCall. Then,
    * depending on mode, the report is parsed or returned raw.
    */
   public static ParseReportCall.Result parseReport(RMIContext ctx,
                                                    ParseReportCall.Mode mode,
                                                    String study,
                                                    boolean isReq,
                                                    int sleepCount,
                                                    StudyLockMode locker,
                                                    boolean embeddedSound)
     throws Exception {

     IMSession is = (IMSession) ctx.getSession();
     ParseReportCall.Result result = new ParseReportCall.Result();
     ParseReportCall.ErrorCode exitCode = ParseReportCall.ErrorCode.NONE;

     if (sleepCount >= 0) {
       String forwardDevice = Dotcom.getProxyID(is, study, false);

       if (forwardDevice == null) {
         if (locker != null) {
           RmiLockResult lockResult =
             RmiSubstituteStub.getPhonebook().studyLocker(ctx, study, locker, null);
           result.setLockResult(lockResult);
         }
       } else {

         // The proxy device returns its lock result and its report's last-modified time. That time
         // is compared with the local copy below.
         GetReportLastModifiedCall.Result studyResult =
           RMISubstitute.invokeThere
           (ctx, forwardDevice,
            new GetReportLastModifiedCall(study, locker));
         RmiLockResult lockResult = studyResult.getLockResult();

         int i = 0;
         // Polls in 50 ms steps for up to about sleepCount ms while the remote report is newer
         // than the local one. Example: 200 gives at most four checks, at 0, 50, 100 and 150 ms.
         for (i = 0; i < sleepCount; i += 50) {
           if (hasNewerReport(studyResult.getLastModified(), study) == false) {
             break;
           }
           try {
             Thread.sleep(50);
           } catch (InterruptedException ignored) {
           }
         }
         // if timeout happened, then stop
         if (hasNewerReport(studyResult.getLastModified(), study) == true) {

           // When the local copy is still older after the wait, a lock obtained on the remote
           // device is released before MODIFIED is reported. The lock result is still returned to
           // the caller.
           if (lockResult != null && lockResult.isOK()) {
             RmiSubstituteStub.getPhonebook().studyUnlocker
               (ctx, study, lockResult.m_lockID, false);
           }
           // timeout exit exception
           exitCode = ParseReportCall.ErrorCode.MODIFIED;
         }
         result.setLockResult(lockResult);
       }
     }
     if (mode == ParseReportCall.Mode.PROCESSED) {
       int pr = parseReport(study, result.getResults(),
                            result.getInterpretations(), result.getExternals());
       // PR_OK keeps the code from the lock step, NONE or MODIFIED. Any other parse outcome
       // overrides it. I/O errors from the parser propagate to the caller.
       if (pr == PR_OK) {
         result.setExitCode(exitCode);
       } else if (pr == PR_INVALID_VERSION) {
         result.setExitCode(ParseReportCall.ErrorCode.INVALID_VERSION);
       } else {
         result.setExitCode(ParseReportCall.ErrorCode.ERROR);
       }
     } else {
       // raw report is requested - read it and return
       readRawReport(result, study, embeddedSound);
       // check result exit code
       if (exitCode != ParseReportCall.ErrorCode.NONE &&
           ParseReportCall.ErrorCode.NONE == result.getExitCode()) {
         // MODIFIED is applied only when the raw read itself succeeded, so a read error or invalid
         // version takes precedence.
         result.setExitCode(exitCode);
       }
     }
     return result;
   } // parseReport(RMIContext ctx, ...) [RMI]

   /**
    * Writes nothing when the request comes from the web viewer. Otherwise it renders the report
    * buttons macro in viewing mode.
    */
   public static void printButtons (IMSession is) throws IOException {
     if ("true".equals(is.imRequest.getVal("isWebViewer"))) return;

     ReportButtonsMacro rbm = new
       ReportButtonsMacro(LayoutRoot.createLayoutRoot("report"));
     is.out.println(rbm.getHtml("", LayoutPart.VIEWING,
                                new ReportDataSource(is, null, null, null), null));
   } // printButtons

   /**
    * Writes one table row with three cells: the institution title, "<studyType> Report", and the
    * buttons. The title is the CONF/institution file plus the session's instname on a new line. It
    * is html-encoded, or shown as "&nbsp" when both are empty.
    */
   public static void printPageHeader(IMSession is,String studyType) throws IOException {
      JspWriter out=is.out;
      boolean editmode = "true".equals(is.sessionVariables.getProperty("bEdit"));
      boolean reportright = "true".equals(is.sessionVariables.getProperty("bReportRight"));
      boolean printfriendly = "true".equals(is.request.getParameter("cPrintFriendly"));

      // The right column narrows to 21% only in edit mode with the report right.
      boolean addbutton = editmode && reportright;

      // Print-friendly output uses the light background and replaces the buttons with a blank
      // line.
      String bgcolor      = (printfriendly) ? "BgLight" : "BgShadow";
      String leftcolwidth = (addbutton) ? "34%" : "34%";
      String midcolwidth  = (addbutton) ? "33%" : "33%";
      String rightcolwidth= (addbutton) ? "21%" : "33%";

      String title = Helper.readTextFile(IMEnvBase.getEnv("CONF")+"/institution");
      String tempTitle = is.sessionVariables.getProperty("instname");
      if (tempTitle != null) {
         if ((null == title) || ("".equals(title))) title = tempTitle;
         else                                       title = title+"\n"+tempTitle;
      }

      if ((null == title) || ("".equals(title))) title="&nbsp";
      else title = Helper.htmlEncode(title,false,true);

      out.println( "<TR>");
      out.println( "<TD class='instname "+bgcolor+"' width=\"" + midcolwidth + "\">");
      out.println (title);
      out.println( "</td>");
      out.print( "<TD align=center class='rtitle "+bgcolor+"' width=\"");
      out.println(leftcolwidth + "\">");
      out.println( studyType+"&nbsp;Report");
      out.println( "</TD>");

      out.println( "<TD align=\"center\" width=\"" + rightcolwidth + "\" CLASS=deftd>");
      if (printfriendly) out.println("&nbsp;<BR>");
      else printButtons(is);

      out.println( "</TD></TR>");
   }

   /**
    * Appends the images referenced by an interpretation's figure to the session's accumulated
    * picture lists. It returns whether statid is "APPROVED"; a missing statid counts as "CREATED".
    * The session variables pics, picSizes and picSum grow across calls within one request.
    */
   public static boolean processInterpretation(IMSession is,Properties prp) {
      String figure    = prp.getProperty("figure");
      String pn        = prp.getProperty("InterpretationNum");
      int    amount    = 0;
      int    totalNum  = 0;
      boolean bFinished= "APPROVED".equals(prp.getProperty("statid","CREATED"));

      if (figure != null) {
         String array = is.sessionVariables.getProperty("pics","");
         String clip  = is.sessionVariables.getProperty("picSizes","");
         String picsum= is.sessionVariables.getProperty("picSum","0");

         // An unparsable picSum leaves the running total at 0.
         try {
            totalNum = Integer.parseInt(picsum);
         } catch(Throwable t) {}

         // example figure data:
         // >clip 0,0,1024,768
         // >ID 123123123123213
         // clip 0,0,1024,768
         // ID 23123123123213
         ValTokenizer st = new ValTokenizer(figure,'\n');
         // The figure is split at newlines. Lines starting with ">", as in the sample above, match
         // neither prefix and are skipped.
         while (st.hasMoreTokens()) {
            String line = st.nextToken();

            // Each "ID <uid>" line adds "frame.jsp?f=<uid>" plus a newline to pics. substring(3)
            // removes "ID" and the following space.
            if (line.startsWith("ID")) {
               ++amount;
               array += "frame.jsp?f="+line.substring(3).trim()+"\n";
            } else if (line.startsWith("clip")) {
               clip+=line.substring(6).trim()+"\n";
            }
         }
         // store it in THE sessionVariables:
         if (amount > 0) {
            // Nothing is stored unless at least one ID line was found, so clip lines alone are
            // discarded. picNum<InterpretationNum> records this interpretation's image count.
            is.sessionVariables.setProperty("picSum",""+(totalNum+amount));
            is.sessionVariables.setProperty("picNum"+pn,""+amount);
            is.sessionVariables.setProperty("pics",array);
            is.sessionVariables.setProperty("picSizes",clip);
         }
      }
      return bFinished;
   } // processInterpretation()

   /**
    * Uses the source study that initSession stored.
    */
   public static String checkReportLock(IMSession is,Properties prp,int sleepCount) {

     String srcStudy = is.sessionVariables.getProperty("sourceStudy");
     return checkReportLock(is, srcStudy, prp, sleepCount);
   } // checkReportLock(), - JSP version

   /**
    * Makes a confirmed change run once per cChangeID. The first request with a given ID writes an
    * "ON" file named after it in TMP and gets true; later requests with that ID get false. The
    * method is synchronized so two threads of this JVM cannot both see the file as missing. IDs
    * containing a path separator, or a missing ID, give false.
    */
   private static synchronized boolean checkAndCreateFlagFile(IMSession is) {
     String lockRequest = is.request.getParameter("cChangeID");
     if (lockRequest == null) return false;
     // the change id is used as a file name inside TMP
     if (lockRequest.indexOf('/') >= 0 || lockRequest.indexOf('\\') >= 0) return false;

     File f = new File(IMEnvBase.getEnv("TMP") + "/" + lockRequest);

     if (f.exists()) return false;

     Helper.writeTextFile(IMEnvBase.getEnv("TMP") + "/" + lockRequest, "ON");
     return true;
   }

   /**
    * Approves one interpretation through setState. doCorrect below sets it back to "RECORDED" in
    * the same way.
    */
   public static boolean doApprove(IMSession is, String study,
                                  String sopi, String type, boolean report) {
     return setState(is, study, sopi, type, "APPROVED", report);
   }

   /**
    * Builds a minimal save request for one interpretation: STATUS "100", a single INT0 entry with
    * the given state, and SILENT. The approver name is added when the user lookup succeeds; lookup
    * errors are ignored. It returns what Report.putrep returns.
    */
   private static boolean setState (IMSession is, String study,
                                    String sopi, String type,
                                    String state, boolean report) {
     Properties prp = new Properties();
     prp.setProperty("STUDY",study);
     prp.setProperty("STATUS","100");
     prp.setProperty("NUM_OF_INTERPRETATIONS","1");
     prp.setProperty("INT0_SOPIUID",sopi);
     prp.setProperty("INT0_TYPEID",type);
     prp.setProperty("INT0_STATID",state);
     prp.setProperty("SILENT","true");
     String username = null;
     try {
       username = Helper.getUserName(is.regID);
     } catch(Throwable t) { }
     if (username != null) {
       prp.setProperty("INT0_APPROVER", username);
     }
     return Report.putrep(is,prp,report);
   }

   public static boolean doCorrect(IMSession is, String study,
                                  String sopi, String type, boolean report) {
     return setState(is, study, sopi, type, "RECORDED", report);
   }

   /**
    * Returns the display text of the stored interpretation status, through the "si" type, or an
    * empty string when no row matches.
    */
   public static String getState(String intSOPIUID) throws SQLException {
     String sql = "select ISTATUS from " + IMEnvBase.getEnv("REPORTTBL") +
       " where INTSOPIUID=?";
     PreparedStatement st = IMEnv.getDB().prepareStatement(sql);
     st.setString(1, intSOPIUID);
     ResultSet rs = st.executeQuery();
     String status = "";
     if (rs.first()) {
       status = ((IMTypesi)IMType.getTypeFor("si")).
         displayText(rs.getString("ISTATUS"));
     }
     rs.close();

     return status;
   }

   /**
    * Acts only for cOp=Approve with the approve right. It returns true when the page must stop to
    * show a message, false when the page may continue. The first pass, without cConfirm, checks
    * the lock and then asks for confirmation. The confirmed pass approves once per cChangeID.
    */
   public static boolean checkAndDoApprove(IMSession is, Properties prp, int maxsec)
   throws IMException {
      String srcStudy = is.sessionVariables.getProperty("sourceStudy");
      boolean bApproveRight = "true".equals(is.sessionVariables.getProperty("bApproveRight"));
      boolean bApprove      = "Approve".equals(is.request.getParameter("cOp"));
      boolean bConfirm      = null != (is.request.getParameter("cConfirm"));
      String sopi    = is.request.getParameter("int0_sopiuid");
      String type    = is.request.getParameter("int0_typeid");
      if (bApprove && bApproveRight) {
         String checkString = null;
         if (!bConfirm) {
           //checking the report if it's been modified while the request is processing:
           checkString = checkReportLock(is, prp, maxsec);
           // A free, unmodified report still needs confirmation. Otherwise checkString is
           // "Modified", "Interrupted" or "Break", as returned by checkReportLock.
           if (checkString == null)
             checkString = "Confirmation";
         }
         if (checkString == null) {
             // A resubmitted confirmation with an already used cChangeID stops the page without
             // approving again.
             if (!checkAndCreateFlagFile(is)) {
                 return true;
             }
             // A successful approval of a study this device does not own is flagged so that the
             // page can warn about the remote copy.
             if (doApprove(is, srcStudy, sopi, type, true) && !Report.isOurStudy(srcStudy)) {
               is.sessionVariables.setProperty("RemoteWarning", "true");
             }
         }
         // confirmType 1 selects the approve wording in checkAndGetApproveMessage and
         // addConfirmButton.
         if (checkString != null) {
            // there is a critical error: make the error message
            is.sessionVariables.setProperty("messageType", checkString);
            is.sessionVariables.setProperty("confirmType", "1");
         }

         // return value required: true
         // the current opareation have to terminate in these cases: confirmation needed
         return (!bConfirm);
      }

      // return value required: false
      // if reached the end here, then the current step can continue
      return false;
   } // checkAndDoApprove(), - JSP version

   /**
    * Writes data to a new temporary file in tempdir and records its path under name. If the write
    * fails, the property is simply left unset. uchar is passed through to Helper.writeTextFileISO.
    */
   private static void addAsFile(String data, Properties to, String name, String prefix, String suffix, File tempdir, int uchar) {
      try {
         String target = File.createTempFile(prefix, suffix, tempdir).getPath();
         Helper.writeTextFileISO(target, data, uchar);
         to.setProperty(name, target);
      } catch (IOException ioex) {
      }
   }

   /**
    * Builds save properties from a plain, non-multipart request and returns the CONFIRM_* bits
    * that the save needs. NUM_OF_INTERPRETATIONS counts the consecutive int<i>_statid parameters,
    * but an interpretation is written only when it has changes. The temporary files it creates
    * must be removed with deleteFilesFromSavePrp.
    */
   public static int createSavePropertiesFromIS(IMSession is, Properties prp) {
      int retval = 0;
      int i; // to save the values between the two 'for'

      int numInt = 0; // default value
      // 1st run check the existence of int0_statid
      for (numInt = 0; null != is.request.getParameter("int"+numInt+"_statid"); ++numInt) ;

      //use regular files instead of properties:
      String statid, statidOriginal, normality, note, birads;
      boolean hasInt = false;
      File tempdir = new File(IMEnvBase.getEnv("TMP"));

      //setting study:
      String srcStudy = is.sessionVariables.getProperty("sourceStudy");
      prp.setProperty("STUDY",srcStudy);
      String proposedStudy = is.sessionVariables.getProperty("proposedStudy");
      if (proposedStudy != null)
         prp.setProperty("PROPOSED_STUDY",proposedStudy);

      //  save the global impression (if needed):
      String impr = Helper.convertUnicode(is.request.getParameter("impression"), 0);
      // Only a submitted impression is written. A missing parameter leaves the stored impression
      // out of the save.
      if (impr != null) { //write the impression into a file:
         addAsFile(impr, prp, "RESULTS_IMPRESSION_FILE", "repview_imp", ".txt", tempdir, -1);
      }

      String tmp = null;
      //html version of impression:
      String htmlImpr = is.request.getParameter("impression_html");
      // The checksum is taken from the plain impression and recorded only when an html version was
      // submitted.
      if (htmlImpr != null) {
         addAsFile(htmlImpr, prp, "RESULTS_IMPRESSION_HTML_FILE", "repview_imp", ".html", tempdir, 1);
         if (tmp == null)
            tmp = TextInputMacro.createChecksum(impr);
      }
      if (tmp != null)
         prp.setProperty("RESULTS_IMPRESSION_CHECKSUM", tmp);

      tmp = is.request.getParameter("results_sopiuid");
      if (tmp != null)
         prp.setProperty("RESULTS_SOPIUID", tmp);

      //write the interpretations section:
      prp.setProperty("NUM_OF_INTERPRETATIONS", "" + numInt);

      for (i = 0; i < numInt; i++) {
         String tmp_prf = "INT" + i + "_";
         String prf = "int" + i + "_";
         String sopiuid = is.request.getParameter(prf + "sopiuid");
         //transient from the gui:
         String author = is.request.getParameter(prf + "author");
         String typist = is.request.getParameter(prf + "tscriber");
         String tfindings = Helper.convertUnicode(is.request.getParameter(prf + "text"), 0);
         // As for the impression, the text checksum exists only when the html version is present.
         String htmlFindings = is.request.getParameter(prf + "text_html");
         if (htmlFindings != null) {
            tmp = TextInputMacro.createChecksum(tfindings);
         } else {
            tmp = null;
         }
         note = is.request.getParameter(prf + "note");

         birads = is.request.getParameter(prf + "birads");

         String typeid = is.request.getParameter(prf + "typeid");
         statid = is.request.getParameter(prf + "statid");
         normality = is.request.getParameter(prf + "normality");
         //previously had status:
         statidOriginal = is.request.getParameter(prf + "statid_orig");

         // date and time of recording
         boolean recsubmitted = "true".equals(is.request.getParameter(prf + "isNew"));

         // Date and time come from split fields gathered by makeProp. An empty date set aborts
         // both conversions through IMException. A time converted to four digits gets seconds
         // "00". Example: "1430" becomes "143000". If only the time conversion fails, the date is
         // still stored.
         String dqDate = null, dqTime = null;
         try {
           Properties dateProp = makeProp(is, prf + "recdate_");
           if (dateProp.size() == 0) throw new IMException();
           dqDate = IMType.getTypeFor("DA").convertInput(dateProp);

           dateProp = makeProp(is, prf + "rectime_");
           dqTime = IMType.getTypeFor("TM").convertInput(dateProp);
             if (dqTime.length() == 4) dqTime += "00"; // seconds might be omitted
          } catch (IMException imex) {
         }

         // A missing status counts as 50. An unparsable status leaves 0 in whichever value has not
         // been assigned yet. Example: statid "x" leaves both values at 0.
         int statInt = 0;
         int statIdOrig = 0;
         try {
           statInt = (statid == null) ? 50 : Integer.parseInt(statid);
           statIdOrig = (statidOriginal == null) ? 50 : Integer.parseInt(statidOriginal);
         } catch (Throwable ex) {}
         //if it has status >50 or it has new text, then write them into the properties.
         if (recsubmitted) {
           // A new recording is saved when its status is above 50, it has non-empty text, or its
           // type is REPORT.
           if (statInt > 50 || (tfindings != null && !"".equals(tfindings)) || "REPORT".equals(typeid)) {
              hasInt = true;
           } else {
              hasInt = false;
           }
         } else {
           // An existing interpretation is saved when a text parameter is present, even an empty
           // one, or when its status changed. Example: status 70 with original status 70 and no
           // text parameter is skipped, yet it is still counted in NUM_OF_INTERPRETATIONS.
           if ((tfindings != null) || (statInt != statIdOrig)) {
              hasInt = true;
           } else {
              hasInt = false;
           }
         }
         if (hasInt) {
            if (sopiuid != null)
               prp.setProperty(tmp_prf + "SOPIUID", sopiuid);
            if (author != null && !"".equals(author))
               prp.setProperty(tmp_prf + "AUTHOR", author);
            if (typist != null && !"".equals(typist))
               prp.setProperty(tmp_prf + "TSCRIBER", typist);
            if (tfindings != null) {
               addAsFile(tfindings, prp, tmp_prf + "TEXT_FILE", "repview_int" + i, ".txt", tempdir, -1);
            }
            if (htmlFindings != null) {
               addAsFile(htmlFindings, prp, tmp_prf + "TEXT_HTML_FILE", "repview_int" + i, ".html", tempdir, 1);
            }
            if (note != null) {
               addAsFile(note, prp, tmp_prf + "NOTE_FILE", "repview_int", ".note", tempdir, 0);
            }
            if (birads != null)
               prp.setProperty(tmp_prf + "BI_RADS", birads);
            if (tmp != null) {
               prp.setProperty(tmp_prf + "TEXT_CHECKSUM", tmp);
            }

            // A lower status than before needs a backward confirmation. Example: 70 lowered to 50
            // sets CONFIRM_BACKWARD.
            if (statInt < statIdOrig) {
              retval |= CONFIRM_BACKWARD;
            }
            if (typeid != null)
               prp.setProperty(tmp_prf + "TYPEID", typeid);
            // The numeric status from the form is stored as the status text that
            // getStatusFromPBStatus returns.
            if (statid != null)
               prp.setProperty(tmp_prf + "STATID", ((IMTypesi) IMType.getTypeFor("si")).
                               getStatusFromPBStatus(statid));
            if (normality != null && !"".equals(normality))
               prp.setProperty(tmp_prf + "NORMALITY", normality);
            // username:
            if ("APPROVED".equals(((IMTypesi) IMType.getTypeFor("si")).
                                  getStatusFromPBStatus(statid)) &&
                !"APPROVED".equals(((IMTypesi) IMType.getTypeFor("si")).
                                  getStatusFromPBStatus(statidOriginal))) {
               // The approver name and CONFIRM_APPROVE are added only on a transition into
               // APPROVED, not when an already approved interpretation is saved again.
               String username = null;
               try {
                 username = Helper.getUserName(is.regID);
               } catch(Throwable t) { }
               if (username != null) {
                 prp.setProperty(tmp_prf + "APPROVER", username);
               }
              retval |= CONFIRM_APPROVE;
            }
            // sending saving datetime to the interface:
            if (dqDate != null) {
              // A submitted recording date also marks the recording time as overridden.
              prp.setProperty(tmp_prf + "DATE", dqDate);
              if (dqTime != null) {
                prp.setProperty(tmp_prf + "TIME", dqTime);
              }
              prp.setProperty(tmp_prf + "OVERRIDE_RECORDED", "true");
            }
         }
      }
      // USERID is set only for a registered session.
      if (is.regID != null) prp.setProperty("USERID", is.regID);
      return retval;
   } // createSavePropertiesFromIS

   /**
    * Deletes the impression, interpretation text and html files whose paths a save map holds. A
    * missing or invalid NUM_OF_INTERPRETATIONS counts as 0, so only the impression files are
    * removed.
    */
   public static void deleteFilesFromSavePrp(Properties prp) {
      if (prp.getProperty("RESULTS_IMPRESSION_FILE") != null)
         (new File(prp.getProperty("RESULTS_IMPRESSION_FILE"))).delete();
      if (prp.getProperty("RESULTS_IMPRESSION_HTML_FILE") != null)
         (new File(prp.getProperty("RESULTS_IMPRESSION_HTML_FILE"))).delete();

      int numOfInts;
      try {
         numOfInts = Integer.parseInt(prp.getProperty("NUM_OF_INTERPRETATIONS"));
      } catch (Throwable t) {
         numOfInts = 0;
      }

      for (int i = 0; i < numOfInts; ++i) {
         if (prp.getProperty("INT" + i + "_TEXT_FILE") != null)
            (new File(prp.getProperty("INT" + i + "_TEXT_FILE"))).delete();
         if (prp.getProperty("INT" + i + "_TEXT_HTML_FILE") != null)
            (new File(prp.getProperty("INT" + i + "_TEXT_HTML_FILE"))).delete();
      }
   }

  /**
   * Defaults to a remote-capable save.
   */
  public static String checkAndDoSave (IMSession is) {
    return checkAndDoSave(is, true);
  }

// checkAndDoSave return value
// same as the text of the error message
   public static String checkAndDoSave(IMSession is, boolean remote ) {

     // Returns null when there was nothing to do, the save succeeded, a confirmation is pending,
     // or the same change was already processed. An error text is returned when saving failed.
     // After a successful save of a proposed study, the session is switched to that study.
     String srcStudy = is.sessionVariables.getProperty("sourceStudy");
     String proStudy = is.sessionVariables.getProperty("proposedStudy");
     String targetStudy = (proStudy == null) ? srcStudy : proStudy;

     // Concurrent saves of the same source study are collapsed: only the first proceeds, and the
     // others return null at once.
     if (!checkedStudies.add(srcStudy)) return null;
     DEBUG("checkAndDoSave: starting");
     boolean bReportRight = "true".equals(is.sessionVariables.getProperty("bReportRight"));
     boolean bSave = "Save".equals(is.request.getParameter("cOp"));
     boolean bConfirm = null != (is.request.getParameter("cConfirm"));
     if (bSave && bReportRight) {
        int confirmType = 0;
        try {
           Properties prp = new Properties();
           confirmType = createSavePropertiesFromIS(is, prp);
           DEBUG("checkAndDoSave: #1");
           // Without cConfirm, any confirmation bit stops the save. The files just written are
           // deleted, the guard is released, and the IMException leads into the confirmation
           // branch below.
           if ((confirmType != 0) && (!bConfirm)) {
              //storing it as individual properties:
              // !!! the generated files MUST be deleted if these properties won't be processed !!!
              deleteFilesFromSavePrp(prp);
              checkedStudies.remove(srcStudy);
              throw new IMException("Confirmation need");
           }
           DEBUG("checkAndDoSave: #2");
           // A resubmission with an already used cChangeID is dropped silently after removing its
           // files.
           if (!checkAndCreateFlagFile(is)) {
              // !!! the generated files MUST be deleted if these properties won't be processed !!!
              deleteFilesFromSavePrp(prp);
              DEBUG("checkAndDoSave: returning null: ! checkAndCreateFlagFile(is)");
              checkedStudies.remove(srcStudy);
              return null;
           }
           DEBUG("checkAndDoSave: #3");
           // putrep receives SILENT=true, as in setState.
           prp.setProperty("SILENT", "true");
           if (!Report.putrep(is, prp, remote)) {
              // !!! the generated files MUST be deleted if these properties won't be processed !!!
              deleteFilesFromSavePrp(prp);
              checkedStudies.remove(srcStudy);
              throw new Throwable(LocalizedMessage.getSimpleMessage("EXCEPTION_ERROR_SAVING_DATA"));
           }
           DEBUG("checkAndDoSave: #4");
           // The warning is based on the target study, which is the proposed study when there is
           // one.
           if (!Report.isOurStudy(targetStudy))
             is.sessionVariables.setProperty("RemoteWarning", "true");
           DEBUG("checkAndDoSave: #5");
           // The temporary files are removed after a successful save as well.
           deleteFilesFromSavePrp(prp);
           DEBUG("checkAndDoSave: #6");
        } catch (IMException ioex) {
           // The stored confirmType is the bit set computed above. The confirmation form later
           // shows wording chosen by these bits. Execution then continues past the try block into
           // the code below.
           is.sessionVariables.setProperty("messageType", "Confirmation");
           is.sessionVariables.setProperty("confirmType", confirmType + "");
        } catch (Throwable t) {
          // The full stack trace goes to the debug log. The page instead gets the throwable's
          // message, or a generic localized message when that is empty, and edit mode is forced so
          // the form is shown again.
          StringWriter w = new StringWriter();
          t.printStackTrace(new PrintWriter(w));
          DEBUG("checkAndDoSave:Throwable caught! " + t.getClass() + ": " + w.toString());

           //In case of errors, the edit form have to be displayed:
           is.sessionVariables.setProperty("bEdit", "true");
           String errPage = t.getMessage();
           if ((errPage == null) || ("".equals(errPage))) {
             errPage = LocalizedMessage.getSimpleMessage("EXCEPTION_MELLEVEX_JSPUTIL_REPORTTOOLBOX_SAVE_DATA");
           }

           checkedStudies.remove(srcStudy);
          return errPage;
        }

        // success
        DEBUG("checkAndDoSave:SUCCESS!");

        // Both a completed save and the confirmation case reach this point, so the guard is
        // released here.
        checkedStudies.remove(srcStudy);
        // After saving into a proposed study, the session addresses that study. urlParam is
        // rebuilt in initSession's format, and proposedStudy is removed so that it is not applied
        // again.
        if (proStudy != null) { // store target study to cStudy
          is.sessionVariables.setProperty("study", proStudy);

          String back   = is.sessionVariables.getProperty("back");
          StringBuilder sb = new StringBuilder(256);
          sb.append("cGr=").append(Helper.URLEncode(proStudy));
          sb.append("&cBack=").append(Helper.URLEncode(back));
          String refererHost;
          if ((refererHost = is.getReferrerHost(true)) != null) {
            sb.append("&RefererHost=").append(Helper.URLEncode((refererHost)));
          }
          sb.append("&");
          is.sessionVariables.setProperty("urlParam", sb.toString());
          is.sessionVariables.remove("proposedStudy");
        }
     } else {
        // Reached when cOp is not "Save" or the report right is missing; the guard entry taken
        // above is released.
        DEBUG("checkAndDoSave: nothing to do:" + bSave + ", " + bReportRight);

       checkedStudies.remove(srcStudy);
     }

     // there were no error
     return null;
   } // checkAndDoSave

   /**
    * Copies one submitted interpretation's text, statid, author and converted recording date and
    * time into to, using lowercase keys. Only values that are present overwrite existing ones. A
    * failed date conversion also skips the time.
    */
   public static void setIntPropertiesFromRequest(IMSession is, Properties to, int sn) {

      String prf = "int" + sn + "_";
      String tfindings = is.request.getParameter(prf + "text");
      String status = is.request.getParameter(prf + "statid");
      String author = is.request.getParameter(prf + "author");
      String recdate = null;
      String rectime = null;
      try {
         Properties dateProp = makeProp(is, prf + "recdate_");
         recdate = IMType.getTypeFor("DA").convertInput(dateProp);
         dateProp = makeProp(is, prf + "rectime_");
         rectime = IMType.getTypeFor("TM").convertInput(dateProp);
        // Four-digit times get seconds "00" appended, as in createSavePropertiesFromIS.
        if (rectime.length() == 4) rectime += "00"; // seconds might be omitted
      } catch (IMException imex) {
      }

      if (tfindings != null) {
         to.setProperty("text", tfindings);
      }
      if (status != null) {
         to.setProperty("statid", status);
      }
      if (author != null) {
         to.setProperty("author", author);
      }
      if (recdate != null) {
        to.setProperty("recdate", recdate);
      }
      if (rectime != null) {
        to.setProperty("rectime", rectime);
      }
   } // setIntPropertiesFromRequest()

   /**
    * Overlays submitted values onto the properties read from the stored report, so the page can
    * show what the user entered. The loop stops at the first missing int<i>_statid. An
    * interpretation without a sopiuid updates unspecificInt. One with a sopiuid updates every
    * element of ints carrying that sopiuid; a sopiuid with no match is ignored.
    */
   public static void setPropertiesFromRequest(IMSession is, Properties res,
                                               Vector<Properties> ints,
                                               Properties unspecificInt) {
      String status = is.request.getParameter("status");
      String impression = is.request.getParameter("impression");

      if (status != null) {
         res.setProperty("status", status);
      }
      if (impression != null) {
         res.setProperty("impression", impression);
      }

      int numInts    = ints.size();
      String sopiuid = null;
      Properties inte= null;

      for (int i = 0; ; ++i) {
         sopiuid = is.request.getParameter("int" + i + "_statid");
         if (sopiuid == null) break;
         sopiuid = is.request.getParameter("int" + i + "_sopiuid");
         if (sopiuid == null) {
            setIntPropertiesFromRequest(is, unspecificInt, i);
         } else {
            for (int j = 0; j < numInts; ++j) {
               inte = ints.elementAt(j);
               if (sopiuid.equals(inte.getProperty("sopiuid"))) {
                  setIntPropertiesFromRequest(is, inte, i);
               }
            } // for numInts
         }
      }
   } // setPropertiesFromRequest() - JSP version

   /**
    * Writes the hidden inputs that every report form needs, without extra indentation.
    */
   public static void printCommonHidden(IMSession is) throws IOException {
     String hidden = getCommonHidden(is, "");
     is.out.println(hidden);
   }

  public static String getCommonHidden (IMSession is, String tabs) {
    return getCommonHidden(is, tabs, null);
  }

  /**
   * Builds hidden inputs that carry the session's state into the next request: RefererHost for
   * remote sessions, cBack, cOp with its value when given, and script calls writeHidden for the
   * lock ID and the study. The existing lock ID of the source study is reused, otherwise a new one
   * is generated.
   */
  public static String getCommonHidden (IMSession is, String tabs, String cOp) {
    String study      = is.sessionVariables.getProperty("study");
    String srcStudy   = is.sessionVariables.getProperty("sourceStudy");
    String back       = is.sessionVariables.getProperty("back");

    String lockID = IMLock.getLockIDFromIS(is,srcStudy);
    if (lockID == null) lockID = Lock.generateID();

    // store the result and return
    StringBuilder result = new StringBuilder();

    if (is.isSessionRemote()) {
      String refererHost;
      if ((refererHost = is.request.getParameter("RefererHost")) != null) {
        result.append(tabs + "<INPUT type=\"hidden\" name=\"RefererHost\" value=\"" + Helper.htmlEncode(refererHost) + "\">\n");
      }
    }
    // The back URL is html-encoded because it is placed inside an attribute value.
    result.append(tabs + "<INPUT type=\"hidden\" name=\"cBack\" value=\""+((back == null) ? null : Helper.htmlEncode(back))+"\">\n");
    //'cOp' is specified: include the parameter:
    result.append(tabs + "<INPUT type=\"hidden\" name=\"cOp\"" + ((cOp != null) ? " value=\"" + cOp + "\"" : "") + ">");
    result.append(tabs + "<script language='javascript'>\n");
    // The lock ID and the study are written through writeHidden calls with JavaScript-encoded
    // string literals, not as plain input elements.
    result.append(tabs + "  writeHidden('cIMLockID', '"+Helper.jsEncode(lockID)+"');\n");
    result.append(tabs + "  writeHidden('cGr', '"+Helper.jsEncode(study)+"');\n");
    result.append(tabs + "</script>\n");

    return result.toString();
  }


   /**
    * Reproduces the submitted form as hidden inputs: the common fields, the results fields, and
    * every parameter of each interpretation. The interpretations are counted up to the first
    * missing int<i>_statid.
    */
   public static void printHiddenParameters(IMSession is) throws IOException {
      printCommonHidden(is);

      // results ...
      for (int i = 0; i < resultsParams.length; ++i) {
         String param = is.request.getParameter(resultsParams[i]);
         if (param != null) {
            is.out.println("<INPUT type=\"hidden\" name=\"" + resultsParams[i] + "\" value=\"" + Helper.htmlEncode(param) + "\">");
         }
      } // for resultsParam

      // interpretation parameters
      for (int i = 0; ; ++i) {
        if (null == is.request.getParameter("int"+i+"_statid")) break;
        printHiddenParameters(is, "int"+i+"_");
      }

   } // printHiddenParameters - 1

   /**
    * Returns "" when confirmType is missing, unparsable, or lacks the approve bit. Exactly 1 gives
    * the approve message; any other value with that bit, such as 3, gives the combined message.
    */
   public static String checkAndGetApproveMessage(IMSession is) {
     int confirmType = -1;
     try {
        confirmType = Integer.parseInt(is.sessionVariables.getProperty("confirmType"));
     } catch(Throwable t) { }

     if (confirmType == -1) return "";
     if ((confirmType & CONFIRM_APPROVE) != CONFIRM_APPROVE) return "";

     if (confirmType == CONFIRM_APPROVE) {
       return (LocalizedMessage.getSimpleMessage("MELLEVEX_JSPUTIL_REPORTTOOLBOX_CONFIRM_APPROVE_MSG"));
     }
     return (LocalizedMessage.getSimpleMessage("MELLEVEX_JSPUTIL_REPORTTOOLBOX_COMBINED_CONFIRM_MSG"));
   }

   /**
    * Returns a red warning when the backward bit is set, otherwise "".
    */
   public static String checkAndGetSetBackwardMessage(IMSession is) {
     int confirmType = -1;
     try {
        confirmType = Integer.parseInt(is.sessionVariables.getProperty("confirmType"));
     } catch(Throwable t) { }

     if (confirmType == -1) return "";
     if ((confirmType & CONFIRM_BACKWARD) != CONFIRM_BACKWARD) return "";

     return ("<font color=\"#ff0000\">"+LocalizedMessage.getSimpleMessage("MELLEVEX_JSPUTIL_REPORTTOOLBOX_SET_BACKWARD_MSG")+"</font>");
   }

   /**
    * Adds an OK button that submits confirmForm through doSubmit, and a Cancel button that goes
    * back in history. The wording depends on confirmType. Exactly CONFIRM_APPROVE submits
    * "Approve" or "Save", following the original cOp, with approve texts. Exactly CONFIRM_BACKWARD
    * changes only the title. The combined value 3 keeps the save defaults.
    */
   public static void addConfirmButton(MessageBox mb, IMSession is) {
      int confirmType = -1;
      try {
         confirmType = Integer.parseInt(is.sessionVariables.getProperty("confirmType"));
      } catch (Throwable t) {
      }

      if (confirmType == -1) return;
      boolean bApprove = "Approve".equals(is.request.getParameter("cOp"));

      // default texts:
      String txt = LocalizedMessage.getSimpleMessage("ALT_TEXT_SAVE");
      String title = LocalizedMessage.getSimpleMessage("ALT_TEXT_SAVE_REPORT");
      String caption = "BUTTON_OK";

      if (confirmType == CONFIRM_APPROVE) {
         txt     = ((bApprove) ? "Approve" : "Save");
         title   = "ALT_TEXT_YES_APPROVE";
         caption = "BUTTON_APPROVE";
      } else if (confirmType == CONFIRM_BACKWARD) {
         title   = "ALT_TEXT_YES_SET_STATUS_BACKWARDS";
      }

      mb.addButton(new OnclickButton("doSubmit(self.document.confirmForm,'"+txt+"');",
                                     caption, title));
      mb.addButton(new OnclickButton("self.history.back();", "BUTTON_CANCEL", "BUTTON_CANCEL"));
   } // addConfirmButton()

   public static boolean checkAndPrintMessageWindow(IMSession is, Properties prp)
   throws IOException {

      String errType = is.sessionVariables.getProperty("messageType");
      // Returns false, and prints nothing, when no message is pending, so the caller renders the
      // normal page.
      if (null == errType) return false;

      JspWriter out       = is.out;
      String urlName      = is.sessionVariables.getProperty("urlName");
      String urlParam     = is.sessionVariables.getProperty("urlParam");
      boolean bApprove    = "Approve".equals(is.request.getParameter("cOp"));

      MessageBox mbox     = null;
      String message      = errType;
      // show different texts on different messages - classify message
      if ("Modified".equals(message)) {
         // "Modified" and "Interrupted" offer only a Back button to the report URL that
         // initSession built.
         mbox = new MessageBox(LocalizedMessage.getSimpleMessage("GENERIC_MODIFIED"), "60%");
         mbox.setMessage("<H2><BR>"+LocalizedMessage.getSimpleMessage("EXCEPTION_MELLEVEX_JSPUTIL_REPORTTOOLBOX_MODIFIED_MSG")+"<BR><BR></H2>");
         mbox.addButton(new Button(urlName+"?"+urlParam,"BUTTON_BACK","ALT_TEXT_BACK"));
      } else if ("Interrupted".equals(message)) {
         mbox = new MessageBox(LocalizedMessage.getSimpleMessage("EXCEPTION_CASES_LOCK_UNAVAILABLE"), "60%");
         mbox.setMessage("<H2><BR>"+LocalizedMessage.getSimpleMessage("EXCEPTION_MELLEVEX_JSPUTIL_REPORTTOOLBOX_CANT_LOCK_MSG")+"<BR><BR></H2>");
         mbox.addButton(new Button(urlName+"?"+urlParam,"BUTTON_BACK","ALT_TEXT_BACK"));
      } else if ("Break".equals(message)) {
         // "Break" shows the lock owner and how long the lock has been held. The owner and age
         // come from prp, which checkReportLock filled.
         String lockOwner = prp.getProperty("IMLockOwner");
         String lockAge = prp.getProperty("IMLockAge");
         lockOwner = (null == lockOwner) ? LocalizedMessage.getSimpleMessage("GENERIC_ANOTHER_USER") : IMTypePN.displayOrdinaryText(lockOwner);
         mbox = new MessageBox(LocalizedMessage.getSimpleMessage("GENERIC_LOCKED"), "60%");
         String lm, infoMessage;
         if (is.hasRight("A1")) lm = "STUDY_LOCK_LOCKED_BY";
           else                 lm = "STUDY_LOCK_LOCKED_BY_NO_BREAK";
         infoMessage = LocalizedMessage.getCompoundMessage(lm, new Format[] {null, null},
                                                                   new Object[] {lockOwner, getLockAgeMessage(lockAge)},
                                                                   true);
         mbox.setMessage("<H2><BR>"+infoMessage+"<BR><BR></H2>");

         // Users with the A1 right get a button that resubmits the form with cBreak=true.
         // checkReportLock then requests "Break" instead of "Lock".
         if (is.hasRight("A1")) {
           mbox.addButton(new Button("javascript:doSubmit(self.document.breakForm,'"+((bApprove) ? "Approve" : "Edit")+"');",
                          "BUTTON_BREAK", "BUTTON_BREAK_TITLE"));
         }
         mbox.addButton(new Button(urlName+"?"+urlParam, "BUTTON_CANCEL", "BUTTON_CANCEL"));
         out.println("<FORM action=\"" + urlName + "\" method=post name=\"breakForm\">");
         out.println("<INPUT type=\"hidden\" name=\"cBreak\" value=\"true\">");
         printHiddenParameters(is);
         out.println( "</FORM>");

      } else if ("Confirmation".equals(message)) {
         // The message body concatenates the approve and backward texts that match the stored
         // confirmType bits.
         mbox = new MessageBox(LocalizedMessage.getSimpleMessage("CONFIRMATION"), "60%");
         mbox.setMessage("<table border=0 cellpadding=0 cellspacing=0><tr><td><h3>"+checkAndGetApproveMessage(is)+
                            checkAndGetSetBackwardMessage(is)+
                         "</H3></td></tr></table>");
         addConfirmButton(mbox,is);

         out.println( "<FORM action=\""+urlName+"\" method=post name=\"confirmForm\">");
         out.println( "<INPUT type=\"hidden\" name=\"cConfirm\" value=\"true\">");
         printHiddenParameters(is);
         // The millisecond time plus a counter gives each rendered form its own change ID.
         // checkAndCreateFlagFile uses it to process the confirmed submission once.
         out.println( "<INPUT type=\"hidden\" name=\"cChangeID\" value=\""+System.currentTimeMillis()+"."+Helper.getCounter()+"\">");
         out.println( "</FORM>");
      }

      // An unknown messageType still closes the page and returns true, but shows no box.
      if (mbox != null) mbox.print(out);
      out.println( "</center></body></html>");
      return true;
   } // checkAndPrintMessageWindow()

  /**
   * Clients whose user agent lacks the viewer prefix pass unchecked. For a viewer, the version
   * string is compared lexically with supportedViewer. Example: "... Version 3.4 ..." sorts before
   * "... Version 3.6 ...", so that client gets a plain-text "text=" notice with the IMLock header
   * set to NORIGHT, and the method returns false.
   */
  public static boolean checkUserAgent (IMSession is) throws IOException {
    String userAgent = is.request.getHeader("user-agent");
    if ((null == userAgent) ||
        (!userAgent.startsWith("PracticeBuilder 1-2-3 Version"))) {
      // only old clients check
      return true;
    }

    // userAgent = "PracticeBuilder 1-2-3 Version 3.4 (Build 01.0)"
    if (userAgent.compareTo(supportedViewer) < 0) {
      String txt = "*******************************************************************************\n" +
                   "      "+LocalizedMessage.getSimpleMessage("MELLEVEX_JSPUTIL_REPORTTOOLBOX_VERSION_OUT_OF_DATE_MSG")+"     " +
                   "*******************************************************************************";
      txt = "text="+Helper.URLEncode("\n\n     "+txt+" \n");

      is.response.setHeader("IMLock","NORIGHT");
      is.response.setContentType("text/plain");
      // The extra one counts the line end that println adds after txt.
      is.response.setContentLength(txt.length()+1);

      is.out.println(txt);

      return false;
    }

    return true;
   }

  /**
   * Runs parserep.sh for the source study, with -e for embedded sound and -w otherwise, and stores
   * its standard output, joined with '\n', as the unprocessed report. A leading or later "INVALID
   * VERSION" line, a failure to run, or a nonzero exit sets an error code and stores no report.
   * The child inherits this JVM's environment.
   */
  static void readRawReport(ParseReportCall.Result result, String srcStudy,
                            boolean embedded) {
    StringWriter sWriter = new StringWriter(4096);

    String[] cmd = new String[4];
    cmd[0] = IMEnvBase.getEnv("SR_HOME") + "/parserep.sh";
    cmd[1] = "-S";
    cmd[2] = srcStudy;
    cmd[3] = (embedded) ? ("-e") : ("-w");

    Process p = null;
    Object tag = null;
    do {
      int exitCode;
      try {
        p = Runtime.getRuntime().exec(cmd);
        (new StreamRedirecter(p.getErrorStream(), null)).start();

        BufferedReader input =
          new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        while ((null != (line = input.readLine())) && (tag == null)) {
          if (line.startsWith("INVALID VERSION")) {
            result.setExitCode(ParseReportCall.ErrorCode.INVALID_VERSION);
            return; // definetly invalid version occured
          } else {
            sWriter.write(line);
            sWriter.write('\n');
          }
        }

        // The exit code is taken only after standard output has been read to its end.
        exitCode = p.waitFor();
        p.destroy();

      } catch (Exception e) {
        Helper.ERRORLOG("parseReport", "Error while executing " +
                        cmd.toString() + ": " + e.getClass().getName() +
                        ": " + e.getMessage());
        result.setExitCode(ParseReportCall.ErrorCode.ERROR);
        return;
      }

      if (exitCode != 0) {
        Helper.ERRORLOG("parseReport", "Executing " + cmd.toString() +
                        " returned " + exitCode);
        result.setExitCode(ParseReportCall.ErrorCode.ERROR);
        return;
      }
    } while (false);

    result.setExitCode(ParseReportCall.ErrorCode.NONE);
    result.setUnprocessedReport(sWriter.toString());
  }

  /**
   * JSP variant: the script writes the report to a unique TMP/getrep.<millis>.<counter> file,
   * which is then streamed to the response as text/plain. An empty file gives PR_ERROR with an
   * empty response. A first line of "INVALID VERSION" gives PR_INVALID_VERSION with no output.
   * When no file was produced, nothing is written and PR_OK is returned.
   */
  public static int parseReport(IMSession is, String srcStudy) throws IOException {
   JspWriter out = is.out;
   boolean embedded = "true".equals(is.request.getParameter("embedded_sound"));

   String fname = IMEnvBase.getEnv("TMP")+"/getrep."+System.currentTimeMillis()+"."+Helper.getCounter();
   String[] cmd = new String[6];
   cmd[0] = IMEnvBase.getEnv("SR_HOME")+"/parserep.sh";
   cmd[1] = "-S";
   cmd[2] = srcStudy;
   cmd[3] = "-o";
   cmd[4] = fname;
   cmd[5] = (embedded) ? ("-e"):("-w");
   Helper.runCommand(cmd, null);
   File f = new File(fname);
   if (f.exists()) {
     BufferedReader in = new BufferedReader(new FileReader(fname));
     try {
       String r = in.readLine();
       if (r == null) {
         is.response.setContentType("text/plain");
         is.response.setContentLength(0);
         return PR_ERROR;
       } else if (r.startsWith("INVALID VERSION")) {
         return PR_INVALID_VERSION;
       }
       // reports in text/plain have no charset
       is.response.setContentType("text/plain");
       // The content length is the file's size on disk.
       is.response.setContentLength((int)f.length());
       out.println(r);
       char[] buf = new char[4096];
       int len = 0;
       while (-1 != (len = in.read(buf))) out.write(buf,0,len);
     } finally {
       in.close();
     }
     f.delete();
   }
   return PR_OK;
  } // parseReport(IMSession is, String srcStudy) - JSP version

   /**
    * Moves a report still stored under the old naming, <PBREPORT_SOPCLASSPREFIX>.<study> in
    * IMAGE_DATA, into the study's DATA repository location under the same name. Failures,
    * including a rename that returns false, are ignored, so parsing goes ahead either way.
    */
   public static void moveOldReportToDicomData(String study) {
     String srcName =
       IMEnvBase.getEnv("PBREPORT_SOPCLASSPREFIX") + "." + study;
     try {
       File ff = new File(IMEnvBase.getEnv("IMAGE_DATA") + "/" + srcName);

       if (ff.exists()) {
         String newLocation = RepositoryHandler.createLocation
           (RepositoryHandler.DATA, study, false);

         ff.renameTo(new File(newLocation + "/" + srcName));
       }
     } catch (Throwable t) {
       // error while moving/deleting or filename could not be created
     }
     return;
   }

   /**
    * Turns a lock age in milliseconds into text. Zero or unparsable input gives "". Below one
    * minute it gives whole seconds. Otherwise it gives days, hours and minutes from largest to
    * smallest, skipping zero parts and putting the localized "and" before the last part.
    */
   public static String getLockAge(String lockAge) {
     String retval = "";
     long age = 0;
     try {
        age = Long.parseLong(lockAge);
        if (age == 0) throw new Throwable();
        if (age < (1000*60)) {
          retval = age/1000+" "+LocalizedMessage.getSimpleMessage("MELLEVEX_JSPUTIL_REPORTTOOLBOX_SECONDS");
        } else {
           String ageText[] = {LocalizedMessage.getSimpleMessage("MELLEVEX_JSPUTIL_REPORTTOOLBOX_MINUTES"),
                               LocalizedMessage.getSimpleMessage("MELLEVEX_JSPUTIL_REPORTTOOLBOX_HOURS"),
                               LocalizedMessage.getSimpleMessage("MELLEVEX_JSPUTIL_REPORTTOOLBOX_DAYS")};
           long ages[] = new long[3];
           // Example: 3,723,000 ms is 62 whole minutes, so minutes = 2, hours = 1 and days = 0.
           // The remaining seconds are dropped.
           ages[0]     = (age/(1000*60))%60;
           ages[1]     = ((age/(1000*60))/60)%24;
           ages[2]     = ((age/(1000*60))/60)/24;
           int agesz = 0;
           int j;

           for (j = 0; j < 3; ++j) {
             if (ages[j] > 0) {
               ++agesz;
             }
           }

           for (j = 3-1; j >= 0; --j) {
             if (ages[j] > 0) {
               // agesz counts the nonzero parts still to print; the part printed while it is 2 is
               // followed by "and". For the example above this gives " 1 <hours> <and>  2
               // <minutes> ".
               retval += " "+ages[j]+" "+ageText[j] + ((agesz-- == 2) ? " "+LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTER_AND")+" " : " ");
              }
           }
        }
     } catch (Throwable t) {
       retval = "";
     }
     return retval;
   } // getLockAge

   /**
    * Prefixes a non-empty age with a line break and the localized "for" text; an empty age stays
    * empty.
    */
   public static String getLockAgeMessage(String lockAge) {
     lockAge = getLockAge(lockAge);
     if ((lockAge != null) && (!"".equals(lockAge))) {
       lockAge = "<br>"+LocalizedMessage.getSimpleMessage("STUDY_LOCK_FOR")+" "+lockAge;
     }
     return lockAge;
   } // getLockAgeMessage

  /**
   * True when the properties' LastModifiedDateTime sorts lexically after the local report's time.
   * Missing properties or a missing attribute give false.
   */
  public static boolean hasNewerReport (Properties reportAttrs, String study) {
    boolean retval = false;
    if ((null != reportAttrs) &&
        (reportAttrs.getProperty("LastModifiedDateTime", "")
         .compareTo(Report.getLastModified(study)) > 0)) {
      // means LastModifiedDateTime from structured report is greater than one got from PB
      // have report modified meanwhile
      retval = true;
    }

    return retval;
  } // hasNewerReport(Properties ...)

  /**
   * Same comparison for a timestamp already extracted; null gives false.
   */
  static boolean hasNewerReport(String reportModifiedTimeFromIS, String study) {
    if (reportModifiedTimeFromIS == null) return false;
    // means LastModifiedDateTime from structured report is greater than one got from PB
    // have report modified meanwhile
    return (reportModifiedTimeFromIS.compareTo(Report.getLastModified(study)) > 0);
  }

  /**
   * Returns null when the study is locked for this request and the local report is current. It
   * returns "Modified" when a newer report is still pending after the wait; the lock just taken is
   * then released. Without a lock it returns "Interrupted" when IM_INTERRUPTED is true, otherwise
   * "Break". getReportModified also fills prp with the lock fields that the message window shows.
   */
  public static String checkReportLock(IMSession is,String srcStudy,Properties prp,
                                       int maxsec) {

  boolean bBreak = "true".equals(is.request.getParameter("cBreak"));
  String retval = null;
  Properties lockProp = null;

  if (bBreak) {
      lockProp = Report.getReportModified(is, srcStudy, "Break", prp);
  } else {
    lockProp = Report.getReportModified(is, srcStudy, "Lock", prp);
  }
  if ("OK".equals(prp.getProperty("IMLock")) &&
      (null != prp.getProperty("IMLockID"))) {
      // the study is locked here
    int j;

    if (null != lockProp) {
      // Each step adds 50 and sleeps 50 ms, so maxsec is counted in milliseconds here.
      for (j = 0; j < maxsec; j += 50) {
         if (!hasNewerReport(lockProp, srcStudy)) break; //no modification
         try {
            Thread.sleep(50);
         } catch (InterruptedException e) {
            /*ignore*/
         }
      }
      if (hasNewerReport(lockProp, srcStudy)) {
        //modified, the other request has been accepted

        IMLock.lockStudy(is, srcStudy, IMLock.StudyLockOper.UNLOCK);
        retval = "Modified";
      }
    }
  } else  { //it hasn't got lock:
       retval =("true".equals(prp.getProperty("IM_INTERRUPTED"))) ? "Interrupted" : "Break";
  }

  return retval;
  }

  /**
   * Copies every non-null column of the study row, joined with the object row of the study's
   * MINSOPIUID, keyed by column name. Only the first row is used, and SQL errors leave the map
   * empty. Defaults are then filled in for the three fields below.
   */
  public static Properties getDBProperties (String srcStudy) {
    Properties result = new Properties();
    ResultSet rs = null;
    ResultSetMetaData rsmd = null;
    int colCount;

    try {
      PreparedStatement pst = IMEnv.getDB().prepareStatement("select * from " + IMEnvBase.getEnv("STUDYTBL") + " as s, " + IMEnvBase.getEnv("OBJECTTBL") + " as o where s.STYIUID=? and s.STYIUID=o.STYIUID and s.MINSOPIUID=o.SOPIUID");
      pst.setString(1, srcStudy);
      rs = pst.executeQuery();
      rsmd = rs.getMetaData();
      colCount = rsmd.getColumnCount();
      String propertyName;
      String propertyValue;
      if (rs.next()) {
        for (int j = 1; j <= colCount; ++j) {
          propertyName = rsmd.getColumnName(j);
          propertyValue = rs.getString(j);
          if ((null != propertyName) && (null != propertyValue)) {
            result.setProperty(propertyName, propertyValue);
          }
        }
      }
      rs.close();
    } catch (SQLException e) {  }

    // defaults for missing values
    if (result.getProperty("NAMEOFPHREAD") == null) {
      result.setProperty("NAMEOFPHREAD", "");
    }
    // A frame count that is absent, or equal to "----", becomes "1".
    if (result.getProperty("NOOFFRAMES", "----").equals("----")) {
      result.setProperty("NOOFFRAMES", "1");
    }
    if (result.getProperty("MAINST") == null) {
      result.setProperty("MAINST", "0");
    }

    return result;
  } // getDBProperties

  /**
   * Writes every request parameter whose name starts with prfx as a hidden input, with the name
   * and value html-encoded. A prefix such as "int1_" ends with an underscore, so it does not match
   * int10 parameters.
   */
  public static void printHiddenParameters(IMSession is, String prfx) throws IOException {
      Enumeration e = is.request.getParameterNames();
      while (e.hasMoreElements()) {
         String name = (String)e.nextElement();
         if (name.startsWith(prfx)) {
            String val = is.request.getParameter(name);
            is.out.println("<INPUT type=\"hidden\" name=\"" + Helper.htmlEncode(name) + "\" value=\"" + Helper.htmlEncode(val) + "\">");
         }
      }
   }

  /**
   * Runs TOOLS_HOME/unfinal.sh <study> <backupDir> and returns true only on exit code 0. A failure
   * is logged with the command output and error output. An operation log entry is written in both
   * cases; CHANGES "stat=preliminary" is recorded only on success.
   */
  public static boolean unfinalReport(String srcStudy, String backupDir, String comment, String loginName) {
    boolean result = false;
    String[] cmd = new String[3];
    cmd[0] = IMEnvBase.getEnv("TOOLS_HOME") + "/unfinal.sh";
    cmd[1] = srcStudy;
    cmd[2] = backupDir;

    RunCommandResult r = Helper.runCommandEx(cmd);

    if (r.getExitCode() == 0) result = true;
    else {
      String output = r.getOutput(), error = r.getError();
      Helper.ERRORLOG("unfinal.jsp", "unfinal.sh call (" + Helper.array2String(cmd) + ") returned " + r.getExitCode() + " (" + output + ") (" + error + ")");
    }
    OperLogEntry oper = new OperLogEntry(OperLogEntry.LEVEL.STUDY, "unfinal");
    oper.setField(OperLogEntry.FIELD.USER, loginName);
    oper.setField(OperLogEntry.FIELD.FNAME, backupDir);
    oper.setField(OperLogEntry.FIELD.STUDY, srcStudy);
    oper.setBasicStudyFields(new IMSession(loginName), srcStudy);
    if (result) oper.setField(OperLogEntry.FIELD.CHANGES, "stat=preliminary");
    oper.setField(OperLogEntry.FIELD.MESSAGE, "reason: " + comment + ", result: " + ((result) ? "SUCCEEDED" : "FAILED"));
    oper.log("unfinal.jsp", 0, 6);

    return result;
  } // unfinalReport(String study, String backupDir, String comment, String loginName)

  /**
   * Runs the unfinal locally when the stored state marks this device as the study owner. Otherwise
   * it invokes this same method on the owner device, which again checks ownership there. A missing
   * owner, or the literal "NULL", raises IMException.
   */
  public static Boolean rmiUnfinalReport(RMIContext ctx, String srcStudy, String backupDir,
                                         String comment, String loginName)
    throws IMException, SQLException, IOException, ClassNotFoundException, RMIException {

    StoreState ssta = new StoreState(srcStudy);
    ssta.load();
    if ("yes".equals(ssta.getAttribute("StudyOwner"))) {
      return new Boolean(unfinalReport(srcStudy, backupDir, comment, loginName));
    } else {
      // forward the call to the owner device
      String forwardDevice = ssta.getOwnerDevice();
      if (forwardDevice == null || "NULL".equals(forwardDevice)) {
        throw new IMException("Ownerdevice could not be detected for study " + srcStudy);
      }
      return (Boolean)RMISubstitute.invokeThere(ctx, forwardDevice,
                                                ReportToolbox.class, "rmiUnfinalReport",
                                                new Object[] {srcStudy, backupDir, comment, loginName});
    }
  } // rmiUnfinalReport(RMIContext ctx, ...)

  /**
   * Server side of GetReportLastModifiedCall, which the RMI parseReport uses. A null study raises
   * NullPointerException. A study held on another device raises RedirectCallException naming that
   * device. Otherwise the study is locked per lockOper, and the local last-modified time is
   * returned with the lock result.
   */
  public static GetReportLastModifiedCall.Result getReportLastModified(RMIContext ctx, String study, StudyLockMode lockOper) throws Exception {
    Helper.DEBUG("getReportLastModified study:"+study+" lockOper:"+lockOper);
    if (null == study) {
      Helper.ERRORLOG("getReportLastModified Study is null");
      throw new NullPointerException("Study instance UID in GetReportLastModifiedCall is null");
    }

    IMSession is = (IMSession)ctx.getSession();
    String forwardDevice = Dotcom.getProxyID(is, study, false);
    if (forwardDevice != null) {
      // forward to other server
      throw new RedirectCallException(forwardDevice);
    }

    RmiLockResult lockResult = RmiSubstituteStub.getPhonebook().studyLocker(ctx, study, lockOper, null);
    String lastModified = Report.getLastModified(study);

    return new GetReportLastModifiedCall.Result(lastModified, lockResult);
  } // getReportLastModified(RMIContext ctx, String study ..)  [RMI]
} // ReportToolbox
