package mellevex.dotcom;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.call.singlestudy.StudyAttributesCall;

import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.DicomToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *
 * Handles study attributes for Dotcom studies.
 * NOTE: Currently only accounts for the following attributes:
 * - Retrieved
 * - DontEdit
 * - SourceDevice
 * - ArchiveDevice
 * - Derived
 *   
 */
public class StudyAttributes {
    /** The StudyIUID. */
    String m_study;
    /** The pair device. */
    String m_device;
    /** The attributes store state. */
    StoreState m_storeState;
    /** The script context. */
    IMScriptContext m_context;

    /**
     * Constructor.
     * 
     * @param study The StudyIUID.
     * @param device The pair device.
     * @param context The script context.
     * @throws IMException
     */
    public StudyAttributes(String study, String device, IMScriptContext context) throws IMException {
        // Loads the persisted store state for the study. The four-argument constructor takes the
        // caller's instance as given and loads nothing.
        m_study = study;
        m_device = device;
        m_context = context;
        m_storeState = new StoreState(m_study);
        m_storeState.load();
    }

    /**
     * Constructor.
     * 
     * @param study The StudyIUID.
     * @param device The pair device.
     * @param context The script context.
     * @param storeState The StoreState properties.
     */
    public StudyAttributes(String study, String device, IMScriptContext context, StoreState storeState) {
        m_study = study;
        m_device = device;
        m_context = context;
        m_storeState = storeState;
    }

    /**
     * Synchronize study attributes if they differ on - returns Ok if no sync is required else Error or Differ.
     * 
     * @param recursive Whether to recursively sync flags to Dotcom children.
     * @param reportOnly Whether to only return results without synchronizing anything.
     * @return The sync result.
     */
    public CheckResult setAttributes(boolean recursive, boolean reportOnly) {
        return setAttributes(recursive, reportOnly, false);
    }
    
    /**
     * Compares each non-empty local attribute with the value last synchronized to the pair device,
     * which is kept in storeDir/.info/prp.<device>. Returns OK when nothing differs or the sync
     * succeeded, DIFFER when reportOnly finds a difference, and ERROR when the data location is
     * missing (unless ignored) or the remote call fails.
     */
    public CheckResult setAttributes(boolean recursive, boolean reportOnly, boolean ignoreMissingDataLocation) {
        // Get device specific attributes.
        String storeDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
        if (null == storeDir) {
            // ignoreMissingDataLocation makes a study without a data location count as in sync.
            return ignoreMissingDataLocation ? CheckResult.OK : CheckResult.ERROR;
        }
        IMProperties tempStoreState = new IMProperties();
        tempStoreState.recRead(storeDir + "/.info/prp." + m_device);
        // Get StudyAttributes.
        StudyAttributesCall.Attributes attrs = new StudyAttributesCall.Attributes();
        // An empty value means the attribute is absent, and it is skipped below. So clearing an
        // attribute locally is never sent to the pair device.
        String lastRetrieved = m_storeState.getAttribute("Retrieved", "");
        String fromQR = m_storeState.getAttribute("FromQR", "");
        String dontEdit = m_storeState.getAttribute("DontEdit", "");
        String sourceDevice = m_storeState.getAttribute("SourceDevice", "");
        String archiveDevice = m_storeState.getAttribute("ArchiveDevice", "");
        String derived = m_storeState.getAttribute("Derived", "");
        // Compare and set.
        if (!"".equals(lastRetrieved)) {
            // TODO: The logic for checking last retrieved and from QR needs to be combined, so
            // we can remove the code duplicated below.
            if (!lastRetrieved.equals(tempStoreState.getProperty("peerRetrieved"))) {
                attrs.setRetrievedFlag(Boolean.TRUE);
            }
        } else if (!"".equals(fromQR)) {
            if (!fromQR.equals(tempStoreState.getProperty("peerRetrieved"))) {
                attrs.setRetrievedFlag(Boolean.TRUE);
            }
        }
        if (!"".equals(dontEdit)) {
            if (!dontEdit.equals(tempStoreState.getProperty("peerDontEdit"))) {
                attrs.setDontEditFlag(Boolean.TRUE);
            }
        }
        if (!"".equals(sourceDevice)) {
            if (!sourceDevice.equals(tempStoreState.getProperty("peerSourceDevice"))) {
                attrs.setSourceDevice(sourceDevice);
            }
        }
        if (!"".equals(archiveDevice)) {
            if (!archiveDevice.equals(tempStoreState.getProperty("peerArchiveDevice"))) {
                attrs.setArchiveDevice(archiveDevice);
            }
        }
        if (!"".equals(derived)) {
            if (!derived.equals(tempStoreState.getProperty("peerDerived"))) {
                attrs.setDerived(derived);
            }
        }
        // Check result here so we don't have to do it when/if invoking remotely.
        if (attrs.isEmpty()) {
            return CheckResult.OK;
        }
        // At this point we have found a difference, so report this without attempting to synchronize
        // if reportOnly is true.
        if (reportOnly) {
            return CheckResult.DIFFER;
        }
        // Setup parameters.
        StudyAttributesCall.Controls controls = new StudyAttributesCall.Controls();
        controls.setRecursive(recursive);
        // The receiver uses this order flag when deciding whether to create a child reference for
        // the caller.
        controls.setOrder(StudyToolbox.isOrder(m_study));
        // Invoke at pair device.
        boolean result = false;
        try {
            // Exceptions are logged and leave result false, so they end up as ERROR below.
            result = RMISubstitute.invokeThere(null, m_device, new StudyAttributesCall(m_study, m_context.toRmiSC(), attrs, controls));
        } catch (Throwable thr) {
            Helper.ERRORLOG("SetStudyAttribute",
                "Invoking StudyAttributesCall for " + m_study + " at " + m_device + " failed: " + Helper.throwable2String(thr));
        }
        if (!result) {
            Helper.ERRORLOG("SetStudyAttribute", "Error synchronizing study attributes to " + m_device);
            return CheckResult.ERROR;
        }
        // Update the temporary store state.
        tempStoreState.clear();
        tempStoreState.setProperty("peerRetrieved", "".equals(lastRetrieved) ? fromQR : lastRetrieved);
        tempStoreState.setProperty("peerDontEdit", dontEdit);
        tempStoreState.setProperty("peerSourceDevice", sourceDevice);
        tempStoreState.setProperty("peerArchiveDevice", archiveDevice);
        tempStoreState.setProperty("peerDerived", derived);
        tempStoreState.recWrite(storeDir + "/.info/prp." + m_device);
        return CheckResult.OK;
    }

