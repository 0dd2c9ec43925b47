package com.calretro.rmisubstitute.call;

import com.calretro.rmisubstitute.LocalException;
import com.calretro.rmisubstitute.RMIContext;

import java.io.Serializable;

public abstract class AbstractSimpleCall<T extends Serializable> extends RmiSubstituteCall<T>
{
    public abstract T run( RMIContext context ) throws Exception;
    
    /**
     * Is called if a required api/call is missing on a participating server hub.
     * @return Returns a replacement/dummy object of specified return type. If one is not implemented an exception is thrown.
     * @throws LocalException When called without any implementation for this method.
     */
    public T handleMissingCall( RMIContext context, String argInst ) throws LocalException
    {
        throw new LocalException( "handleMissingCall not implemented" );
    }
    
    public T callDowngraded( RMIContext context, String argInst )
    {
        throw new RuntimeException( "the Call "+ getCallName()+" needs to implements callDowngraded." );
    }
    
    private static final long serialVersionUID = 1L;
}
