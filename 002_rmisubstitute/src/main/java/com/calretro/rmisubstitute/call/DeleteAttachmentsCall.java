package com.calretro.rmisubstitute.call;

import com.calretro.rmisubstitute.LocalException;
import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMISubstituteCore;
import com.calretro.rmisubstitute.RmiSubstituteStub;

import java.util.Collection;

public class DeleteAttachmentsCall extends AbstractSingleCall<Boolean>
{
    private static final long serialVersionUID = 1L;
    
    /**
     * This name is the key used to look up the call's version on a remote node. It must not
     * collide with another call's name.
     */
    public static final String CALLNAME = CALLPREFIX + "DeleteAttachmentsCall";
    
    String order; 
    String device;
    Collection<String> attachments;
    
    /**
     * @param order ID of the order whose attachments should be deleted.
     * @param device ID of the device that should handle the delete; if it is not this device, the call is forwarded towards it.
     * @param attachments File names of the attachments to delete.
     */
    public DeleteAttachmentsCall( String order, String device, Collection<String> attachments )
    {
        this.order = order;
        this.device = device;
        this.attachments = attachments;
    }
    
    @Override
    public Boolean run( RMIContext context ) throws Exception
    {
		// The check runs again on each node that receives this call, so the delete runs only on
		// the node whose own ID equals the device ID. Every other node passes the call one hop
		// closer.
		if ( DOTCOMHELPER.getSelfDeviceID().equals( device ))
		{
			return RmiSubstituteStub.getPhonebook().deleteAttachments( context, order, attachments );
		}
		
		String sn = DOTCOMHELPER.getServerNameTowards( device );
		// A null route means the device is not reachable from this node's position in the
		// hierarchy. The call fails here and is not sent on.
		if ( sn == null )
			throw new LocalException( "Target device "+ device +" could not be found in hierarchy" );
		
		// The same call object is sent on with its order, device and attachment fields, so the
		// next node repeats this routing.
		return RMISubstituteCore.invokeThere( context, sn, this );
    }

    @Override
    public String getCallName() { return DeleteAttachmentsCall.CALLNAME; }
}
