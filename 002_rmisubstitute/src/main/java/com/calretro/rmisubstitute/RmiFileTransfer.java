package com.calretro.rmisubstitute;

import com.calretro.rmisubstitute.iface.RmiHelper;
import com.calretro.rmisubstitute.param.FileResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * RmiFileTransfer transfers file resources between devices as zip streams.
 */
public class RmiFileTransfer {

	private static final String DEFLATED = "Deflated";
	static final String RESOURCE_STATUS_HEADER = "RMI_RESOURCE_STATUS";
	static final String RESOURCE_NOT_FOUND = "NOT_FOUND";
	protected static final RmiHelper HELPER=RmiSubstituteStub.getHelper();
	private static final int PROXYBUFFERLENGTH = 10240;
	
	/**
	 * Reads the whole file once only to compute the CRC that STORED entries need before their data
	 * is written.
	 */
	static long crc(File f) throws FileNotFoundException,IOException {
		byte[] buf = new byte[2048];

		InputStream is = null;
		CRC32 checksum = new CRC32();

		try {
			is = new FileInputStream(f);
			int n = 0;
			while ((n = is.read(buf)) > 0) {
				checksum.update(buf, 0, n);
			}
		} finally {
			// If opening fails, is is null; the resulting NullPointerException is swallowed, so
			// the FileNotFoundException propagates.
			try { is.close(); } catch (Throwable t) { }
		}
		return checksum.getValue();
	}

	/*
	 * Note: all timestamps are at 'default' (java) resolution meaning ms Linux files systems use s(seconds) (see
	 * 'stat <file>')
	 */
	/**
	 * Pack a file-system entry into an open ZipOutputStream (possibly recursively by directory).
	 * 
	 * @param fileSE
	 *            file system entry (file or directory) that is to be processed
	 * @param packer
	 *            an open ZipOutputStream
	 */
	public static void pack(File fileSE, ZipOutputStream packer, Method compressionMethod) throws IOException {
		pack(fileSE, packer, compressionMethod, "");
	}

	private static void pack(File fileSE, ZipOutputStream packer, Method compressionMethod, String prefix) throws IOException {
		// Missing entries are skipped without error.
		if (fileSE == null || !fileSE.exists()) {
			return;
		}

		String name = fileSE.getName();

		// Zip names always use '/': prefix "a" and name "b.txt" give "a/b.txt".
		if (prefix != null && prefix.length() > 0)
			name = prefix + "/" + name;

		byte[] buf = new byte[2048];
		InputStream is = null;
		ZipEntry compressedEntry;
		long timestamp = fileSE.lastModified();

		if (fileSE.isDirectory()) {
			// The trailing '/' is what marks the entry as a directory to ZipEntry.isDirectory on
			// the receiving side.
			compressedEntry = new ZipEntry(name + '/');
			compressedEntry.setTime(timestamp);
			// The directory entry is written before its children, so unpack can create parents
			// before their files.
			packer.putNextEntry(compressedEntry);

			File[] files = fileSE.listFiles();

			for (File f : files) {
				pack(f, packer, compressionMethod, name);
			}
		} else {
			try {
				is = new FileInputStream(fileSE);
				compressedEntry = new ZipEntry(name.toString());

				// dress-up to meet our needs
				compressedEntry.setTime(timestamp);
				compressedEntry.setMethod(compressionMethod.method); // override the default of deflated
				if (compressionMethod == Method.STORED) {
					/*
					 * If compression method is STORED, these two must be set, and these are available without reading
					 * the entry here.
					 */
					compressedEntry.setCrc(crc(fileSE));
					compressedEntry.setSize(fileSE.length());
					compressedEntry.setCompressedSize(-1l); /* See ZipOutputStream#checkRawEntry */
				}

				// write dressed entry
				packer.putNextEntry(compressedEntry);
				int n = 0;
				// The entry is finished by the next putNextEntry or by closing the stream.
				while ((n = is.read(buf)) > 0) {
					packer.write(buf, 0, n);
				}
			} finally {
				try { is.close(); } catch (Throwable t) { }
			}
		}
	}

