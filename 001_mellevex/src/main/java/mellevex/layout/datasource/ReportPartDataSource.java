package mellevex.layout.datasource;

import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.call.singlestudy.ParseReportCall;

import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMSession;
import mellevex.jsputil.ReportToolbox;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;

/**
 * A data source for a particular part of a report form. This includes
 * a single interpretation (which can have multiple addendums) and
 * requires its own data source.
 */
public class ReportPartDataSource extends LayoutDataSource
    implements LayoutDataSource.InterpretationDataSource
{
    /** The report info */
    private final ParseReportCall.Result m_report;

    /**
     * Which part of the report is this.
     * <br>
     * Index <0 corresponds to external report.
     * <br>
     * Index =0 corresponds to main report and auxiliary values.
     * <br>
     * Index >0 corresponds to addendums.
     */
    private final int m_index;
    /** Just the interpretation portion of the report */
    private final Properties m_intProps;
    /** Used for database table lookups */
    private final DBLayoutDataSource m_dbDataSource;

    /**
     * Create a new report part data source.
     * @param session client session
     * @param id report ID number of study of interest
     * @param index which addendum is this (must be a valid index)
     */
    public ReportPartDataSource(IMSession session, String id, int index)
        throws SQLException, IMException, IOException, ClassNotFoundException,
               InterruptedException, RMIException
    {
        super(session);
        m_index = index;

        m_report = RMISubstitute.invoke(session,
                new ParseReportCall(ParseReportCall.Mode.PROCESSED, id, false));

        m_intProps = new Properties();
        // A negative index maps onto the externals list from zero: -1 reads entry 0, -2 reads
        // entry 1.
        if (m_index < 0)
        {
            // external
            m_intProps.putAll(
                m_report.getExternals().get(-1 * m_index - 1));
        }
        else if (m_index == 0)
        {
            // Results go in first, so an interpretation key that matches a result key overrides
            // the result value.
            m_intProps.putAll(m_report.getResults());
            m_intProps.putAll(m_report.getInterpretations().get(m_index));
        }
        else
        {
            // addendums
            m_intProps.putAll(m_report.getInterpretations().get(m_index));
        }
        // Processing runs after every part has been merged, so it sees the combined properties.
        ReportToolbox.processInterpretation(session, m_intProps);
        m_dbDataSource = DBLayoutFactory.getDefaultDBLDS(
            session, "pacsStudy");
        m_dbDataSource.setRowID(Arrays.asList(id));
    }

    // inherited
    public String getValue_(FieldPointer pointer)
    {
        // A null source pointer, as passed by isFinal, leaves the table unset, and the lookup
        // falls through to the interpretation properties.
        String stable = null;
        try
        {
            stable = pointer.m_source.m_stable;
        }
        catch (NullPointerException e)
        {
        }

        // Database fields are read from the study row for this report ID, and any failure there
        // gives null rather than an error.
        if (ReportDataSource.DB.equals(stable) ||
            ReportDataSource.STUDYTBL.equals(stable))
        {
            String val = null;
            try
            {
                val = m_dbDataSource.getValue(pointer.m_sfieldID);
            }
            // if it doesn't exist, no big deal
            catch(Exception e) {}
            return val;
        }

        // Every other field comes from this part's interpretation properties, or null if the key
        // is absent.
        return m_intProps.getProperty(pointer.m_sfieldID);
    }

    // inherited
    public int getRepeatCount(SourcePointer pointer) { return 0; }
    // inherited
    public int getRepeatPointer(SourcePointer pointer) { return 0; }
    // inherited
    public void setRepeatPointer(SourcePointer pointer, int value)
    {  throw new RuntimeException("Unimplemented method."); }

    // inherited
    public String getFormInputName(FieldPointer pointer)
    {  throw new RuntimeException("Unimplemented method."); }

    /**
     * Report parts are read-only here, whatever the pointer.
     */
    public boolean isEditable(FieldPointer pointer) { return false; }
    public boolean isEditable(SourcePointer source) { return false; }

    /**
     * Determine if this is the main report.
     * @return whether the main part of the report is the current part.
     */
    public boolean isMain() { return m_index == 0; }

    /**
     * Determine if this is an addendum.
     * @return whether this is an addendum to a report.
     */
    public boolean isAddendum() { return m_index > 0; }

    /**
     * Determine if this is an external report.
     * @return whether this is an external report.
     */
    public boolean isExternal() { return m_index < 0; }

    /**
     * Determine whether the current addendum is approved.
     * @return true if the report type is APPROVED, else false
     */
    public boolean isFinal()
    {
        // determine the report type
        Object type = getValue(new FieldPointer((SourcePointer)null, "statid"));
        // The match is exact and case-sensitive, so a missing or differently written status counts
        // as not final.
        return ("APPROVED".equals(type));
    }
}
