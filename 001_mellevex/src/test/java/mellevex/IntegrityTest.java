/*
 * Runs the study integrity check end to end through checkintegrity.jsp on the test device. It also
 * calls StudyIntegrity.getOwnerStatus directly to get the status answered to a neighbour. Each
 * test makes a fresh study with Studies.make, breaks one piece of its files, reference counts,
 * database rows or storestate, and reads the page text the check returns. The parent-side tests
 * send the request to Devices.PARENT_PORT without a session, so the parent's full check reaches
 * this device as its child. devices() must run first, because every request depends on the devices
 * and ports EditTest sets up.
 */
package mellevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import mellevex.checkintegrity.StudyIntegrity;
import mellevex.imsession.IMEnvBase;
import mellevex.util.DirHash;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The integrity check of a study, its recovery, and the ownership status it answers a neighbour. */
public class IntegrityTest
{
	/**
	 * Reuses EditTest's device setup so this class can run on its own; JUnit runs it once before
	 * the first test.
	 */
	@BeforeClass
	public static void devices() throws Exception
	{
		EditTest.devices();
	}

	/**
	 * Returns the trimmed page for the study in the given mode ("full" or "partial" in these
	 * tests), requested with EditTest's session; trimming lets the tests match the page's final
	 * sentence with endsWith.
	 */
	static String check(String study, String mode) throws Exception
	{
		return SessionTest.request(EditTest.PORT, "/cases/checkintegrity.jsp?cStudy=" + study + "&cMode=" + mode, EditTest.IP, EditTest.s_eddy, null).trim();
	}

	@Test
	public void aSoundStudyHasNoErrorAndEachInconsistencyIsReportedAndRecoveredAsTheSettingsAllow() throws Exception
	{
		String study = Studies.make("PID-I1", 2);
		assertTrue(check(study, "full"), check(study, "full").endsWith("No error."));

		// Deleting one of the two object files leaves a table row and a STUDYDIR reference that
		// point at nothing. The check drops the row but reports the reference as an error it
		// cannot recover, so one error is left.
		new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, study), "obj2.dcm").delete();
		String page = check(study, "full");
		assertTrue(page, page.contains("Recovered: Object table row of study " + study + " names the file obj2.dcm")
				&& page.contains("Error: Unknown STUDYDIR reference") && page.endsWith("1 error(s) left."));
		// Two objects were made, so a count of one shows that only the missing file's row was
		// removed.
		assertEquals("the row of the missing file is gone", "1", EditTest.row(IMEnvBase.getEnv("DB_NAME"), "select count(*) from Dcobject where STYIUID=?", study));

		// Removes the study's STUDYDIR reference-count file, whose path is the hashed study
		// directory without its trailing slash. The next full check rebuilds it from the file
		// still on disk, and a second check then finds nothing left.
		new File(IMEnvBase.getEnv("REFCOUNT_VAR") + "/STUDYDIR/" + DirHash.getHashed(study).replaceAll("/$", "")).delete();
		page = check(study, "full");
		assertTrue(page, page.contains("Recovered: File obj1.dcm of study " + study + " has no STUDYDIR reference"));
		assertTrue(check(study, "full").endsWith("No error."));

		EditTest.row(IMEnvBase.getEnv("DB_NAME"), "select 1 from Dcstudy where STYIUID=?", study);
		// With every object row gone while obj1.dcm is still on disk, the check reports an error
		// that names that file.
		Devices.sql(IMEnvBase.getEnv("DB_NAME"), "DELETE FROM Dcobject WHERE STYIUID='" + study + "'");
		page = check(study, "full");
		assertTrue(page, page.contains("Error: ") && page.contains("obj1.dcm"));

		// An owner device that these tests never set up is echoed back in the check's page.
		new StoreState(study).modify(new Vector<String>(Arrays.asList("--setowner", "nosuchdevice")));
		page = check(study, "full");
		assertTrue(page, page.contains("nosuchdevice"));
	}

	@Test
	public void theOwnershipStatusIsAnsweredToNeighboursOnly() throws Exception
	{
		String study = Studies.make("PID-I2", 1);
		// A study this device owns answers OWNER to dev1, and an unknown UID answers NONE. Once
		// dev1 is recorded as the owner, the same question answers STAGED.
		assertEquals(com.calretro.rmisubstitute.param.checkintegrity.OwnerStatus.OWNER, StudyIntegrity.getOwnerStatus(Studies.from("dev1"), study).getStatus());
		assertEquals(com.calretro.rmisubstitute.param.checkintegrity.OwnerStatus.NONE, StudyIntegrity.getOwnerStatus(Studies.from("dev1"), "1.2.3.unknown").getStatus());
		new StoreState(study).modify(new Vector<String>(Arrays.asList("--setowner", "dev1")));
		assertEquals(com.calretro.rmisubstitute.param.checkintegrity.OwnerStatus.STAGED, StudyIntegrity.getOwnerStatus(Studies.from("dev1"), study).getStatus());
		// An unexpected caller, or a null study, gets a message naming the caller or the null
		// study instead.
		assertTrue(StudyIntegrity.getOwnerStatus(Studies.from("devX"), study).getMessage().contains("unexpected device devX"));
		assertTrue(StudyIntegrity.getOwnerStatus(Studies.from("dev1"), null).getMessage().contains("null study"));
	}

	@Test
	public void aFullCheckOnTheParentGetsTheChildsErrors() throws Exception
	{
		String study = Studies.make("PID-I3", 1);
		// A stray file in the study directory is an error the child's check finds; the parent's
		// full check, asked from localhost without a session, carries it into its own page.
		new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, study), "tmp.obj").createNewFile();
		String page = SessionTest.request(Devices.PARENT_PORT, "/cases/checkintegrity.jsp?cStudy=" + study + "&cMode=full", "127.0.0.1", null, null);
		assertTrue(page, page.contains("tmp.obj"));
	}

	@Test
	public void aFullCheckMakesTheChildCompareTheOwnershipThatTheParentExpects() throws Exception
	{
		String study = Studies.make("PID-I4", 1);
		File parentState = new File(Devices.PARENT_HOME, "var/dicom/state/" + study + ".rec");
		parentState.getParentFile().mkdirs();
		// The parent's storestate says dev2, this device, owns the study, which matches this
		// device's state until the owner is changed to dev1 here.
		Files.write(parentState.toPath(), "OwnerDevice=\"dev2\"\n".getBytes());
		String page = SessionTest.request(Devices.PARENT_PORT, "/cases/checkintegrity.jsp?cStudy=" + study + "&cMode=full", "127.0.0.1", null, null);
		assertFalse(page, page.contains("Ownership Mismatch"));
		new StoreState(study).modify(new Vector<String>(Arrays.asList("--setowner", "dev1")));
		page = SessionTest.request(Devices.PARENT_PORT, "/cases/checkintegrity.jsp?cStudy=" + study + "&cMode=full", "127.0.0.1", null, null);
		// After --setowner dev1 this device answers STAGED while the parent expects OWNER, and the
		// page reports the pair as a mismatch.
		assertTrue(page, page.contains("Ownership Mismatch: OWNER <==> STAGED"));
	}
}