	/**
	 * Unpack a ZipInputStream into the fs, each type (file,directory) type is treated differently. Entries that
	 * would resolve outside the destination directory are rejected with an IOException. Timestamps are set for the
	 * destination files.
	 * 
	 * @param destDir
	 * @param unpacker
	 *            A ZipInputStream containing each file entry we plan to unpack.
	 */
	private static void unpack(File destDir, ZipInputStream unpacker) throws IOException {
		File unpackedEntry = null;
		FileOutputStream fos = null;
		byte[] buff = new byte[2048];
		int n;
		ZipEntry zipEntry;

		/* canonical destination path; new File(null, "") resolves to the working directory like new File(null, name) */
		String destPath = new File(destDir, "").getCanonicalPath() + File.separator;

		/* use a stack for directory entry time-stamp handling */
		Deque<DirEntry> recentDirectoryEntries = new LinkedList<DirEntry>();

		while (null != (zipEntry = unpacker.getNextEntry())) {
			unpackedEntry = new File(destDir, zipEntry.getName());
			// The canonical form resolves ".." and symbolic links. The trailing separator in
			// destPath keeps a sibling such as "dest2" from matching "dest".
			if (!unpackedEntry.getCanonicalPath().startsWith(destPath)) {
				throw new IOException("Zip entry outside of the destination directory: " + zipEntry.getName());
			}

			if (zipEntry.isDirectory()) {
				unpackedEntry.mkdirs();
				// Directory times are deferred; creating files inside would otherwise overwrite
				// them.
				recentDirectoryEntries.push(new DirEntry(unpackedEntry, zipEntry.getTime()));
			} else {
				// Create a new File and copy over the bytes
				fos = null;
				try {
					// The parent directory must already exist, which holds for streams from pack
					// because directory entries come first.
					fos = new FileOutputStream(unpackedEntry);

					// read returns -1 at the end of the current entry, not the whole stream.
					while ((n = unpacker.read(buff)) > 0) {
						fos.write(buff, 0, n);
					}
				} finally {

					try { fos.close(); } catch (Throwable t) { }
				}
				// Set only after the stream is closed, so the final write cannot change it.
				unpackedEntry.setLastModified(zipEntry.getTime());
			}
		}

		/*
		 * We are setting directory entry timestamps last, Otherwise, the timestamp updates with each 'follow on'
		 * operation
		 */
		for (DirEntry e : recentDirectoryEntries) {
			// Deque iteration goes from the last pushed entry, so nested directories are stamped
			// before their parents.
			e.file.setLastModified(e.fileTime);
		}
	}

	static void pack(File dirSE, File destinationFile, Method compressionMethod) throws FileNotFoundException, IOException {
		ZipOutputStream zos=null;
		try {
			zos=new ZipOutputStream(new FileOutputStream(destinationFile));
			pack(dirSE, zos, compressionMethod);
		} finally {
			// Closing writes the zip central directory; an unclosed archive cannot be read back.
			try { zos.close(); } catch (Throwable t) { }
		}
	}

	static void unpack(File destDir, File zipFile) throws FileNotFoundException, IOException {
		ZipInputStream is=null;
		try {
			is=new ZipInputStream(new FileInputStream(zipFile));
			unpack(destDir, is);
		} finally {
			try { is.close(); }catch(Throwable t) { }
		}
	}

