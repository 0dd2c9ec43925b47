package mellevex.taskd;

import com.calretro.rmisubstitute.LocalException;
import com.calretro.rmisubstitute.RMISubstituteCore;
import com.calretro.rmisubstitute.RmiSubstituteStub;

import mellevex.util.DrWatson;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Properties;

/**
 * A task that works with a peer device; when it fails or keeps being retried it may raise an alert (DrWatson).
 */
public abstract class IMNetScript extends IMScript
{
	private static final int CONNECT_TIMEOUT = 5000;

	/**
	 * @return the id of the peer device the task works with
	 */
	protected abstract String getPeer(Properties params);

	/**
	 * @param retries how often the task has been retried before its last run
	 * @param state the result of the last run (-1 when failed for good)
	 * @return the alert to log, or null for none
	 */
	protected DrWatson getWatsonMessage(Properties params, int retries, int state)
	{
		return null;
	}

	/**
	 * @return true when the remote-call endpoint of the device cannot be reached
	 */
	public static boolean isPeerDown(String deviceId)
	{
		try (Socket socket = new Socket()) {
			URL url = RmiSubstituteStub.getDotcomHelper().getUrl(deviceId, RMISubstituteCore.PATH);
			int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
			socket.connect(new InetSocketAddress(url.getHost(), port), CONNECT_TIMEOUT);
			return false;
		} catch (LocalException | IOException e) {
			return true;
		}
	}
}