    /**
     * See if study attributes in sync with the pair device (doing some IO).
     * 
     * @return False if differ, true otherwise.
     */
    public boolean checkAttributes() {
        // Report only. DIFFER and ERROR both give false, while a missing data location counts as
        // in sync.
        return CheckResult.OK == setAttributes(false, true, true);
    }

    /**
     * Helper method to remove flag file for pair device.
     * 
     * @return True if flag file was removed, false otherwise.
     */
    public boolean removeFlagFile() {
        // Without the record, every non-empty attribute differs on the next setAttributes and is
        // sent again. Returns false only when there is no data location or the delete fails; a
        // file that is already absent counts as removed.
        String dataLocation = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
        if (null == dataLocation) {
            return false;
        }
        File file = new File(dataLocation + "/.info/prp." + m_device);
        if (!file.exists()) {
            return true;
        }
        return file.delete();
    }

    /**
     * Synchronize study attributes at the Dotcom children - if device is specified, that device
     * will be skipped.
     * 
     * @param context The script context.
     * @param study The StudyIUID.
     * @param device (N) The name of device that we should not synchronize real-time, but only via polling.
     * @param confirmFirst Whether to add the -f option to the SetStudyAttribute task.
     * @throws SQLException
     * @throws IMException
     */
    public static void synchronizeAttributes(IMScriptContext context, String study, String device, boolean confirmFirst)
            throws SQLException, IMException {
        // If this simple code is running in a Dotcom parent, we should not continue unless....
        if (null != device) {
            DotcomDevice self = DotcomConfig.selfDevice();
            if (self.isDbOnly()) {
                // TODO: Hmm, for now, I'll just ignore synchronization of the order study in
                // DB-only Dotcom, as it needs to be handled in to make this logic work. This seems
                // to make sense because the host should be handling attributes that we got from
                // there anyway.
                if (!StudyToolbox.isOrder(study) || self.hasMultipleClusters()) {
                    return;
                }
            }
            if (StudyToolbox.isOrder(study) && self.hasMultipleClusters()) {
                // Generate this step at the place where it makes sense based on cluster topology...
                return;
            }
        }
        // Get Dotcom children from the StoreState.
        StoreState ss = new StoreState(study);
        ss.load();
        // Add all relevant child devices to a Set.
        Set<String> devices = new HashSet<String>();
        // Targets are the owner plus the whitespace-separated StagedDevices, and the Set drops
        // duplicates. For example, owner A with staged "A B" gives {A, B}.
        String owner = ss.getAttribute("OwnerDevice");
        if (null != owner) {
            devices.add(owner);
        }
        String staged = ss.getAttribute("StagedDevices");
        if (null != staged) {
            StringTokenizer st = new StringTokenizer(staged);
            while (st.hasMoreTokens()) {
                devices.add(st.nextToken());
            }
        }
        devices.remove("NULL"); // the storestate's word for none
        // Not interested in calling ourselves, in case we just got a message from one of the children...
        if (null != device) {
            // The device the request came from is excluded so it is not called back.
            devices.remove(device);
        }
        // Invoke the command line utility SetStudyAttribute for each child device.
        if (null == context) {
            context = new IMScriptContext(new IMScriptContext.JobInfo(null, "Synchronizing study attributes"));
        }
        for (String target: devices) {
            StringBuffer sb = new StringBuffer();
            // One child task is created per target. For example, study 1.2.3 with target B and
            // confirmFirst gives: cases.SetStudyAttribute -s "1.2.3" -H "B" -f. No task is created
            // when the set is empty.
            sb.append("cases.SetStudyAttribute -s ").append("\"").append(study).append("\" -H \"");
            sb.append(target).append("\"");
            if (confirmFirst) {
                sb.append(" -f");
            }
            context.createChildTask("SET_STUDY_ATTRIBUTES", sb.toString(), "class");
        }
    }

