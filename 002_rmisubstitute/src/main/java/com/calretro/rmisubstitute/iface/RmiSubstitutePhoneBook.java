/*
 * Keeps call version maps and declares the remote calls a device answers. getCallVersion looks up
 * the version a named map assigns to a call, fetching that map from
 * RMISubstituteCore.queryPhoneBook on first use and caching it in the static CALLVERSIONMAP, which
 * registerVersionMap can also fill in ahead of time. getOwnVersionMap lazily builds this side's
 * own map of call names, drops the names that the phonebook returned by
 * RmiSubstituteStub.getPhonebook() reports as unimplemented, and keeps the result read-only. The
 * abstract methods are the calls themselves, left to a concrete subclass to carry out.
 */
package com.calretro.rmisubstitute.iface;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMISubstituteCore;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.singlestudy.CommitStudyCall;
import com.calretro.rmisubstitute.call.singlestudy.GetReportLastModifiedCall;
import com.calretro.rmisubstitute.call.singlestudy.NukeCall;
import com.calretro.rmisubstitute.call.singlestudy.OwnerMgmtCall;
import com.calretro.rmisubstitute.call.singlestudy.OwnerStatusCall;
import com.calretro.rmisubstitute.call.singlestudy.ParseReportCall;
import com.calretro.rmisubstitute.call.singlestudy.StudyAttributesCall;
import com.calretro.rmisubstitute.param.CheckedStudies;
import com.calretro.rmisubstitute.param.FileResource;
import com.calretro.rmisubstitute.param.RmiLockDescriptor;
import com.calretro.rmisubstitute.param.RmiLockResult;
import com.calretro.rmisubstitute.param.RmiObjectFingerprint;
import com.calretro.rmisubstitute.param.RmiScriptContext;
import com.calretro.rmisubstitute.param.RmiSessionInfo;
import com.calretro.rmisubstitute.param.RmiStudyState;
import com.calretro.rmisubstitute.param.StudyLockMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The static members hold state shared by the whole process, while an instance is only the set of
 * call handlers. initVersionMap calls getUnimplementedCalls on the instance from
 * RmiSubstituteStub.getPhonebook(), so that instance must be available before getOwnVersionMap
 * first runs.
 */
public abstract class RmiSubstitutePhoneBook {
	
	/************
	 * below is machinery for tracking the version of each remote call
	 ***************/
	@SuppressWarnings("unchecked")
	private static Map<String, Integer> OWNVERSIONMAP;
	//local register for storing version maps
	private static Map<String, Map<String, Integer>> CALLVERSIONMAP = new HashMap<String, Map<String, Integer>>();
	
	/**
	 * Package-private; stores the map by reference under mapName, replacing any earlier entry, so
	 * later getCallVersion lookups for that name use it and never query RMISubstituteCore.
	 */
	static void registerVersionMap(String mapName, Map<String, Integer> map) {
		CALLVERSIONMAP.put(mapName, map);
	}

	/**
	 * Obtains the call version.<br>
	 * The version map is queried and cached if it is not registered yet.
	 * @param mapName
	 * @param name
	 * @return The call version of the named call in the given map
	 */
	public static Integer getCallVersion(String mapName, String name) {
		// Only a missing key triggers a query. A null answer is not cached, so the next lookup for
		// the same name queries again, whereas a cached map is reused even if it lacks the
		// requested call.
		if(!CALLVERSIONMAP.containsKey(mapName)) {
			Map<String, Integer> map = RMISubstituteCore.queryPhoneBook(mapName);
			if(map != null) {
				CALLVERSIONMAP.put(mapName, map);
			}
		}
		Map<String, Integer> map = CALLVERSIONMAP.get(mapName);
		// Null means either that no map exists for mapName or that the map has no entry for name;
		// the two cases are not told apart.
		return map == null ? null : map.get(name);
	}
	
	/**
	 * Registers a call with version 0, the version every entry in initVersionMap uses.
	 */
	private static void toMap(Map<String, Integer> map, String callName) {
		toMap(map, 0, callName);
	}	
	@SuppressWarnings("unchecked")
	private static void toMap(Map<String, Integer> map, Integer version, String callName){
		// A first occurrence is stored as given, and a repeated call name keeps the larger
		// version: with 2 stored and 1 offered, Math.max leaves 2.
		if(!map.containsKey(callName)){
			map.put(callName, version);
		}else{
			Integer oldVersion = map.get(callName);
			map.put(callName, Math.max(version, oldVersion));
		}
	}
	
