/*
 * Collects lock info, fingerprints and study states for sets of studies, keyed by property type.
 * Each study is handled on this device or sent to the peer toward its owner, where the same
 * collector runs again. Peer calls run in their own threads while the local lookups proceed. The
 * local and peer results are merged into one SPCResult, and each failed lookup is stored as a
 * per-study error rather than thrown.
 */
package com.calretro.rmisubstitute.call.studybatch;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.RMISubstituteCore;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.AbstractSimpleCall;
import com.calretro.rmisubstitute.iface.RmiSubstitutePhoneBook;
import com.calretro.rmisubstitute.param.SPCResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class StudiesPropsCollector extends AbstractSimpleCall<SPCResult> {
	private static final long serialVersionUID = 1L;

	public static final String CALLNAME = "StudiesPropsCollector";
	private static final RmiSubstitutePhoneBook PHONEBOOK = RmiSubstituteStub.getPhonebook();

	public enum PROPTYPES{LOCKSTATE, STUDYSTATE, FINGERPRINT};
	
	private HashMap<PROPTYPES ,HashSet<String>> m_studies;
	
	/**
	 * A null uid adds an empty set, which registers the property type with no studies.
	 */
	private static void addToLocalMap(Map<PROPTYPES ,Set<String>> map,PROPTYPES proptype, String uid){
		Set<String> set = new HashSet<String>();
		if(uid != null)set.add(uid);
		addToLocalMap(map, proptype, set);
	}
	
	private static void addToLocalMap(Map<PROPTYPES, Set<String>> map,
			PROPTYPES proptype, Set<String> set) {
		if(!map.containsKey(proptype)){
			map.put(proptype, new HashSet<String>());
		}
		map.get(proptype).addAll(set);
	}
	/**
	 * Groups studies by peer and then by property type, so each peer gets one request carrying all
	 * its studies.
	 */
	private static void addToRemoteMap(Map<String, HashMap<PROPTYPES ,HashSet<String>>> map,String remoteID, PROPTYPES proptype, String uid){
		if(!map.containsKey(remoteID)){
			map.put(remoteID, new HashMap<PROPTYPES,HashSet<String>>());
		}
		Map<PROPTYPES, HashSet<String>> propsMap = map.get(remoteID);
		
		if(!propsMap.containsKey(proptype)){
			propsMap.put(proptype, new HashSet<String>());
		}
		propsMap.get(proptype).add(uid);
	}
	
	public StudiesPropsCollector(HashMap<PROPTYPES ,HashSet<String>> studies){
		m_studies = studies;
	}
	
	/**
	 * On failure, every study sent to the peer is given an error entry, so the caller still sees
	 * an outcome for each one; m_result is read only after join.
	 */
	private static class SPCThread extends Thread{
		private final RMIContext m_context;
		private final String m_PeerID;
		private final HashMap<PROPTYPES ,HashSet<String>> m_studies;
		SPCResult m_result;
		SPCThread(RMIContext context, String peerID, HashMap<PROPTYPES ,HashSet<String>> studies){
			m_context = context;
			m_PeerID = peerID;
			m_studies = studies;
		}
		public void run(){
			try {
				m_result = RMISubstituteCore.invokeThere(m_context, m_PeerID, new StudiesPropsCollector(m_studies));
			} catch (Exception e) {
				HELPER.ERRORLOG(HELPER.toString(e));
				m_result = new SPCResult();
				for (PROPTYPES pt : m_studies.keySet())
					for (String study : m_studies.get(pt))
						m_result.addError(pt, study, e instanceof RMIException ? (RMIException) e : new RMIException(e));
			}
		}
	}
	
	@Override
	public SPCResult run(RMIContext context) throws Exception {
		SPCResult result = new SPCResult();
		Map<String, HashMap<PROPTYPES, HashSet<String>>> peerToStudiesMap = new HashMap<String, HashMap<PROPTYPES,HashSet<String>>>();
		Map<PROPTYPES, Set<String>> localStudiesMap = new HashMap<PROPTYPES, Set<String>>();

		Set<PROPTYPES> propsSet = m_studies.keySet();
		Properties localCache = new Properties();
		
		for(PROPTYPES propType: propsSet){
			Set<String> studiesSet = m_studies.get(propType);
			// An empty set still registers the type locally, but the local loop then finds no
			// studies to process for it.
			if (studiesSet.isEmpty()){
				addToLocalMap(localStudiesMap, propType,(String)null);
			}
			// A device that is not objectless reads fingerprints itself, so no owner lookup is
			// needed.
			if(PROPTYPES.FINGERPRINT == propType && !DOTCOMHELPER.isSelfObjectless()){
				addToLocalMap(localStudiesMap, PROPTYPES.FINGERPRINT, studiesSet);
			}
			else{
				for(String uid: studiesSet){
					// Caches each owner lookup so a uid asked for under several property types is
					// resolved only once; a null peer is stored as "" because Properties rejects
					// null values.
					if(!localCache.containsKey(uid)){
						String peerID = DOTCOMHELPER.getDeviceTowardOwner(uid);
						localCache.put(uid, peerID == null?"":peerID);
					}
					String peerID = localCache.getProperty(uid);
					if("".equals(peerID)){
						addToLocalMap(localStudiesMap, propType, uid);
					}
					else{
						//delegated to the peer toward the owner
						addToRemoteMap(peerToStudiesMap, peerID, propType, uid);
					}
				}
			}
		}
		// Peer threads start before the local lookups so remote and local work overlap.
		Set<SPCThread> threads = new HashSet<SPCThread>();
		for (String peerID : peerToStudiesMap.keySet()) {
			SPCThread thread = new SPCThread(context, peerID, peerToStudiesMap.get(peerID));
			threads.add(thread);
			thread.start();
		}
		Set<PROPTYPES> ptSet = localStudiesMap.keySet();
		HELPER.DEBUG(DOTCOMHELPER.getSelfDeviceID()+" will process "+HELPER.toString(localStudiesMap));
		for(PROPTYPES pt:ptSet){
			Set<String> studySet = localStudiesMap.get(pt);
			for(String study: studySet){
				try{
					switch (pt) {
					case LOCKSTATE:
						result.m_lockDescriptorMap.put(study,
								PHONEBOOK.studyGetLockInfo(context, study));
						break;
					case FINGERPRINT:
						result.m_fingerPrintMap.put(study,
								PHONEBOOK.studyGetFingerprint(context, study));
						break;
					case STUDYSTATE:
						result.m_studyStateMap.put(study,
								PHONEBOOK.studyGetState(context, study));
						break;
					}
				} catch (Throwable e) {
					result.addError(pt, study, new RMIException(e));
				}
			}
		}
		// If a join is interrupted, that peer's result is logged and left out of the merged
		// result.
		for(SPCThread thread: threads){
			try {
				thread.join();
				result.merge(thread.m_result);
			} catch (InterruptedException e) {
				HELPER.ERRORLOG(HELPER.toString(e));
			}
		}
		return result;
	}

	@Override
	public String getCallName() {
		return CALLNAME;
	}
}
