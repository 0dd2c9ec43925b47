package com.calretro.rmisubstitute.call.datacollector;

import com.calretro.rmisubstitute.LocalException;
import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMILoopException;
import com.calretro.rmisubstitute.RMISubstituteCore;
import com.calretro.rmisubstitute.RmiPeerType;
import com.calretro.rmisubstitute.call.AbstractSimpleCall;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class for collecting data from participating server hubs.
 * By default it uses P = parents, B = backup target and C = children as endpoints to call. Given call can also be run on a single node only.
 * @param <T> Return type of each individual server hub data, the enclosing map will always have device IDs as their keys.
 */
public abstract class AbstractDataCollector<T extends Serializable> extends AbstractSimpleCall<HashMap<String, T>> implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    protected final static String CALLPREFIX = "DataCollector.";
    
    private String m_singlePeerId = null;
    
    /**
     * Specifies what device types, server hubs, that this data collection should reach out to.
     * P = parent hub, C = children hubs, B = backup-target hubs. 
     * @return Returns a set of enum {@link com.calretro.rmisubstitute.RmiPeerType} indicating which peers it should collect data from.
     */
    public Set<RmiPeerType> getDevTypesToCall()
    {
        // Subclasses override this to limit which neighbour types are contacted. The default
        // reaches parent, children and backup target.
        return RmiPeerType.PCB;
    }
    
    private HashMap<String, T> runSinglePeer( RMIContext context ) throws Exception
    {
        String selfId = DOTCOMHELPER.getSelfDeviceID();
        if ( selfId.equals( m_singlePeerId ))
        {
            HashMap<String, T> res = new HashMap<String,T>();
            res.put( selfId, runSingle( context ));
            return res;
        }
        
        String host = DOTCOMHELPER.getServerNameTowards( m_singlePeerId );
        if ( host == null )
        {
            // The log is written before throwing so the failed route lookup is recorded on this
            // node too.
            HELPER.ERRORLOG( "Error: DotcomConfig.getConfig().getServerNameTowards( deviceId ); returns null" );
            throw new LocalException( "No route to the device " + m_singlePeerId );
        }
        
        return RMISubstituteCore.invokeThere( context, host, this );
    }
    
    /**
     * Request data collection to run at the specified server node. Will run only on given node and present the result in the returned structure.
     * @param singlePeerId Device ID of server node to run on.
     * @return Returns response of {@link #runSingle(RMIContext)} at specified node.
     */
    public HashMap<String, T> run( RMIContext context, String singlePeerId ) throws Exception
    {
        // The target ID is stored on the instance so it travels with the serialized call. Each
        // receiving node then also takes the single-peer path and routes one hop further, until
        // the node whose ID matches runs it.
        m_singlePeerId = singlePeerId;
        return runSinglePeer( context );
    }
    
    /**
     * Collects the data of this peer, ie server hub. 
     * @return Returns instance of type T, this instance is presented in a HashMap with the device id as the key
     * @throws Exception
     */
    protected abstract T runSingle( RMIContext context ) throws Exception;
    
    @Override
    public HashMap<String, T> run( RMIContext context ) throws Exception
    {
        // A non-null ID on a receiving node means this call came from the single-peer request.
        // Fanning out to parents, children and backup from here would collect data from nodes that
        // were not asked for.
        if ( m_singlePeerId != null )
        {
            return runSinglePeer( context );
        }
        
        // Call upwards and downwards
        String callerId = context.getCallerDevice();
        Set<RemoteThread> threadList = new HashSet<RemoteThread>();
        Set<RmiPeerType> dst = getDevTypesToCall();
        
        // += Parent
        String parentID = getParent();
        // The caller is excluded so collected data is not sent back the way it came, which would
        // bounce the call between two nodes.
        if (( parentID != null ) && !parentID.equals( callerId ) && dst.contains( RmiPeerType.PARENT ))
        {
        	RemoteTask remoteTask = new RemoteTask( context, this, parentID );
            RemoteThread thread = new RemoteThread( remoteTask );
        	thread.run();
        	threadList.add( thread );	
        }
        
        // += Children
        if ( dst.contains( RmiPeerType.CHILD ) || ( dst.contains( RmiPeerType.HUB ) && amIDBOnly() ))
        {
            String[] children = getChildren();
            if ( children != null )
            {
	        for ( String deviceID : children )
	        {
	            // beware of infinite up-stream loop when parent 
	            // sends data to child then child sends it back up.
	            if ( !deviceID.equals( callerId ))
	            {
	            	RemoteTask remoteTask = new RemoteTask( context, this, deviceID );
	                RemoteThread thread = new RemoteThread( remoteTask );
	                thread.run();
	            	threadList.add( thread );
	            }
	        }
            }
        }
                
        // Backup-server
        if ( dst.contains( RmiPeerType.BACKUP_TARGET ))
        {
	        String backupID = getBackupTarget();
	        // The backup target is skipped when it is the caller, for the same reason as the
	        // parent and children.
	        if (( backupID != null ) && !backupID.equals( callerId ))
	        {
	        	RemoteTask remoteTask = new RemoteTask( context, this, backupID );
	            RemoteThread thread = new RemoteThread( remoteTask );
	            thread.run();
	            threadList.add( thread );
	        }
        }
        
        HashMap<String, T> map = new HashMap<>();
        try
		{
			if ( !skipThisServer() )
			{
				// This node's own result is keyed by its device ID. A subclass can leave it out
				// through skipThisServer().
				map.put( getSelfId(), runSingle( context ));
			}
		}
        catch (Exception e)
		{
			// The error is logged and rethrown, so one failure on this node fails the whole
			// collection.
			HELPER.ERRORLOG("AbstractDataCollector error: " + e.getMessage() );
			throw e;
		}
        
        // join all remote results
        for ( RemoteThread thread : threadList )
        {
            if ( thread.isAlive() )
            {
                thread.join();
            }
            
            // A null result means the remote call failed. Its stored exception is rethrown, which
            // aborts the collection at the first failed peer in set iteration order.
            if ( thread.m_task.m_result != null )
            {
                for ( String key : thread.m_task.m_result.keySet() )
                {
                    // One device ID arriving twice means the same node was reached by two paths.
                    // This points to a loop in the hierarchy and is reported as RMILoopException,
                    // not merged.
                    T prev = map.put( key, thread.m_task.m_result.get( key ));
                    if ( prev != null )
                    {
                        throw new RMILoopException( context, key, "Duplicate id detected: "+ key );
                    }
                }
            }
            else
            {
                throw thread.m_task.m_exception;
            }
        }
        
        // Do post job on summarized data
        return doPostJob( map );
    }    
    
    /**
     * Finds the parent of this peer, node to send to (en route to TOS).
     * @return Returns parent ID, or NULL for when this is the TOS.
     * @throws Exception
     */
    protected String getParent() throws Exception
    {
    	return DOTCOMHELPER.getParentDeviceID();
    }
    
    /**
     * Whether this peer is a DB-only hub.
     * @throws Exception
     */
    protected boolean amIDBOnly() throws Exception
    {
    	return DOTCOMHELPER.isSelfDbOnly();
    }
    
    /**
     * Finds a peers backup-target (if exists or null)
     * @return Returns device-id on success or null if server is not in backup-mode.
     * @throws Exception
     */
    protected String getBackupTarget() throws Exception
    {
    	return DOTCOMHELPER.selfBackupTarget();
    }
    
    /**
     * List of ids to children, can return null.
     * @return Returns list of ids, or null.
     * @throws Exception
     */
    protected String[] getChildren() throws Exception
    {
    	return DOTCOMHELPER.selfChildren();
    }
    
    protected String getSelfId() throws Exception
    {
		return DOTCOMHELPER.getSelfDeviceID();
    }
    
    /**
     * Hook point for post job processing of data.
     * @return Returns post processed data.
     */
    protected HashMap<String, T> doPostJob( HashMap<String, T> peerData )
    {
        return peerData;
    }

    protected boolean skipThisServer()
    {
    	return false;
    }

    /**
     * Remote task, call runnable encapsulation/wrapper. 
     */
    private class RemoteTask implements Runnable
    {
        /**
         * After run(), exactly one of the result and the exception is set, unless the remote call
         * returns null.
         */
        HashMap<String, T> m_result;
        Exception m_exception;
        private final RMIContext m_context;
        private final AbstractDataCollector<T> m_adc;
        final String m_deviceId;
        
        RemoteTask( RMIContext context, AbstractDataCollector<T> adc, String deviceId )
        {
            m_context = context;
            m_adc =  adc;
            m_deviceId = deviceId;
        }
        
        @Override
        public void run()
        {
            try
            {
                // Any failure is kept rather than thrown so the collecting thread can rethrow it
                // while joining results.
                m_result = RMISubstituteCore.invokeThere( m_context, m_deviceId, m_adc );
            }
            catch ( Exception e )
            {
                m_exception = e;
            }
        }
    }
    
    /**
     * Remote thread, call Thread encapsulation/wrapper. 
     */
    private class RemoteThread extends Thread
    {
        final RemoteTask m_task;
        
        RemoteThread( RemoteTask task )
        {
            super( task );
            m_task = task;
        }
    }
}
