/*
 * Supplies this server's place in the hierarchy from DOTCOMHELPER: its ID, parent, children,
 * backup target and DB-only flag. The per-server result itself is just an empty string. Each
 * database-backed getter turns an SQLException into a null return after reporting it, so a failed
 * read looks like an absent value to the caller. Any other exception still propagates.
 */
package com.calretro.rmisubstitute.call.datacollector;

import com.calretro.rmisubstitute.RMIContext;

import java.sql.SQLException;

/**
 * This is a collector that is invoked before initial data is available, and thus for determining hierarchy and hub relationships.
 */
public class PreValidateCollector extends AbstractDataCollector<String>
{
    private static final long serialVersionUID = 1L;
    
    public final static String CALLNAME = CALLPREFIX + "PreValidate";
    
    @Override
    protected String runSingle( RMIContext context ) throws Exception
    {
        return "";
    }
    
    @Override
    protected String getParent() throws Exception
    {
        String res = null;
        try {
            res = DOTCOMHELPER.getParentIDFromDB();
        }
        catch ( SQLException e ) {
            HELPER.defaultCatch( e );
        }
        return res;
    }
    
    @Override
    protected boolean amIDBOnly() throws Exception
    {
    	return DOTCOMHELPER.amIDBOnly();
    }
    
    @Override
    protected String getBackupTarget() throws Exception
    {
    	String result = null;
    	try
		{
			result = DOTCOMHELPER.getBackupTargetFromDB();
		}
    	catch (SQLException e)
		{
    		HELPER.defaultCatch(e);
		}
    	return result;
    }
    
    @Override
    protected String[] getChildren() throws Exception
    {
    	String[] result = null;
		try
		{
			result = DOTCOMHELPER.getChildrenFromDB();
		}
		catch (SQLException e)
		{
			// Unlike getParent and getBackupTarget, a failure here is written to the error log
			// with the exception text instead of going through defaultCatch.
			HELPER.ERRORLOG("PreValidateCollector.getChildren", "EXCEPTION: " + HELPER.toString(e) );
    	}
		return result;
    }
    
    @Override
    protected String getSelfId() throws Exception
    {
    	return DOTCOMHELPER.readSelfID();
    }
    
    @Override
    public String getCallName() { return PreValidateCollector.CALLNAME; }
}
