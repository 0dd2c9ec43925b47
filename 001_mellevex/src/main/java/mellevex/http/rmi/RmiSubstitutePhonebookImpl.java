/*
 * Implements the server side of the RmiSubstitutePhoneBook operations: each override takes a
 * remote request's arguments and hands them to the local study, lock, forwarding, archive, report
 * and calculated-field helpers. Where a helper needs an IMSession it casts the RMIContext's
 * session to one, so that session must be an IMSession. A null RmiScriptContext is replaced by a
 * new IMScriptContext; otherwise the given one is wrapped. A few methods query the database
 * directly using table names read from IMEnvBase. parseReport can throw RedirectCallException to
 * send the call to another device instead of handling it here.
 */
package mellevex.http.rmi;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RedirectCallException;
import com.calretro.rmisubstitute.call.proliferate.ProliferateFieldNamesRec;
import com.calretro.rmisubstitute.call.singlestudy.CommitStudyCall;
import com.calretro.rmisubstitute.call.singlestudy.GetReportLastModifiedCall;
import com.calretro.rmisubstitute.call.singlestudy.NukeCall;
import com.calretro.rmisubstitute.call.singlestudy.OwnerMgmtCall;
import com.calretro.rmisubstitute.call.singlestudy.OwnerStatusCall;
import com.calretro.rmisubstitute.call.singlestudy.ParseReportCall;
import com.calretro.rmisubstitute.call.singlestudy.StudyAttributesCall;
import com.calretro.rmisubstitute.iface.RmiSubstitutePhoneBook;
import com.calretro.rmisubstitute.param.CheckedStudies;
import com.calretro.rmisubstitute.param.FileResource;
import com.calretro.rmisubstitute.param.RmiLockDescriptor;
import com.calretro.rmisubstitute.param.RmiLockResult;
import com.calretro.rmisubstitute.param.RmiObjectFingerprint;
import com.calretro.rmisubstitute.param.RmiScriptContext;
import com.calretro.rmisubstitute.param.RmiSessionInfo;
import com.calretro.rmisubstitute.param.RmiStudyState;
import com.calretro.rmisubstitute.param.StudyLockMode;

