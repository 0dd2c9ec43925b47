package mellevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.ArchivesFieldManager;
import mellevex.imtables.IMFieldManager;
import mellevex.imtables.IMMergeResult;
import mellevex.imtables.LimitedMergeResult;
import mellevex.imtables.LimitedSQLResult;
import mellevex.imtables.WorklistResult;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.IMProperties;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The study list page, its table parameters, and merged results. */
public class TablesTest
{
	static final String DB = IMEnvBase.getEnv("DB_NAME");

	@BeforeClass
	public static void devices() throws Exception
	{
		Devices.start();
	}

	/** @return the page as the system user (a request from this device's own address) sees it */
	static String get(String path) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + IMEnvBase.getEnv("HTTP_PORT") + path).openConnection();
		try (InputStream is = con.getInputStream()) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String daysAgo(int days)
	{
		return LocalDate.now().minusDays(days).format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	@Test
	public void indexPageListsRecentStudiesNewestFirstAndItsLinksChangeTheList() throws Exception
	{
		String pid = "IX" + System.currentTimeMillis();
		Studies.make(pid + "-A", 1, daysAgo(0));
		Studies.make(pid + "-B", 1, daysAgo(1));
		Studies.make(pid + "-C", 2, daysAgo(10));
		String page = get("/cases/index.jsp?cPageSize=1000"); // the other tests make recent studies too
		assertTrue(page, page.indexOf(pid + "-A") > 0 && page.indexOf(pid + "-A") < page.indexOf(pid + "-B"));
		assertFalse("older than 24 hours", page.contains(pid + "-C"));
		assertTrue(page.contains("redirPage_eSP('&cSorts=a_PAID')"));

		page = get("/cases/index.jsp?cSorts=a_PAID&qf_PAID=" + pid);
		assertTrue(page, page.indexOf(pid + "-A") > 0 && page.indexOf(pid + "-A") < page.indexOf(pid + "-B"));
		assertTrue("an empty filter value drops the default filter", get("/cases/index.jsp?qf_DATE=&qf_PAID=" + pid).contains(pid + "-C"));
		page = get("/cases/index.jsp?qf_DATE=&qf_PAID=" + pid + "&cSorts=a_NIMG%0Ad_PAID&cPageSize=1&cPage=2");
		assertTrue("the second sort holds on a later page", page.contains(pid + "-A") && !page.contains(pid + "-B"));
		assertTrue(page.contains("Page 2 of 3"));
		page = get("/cases/index.jsp?qf_PAID=" + pid + "&cPage=9");
		assertFalse(page.contains(pid + "-"));
		assertTrue(page.contains("Page 9 of 1"));
	}

	@Test
	public void listPagesFilterByGroupAndUserForRightAAndBySystemForAnAtUser() throws Exception
	{
		Devices.sql(DB, "REPLACE INTO Access (ID, NAME, RIGHTS, AGROUP, RESTRICTSERVER) VALUES ('bob', 'Bob', 'A', 'radiology', 'dev1')");
		IMSession bob = new IMSession("bob", "radiology", "A");
		assertEquals("~radiology;~bob;~@system", TableParams.getDefaultFilters("/cases/lists.jsp", bob).getProperty("LUSR"));
		assertEquals("~bob", TableParams.getDefaultFilters("/cases/folders.jsp", bob).getProperty("LUSR"));
		IMSession system = new IMSession("@admin", null, "A");
		assertEquals("~@system", TableParams.getDefaultFilters("/cases/lists.jsp", system).getProperty("LUSR"));
		assertEquals(null, TableParams.getDefaultFilters("/cases/folders.jsp", system).getProperty("LUSR"));
		assertEquals(null, TableParams.getDefaultFilters("/cases/lists.jsp", new IMSession("carol", null, "O")).getProperty("LUSR"));

		assertTrue(bob.isUserLegalOnThisServer("dev1"));
		assertTrue(bob.isUserLegalOnThisServer(""));
		assertFalse(bob.isUserLegalOnThisServer("dev7"));
		assertEquals(" RESTRICTSERVER='dev1'  OR RESTRICTSERVER='dev2' ", IMSession.getQueryPartForLegalUsers("bob"));
	}

	@Test
	public void theRequestsListDescriptorIsUsedAndItsSortStaysInTheLinksString() throws Exception
	{
		IMRequest request = new IMRequest();
		request.setProperty("cList_0", new String[] { "bob/mine" });
		request.setProperty("cListState", new String[] { "custom" });
		TableParams params = new TableParams(request);
		assertEquals("&cList_0=bob%2Fmine", params.getPassList());
		assertTrue(params.isUnSaved());

		request = new IMRequest();
		request.setProperty("cFields", new String[] { "PAID" });
		request.setProperty("cSorts", new String[] { "a_O'Neil" });
		assertEquals("JavaScript: redirPage_eSP('&cSorts=a_O\\u0027Neil')", new TableParams(request).getSortLinkChange("PAID", null));
	}

	static WorklistResult worklist(String filterPid, String sort)
	{
		IMProperties asked = new IMProperties();
		asked.setProperty("qf_PAID", filterPid);
		asked.setValues("cSorts", new String[] { sort });
		asked.setValues("cFields", new String[] { "PAID", "NIMG" });
		TableDescriptor td = new TableDescriptor();
		td.setFieldManager(new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL")));
		td.setTableParams(new TableParams(asked));
		return new WorklistResult(null, td, false, true);
	}

	static List<String> rows(Result result, String field)
	{
		List<String> rows = new ArrayList<String>();
		while (result.next())
			rows.add(result.getValue(field));
		return rows;
	}

	@Test
	public void mergedResultsKeepTheSortByTypeDropRowsEqualOnUniqueFieldsAndReportAFailedSource() throws Exception
	{
		String pid = "MX" + System.currentTimeMillis();
		Studies.make(pid + "-2", 2, daysAgo(0));
		Studies.make(pid + "-10", 10, daysAgo(0));
		Studies.make(pid + "-9", 9, daysAgo(0));
		WorklistResult all = worklist(pid, "a_NIMG");
		TableParams params = new TableParams(new IMProperties());
		params.setSort(new String[] { "a_NIMG" });
		IMMergeResult merged = new IMMergeResult(new Result[] { worklist(pid + "-1", "a_NIMG"), all }, new IMFieldManager(
				IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL")), params, new String[] { "PAID" }, null);
		assertEquals("numbers sort as numbers, each row once", List.of(pid + "-2", pid + "-9", pid + "-10"), rows(merged, "PAID"));

		params.setSort(new String[] { "d_PAID" });
		merged = new IMMergeResult(new Result[] { worklist(pid, "d_PAID"), worklist(pid + "-9", "d_PAID") },
				new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL")), params, new String[] { "PAID" }, null);
		assertEquals("text sorts as text", List.of(pid + "-9", pid + "-2", pid + "-10"), rows(merged, "PAID"));

		merged = new IMMergeResult(new Result[] { worklist(pid, "a_PAID"), new WorklistResult(null, new TableDescriptor(), false, true) },
				new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL")), params, new String[] { "PAID" }, null);
		try {
			merged.next();
			assertTrue("a failed source is raised", false);
		} catch (RuntimeException expected) {
			assertEquals("Result could not be collected", expected.getMessage());
		}
	}

	@Test
	public void limitedMergeStopsAtTheLeftmostIncompleteSource() throws Exception
	{
		String pid = "LM" + System.currentTimeMillis();
		for (int i = 1; i <= 3; i++)
			Studies.make(pid + "-" + i, 1);
		IMProperties asked = new IMProperties();
		asked.setProperty("qf_PAID", pid);
		asked.setValues("cSorts", new String[] { "a_PAID" });
		asked.setValues("cFields", new String[] { "PAID" });
		TableParams params = new TableParams(asked);
		ArchivesFieldManager fm = new ArchivesFieldManager(ArchivesFieldManager.MODE.ENTERPRISE_ONLY, ArchivesFieldManager.ISSUER.LOCAL);
		LimitedMergeResult merged = new LimitedMergeResult(new Result[] { new LimitedSQLResult(fm, params, null, 1, "dev2"),
				new LimitedSQLResult(fm, params, null, 10, "dev2") }, fm, params, new String[] { "PAID" }, null);
		assertEquals(List.of(pid + "-1"), rows(merged, "PAID"));
		assertFalse(merged.isComplete());
		merged = new LimitedMergeResult(new Result[] { new LimitedSQLResult(fm, params, null, 10, "dev2"),
				new LimitedSQLResult(fm, params, null, 1, "dev2") }, fm, params, new String[] { "PAID" }, null);
		assertEquals(List.of(pid + "-1", pid + "-2", pid + "-3"), rows(merged, "PAID"));
	}

	@Test
	public void filterPatternsMatchExactlyByPrefixByRangeAndNegated() throws Exception
	{
		IMFieldManager fm = new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"));
		assertTrue(fm.isMatching("PANM", "", "anything", false));
		assertTrue(fm.isMatching("PANM", "doe", "Doe^John", false));
		assertFalse(fm.isMatching("PANM", "doe", "Doe^John", true));
		assertFalse(fm.isMatching("PANM", "~Doe", "Doe^John", false));
		assertTrue(fm.isMatching("PANM", "~Roe;D*^J?hn", "Doe^John", false));
		assertFalse(fm.isMatching("PANM", "!\"Doe^John\";\"Roe\"", "Doe^John", false));
		assertTrue(fm.isMatching("PANM", "!\"Roe\"", "Doe^John", false));
		String yesterday = LocalDate.now().minusDays(1).toString();
		assertTrue(fm.isMatching("DATE", "(-2 days)()()", yesterday, false));
		assertFalse(fm.isMatching("DATE", "()(-2 days)()", yesterday, false));
		assertTrue("numbers compare as numbers", fm.isMatching("NIMG", "(2)(10)", "9", false));
		assertEquals("no licence, no GRGI", List.of("GRID", "GRGT", "GRAT"), List.of(TableParams.getDefaultFields("/imadmin/groups.jsp", null)));
	}
}
