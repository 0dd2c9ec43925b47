package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * A data source for the report form.  This data source uses the
 * Interpretation and Exernals tables
 */
public class ReportDataSource extends LayoutDataSource
    implements LayoutDataSource.InterpretationDataSource
{
    public static final String STUDY = "study";
    public static final String DB = "database";
    public static final String STUDYTBL = DBLayoutFactory.studyTable;

    public static final String REPORT = "report";
    public static final String ADDENDUM = "addendum";
    public static final String INTERPRETATION = "interpretation";
    public static final String EXTERNAL = "external";

    Vector<Properties> m_interpretations;
    Vector<Properties> m_externals;
    DBLayoutDataSource m_dbDataSource;
    private int m_iaddendumNum;
    private int m_iexternalNum;

    /*
     * In some cases HTML variants are used instead of regular field types.
     * This map maps from the field to the HTML field.
     */
    private static final Map<FieldPointer, FieldPointer> HTML_MAP;
    static
    {
        HTML_MAP = new HashMap<FieldPointer, FieldPointer>();
        HTML_MAP.put(new FieldPointer(ADDENDUM, "text"),
                     new FieldPointer(ADDENDUM, "text_html"));
        HTML_MAP.put(new FieldPointer(REPORT, "impression"),
                     new FieldPointer(REPORT, "impression_html"));
        HTML_MAP.put(new FieldPointer(EXTERNAL, "text"),
                     new FieldPointer(EXTERNAL, "text_html"));
    }

    /**
     * Create a new report data source
     * @param session the user session for the data source
     * @param interpretations a collection of current interpretations
     * @param externals a collection of external interpretations or interps from other sites
     * @param studyId a row id of the study.
     */
    public ReportDataSource(IMSession session, Vector<Properties> interpretations,
                            Vector<Properties> externals, String studyId)
    {
        super(session);
        m_interpretations = interpretations;
        m_externals = externals;
        if(studyId != null)
        {
            m_dbDataSource = DBLayoutFactory.getDefaultDBLDS(
                session, "pacsStudy");
            m_dbDataSource.setRowID(Arrays.asList(studyId));
        }
        m_iaddendumNum = 0;
        m_iexternalNum = 0;
    }

    /**
     * Get an interpretation row/entry
     * @param interpretationPointer index of the interpretation; negative values select an external
     * @return the current interpretation
     */
    protected static Properties getInterpretation(int interpretationPointer,
        Vector<Properties> interpretations, Vector<Properties> externals)
    {
        return getInterpretation(interpretationPointer, false, interpretations,
                                 externals);
    }

    /**
     * Get an interpretation row/entry
     * @param interpretationPointer index of the interpretation; negative values select an external
     * @param isReportId if true, the first interpretation is returned
     * @return the current interpretation
     */
    protected static Properties getInterpretation(int interpretationPointer,
        boolean isReportId, Vector<Properties> interpretations,
        Vector<Properties> externals)
    {
        if(isReportId) return interpretations.elementAt(0);
        Properties p = null;
        if(interpretationPointer > -1)
            p = interpretations.elementAt(interpretationPointer);
        else
            p = externals.elementAt(-1 * interpretationPointer - 1);
        return p;
    }

    // inherited
    public String getValue_(FieldPointer pointer)
    {
        String stable = pointer.m_source.m_stable;
        String value = null;

        if( stable.equals(ADDENDUM) ||
            INTERPRETATION.equals(stable) ||
            stable.equals(REPORT) ||
            stable.equals(EXTERNAL) )
        {
            Properties interpretation = null;
            if(stable.equals(REPORT))
                interpretation = getInterpretation(0,
                                                   m_interpretations,m_externals);

            else if(stable.equals(ADDENDUM) || INTERPRETATION.equals(stable))
                interpretation = getInterpretation(m_iaddendumNum,
                                                   m_interpretations,m_externals);

            else if(stable.equals(EXTERNAL))
                interpretation = getInterpretation(-1 * m_iexternalNum - 1,
                                                   m_interpretations,m_externals);
            else throw new RuntimeException("invalid field: "+pointer);

            value = interpretation.getProperty(pointer.m_sfieldID);
        }

        if( stable.equals(STUDY) ||
            DB.equals(stable) ||
            STUDYTBL.equals(stable) )
        {
            if(m_dbDataSource == null)
                return null;
            try
            {
                value = m_dbDataSource.getValue(pointer.m_sfieldID);
            }
            // if it doesn't exist, no big deal
            catch(Exception e) {}
        }

        return value;
    }

    // inherited
    public int getRepeatCount(SourcePointer pointer)
    {
        if ("addendum".equals(pointer.m_stable) && m_interpretations != null)
            return m_interpretations.size() - 1;
        else if ("external".equals(pointer.m_stable))
            return (m_externals != null) ? m_externals.size() : 0;
        else
            return -1;
    }

    // inherited
    public int getRepeatPointer(SourcePointer pointer)
    {
        if ("addendum".equals(pointer.m_stable))
            return (m_interpretations != null) ? m_iaddendumNum-1 : 0;
        else if ("external".equals(pointer.m_stable))
            return (m_externals != null) ? m_iexternalNum : 0;
        else
            return -1;
    }

    // inherited
    public void setRepeatPointer(SourcePointer pointer, int value)
    {
        if ("addendum".equals(pointer.m_stable))
            m_iaddendumNum = value+1;
        if ("external".equals(pointer.m_stable))
            m_iexternalNum = value;
    }

    /**
     * Determine whether the current addendum is approved
     * @return true if the report type is APPROVED, else false
     */
    public boolean isFinal()
    {
        // determine the report type
        Object type = getValue(new FieldPointer(ADDENDUM, "statid"));
        return ("APPROVED".equals(type));
    }

    /**
     * Determine whether the main report type is approved
     * @return true if the report type is APPROVED, else false
     */
    public boolean isReportFinal()
    {
        // determine the report type
        Object type = getValue(new FieldPointer(REPORT, "statid"));
        return ("APPROVED".equals(type));
    }

    // inherited
    public String getFormInputName(FieldPointer pointer)
    {
        String prefix = "";
        String stable = pointer.m_source.m_stable;
        if(stable.equals(ADDENDUM) ||
           INTERPRETATION.equals(stable))
            prefix = "int" + getValue(new FieldPointer(ADDENDUM,"InterpretationNum"))
                            + "_";
        return prefix + pointer.m_sfieldID;
    }

    public boolean isEditable(FieldPointer pointer)
    {
        return isEditable(pointer.m_source);
    }

    public boolean isEditable(SourcePointer source)
    {
        String stable = source.m_stable;
        if (stable.equals(EXTERNAL) || stable.equals(STUDY) ) return false;
        if (stable.equals(DB) || STUDYTBL.equals(stable)) return false;

        // Disable edit mode if the doctor approves the report.
        if (stable.equals(REPORT))
            return !isReportFinal();

        return !isFinal();
    }
    
    public String getHtmlValue(FieldPointer fp)
    {
        FieldPointer html = HTML_MAP.get(fp);
        if (html != null)
            return getValue(html);
        else
            return null;
    }

}
