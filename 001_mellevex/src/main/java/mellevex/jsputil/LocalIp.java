package mellevex.jsputil;

import mellevex.util.Helper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Tells whether a client address is in the local network.
 */
public class LocalIp
{
	/**
	 * @return true for a loopback or private (10/8, 172.16/12, 192.168/16) address
	 */
	public static boolean isLocal(String ip)
	{
		return ip.startsWith("127.") || ip.startsWith("10.") || ip.startsWith("192.168.")
				|| ip.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*") || ip.equals("::1") || ip.equals("0:0:0:0:0:0:0:1");
	}

	/**
	 * @param secureIPsFile the local addresses, one a line: a whole address, or a prefix ending with '.' or ':'
	 *            ('#' starts a comment)
	 * @return true if ip is listed in the file
	 */
	public static boolean isLocal(String ip, String secureIPsFile)
	{
		try {
			return isLocalCore(ip, new String(Files.readAllBytes(Paths.get(secureIPsFile))));
		} catch (IOException e) {
			Helper.ERRORLOG("LocalIp", "Cannot read " + secureIPsFile + ": " + Helper.throwable2String(e));
			return false;
		}
	}

	/**
	 * @param config the local addresses of a device (its _localIPs.cfg), as isLocal(ip, file) reads them; null when
	 *            the device has none, and the private addresses are local
	 * @return true if ip is local for the device
	 */
	public static boolean isLocalCore(String ip, String config)
	{
		if (config == null)
			return isLocal(ip);
		for (String line : config.split("\\R")) {
			String entry = line.trim();
			if (entry.length() == 0 || entry.startsWith("#"))
				continue;
			if (ip.equals(entry) || ((entry.endsWith(".") || entry.endsWith(":")) && ip.startsWith(entry)))
				return true;
		}
		return false;
	}
}
