/*
 * Exercises calls from the local child dev2 to other devices through RMISubstitute and
 * RmiFileTransfer. One call gathers IDs from every device, one calls a static method by name on
 * dev1, and one fetches a file from dev1's TMP directory. The remaining tests check the failures
 * that callers see for a missing method, a missing file, an unknown device, a context with an
 * empty device list, and a device list that already holds the target.
 */
package mellevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.RMILoopException;
import com.calretro.rmisubstitute.RmiFileTransfer;
import com.calretro.rmisubstitute.call.datacollector.DotcomIDsCollector;
import com.calretro.rmisubstitute.param.FileResource;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class RemoteCallTest
{
	@BeforeClass
	public static void devices() throws Exception
	{
		Devices.start();
	}

	/** Called on the parent by {@link #staticMethodRunsOnTheOtherDevice()}. */
	public static String where(RMIContext context, String prefix)
	{
		// Runs on the device named by the call, so a call made by dev2 on dev1 with prefix "on "
		// returns "on dev1 from dev2".
		return prefix + DotcomConfig.selfId() + " from " + context.getCallerDevice();
	}

	@Test
	public void dotcomIdsCollectorRunOnTheChildReturnsBothDevices() throws Exception
	{
		// The collector's result is keyed by device ID, so both devices must answer.
		assertEquals(new HashSet<String>(Arrays.asList("dev1", "dev2")),
				RMISubstitute.invoke(null, new DotcomIDsCollector()).keySet());
	}

	@Test
	public void staticMethodRunsOnTheOtherDevice() throws Exception
	{
		assertEquals("on dev1 from dev2",
				RMISubstitute.invokeThere(null, "dev1", RemoteCallTest.class, "where", new Object[] { "on " }));
		try {
			// No method named nowhere exists, so the failure must come back tagged with dev1 and a
			// message that starts "dev1: NoSuchMethodException".
			RMISubstitute.invokeThere(null, "dev1", RemoteCallTest.class, "nowhere", new Object[0]);
			fail("a missing method was called");
		} catch (RMIException expected) {
			assertEquals("dev1", expected.getSourceDevice());
			assertTrue(expected.getMessage(), expected.getMessage().startsWith("dev1: NoSuchMethodException"));
		}
	}

	@Test
	public void fileOfTheParentReachesTheChild() throws Exception
	{
		// Writes the source under the parent's home; the fetch must copy it into this device's TMP
		// directory.
		File source = new File(Devices.PARENT_HOME, "tmp/transfer.txt");
		source.getParentFile().mkdirs();
		Files.write(source.toPath(), "study data".getBytes());
		RmiFileTransfer.fetchResource(new FileResource.EnvRelativeFileResource("TMP", "transfer.txt",
				new FileResource.DeviceIdResolver("dev1")), true);
		assertEquals("study data", new String(Files.readAllBytes(new File(IMEnvBase.getEnv("TMP"), "transfer.txt").toPath())));

		try {
			// A resource missing on dev1 must surface here as FileNotFoundException, not as a
			// generic remote error.
			RmiFileTransfer.fetchResource(new FileResource.EnvRelativeFileResource("TMP", "missing.txt",
					new FileResource.DeviceIdResolver("dev1")), true);
			fail("a missing resource was fetched");
		} catch (FileNotFoundException expected) {
		}
	}

	/**
	 * The 30-second timeout makes a call that hangs fail the test, and IMException is the expected
	 * outcome for the device ID nodev.
	 */
	@Test(timeout = 30000, expected = IMException.class)
	public void callToAnUnknownDeviceFails() throws Exception
	{
		RMISubstitute.invokeThere(null, "nodev", new DotcomIDsCollector());
	}

	@Test
	public void aCallThatNamesNoCallerDeviceIsRefused() throws Exception
	{
		try {
			// A context with an empty device list names no caller, and dev1 must reject the call
			// as an unknown peer.
			RMISubstitute.invokeThere(new RMIContext(IMSession.SYSTEM_SESSION, new ArrayList<String>()), "dev1", new DotcomIDsCollector());
			fail("a call from no device was served");
		} catch (RMIException expected) {
			assertEquals(RMIException.RemoteCauseType.AUTHEXCEPTION, expected.GetRemoteCauseType());
			assertTrue(expected.getMessage(), expected.getMessage().contains("Unknown peer"));
		}
	}

	@Test(expected = RMILoopException.class)
	public void callThatReturnsToADeviceOfItsChainFails() throws Exception
	{
		// The chain already holds dev1 and dev2, so calling dev1 again would return to a device of
		// its chain.
		RMISubstitute.invokeThere(new RMIContext(null, Arrays.asList("dev1", "dev2")), "dev1", new DotcomIDsCollector());
	}
}