    /**
     * Attempt to synchronize the study attributes to a given device.
     * 
     * @param context The script context.
     * @param study The StudyIUID.
     * @param device (N) The name of the target device.
     * @param confirmFirst Whether to add the -f option to the SetStudyAttribute task.
     * @throws SQLException
     * @throws IMException
     */
    public static void synchronizeAttributesToDevice(IMScriptContext context, String study, String device, boolean confirmFirst)
            throws SQLException, IMException {
        // If there's no target device, ignore.
        if (null == device) {
            return;
        }
        // Invoke the command line utility SetStudyAttribute for the target device.
        if (null == context) {
            context = new IMScriptContext(new IMScriptContext.JobInfo(null, "Synchronizing study attributes"));
        }
        StringBuffer sb = new StringBuffer();
        // Uses the same command format as synchronizeAttributes, for a single target.
        sb.append("cases.SetStudyAttribute -s ").append("\"").append(study).append("\" -H \"");
        sb.append(device).append("\"");
        if (confirmFirst) {
            sb.append(" -f");
        }
        context.createChildTask("SET_STUDY_ATTRIBUTES", sb.toString(), "class");
    }

    /**
     * Set study attributes as indicated - returns true if success, false if failed.
     * 
     * Only requests from a parent or child device are handled. If the study is unknown, a placeholder
     * store state owned by the calling device is created first. Then the given attributes are applied,
     * a child reference for the calling device is created where needed and, if requested, the
     * attributes are propagated further via synchronizeAttributes().
     * 
     * @param context The RMI context.
     * @param scriptContext The script context.
     * @param study The StudyIUID.
     * @param attrs The attributes object.
     * @param controls The controls object.
     * @return True if the update was successful.
     * @throws IMException
     * @throws SQLException
     */
    public static Boolean setStudyAttributes(RMIContext context, IMScriptContext scriptContext, String study,
        StudyAttributesCall.Attributes attrs, StudyAttributesCall.Controls controls) throws IMException, SQLException {
        // Requests from devices that are neither PARENT nor CHILD are logged and answered with
        // TRUE. The sender's setAttributes therefore treats them as synchronized and records the
        // values.
        String callingDevice = context.getCallerDevice();
        DicomToolbox.DeviceType callingDeviceType = DicomToolbox.getType(callingDevice);
        EnumSet<DicomToolbox.DeviceType> validatedTypes = EnumSet.of(DicomToolbox.DeviceType.PARENT, DicomToolbox.DeviceType.CHILD);
        if (!validatedTypes.contains(callingDeviceType)) {
            Helper.ERRORLOG("setStudyAttributes",
                "Ignoring unexpected 'set study attributes' request received from " + callingDevice + " for " + study);
            return Boolean.TRUE;
        }
        try {
            // If we don't know this study at all, create a placeholder SS for it.
            IMProperties selfRec = new IMProperties();
            selfRec.recRead(IMEnvBase.getEnv("CONF") + "/self.rec");
            StoreState ss = new StoreState(study);
            // When load() returns false, no store state exists. A placeholder is created in mode
            // 0, owned by the calling device, with ProcessMode from self.rec (default "Process").
            // The requested attributes are then applied in mode 2.
            boolean isPlaceholder = !ss.load();
            boolean changedRequired = false;
            Vector<String> maParts = new Vector<String>();
            if (isPlaceholder) {
                // Set minimal set of placeholder attributes required.
                maParts.add("--processmode");
                maParts.add(selfRec.getProperty("ProcessMode", "Process"));
                maParts.add("--setowner");
                maParts.add(callingDevice);
                ss.setMode(0);
                ss.modify(maParts);
                // Cleared so the placeholder options are not applied a second time together with
                // the requested attributes.
                maParts.clear();
                // Switch to mode 2 for the requested attributes.
                ss.setMode(2);
            }
            // Now update requested attributes.
            if ((null != attrs.getRetrievedFlag()) && attrs.getRetrievedFlag()) {
                maParts.add("--retrieved");
                maParts.add("yes");
            }
            if ((null != attrs.getDontEditFlag()) && attrs.getDontEditFlag()) {
                maParts.add("--dontedit");
                maParts.add("yes");
            }
            if (null != attrs.getSourceDevice()) {
                maParts.add("--source");
                maParts.add(attrs.getSourceDevice());
            }
            if (null != attrs.getArchiveDevice()) {
                maParts.add("--archive");
                maParts.add(attrs.getArchiveDevice());
                String existingArchDevice = ss.getArchiveDevice();
                // Only an existing store state whose archive device actually changes needs its
                // child references fixed; a placeholder never does.
                changedRequired = !isPlaceholder && !attrs.getArchiveDevice().equals(existingArchDevice);
            }
            if (null != attrs.getDerived()) {
                maParts.add("--derived");
                maParts.add(attrs.getDerived());
            }
            // TODO: Need to handle some more attributes.
            if (!maParts.isEmpty()) {
                ss.modify(maParts);
                // Explicitly fix the child ref if the archive device changed.
                if (changedRequired && !DotcomConfig.selfDevice().isDbOnly()) {
                    ss.fixChildReferences();
                }
            }
            // Check whether we should create our child ref for the calling device.
            // This won't be necessary, if:
            // - We are database-only.
            // - The calling device is the next one towards the study top.
            //---
            boolean createChildRef = true;
            // No child reference is created when self is DB-only or when the caller is the next
            // device towards the study top. For an order study, a DB-only caller with a single
            // cluster gets none either.
            if (DotcomConfig.selfDevice().isDbOnly() || callingDevice.equals(ss.getNextToStudyTop(DotcomConfig.selfDevice()))) {
                createChildRef = false;
            } else {
                // Additional special case:
                if (controls.isOrder()) {
                    DotcomDevice cdev = DotcomConfig.getConfig().getDevice(callingDevice);
                    if ((null != cdev) && cdev.isDbOnly() && !cdev.hasMultipleClusters()) {
                        createChildRef = false;
                    }
                }
            }
            if (createChildRef) {
                ReferenceCounter.createReference("STUDYDIR", study, "child_" + callingDevice);
            }
            // Now synchronize all of the attributes under this pair.
            if (controls.isRecursive()) {
                // The caller is passed as the excluded device, so propagation never goes back to
                // it, and -f is not added.
                synchronizeAttributes(scriptContext, study, callingDevice, false);
            }
        } catch (Throwable thr) {
            Helper.ERRORLOG("setStudyAttributes",
                "Exception caught when setting attributes for "+ study + ": " + Helper.throwable2String(thr));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
