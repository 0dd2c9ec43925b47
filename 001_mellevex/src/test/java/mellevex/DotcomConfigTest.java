/*
 * Checks the device tree that dev2 sees after Devices.start: dev1 as its parent with dev2 as
 * dev1's child, and no children of its own. It also checks routing towards itself, its parent and
 * an unknown device. Further checks cover the parent's DBONLY flag, read from dev2's Target row,
 * and that Dotcom.executeSelect leaves the client's response untouched for a page that does not
 * exist.
 */
package mellevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/** The device tree as the child "dev2" sees it, and the routing that rests on it. */
public class DotcomConfigTest
{
	@BeforeClass
	public static void devices() throws Exception
	{
		Devices.start();
	}

	@Test
	public void routesTowardNeighboursAndElseUp() throws Exception
	{
		DotcomConfig config = DotcomConfig.getConfig();
		assertEquals("dev1", DotcomConfig.selfParent());
		assertArrayEquals(new String[0], DotcomConfig.selfChildren());
		assertTrue(config.getDevice("dev1").isChild("dev2"));
		// null for this device itself: no hop is needed.
		assertNull("this device itself", config.getServerNameTowards("dev2"));
		assertEquals("dev1", config.getServerNameTowards("dev1"));
		assertEquals("unknown devices are reached through the parent", "dev1", config.getServerNameTowards("dev7"));
		// The subtree of dev1 lists dev1 first, then its child.
		assertEquals(Arrays.asList("dev1", "dev2"), config.getSubtree("dev1"));
	}

	@Test
	public void parentDbOnlyFlagComesFromItsTargetRow() throws Exception
	{
		assertFalse(DotcomConfig.isParentDbOnly());
		// The flag follows the DBONLY column; finally sets it back to NULL so that other tests see
		// a parent that is not DB-only.
		Devices.sql(IMEnvBase.getEnv("DB_NAME"), "UPDATE Target SET DBONLY='yes' WHERE ID='dev1'");
		try {
			assertTrue(DotcomConfig.isParentDbOnly());
		} finally {
			Devices.sql(IMEnvBase.getEnv("DB_NAME"), "UPDATE Target SET DBONLY=NULL WHERE ID='dev1'");
		}
	}

	@Test
	public void parsedSelectAtTheParentLeavesTheClientsStatus() throws Exception
	{
		List<String> calls = new ArrayList<String>();
		IMSession session = new IMSession("system", "System", "ER", false);
		// A dynamic proxy stands in for the servlet response and records each call made on it,
		// with its arguments, so the test can show that none was made.
		session.response = (HttpServletResponse) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
					calls.add(method.getName() + Arrays.toString(args));
					return null;
				});
		// executeSelect returns null here, and the empty call list shows it set no status or
		// header, leaving the page to the caller.
		assertNull(Dotcom.executeSelect(session, "select 1", "/cases/nosuchpage.jsp", null, false));
		assertEquals("the caller writes its own page", new ArrayList<String>(), calls);
	}
}
