/*
 * Runs one study-scoped executable across many studies by splitting the studies into those handled
 * on this device and those that belong behind a remote hub. Each hub gets its own thread, while
 * the local share runs on the calling thread. A hub either gets a fallback path chosen by its call
 * status or a remote invocation of this same method. All results are gathered in one map keyed by
 * device, and the first recorded failure is rethrown after every thread has been joined.
 */
package com.calretro.rmisubstitute.call.studybatch;

import com.calretro.rmisubstitute.LocalException;
import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.RMISubstituteCore;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.RmiSubstituteCall;
import com.calretro.rmisubstitute.iface.RmiDotcomHelper;
import com.calretro.rmisubstitute.iface.RmiHelper;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class BatchStudyCaller {
	protected static final RmiHelper HELPER = RmiSubstituteStub.getHelper();
	protected static final RmiDotcomHelper DOTCOMHELPER = RmiSubstituteStub.getDotcomHelper();
	/**
	 * Collects the per-device map from makeCall and lets the executable fold it into one value.
	 */
	public static <T extends Serializable> T makeCallCombined(final RMIContext context, final String[] studies, final AbstractStudyExecutable<T> executable) throws Exception{
		return executable.combineResults(makeCall(context, studies, executable));
	}
	public static <T extends Serializable> Map<String, T> makeCall(final RMIContext context, final String[] studies, final AbstractStudyExecutable<T> executable) throws Exception {
		// A TreeMap keeps the hubs in sorted order, so threads start in a stable order.
		final Map<String,Vector<String>> remotes = new TreeMap<String,Vector<String>>();
		final Set<String> locals = new HashSet<String>();
		for(String study: studies){
			String hub;
			// HUB work stays local unless this device is DB-only, and OBJECTTABLE work stays local
			// unless it is objectless; every other case looks up the hub toward the study's owner.
			if(
					(AbstractStudyExecutable.ExecType.HUB.equals(executable.m_type) && ! DOTCOMHELPER.isSelfDbOnly())
					|| (AbstractStudyExecutable.ExecType.OBJECTTABLE.equals(executable.m_type) && ! DOTCOMHELPER.isSelfObjectless())
			){
				locals.add(study);
				continue;
			}
			else{
				hub = DOTCOMHELPER.getDeviceTowardOwner(study);
				// For OWNER work, a null hub means this device is the owner, so the study runs
				// locally.
				if(AbstractStudyExecutable.ExecType.OWNER.equals(executable.m_type) && hub == null){
					locals.add(study); 
					continue;
				}
			}
			Vector<String> remoteStudies = remotes.get(hub);
			if(remoteStudies == null){
				remoteStudies = new Vector<String>();
				remotes.put(hub, remoteStudies);
			}
			remoteStudies.add(study);
		}
		Set<Thread> threads = new HashSet<Thread>();
		final LimitedConcurrentHashSet<Exception> exceptions = new LimitedConcurrentHashSet<Exception>();
		Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				// Run bodies wrap their failure in a RuntimeException, so the cause is unwrapped
				// here to record the real exception; a non-Exception cause is wrapped instead.
				exceptions.add(e.getCause() instanceof Exception ? (Exception) e.getCause() : new RMIException(e));
			}
		};
		// Hub threads call putAll at the same time, so a concurrent map is needed.
		final Map<String, T> results = new ConcurrentHashMap<String, T>();
		for(final String hub: remotes.keySet()){
			final String[] studiesOfHub = remotes.get(hub).toArray(new String[0]);
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The hub's status picks the path: MISSING and DOWNGRADE use the
						// executable's own fallbacks, and anything else does a full remote call.
						RmiSubstituteCall.CallStatus status = executable.getStatus(hub);
						if(status == RmiSubstituteCall.CallStatus.MISSING){
							results.putAll(executable.handleMissingBatchCall(context, hub));
						}
						else if(status == RmiSubstituteCall.CallStatus.DOWNGRADE){
							results.putAll(executable.callDowngraded(context, hub, studiesOfHub));
						}
						else {
							results.putAll(doInvoke(context, hub, studiesOfHub, executable));
						}
					} catch (Exception e) {
						if(e instanceof RMIException){
							throw new RuntimeException(e);
						}
						else{
							throw new RuntimeException(new RMIException(e));
						}
					}
				}
			});
			t.setUncaughtExceptionHandler(uncaughtHandler);
			threads.add(t);
			t.start();
		}
		//if we have some studies local do it
		if(locals.size() > 0){
			results.put(
					DOTCOMHELPER.getSelfDeviceID()
					, executable.cloneFor(locals.toArray(new String[locals.size()])).run(context));
		}
		
		// Joining every thread before checking exceptions makes sure all failures and results are
		// in place.
		for(Thread t:threads){
			try {
				t.join();
			} catch (InterruptedException e) {
				HELPER.defaultCatch(e);
			}
		}
		// Only one exception is rethrown even if several hubs failed, and which one depends on
		// HashSet iteration order.
		if(!exceptions.isEmpty())
			throw exceptions.iterator().next();
		return results;
	}
	
	@SuppressWarnings("unchecked")
	static <T extends Serializable> Map<String, T> doInvoke(RMIContext context, String hub, String[] studiesOfHub, AbstractStudyExecutable<T> executable) throws ClassNotFoundException, SQLException, LocalException, IOException, RMIException {
		// The two params line up with makeCall's studies and executable arguments, so the hub runs
		// makeCall again for just its own studies.
		Object[] params = new Object[]{studiesOfHub, executable};
		return (Map<String, T>) RMISubstituteCore.invokeThere(context, hub, BatchStudyCaller.class, "makeCall", params, '/'+executable.getCallName());
	}
	
	/**
	 * Only add is synchronized, because worker threads only add and all reads happen after the
	 * joins.
	 */
	private static class LimitedConcurrentHashSet<T> extends HashSet<T>{
		private static final long serialVersionUID = 1L;
		@Override
		public synchronized boolean add(T t){
			return super.add(t);
		}
	}

}
