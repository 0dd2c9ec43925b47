/*
 * Declares what a device needs to know about its neighbours: its own ID, its parent, children and
 * backup target, DB-only flags, routes and server names toward other devices, and service URLs.
 * The FromDB variants surface SQLException, while the others declare LocalException or Exception.
 */
package com.calretro.rmisubstitute.iface;

import com.calretro.rmisubstitute.LocalException;

import java.net.URL;
import java.sql.SQLException;
import java.util.Properties;

public interface RmiDotcomHelper {
	/**
	 * Returns the peer's details as Properties and may throw any Throwable, so callers have to
	 * catch Throwable rather than Exception.
	 */
	public Properties checkPeer(String deviceAddress, String deviceID) throws Throwable;
	
	public String getSelfDeviceID();

	public String getParentDeviceID() throws LocalException;

	public boolean isSelfDbOnly();

	public boolean isParentDbOnly();

	public String getDeviceTowardOwner(String ownerDeviceID);

	public String getServerNameTowards(String targetDevice) throws Exception;

	public String selfBackupTarget() throws Exception;

	public String[] selfChildren() throws Exception;

	public URL getUrl(String dest, String service) throws LocalException;

	/**
	 * Reads the parent server ID for the current instance from the database.
	 *
	 * @return Parent server ID.
	 */
	public String getParentIDFromDB()  throws SQLException;

	public boolean amIDBOnly();

	public String getBackupTargetFromDB()  throws SQLException;

	public String[] getChildrenFromDB()  throws SQLException;
	
	public String readSelfID();
	
	public boolean isSelfObjectless();

	public boolean isSameDeviceVersion(String deviceID) throws Exception;
}