import mellevex.archive.Archive;
import mellevex.checkintegrity.StudyIntegrity;
import mellevex.dcprocessing.CorrectAttachments;
import mellevex.dcprocessing.StudyCoercer;
import mellevex.dcprocessing.StudyForwarder;
import mellevex.dcprocessing.StudyRemover;
import mellevex.dotcom.Commit;
import mellevex.dotcom.Dotcom;
import mellevex.dotcom.StudyAttributes;
import mellevex.dotcom.SyncStudy;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.ConfigFileResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.RemoteLimitedResult;
import mellevex.jsputil.ChangeStudyPrp;
import mellevex.jsputil.FingerPrint;
import mellevex.jsputil.OperToolbox;
import mellevex.jsputil.ReportToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.IMProperties;
import mellevex.util.MakeSpaceTask;
import mellevex.util.RepositoryHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class RmiSubstitutePhonebookImpl extends RmiSubstitutePhoneBook
    {
    /**
     * Call names in "Group.Call" form, filled once in the static block and handed out read-only by
     * getUnimplementedCalls.
     */
    private static final Set<String> UNIMPLEMENTED_CALLS;

    static {
        UNIMPLEMENTED_CALLS = new HashSet<String>();

        UNIMPLEMENTED_CALLS.add ("DataCollector.GetDBLogs");
        UNIMPLEMENTED_CALLS.add ("DataCollector.StatUsers");
        UNIMPLEMENTED_CALLS.add ("DataCollector.StatServerStatus");
        UNIMPLEMENTED_CALLS.add ("DataCollector.StatTasksInfo");
        UNIMPLEMENTED_CALLS.add ("StudyExecutable.StudyGetState");
        }
    
    @Override
    public RmiSessionInfo getSessionInfo (RMIContext context, String serverGenerated) throws Exception
        {
        return IMSession.getSessionInfo (context, serverGenerated);
        }

    @Override
    public HashSet<String> forwardDevCollector (RMIContext context) throws Exception
        {
        // Collects the IDs of devices that join TARGETTBL with DEVSERVTBL on ID=DEVICE and offer
        // service 'StrP'; the query orders by ID, but the HashSet drops that order.
        HashSet<String> ret = new HashSet<String>();

        String selectSql = "select * from " + IMEnvBase.getEnv ("TARGETTBL") + "," + IMEnvBase.getEnv ("DEVSERVTBL") +
                           " WHERE ID=DEVICE AND SERVICE='StrP' order by ID";
        // Declared outside the try-with-resources so the finally block can close it; if
        // executeQuery throws, rs is still null and the resulting exception from close is
        // swallowed by the catch.
        ResultSet rs = null;
        try (Statement stmt = IMEnv.getDB().createStatement())
            {
            rs = stmt.executeQuery (selectSql);
            while (rs.next())
                {
                if ("P".equals (rs.getString("TYPE"))) continue; // This a proxy device
                String currDev = rs.getString("ID");
                ret.add (currDev);
                }
            }
        finally
            {
            try
                {
                rs.close();
                }
            catch (Throwable ex)
                {}
            }

        return ret;
        }

    @Override
    public CheckedStudies  forwardableStudiesCollector (RMIContext context, String[] ids) throws Exception
        {
        return OperToolbox.getForwardableStudies (ids);
        }

    @Override
    public HashSet<String> studyForwarder (RMIContext context,
                                           String[] deviceIdsForFW,
                                           String[] toForward,
                                           String  targetTTL, 
                                           HashMap<String, Boolean> fwToCheckedStudies,
                                           HashMap<String, Boolean> removeRemoteChecked) throws Exception
        {
        HashSet<String> ret = new HashSet<String>();
        // Creates one forward task per study to every listed device; each study's two flags are
        // looked up by its ID, so a study missing from a map passes null for that flag.
        for (String currStudy: toForward)
            {
            List<String> l = StudyForwarder.createForwardTask (null, Arrays.asList (deviceIdsForFW), currStudy,
                                                               targetTTL, fwToCheckedStudies.get(currStudy),
                                                               removeRemoteChecked.get(currStudy));
            // Lists from all studies are merged, so duplicate entries collapse and a null result
            // adds nothing.
            if (l != null) ret.addAll (l);
            }
        return ret;
        }

    @Override
    public HashMap<String, Long> getUncompressedSizes (String[] dependences) throws Exception
        {
        // Maps each study UID to the total uncompressed size of its object files. A study with no
        // rows in OBJECTTBL maps to 0, and a UID given twice just overwrites its own entry.
        HashMap<String, Long> ret = new HashMap<String, Long>();

        String objTbl = IMEnvBase.getEnv ("OBJECTTBL");
        String selectSql = "SELECT FNAME FROM " + objTbl + " WHERE STYIUID=?";
        // One prepared statement serves every study; only the bound UID changes between queries.
        PreparedStatement pstmt = IMEnv.getDB().prepareStatement (selectSql);
        for (String currDep: dependences)
            {
            pstmt.setString (1, currDep);
            ResultSet rs = pstmt.executeQuery();
            long sum = 0;
            String base = RepositoryHandler.getLocation (RepositoryHandler.DATA, currDep);
            while (rs.next())
                {
                // Each file is resolved against the study's DATA repository location; for example,
                // files of 100 and 250 bytes give a sum of 350.
                sum += OperToolbox.getUncompressedSize (base + '/'  + rs.getString("FNAME"));
                }
            rs.close();
            ret.put (currDep, sum);
            }
        pstmt.close();

        return ret;
        }

    @Override
    public void forwardHostChecker (String destID) throws Exception
        {
        OperToolbox.checkforwardHost (destID);
        }

    @Override
    public HashSet<String> studyDeletable (RMIContext context, String[] toErase) throws Exception
        {
        HashSet<String> ret = new HashSet<String>();
        // Copies the collection from StudyRemover.checkRemovable into a HashSet, which removes
        // duplicates.
        ret.addAll (StudyRemover.checkRemovable (toErase));
        return ret;
        }

    @Override
    public void studyDeletor (RMIContext context,
                              String[] studiesToErase,
                              String partnerToSync,
                              boolean removeLocally,
                              String[] allowedPartners,
                              boolean checkAtSync) throws Exception
        {
        // allowedPartners must not be null, because Arrays.asList on a null array throws before
        // any study is deleted.
        StudyToolbox.deleteStudies (studiesToErase, partnerToSync, removeLocally, Arrays.asList (allowedPartners), checkAtSync);
        }

    @Override
    public RmiLockDescriptor studyGetLockInfo (RMIContext context, String studyIUID) throws Exception
        {
        // Builds a local lock object for the study without a remote owner, only to read its
        // descriptor.
        return IMLock.createLocalStudyLock (studyIUID, (IMSession) context.getSession()).getRmiLockDescriptor();
        }

    @Override
    public RmiLockResult studyLocker (RMIContext context,
                                      String studyIUID, 
                                      StudyLockMode mode, 
                                      String remoteOwner) throws Exception
        {
        // LOCK calls lock(); every other mode calls breakLock(). The returned lock ID decides the
        // status for all modes except BREAKONLY.
        IMLock lock = IMLock.createLocalStudyLock (studyIUID, (IMSession) context.getSession(), remoteOwner);
        String lockId = mode == StudyLockMode.LOCK ? lock.lock() : lock.breakLock();
        if (StudyLockMode.BREAKONLY != mode)
            {
            // OK exactly when a lock ID came back. The descriptor is read again after the change,
            // so it shows the lock state after this call.
            return new RmiLockResult (lockId == null ? RmiLockResult.ResultStatus.FAILED : RmiLockResult.ResultStatus.OK,
                                      lockId, studyGetLockInfo (context, studyIUID));
            }
        else
            {
            // For BREAKONLY, the broken lock is then unlocked with remove=true, and the status
            // reflects that unlock rather than the lock ID.
            return new RmiLockResult (lock.unlock (true) ? RmiLockResult.ResultStatus.OK : RmiLockResult.ResultStatus.FAILED,
                                      lockId, studyGetLockInfo (context, studyIUID));
            }
        }

    @Override
    public RmiLockResult studyUnlocker (RMIContext context, String studyIUID, String remoteOwner, boolean remove) throws Exception
        {
        IMLock lock = IMLock.createLocalStudyLock (studyIUID, (IMSession) context.getSession(), remoteOwner);
        // The result carries only the unlock status, with no lock ID or descriptor.
        return new RmiLockResult (lock.unlock (remove) ? RmiLockResult.ResultStatus.OK : RmiLockResult.ResultStatus.FAILED);
        }


    @Override
    public Collection<String> getUnimplementedCalls()
        {
        // A read-only view, so callers cannot change the shared static set.
        return Collections.<String>unmodifiableSet (UNIMPLEMENTED_CALLS);
        }

    @Override
    public HashMap<String, String> mergeValidateResult (HashMap<String, String> orig)
        {
        return Helper.mergeValidateResult (orig);
        }

    @Override
    public String getDBLogs (String[] tables, Properties sortorder, String[] tailExpressions, RMIContext context)
        {
        return null;
        }

    @Override
    public HashMap<String, HashMap<String, Properties>> getPartitionMaps (RMIContext context) throws Exception
        {
        return MakeSpaceTask.parseDiskInfo();
        }

    @Override
    public HashMap<String, ArrayList<String>> getStatUsers (RMIContext context, int limit)
        {
        return null;
        }

    @Override
    public HashMap<String, String[]> getStatServerStatus (RMIContext context)
        {
        return null;
        }

    @Override
    public HashMap<String, Integer> getStatTasksInfo (RMIContext context)
        {
        return null;
        }

    @Override // doSyncStudy
    public String doSyncStudy (RMIContext context, Properties p, ArrayList<Properties>  depsfusers, RmiScriptContext scriptContext) throws Exception
        {
        // The script context is wrapped, or newly created when null, before the sync runs; the
        // remaining arguments go straight to SyncStudy.callMe.
        return SyncStudy.callMe (context, p, 
                                 scriptContext == null ? new IMScriptContext() : new IMScriptContext (scriptContext));
        }

    @Override // RemoteLimitedResult
    public Properties[] getRemoteLimitedResult (RMIContext context, Properties stp) throws Exception
        {
        // Copies the incoming Properties into an IMProperties, because
        // RemoteLimitedResult.getResult takes that type.
        IMProperties imstp = new IMProperties();
        imstp.putAll (stp);
        return RemoteLimitedResult.getResult (context, imstp);
        }

    @Override // Attachment
    public Boolean deleteAttachments (RMIContext context, String studyIUID, Collection<String> fnames) throws Exception
        {
        return CorrectAttachments.deleteLocalAttachments (studyIUID, fnames);
        }

    @Override // Owner management
    public Boolean studyOwnerMgmt (RMIContext context, OwnerMgmtCall.Oper oper, String studyIUID,
                                   RmiScriptContext scriptContext)
        throws Exception
        {
        IMScriptContext imsc = scriptContext == null ? new IMScriptContext()
                               : new IMScriptContext (scriptContext);

        // Each operation maps to one ChangeStudyPrp method; REMOVE_STAGED is the only one that
        // gets no script context, and any other value yields FALSE. A null oper throws a
        // NullPointerException at the switch.
        switch (oper)
            {
            case PASS_OWNERSHIP:
                return ChangeStudyPrp.passOwnership (context, studyIUID, imsc);
                
            case TAKE_OWNERSHIP_FROM_CHILD:
                return ChangeStudyPrp.takeOwnershipFromChild (context, studyIUID, imsc);
                
            case REMOVE_OWNER:
                return ChangeStudyPrp.removeOwner (context, studyIUID, imsc);

            case TAKE_OWNERSHIP_FROM_PARENT:
                return ChangeStudyPrp.takeOwnershipFromParent (context, studyIUID, imsc);

            case PREPARE_STAGED:
                return ChangeStudyPrp.prepareStaged (context, studyIUID, imsc);

            case REMOVE_STAGED:
                return ChangeStudyPrp.removeStaged (context, studyIUID);

            default:
                return Boolean.FALSE;
            }
        }

    @Override
    public NukeCall.Result nuke (RMIContext context, String studyIUID, Boolean hard,
                                 RmiScriptContext scriptContext) throws Exception
        {
        // A null hard flag is treated as false.
        return ChangeStudyPrp.nuke (context, studyIUID, hard == null ? false : hard.booleanValue(),
                                    scriptContext == null ? new IMScriptContext() 
                                    : new IMScriptContext (scriptContext));
        }

    @Override
    public Boolean obsolete (RMIContext context, String studyIUID,
                             RmiScriptContext scriptContext) throws Exception
        {
        return ChangeStudyPrp.obsolete (context, studyIUID, 
                                        scriptContext == null ? new IMScriptContext() 
                                        : new IMScriptContext (scriptContext));
        }

    @Override
    public Boolean invalidate (RMIContext context, String studyIUID, String userId,
                               RmiScriptContext scriptContext) throws Exception
        {
        return ChangeStudyPrp.invalidate (context, studyIUID, userId, 
                                          scriptContext == null ? new IMScriptContext() 
                                          : new IMScriptContext (scriptContext));
        }

    @Override // StudyAttributes
    public Boolean studyAttributes (RMIContext context, String studyIUID,
                                    RmiScriptContext scriptContext,
                                    StudyAttributesCall.Attributes attrs, StudyAttributesCall.Controls controls) throws Exception
        {
        return StudyAttributes.setStudyAttributes (context,
                                                   scriptContext == null ? new IMScriptContext() 
                                                   : new IMScriptContext (scriptContext), 
                                                   studyIUID, attrs, controls);
        }

    @Override
    public Boolean commitChild (RMIContext context, String deviceIdToBeCommitted, String deviceIdPartnerLicense, String studyIUID) throws Exception
        {
        return Commit.commit (context, deviceIdToBeCommitted, deviceIdPartnerLicense, studyIUID);
        }

    @Override
    public OwnerStatusCall.Result getOwnerStatus (RMIContext context, final String studyIUID) throws Exception
        {
        return StudyIntegrity.getOwnerStatus (context, studyIUID);
        }

    @Override
    public String doArchiveGet (RMIContext context, Properties reqFilter, String sourceGroupID, boolean isAlternative) throws Exception
        {
        // Both the session and the original request are taken from the context and passed to the
        // archive retrieval.
        return Archive.retrieve ((IMSession) context.getSession(), reqFilter, sourceGroupID, isAlternative, context.getRequest());
        }

    @Override
    public Boolean reSyncStudy (RMIContext context, String studyIUID, 
                                RmiScriptContext scriptContext) throws Exception
        {
        return SyncStudy.reSyncToParent (context, 
                                         scriptContext == null ? new IMScriptContext()
                                         : new IMScriptContext (scriptContext), studyIUID);
        }

    @Override
    public Boolean doCoerce (RMIContext context, Properties prp) throws Exception
        {
        // The coercion file and the study UID are read from prp under "cCoercionFile" and "study",
        // and the whole prp is also passed to coerce.
        return new StudyCoercer (prp.getProperty ("cCoercionFile")).coerce ((IMSession) context.getSession(), prp.getProperty("study"), prp);
        }

    @Override
    public GetReportLastModifiedCall.Result getReportLastModified (RMIContext context, String studyIUID, StudyLockMode acquireLockmode) throws Exception
        {
        return ReportToolbox.getReportLastModified (context, studyIUID, acquireLockmode);
        }

    @Override
    public ParseReportCall.Result parseReport (RMIContext context, ParseReportCall.Mode mode, String studyIUID, boolean forceParse, int originalVer, StudyLockMode lockMode, boolean keepLockAlive) throws Exception
        {
        // A non-null device ID from getProxyID stops local handling: RedirectCallException names
        // that device so the call goes there. Only a null result lets the report be parsed here.
        String deviceTowardOwner = Dotcom.getProxyID ((IMSession) context.getSession(), studyIUID, true);
        if (deviceTowardOwner != null) throw new RedirectCallException (deviceTowardOwner);

        return ReportToolbox.parseReport (context, mode, studyIUID, forceParse, originalVer, lockMode, keepLockAlive);
        }

    @Override
    public CommitStudyCall.CommitResult commitStudy (RMIContext context, CommitStudyCall.CommitRequest req) throws Exception
        {
        return null;
        }

    @Override
    public String readCalcFieldExpr (String expId, String baseField)
        {
        // The path is calculated-fields dir/expId/baseField.exp; for example, expId "e1" and
        // baseField "age" read dir/e1/age.exp.
        return Helper.readTextFile (ConfigFileResult.getCalculatedFieldsDir() + '/' + expId + '/' + baseField + ".exp");
        }

    @Override
    public int doCalcFieldOper (RMIContext context, String op, String expId, String field, String expr, String logId)
        {
        return IMBaseFieldManager.doCalcFieldOper ((IMSession) context.getSession(), op,
                                                   expId, field, expr, logId);
        }

    @Override
    public int storeFieldNamesRec (RMIContext context, Properties calcRec, String expId)
        {
        // The old record must be read before the new one is written over the same file; otherwise
        // no changes could be detected.
        IMProperties oldProperties = new IMProperties();
        oldProperties.recRead (ProliferateFieldNamesRec.FNAME);

        IMProperties newProperties = new IMProperties();
        newProperties.putAll (calcRec);
        newProperties.recWrite (ProliferateFieldNamesRec.FNAME);
        // Only names from getAllCalcFields are compared, so extra keys in calcRec are stored but
        // trigger no re-registration. For example, field G going from "a" to "b" is re-registered,
        // while an unchanged G is not.
        for (String currGName: IMBaseFieldManager.getAllCalcFields())
            {
            if (!Helper.equals (calcRec.getProperty(currGName), oldProperties.getProperty (currGName)))
                {
                IMBaseFieldManager.reRegisterCalcField (currGName);
                }
            }
        // Returns 0 in every case, even when some fields were re-registered.
        return 0;
        }

    @Override
    public Vector<RmiObjectFingerprint> studyGetFingerprint (RMIContext context, String studyIUID) throws Exception
        {
        // Takes the study's current fingerprint and converts it to its RMI form as a Vector.
        return (FingerPrint.getCurrentFingerprint (studyIUID)).toRmi();
        }

    @Override
    public RmiStudyState studyGetState (RMIContext context, String studyIUID)
        {
        return null;
        }

    @Override
    public RmiObjectFingerprint putDicomFile (RMIContext context, FileResource fileResource, String studyIUID) throws Exception
        {
        return StudyToolbox.putDicomFile (context, fileResource, studyIUID);
        }

    }