	public static void main(String[] argv) throws Exception {
		System.out.println("fetching FileTransferTestDir");
		FileResource.DeviceIdResolver dRes=new FileResource.DeviceIdResolver("test-device.example");
		fetchResource(new FileResource.EnvRelativeFileResource("TMP","FileTransferTestDir",dRes), true);
		
		System.out.println("fetching FileTransferTestFile1 to /home/medsrv/tmp/rftTemp");
		fetchResource(new FileResource.EnvRelativeFileResource("TMP","FileTransferTestFile1.txt",dRes), true, new File("/home/medsrv/tmp/rftTemp"));
		
		System.out.println("fetching FileTransferTestFile2");
		fetchResource(new FileResource.EnvRelativeFileResource("TMP","FileTransferTestFile2.bin",dRes), true);

		try {
			System.out.println("fetching FileTransferTestFile3");
			fetchResource(new FileResource.EnvRelativeFileResource("TMP","FileTransferTestFile3.bin",dRes), true);
		} catch (Throwable th) {
			th.printStackTrace();
		}
		try {
			System.out.println("fetching FileTransferTestFile2 to /root");
			fetchResource(new FileResource.EnvRelativeFileResource("TMP","FileTransferTestFile2.bin",dRes), true, new File("/root"));
		} catch (Throwable th) {
			th.printStackTrace();
		}
		try {
			System.out.println("fetching FileTransferTestFile2 to /root/newDir");
			fetchResource(new FileResource.EnvRelativeFileResource("TMP","FileTransferTestFile2.bin",dRes), true, new File("/root/newDir"));
		} catch (Throwable th) {
			th.printStackTrace();
		}
		try {
			System.out.println("fetching FileTransferTestFile2 to /home/medsrv/.ssh/authorized_keys");
			fetchResource(new FileResource.EnvRelativeFileResource("TMP","FileTransferTestFile2.bin",dRes), true, new File("/home/medsrv/.ssh/authorized_keys"));
		} catch (Throwable th) {
			th.printStackTrace();
		}
		System.out.println("done");
	}

	// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< fetch resource

	/**
	 * Get a remote resource from the context's peer into the File system, overwriting any existing elements. Uses
	 * {@link FileResource#moveTempToPlace}.
	 * 
	 * @param context
	 *            provides the peer device the resource is fetched from
	 * @param resource
	 *            describes the resource to be received
	 * @param allowCompress
	 *            if true, the transfer may be deflated
	 */
	public static void fetchResource(RMIContext context, FileResource resource, boolean allowCompress) throws LocalException, IOException {
		// The peer is the device just below this one in the context's chain.
		fetchResource(resource,context.getPeer(),allowCompress);
	}

	public static void fetchResource(FileResource resource, boolean allowCompress) throws Exception {
		fetchResource(resource, allowCompress, null);
	}
	
	public static void fetchResource(FileResource resource, boolean allowCompress, File targetLocation) throws Exception {
		// A null device means the resource is local, so there is nothing to fetch.
		if (resource.getDeviceToward() == null) { 
			throw new LocalException("Called for local resource or with a FileResource with no device resolver");
		}
		fetchResource(resource, resource.getDeviceToward(), allowCompress, targetLocation);
	}

	public static void fetchResource(final FileResource resource, String sourceDeviceId, final boolean allowCompress) throws LocalException, IOException {
		fetchResource(resource, sourceDeviceId, allowCompress, null);
	}
	
	public static void fetchResource(final FileResource resource, String sourceDeviceId, final boolean allowCompress, final File targetLocation) throws LocalException, IOException {
		// The target is checked or created before any remote call, so a bad location fails without
		// a transfer.
		if (targetLocation != null) {
			if (targetLocation.exists()) {
				if (!targetLocation.isDirectory()) {
					throw new IOException("Failed to use temp directory " + targetLocation.getAbsolutePath()
							+ ", it is a file.");
				}
				if (!targetLocation.canWrite()) {
					throw new IOException("Failed to use temp directory " + targetLocation.getAbsolutePath()
							+ ", it is not writable.");
				}
			} else {
				if (!targetLocation.mkdirs()) {
					throw new IOException("Failed to create temp directory " + targetLocation.getAbsolutePath());
				}
			}
		}

		Properties props = new Properties();
		// The value is "true" or "false"; sendResource deflates only when its request header under
		// this name is exactly "true".
		props.setProperty(DEFLATED, "" + allowCompress);
		
	    // A fresh context: no session info, and a chain holding only this device.
	    RMISubstituteCore.fetchResource(new RMIContext(null),  sourceDeviceId, resource, new RMISubstituteCore.StreamConsumer() {
			@Override
			public void consume(InputStream inputStream) throws IOException {
				// With no target, the data is unpacked into a temp location and then moved into
				// place. With a target, it stays where it was unpacked.
				File destination=(targetLocation == null) ? resource.createTemp() : targetLocation;
				ZipInputStream zis = null;

				try {
					zis = new ZipInputStream(inputStream);
					RmiFileTransfer.unpack(destination, zis);
					if (targetLocation == null) {
						resource.moveTempToPlace(destination);
					}
				} finally {
					try { zis.close(); } catch (Throwable t) { }
				}
			}

			@Override
			public boolean accept(HttpURLConnection httpUrlConnection) throws IOException {
				boolean retVal = true;
				String resourceStatus = httpUrlConnection.getHeaderField(RESOURCE_STATUS_HEADER);
				// Rejects only an explicit NOT_FOUND status; a missing header is accepted.
				if (RESOURCE_NOT_FOUND.equals(resourceStatus)) {
					retVal = false;
				}
				return retVal;
			}
	    }, props, null);
	}

	// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< helpers

	public static enum Method {
		/**
		 * Each value carries the matching ZipEntry method constant.
		 */
		DEFLATED(ZipEntry.DEFLATED), STORED(ZipEntry.STORED);
		int method;

		Method(int method) {
			this.method = method;
		}
	}

	/**
	 * Pairs a directory with its zip time so the timestamp can be applied after all entries are
	 * written.
	 */
	static class DirEntry {
		File file;
		long fileTime;

		DirEntry(File file, long fileTime) {
			this.file = file;
			this.fileTime = fileTime;
		}
	}

	/**
	 * Send a resource to the response: proxied from the device toward the resource, or packed from the local file
	 * system. A missing local resource is reported in the resource status header.
	 */
	static void sendResource(RMIContext context, FileResource fileResource, HttpServletRequest servReq, final HttpServletResponse servRes)
			throws Exception {
		boolean allowDeflated=("true".equals(servReq.getHeader(DEFLATED)));
		String peerId=fileResource.getDeviceToward();

		final ServletOutputStream outputStream=servRes.getOutputStream();
		
		// A non-null device means the resource lies further along. Its zip stream is copied
		// through unchanged, not unpacked here.
		if (peerId!=null) {
			/* Transfer File */
			Properties properties=new Properties();
			properties.setProperty(RmiFileTransfer.DEFLATED, ""+allowDeflated);
			
			try {
				RMISubstituteCore.fetchResource(context,  peerId, fileResource,new RMISubstituteCore.StreamConsumer() {

					@Override
					public void consume(InputStream is) throws IOException {
						int n;
						byte[] buf=new byte[PROXYBUFFERLENGTH];
						while((n=is.read(buf))>0) {
							outputStream.write(buf,0,n);
						}
					}

					@Override
					public boolean accept(HttpURLConnection httpUrlConnection) throws IOException {
				        boolean retVal=true;
				        String resourceStatus=httpUrlConnection.getHeaderField(RmiFileTransfer.RESOURCE_STATUS_HEADER);
				        if (RmiFileTransfer.RESOURCE_NOT_FOUND.equals(resourceStatus)) {
				            retVal=false;
				        }
				        return retVal;
					}}, properties, servRes);
			} catch(FileNotFoundException fnf) {
				/* Resource not found; nothing is sent */
			}
		} else {
			/* Local File Transfer */
			File fileRes = fileResource.getAbsolute();

			if (fileRes == null || !fileRes.exists()) {
				HELPER.DEBUG("Resource " + fileResource.toString() + " does not exist");
				// The status header goes out before any body is written, since headers cannot
				// change once the response is committed.
				servRes.setHeader(RESOURCE_STATUS_HEADER, RESOURCE_NOT_FOUND);
				return;
			}

			ZipOutputStream zipOutputStream = null;
			try {
				zipOutputStream = new ZipOutputStream(outputStream);
				// Without the deflate flag, entries are STORED.
				pack(fileRes, zipOutputStream, allowDeflated ? Method.DEFLATED : Method.STORED);
			} finally {
				// Closing finishes the zip and also closes the servlet output stream.
				try { zipOutputStream.close(); } catch (Throwable t) { }
			}
		}
	}
	
}