	/**
	 * Builds a fresh map on each run and assigns it to OWNVERSIONMAP only at the end, after
	 * unimplemented calls are removed.
	 */
	private static void initVersionMap() {
		// Initial capacity 64 holds all the calls below without resizing
		Map<String, Integer> map = new HashMap<String, Integer>(64);
		
		// Load all the callName and its version here
		// The max value will be kept if it has two same calls
		
		//[[START Single]]
		toMap(map, "Single.GetSessionInfo");
		toMap(map, "Single.CollectRemoteLimitedResult");
		toMap(map, "Single.ArchiveGetCall");
		toMap(map, "Single.DeleteAttachmentsCall");
		toMap(map, "Single.PutDicomFile");
		
		//[[START StudyExecutable]]
		toMap(map, "StudyExecutable.ForwardebleCollector");
		toMap(map, "StudyExecutable.ForwardDevCollector");
		toMap(map, "StudyExecutable.ForwardHostChecker");
		toMap(map, "StudyExecutable.GetUncompressedSizes");
		toMap(map, "StudyExecutable.StudyDeletable");
		toMap(map, "StudyExecutable.StudyDeletor");
		toMap(map, "StudyExecutable.StudyForwarder");
		toMap(map, "StudyExecutable.StudyGetFingerprint");
		toMap(map, "StudyExecutable.StudyGetLockInfo");
		toMap(map, "StudyExecutable.StudyGetState");
		toMap(map, "StudyExecutable.StudyLocker");
		toMap(map, "StudyExecutable.StudyUnlocker");
		
		//[[START DataCollectExecutable]]
		toMap(map, "StudiesPropsCollector");
		toMap(map, "DataCollector.PartitionMaps");
		toMap(map, "DataCollector.DotcomIDs");
		toMap(map, "DataCollector.GetDBLogs");
		toMap(map, "DataCollector.PreValidate");
		toMap(map, "DataCollector.StatServerStatus");
		toMap(map, "DataCollector.StatTasksInfo");
		toMap(map, "DataCollector.StatUsers");
		toMap(map, "DataCollector.Validate");
		toMap(map, "DataCollector.ForwardDevCollector");
		
		//[[START StudyReference]]
		toMap(map, "Single.OwnerMgmtCall");
		toMap(map, "Single.NukeCall");
		toMap(map, "Single.ObsoleteCall");
		toMap(map, "Single.InvalidateCall");
		toMap(map, "Single.StudyAttributesCall");
		toMap(map, "Single.CommitChildCall");
		toMap(map, "Single.SyncStudyCall");
		toMap(map, "Single.ReSyncParentCall");
		toMap(map, "Single.CoerceCall");
		toMap(map, "Single.GetReportLastModifiedCall");
		toMap(map, "Single.CommitStudyCall");
		toMap(map, "Single.ParseReportCall");
		toMap(map, "Single.OwnerStatusCall");
		
		//[[START ProliferatedField]]
		toMap(map, "Proliferate.CalcFieldOper");
		toMap(map, "Proliferate.FieldNamesRec");
		toMap(map, "Proliferate.FileResource");
		
		// Calls the implementation does not support are left out
		Collection<String> methods = RmiSubstituteStub.getPhonebook().getUnimplementedCalls();
		// A null collection removes nothing, and remove ignores names absent from the map, so the
		// list may hold calls of any group.
		if(methods != null) {
			for(String method : methods){
				map.remove(method);
			}
		}
		// Read-only view: callers of getOwnVersionMap that try to change it get
		// UnsupportedOperationException.
		OWNVERSIONMAP = Collections.unmodifiableMap(map);
	}
	
	public static final Map<String, Integer> getOwnVersionMap() {
		// The map is built on the first request and then reused; the field stays null until then,
		// which is why lookups go through this method rather than the field.
		if(OWNVERSIONMAP == null){
			initVersionMap();
		}
		return OWNVERSIONMAP;
	}
	
	
	/**
	 * Each abstract method below answers one remote call. For example, studyLocker and
	 * studyUnlocker share names with the StudyExecutable.StudyLocker and
	 * StudyExecutable.StudyUnlocker entries of the version map.
	 */
	public abstract RmiSessionInfo getSessionInfo(RMIContext context, String token) throws Exception;
	
	public abstract HashSet<String> forwardDevCollector(RMIContext context) throws Exception;
	
	public abstract CheckedStudies forwardableStudiesCollector(RMIContext context, String[] accessions) throws Exception;
	
	/**
	 * Takes no context and returns nothing, so a failed check can only be reported by throwing.
	 */
	public abstract void forwardHostChecker(String target) throws Exception;
	
	public abstract HashSet<String> studyDeletable(RMIContext context, String[] accessions) throws Exception;
	
	public abstract void studyDeletor(RMIContext context, String[] accessions, String fqUserName, boolean deleteRecordsOnly, String[] deviceList, boolean updateParent) throws Exception;
	
	public abstract HashSet<String> studyForwarder(RMIContext context, String[] devices, String[] accessions, String fqUserName, HashMap<String, Boolean> keepSendingUpdatesMap, HashMap<String, Boolean> reportOnlyMap) throws Exception;
	
	public abstract RmiLockDescriptor studyGetLockInfo(RMIContext context, String acc) throws Exception;
	
	public abstract RmiLockResult studyLocker(RMIContext context, final String accession, final StudyLockMode lockMode, final String lockId) throws Exception;
	
