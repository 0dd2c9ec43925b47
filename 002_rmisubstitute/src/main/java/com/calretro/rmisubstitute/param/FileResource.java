/*
 * Describes a file or directory found on local disk in one of three ways: a repository resource, a
 * path under an environment directory or an absolute path. It travels as Base64 text of its
 * Java-serialized form and replaces the local copy through a temp directory. createTemp makes a
 * fresh hidden directory beside the target; once an entry named getFileName is placed there,
 * moveTempToPlace swaps it in with a backup, while doDelete removes the target. checkConsistency
 * matches local state against a proliferation mode, and an optional SourceDeviceResolver in
 * m_deviceResolver is serialized along with the resource.
 */
package com.calretro.rmisubstitute.param;

import com.calretro.rmisubstitute.RMISubstituteCore;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.proliferate.ProliferateFileResource;
import com.calretro.rmisubstitute.iface.RmiDotcomHelper;
import com.calretro.rmisubstitute.iface.RmiHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class FileResource implements Serializable {
	/**
	 * Resolved once at class load from RmiSubstituteStub and shared by all instances; being
	 * static, neither helper is part of the serialized form.
	 */
	protected static final RmiHelper HELPER = RmiSubstituteStub.getHelper();
	protected static final RmiDotcomHelper DOTCOMHELPER = RmiSubstituteStub.getDotcomHelper();
	private static final long serialVersionUID = 1L;

	/**
	 * Serializes the whole object graph, resolver included, and returns Base64 text that
	 * decodeResource reverses; an IOException, such as from a non-serializable resolver, is logged
	 * and rethrown unchecked.
	 */
	public static String encodeResource(FileResource fr) {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(fr);
			return HELPER.base64EncodeToString(baos.toByteArray());
		} catch (IOException exc) {
			HELPER.ERRORLOG("Failed serializing FileResource " + fr); 
			throw new RuntimeException(exc);
		} finally {
			try {
				baos.close();
			} catch (Throwable t) { ; }
		}
	}

	public static FileResource decodeResource(String encoded) {
		ByteArrayInputStream bais = null;
		try {
			bais = new ByteArrayInputStream(HELPER.parseBase64Binary(encoded));
			ObjectInputStream ois = new ObjectInputStream(bais);
			// The filter is set before readObject so it applies to every class in the stream.
			ois.setObjectInputFilter(RMISubstituteCore.CALL_FILTER);
			// Any failure, including a decoded object that is not a FileResource, is logged with
			// the input and rethrown as RuntimeException.
			return (FileResource)ois.readObject();
		} catch (Exception exc) {
			HELPER.ERRORLOG("Failed deserializing FileResource " + encoded);
			throw new RuntimeException(exc);
		} finally {
			try {
				bais.close();
			} catch (Throwable t) { ; }
		}
	}

	/**
	 * NORMAL requires the resource to exist locally and DELETE requires it to be absent; a null
	 * from getAbsolute counts as absent, and other modes always pass.
	 */
	protected void checkConsistency(ProliferateFileResource.ProliferateMode proMode) {
		File absolute = getAbsolute();
		if (absolute == null || !absolute.exists()) {
			if (proMode == ProliferateFileResource.ProliferateMode.NORMAL)
				throw new RuntimeException("Called normal prolifetation for " + this + " but it does not exist locally.");
		} else {
			if (proMode == ProliferateFileResource.ProliferateMode.DELETE)
				throw new RuntimeException("Called delete prolifetation for " + this + " but it does exist locally.");
		}
	}

	public void setSourceDeviceResolver(SourceDeviceResolver deviceResolver) {
		m_deviceResolver = deviceResolver;
	}
	
	/**
	 * Returns null when no resolver was set; otherwise any exception from the resolver propagates.
	 */
	public String getDeviceToward() throws Exception {
		return m_deviceResolver == null ? null : m_deviceResolver.getDeviceToward();
	}
	
	/**
	 * getAbsolute may return null, getFileName names both the temp entry and the destination, and
	 * getParent is the directory createTemp works in.
	 */
	public abstract File getAbsolute();
	public abstract String getFileName();
	protected abstract File getParent();

	@Override
	public String toString() {
		return getResourceID();
	}
	
	public abstract String getResourceID();
	
	private static void logError(String msg) {
		HELPER.ERRORLOG("ProliferateFileResource", msg);
	}
	
	/**
	 * Logs under the same tag as logError before throwing, so the message reaches the log even if
	 * the caller catches the exception.
	 */
	private static void throwError(String msg) {
		logError(msg);
		throw new RuntimeException(msg);
	}
	
	/**
	 * tempDir is expected to come from createTemp and hold an entry named getFileName; its parent
	 * is the destination directory. Returns 0 when the entry was moved into place and 1 when it
	 * was not, throws if the entry is missing, and removes tempDir in every case.
	 */
	public int moveTempToPlace(File tempDir) {
		File tmp = null;
		try {
			String fname = getFileName();
			File parent = tempDir.getParentFile();
			File dest = new File(parent, fname);
			File oldCopy = null;
			tmp = new File(tempDir, fname);
			if (!tmp.exists())
				throwError("The resource " + fname + " has not been extracted into the tmp directory " + tempDir.getAbsolutePath());
			
			// does the dest already exist?
			// if so, back it up
			// if not this name, try again with numbers appended
			if (dest.exists()) {
				// check to see if dest is later than tmp
				if (dest.lastModified() > tmp.lastModified()) {
					// A newer local copy wins and nothing moves: with dest modified at 2000 ms and
					// tmp at 1000 ms this returns 1.
					logError("The resource " + dest.getAbsolutePath() + " is newer than the one to be proliferated.");
					return 1;
				}
				// For fname "a.txt" the backup names tried are ".moved_a.txt0", ".moved_a.txt1"
				// and so on until one is free.
				int counter = 0;
				oldCopy = new File(parent, ".moved_" + fname + counter);
				while (oldCopy.exists()) {
					oldCopy = new File(parent, ".moved_" + fname + (++counter));
				}
				// The existing destination is renamed aside rather than deleted so it can be put
				// back if the next rename fails.
				if (!dest.renameTo(oldCopy)) {
					logError("Could not rename " + dest.getAbsolutePath() + " to " + oldCopy.getAbsolutePath());
					return 1;
				}
			}
			
			// then try to rename tmp to dest if this fails, then put the oldCopy back (if made)
			if (!tmp.renameTo(dest)) {
				// Puts the backup back under the destination name before reporting failure.
				if (oldCopy != null)
					oldCopy.renameTo(dest); 
				logError("Could not rename " + tmp.getAbsolutePath() + " to " + dest.getAbsolutePath());
				return 1;
			}
			
			// only if rename was successful, try to delete oldCopy
			if (oldCopy != null) {
				// The backup may be a directory, and File.delete fails on a non-empty directory,
				// so the helper removes it recursively.
				if (oldCopy.isDirectory())
					HELPER.removeDirectoryRecursively(oldCopy.getAbsolutePath());
				else
					oldCopy.delete();
			}
			return 0;
		} finally {
			// A plain delete succeeds only on an empty tempDir, as after a successful move;
			// otherwise any leftover contents are removed recursively.
			if (!tempDir.delete()) {
				HELPER.removeDirectoryRecursively(tempDir.getAbsolutePath());
			}
		}
	}

	/**
	 * Uses mkdir as the claim on a name, so an existing name is never reused: with .temp_0 and
	 * .temp_1 present it returns .temp_2. A mkdir failure for a name that does not exist throws.
	 */
	public File createTemp() {
		File parent = getParent();
		parent.mkdirs();
		int i = 0;
		// A resource whose own name starts with ".temp_" gets ".Temp_" temp names instead, so the
		// two names differ.
		String prefix = getFileName().startsWith(".temp_") ? ".Temp_" : ".temp_";
		File tmp = new File(parent, prefix + i);
		while (!tmp.mkdir()) {
			if (tmp.exists())
				tmp = new File(parent, prefix + (++i));
			else
				throwError("Failed to create temp directory " + tmp.getAbsolutePath());
		}
		return tmp;
	}
	
	/**
	 * Returns 0 when the target is gone, including when it never existed or getAbsolute is null,
	 * and 1 when removal failed.
	 */
	public int doDelete() {
		File toDel = getAbsolute();
		if (toDel != null && toDel.exists()) {
			if (toDel.isDirectory()) {
		  	if (!HELPER.removeDirectoryRecursively(toDel.getAbsolutePath())) {
		  		HELPER.ERRORLOG("ProliferateFileResource", "Could not delete directory " + toDel.getAbsolutePath());
		  		return 1;
		  	}
		  } else if (!toDel.delete()) {
		  	HELPER.ERRORLOG("ProliferateFileResource", "Could not delete file " + toDel.getAbsolutePath());
		  	return 1;
		  }
		}
		return 0;
	}
	
	/**
	 * The location is asked of HELPER on every call from the environment and resource name,
	 * optionally narrowed to m_relPath inside it.
	 */
	public static class RepositoryFileResource extends FileResource {
		private static final long serialVersionUID = 1L;
		private final String m_repoEnv;
		private final String m_resource;
		private final String m_relPath;
	
		public RepositoryFileResource(String repoEnv, String resource, SourceDeviceResolver deviceResolver) {
			this(repoEnv, resource, null, deviceResolver);
		}

		public RepositoryFileResource(String repoEnv, String resource) {
			this(repoEnv, resource, null, null);
		}
		
		public RepositoryFileResource(String repoEnv, String resource, String relPath) {
			this(repoEnv, resource, relPath, null);
		}
		
		public RepositoryFileResource(String repoEnv, String resource, String relPath, SourceDeviceResolver deviceResolver) {
			m_repoEnv = repoEnv;
			m_resource = resource;
			m_relPath = relPath;
			setSourceDeviceResolver(deviceResolver);
		}
		
		@Override
		public File getAbsolute() {
			String repoPath = HELPER.getRepositoryLocation(m_repoEnv, m_resource);
			if (repoPath == null)
				return null;
	    return m_relPath != null ? new File(repoPath, m_relPath) : new File(repoPath);
		}

		@Override
		public File getParent() {
			// Builds the path from createRepositoryLocation, unlike getAbsolute, and returns the
			// directory holding the resource, or holding the m_relPath entry when one is set.
			File parentFile = new File(HELPER.createRepositoryLocation(m_repoEnv, m_resource, false));
			if (m_relPath != null)
				parentFile = new File(parentFile, m_relPath);
			return parentFile.getParentFile();
		}

		@Override
		public int doDelete() {
			// Without a relative path the whole resource is removed through the helper and its
			// code passed through; with one, only that entry is deleted on disk.
			if (m_relPath == null) {
				int ret = HELPER.removeRepositoryResource(m_repoEnv, m_resource);
				if (ret != 0)
					HELPER.ERRORLOG("ProliferateFileResource", "Could not delete resource [" + m_repoEnv+ "]/" + m_resource);
				return ret;
			}
			return super.doDelete();
		}

		@Override
		public String getFileName() {
			// For m_relPath "sub/a.txt" the name is "a.txt".
			return m_relPath == null ? m_resource : new File(m_relPath).getName();
		}

		@Override
		public String getResourceID() {
			// Also serves as toString; relPath and resolver appear only when set.
			return "RepositoryFileResource( [" + m_repoEnv + "], \"" + m_resource + "\"" +
							(m_relPath == null ? "" : ", \"" + m_relPath + "\"") +
							(m_deviceResolver == null ? "" : ", " + m_deviceResolver) + " )";
		}
	}
	
	public static class EnvRelativeFileResource extends FileResource {
		private static final long serialVersionUID = 1L;
		private final String m_envName;
		private final String m_relPath;
	
		public EnvRelativeFileResource(String envName, String relPath) {
			m_envName = envName;
			m_relPath = relPath;
		}
		
		public EnvRelativeFileResource(String envName, String relPath, SourceDeviceResolver deviceResolver) {
			this(envName, relPath);
			setSourceDeviceResolver(deviceResolver);
		}

		@Override
		public File getAbsolute() {
			// Resolved against the environment directory at each call, so a change in that value
			// moves the resource.
			return new File(HELPER.getEnv(m_envName), m_relPath);
		}

		@Override
		public File getParent() {
			return getAbsolute().getParentFile();
		}

		@Override
		public String getFileName() {
			return getAbsolute().getName();
		}

		@Override
		public String getResourceID() {
			return "EnvRelativeFileResource( [" + m_envName + "], \"" + m_relPath + "\"" +
							(m_deviceResolver == null ? "" : ", " + m_deviceResolver) + " )";
		}
	}
	
	/**
	 * Name and parent come straight from the fixed path.
	 */
	public static class AbsoluteFileResource extends FileResource {
		private static final long serialVersionUID = 1L;
		private final String m_absPath;
	
		public AbsoluteFileResource(String absPath) {
			m_absPath = absPath;
		}
		
		public AbsoluteFileResource(String absPath, SourceDeviceResolver deviceResolver) {
			this(absPath);
			setSourceDeviceResolver(deviceResolver);
		}

		@Override
		public File getAbsolute() {
			return new File(m_absPath);
		}

		@Override
		public File getParent() {
			return getAbsolute().getParentFile();
		}

		@Override
		public String getFileName() {
			return getAbsolute().getName();
		}

		@Override
		public String getResourceID() {
			return "AbsoluteFileResource( \"" + m_absPath + "\"" +
							(m_deviceResolver == null ? "" : ", " + m_deviceResolver) + " )";
		}
	}
	
	
	/**
	 * Extends Serializable so a resolver travels inside encodeResource's output.
	 */
	public interface SourceDeviceResolver extends Serializable {
		public String getDeviceToward() throws Exception;
	}
	
	public static class DeviceIdResolver implements SourceDeviceResolver {
		private static final long serialVersionUID = 1L;
		private final String m_deviceId;
		
		public DeviceIdResolver(String deviceId) {
			m_deviceId = deviceId;
		}
		
		@Override
		public String getDeviceToward() throws Exception {
			// Only the device id is stored; the server name is looked up on each call.
			return DOTCOMHELPER.getServerNameTowards(m_deviceId);
		}
		
		@Override
		public String toString() {
			return "DeviceIdResolver(\"" + m_deviceId + "\")";
		}
	}
	
	/**
	 * Serialized with the resource; null means no source device.
	 */
	protected SourceDeviceResolver m_deviceResolver = null;
}
