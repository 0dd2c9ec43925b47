/*
 * Hands a temporary file to the phonebook to be stored under a study, after first asking
 * DOTCOMHELPER which device leads toward that study. The constructor records the file together
 * with the local device ID. run then either throws a redirect naming another device or returns the
 * fingerprint that putDicomFile produces.
 */
package com.calretro.rmisubstitute.call;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RedirectCallException;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.param.FileResource;
import com.calretro.rmisubstitute.param.RmiObjectFingerprint;

public class PutDicomFileCall extends AbstractSingleCall<RmiObjectFingerprint>
{
    private static final long serialVersionUID = 1L;
    
    public final static String CALLNAME = CALLPREFIX + "PutDicomFile";
    
    private final String m_study;
    
    public PutDicomFileCall( String study, String tmpFileName )
    {
        m_study = study;
        
        // The self device ID is read when the call is constructed, so the resource is tied to the
        // device that built the call, not to whichever device later runs it.
        m_tmpFile = new FileResource.AbsoluteFileResource( tmpFileName, new FileResource.DeviceIdResolver( DOTCOMHELPER.getSelfDeviceID() ));
    }
    
    private final FileResource m_tmpFile;
    
    @Override
    public RmiObjectFingerprint run( RMIContext context ) throws Exception
    {
        String dev = DOTCOMHELPER.getDeviceTowardOwner( m_study );
        
        // A non-null device from getDeviceTowardOwner stops the call here with a
        // RedirectCallException that names it. Only a null result lets the file reach
        // putDicomFile.
        if ( dev != null )
            throw new RedirectCallException( dev );
        
        return RmiSubstituteStub.getPhonebook().putDicomFile( context, m_tmpFile, m_study );
    }

    @Override
    public String getCallName() { return PutDicomFileCall.CALLNAME; }
}
