package mellevex.checkintegrity;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.ReferenceCounter;

import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;

/**
 * Checks one object file of a study's folder: its object table row (the reverse of OTEntryWithoutObjectFileError)
 * and its OBJECTFILE references, which it adds to the study's object references (StudyIntegrity.m_objectRefs).
 */
public class ObjectIntegrity
{
	private final StudyIntegrity m_studyIntegrity;
	private final String m_fileName;
	private final ErrorList m_errors;
	private final Writer m_debugOutput;

	/**
	 * @param fileName the object file's name in the study's folder
	 */
	public ObjectIntegrity(StudyIntegrity studyIntegrity, String fileName, ErrorList errors, Writer debugOutput)
	{
		m_studyIntegrity = studyIntegrity;
		m_fileName = fileName;
		m_errors = errors;
		m_debugOutput = debugOutput;
	}

	private void DEBUG(String message) throws IOException
	{
		// Nothing is written when no debug output was given. Each line is flushed so the output
		// keeps pace with the check.
		if (m_debugOutput != null) {
			m_debugOutput.write("  " + m_fileName + ": " + message + "\n");
			m_debugOutput.flush();
		}
	}

	public void check() throws IOException, SQLException
	{
		String study = m_studyIntegrity.m_study;

		// the study's references that keep this object (forward_..., commit_..., autoforward)
		ReferenceCounter refs = new ReferenceCounter("OBJECTFILE", study + "/" + m_fileName);
		// Every referrer goes into the study check's m_objectRefs, which collects them from all
		// object files of the study.
		refs.load();
		for (Enumeration<String> e = refs.referrers(); e.hasMoreElements();) {
			String referrer = e.nextElement();
			DEBUG("OBJECTFILE reference " + referrer);
			m_studyIntegrity.m_objectRefs.add(referrer);
		}

		// an object file needs its object table row, except where the study is kept in the database only
		if ("Database".equals(m_studyIntegrity.m_storestate.getAttribute("ProcessMode", "Process")))
			return;
		// Only the table name comes from the environment; the study and the file name are bound as
		// parameters.
		PreparedStatement stmt = IMEnv.getDB().prepareStatement(
				"select FNAME from " + IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=? and FNAME=?");
		stmt.setString(1, study);
		stmt.setString(2, m_fileName);
		try (ResultSet rs = stmt.executeQuery()) {
			// A missing row is recorded in the error list rather than thrown, so the check goes
			// on.
			if (!rs.next()) {
				DEBUG("ERROR added: no object table entry");
				m_errors.add(new UnhandledIntegrityError("Object file " + m_fileName + " of " + study
						+ " has no object table entry"));
			}
		} finally {
			// The try closes only the result set, so the statement is closed here.
			stmt.close();
		}
	}
}