	public abstract RmiLockResult studyUnlocker(RMIContext context, final String accession, final String lockId, final boolean force) throws Exception;
	
	public abstract HashMap<String, Long> getUncompressedSizes(String[] accessions) throws Exception;
	
	public abstract Vector<RmiObjectFingerprint> studyGetFingerprint(RMIContext context, String accession) throws Exception;;
	
	/**
	 * Feeds initVersionMap: a returned string is removed only if it equals a full map key such as
	 * Single.NukeCall, and null is allowed.
	 */
	public abstract Collection<String> getUnimplementedCalls();
	
	public abstract HashMap<String, String> mergeValidateResult(HashMap<String, String> dataMap);
	
	/**
	 * Unlike most calls here, getDBLogs and the stat collectors below declare no checked
	 * exceptions.
	 */
	public abstract String getDBLogs(String[] fields, Properties filters, String[] sorts, RMIContext context);
	
	@SuppressWarnings("unchecked")
	public abstract HashMap<String, HashMap<String, Properties>> getPartitionMaps(RMIContext context) throws Exception;
	
	@SuppressWarnings("unchecked")
	public abstract HashMap<String, ArrayList<String>> getStatUsers(RMIContext context, int activityTimeout);

	public abstract HashMap<String, String[]> getStatServerStatus(RMIContext context);
	
	public abstract HashMap<String, Integer> getStatTasksInfo(RMIContext context);

	public abstract String doSyncStudy(RMIContext context, Properties info, ArrayList<Properties> tracks, RmiScriptContext scriptContext) throws Exception;
	
	public abstract Properties[] getRemoteLimitedResult(RMIContext context, Properties searchInfo) throws Exception;
	
	public abstract String doArchiveGet(RMIContext context, Properties searchInfo, String userName, boolean compress) throws Exception;
	
	public abstract Boolean deleteAttachments(RMIContext context, String devID, Collection<String> paths) throws Exception;
	
	/**
	 * Several single-study calls from here to parseReport return result types nested in their call
	 * classes, such as NukeCall.Result and OwnerStatusCall.Result, while the rest return Boolean.
	 */
	public abstract Boolean studyOwnerMgmt(RMIContext context, final OwnerMgmtCall.Oper oper, final String studyinstUID, final RmiScriptContext scriptHelper) throws Exception;
	
	public abstract NukeCall.Result nuke(RMIContext context, final String accession, final Boolean childOnly, final RmiScriptContext scriptHelper) throws Exception;
	
	public abstract Boolean obsolete(RMIContext context, final String accession, final RmiScriptContext scriptHelper) throws Exception;
	
	public abstract Boolean invalidate(RMIContext context, final String accession, final String userID, final RmiScriptContext scriptHelper) throws Exception;
	
	public abstract Boolean studyAttributes(RMIContext context, final String studyInstUID, final RmiScriptContext scriptHelper, final StudyAttributesCall.Attributes attr, final StudyAttributesCall.Controls controls) throws Exception;
	
	public abstract Boolean commitChild(RMIContext context, final String studyInstUID, final String deviceID, final String sendRefID) throws Exception;
	
	public abstract OwnerStatusCall.Result getOwnerStatus(RMIContext context, final String studyInstUID) throws Exception;
	
	public abstract Boolean reSyncStudy(RMIContext context, final String studyInstUID, final RmiScriptContext scriptContext) throws Exception;
	
	public abstract Boolean doCoerce(RMIContext context, final Properties info) throws Exception;
	
	public abstract GetReportLastModifiedCall.Result getReportLastModified(RMIContext context, final String instanceUID, final StudyLockMode lockMode) throws Exception;
	
	public abstract CommitStudyCall.CommitResult commitStudy(RMIContext context, final CommitStudyCall.CommitRequest req) throws Exception;
	
	public abstract ParseReportCall.Result parseReport(RMIContext context, final ParseReportCall.Mode mode, final String instUID, final boolean overwrite, final int timeoutSecs, final StudyLockMode lockMode, final boolean auditLog) throws Exception;
	
	/**
	 * Takes no RMIContext, unlike doCalcFieldOper and storeFieldNamesRec below, which take a
	 * context and a logId and return an int.
	 */
	public abstract String readCalcFieldExpr(String layoutType, String colId);
	
	public abstract int doCalcFieldOper(RMIContext context, String op, String layoutType, String colId, String expr, String logId);
	
	@SuppressWarnings("unchecked")
	public abstract int storeFieldNamesRec(RMIContext context, Properties rec, String logId);
	
	/**
	 * Declares no checked exception, unlike its StudyExecutable neighbours such as
	 * studyGetLockInfo.
	 */
	public abstract RmiStudyState studyGetState(RMIContext context, final String study);
	
	/**
	 * Shares its name with the Single.PutDicomFile version entry and returns the fingerprint type
	 * that studyGetFingerprint collects in a Vector.
	 */
	public abstract RmiObjectFingerprint putDicomFile(RMIContext context, FileResource resource, String studyInstUID) throws Exception;
}
