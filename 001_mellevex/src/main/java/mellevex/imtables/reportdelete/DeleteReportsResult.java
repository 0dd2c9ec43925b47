/*
 * Builds a table of one study's reports for the table framework. generateResult fetches the
 * processed interpretations and external reports through one remote call and wraps each property
 * set as a Report in a sorted set. nextRow then walks that set, and the field getters read the
 * current report's properties. reset rewinds the walk to the first report.
 */
package mellevex.imtables.reportdelete;

import com.calretro.rmisubstitute.call.singlestudy.ParseReportCall;

import mellevex.http.RMISubstitute;
import mellevex.tables.Result;
import mellevex.tables.TableParams;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.TreeSet;

public class DeleteReportsResult extends Result {
  
  // Columns definition
  public static final DeleteReportsFM FM;
  // table parameters
  public static final TableParams TP;
  // Unique field names
  static final String[] ID_FIELDS;

  String study;
  TreeSet<Report> reports;
  Iterator<Report> iterator;
  Report cur;

  static {
    // Builds the column list in Field declaration order; the same list later becomes the default
    // visible columns once the ID column is removed.
    LinkedList<String> colids = new LinkedList<String>();
    for (Field field: Field.values()) {
      colids.add(field.colid);
    }
    FM = new DeleteReportsFM(colids.toArray(new String[colids.size()]));
    ID_FIELDS = new String[] {
      Field.ID.colid  // id (add more if needed to make the TS is unique)
    };
    // ID stays a column and the unique key but is not shown by default.
    colids.remove(Field.ID.colid);
    TP = new TableParams();
    TP.setDefaultFields(colids.toArray(new String[colids.size()]));
  }

  public DeleteReportsResult(String study) {
    super(FM, TP, FM.getFields());
    this.study = study;
    this.reports = new TreeSet<Report>();
    this.iterator = null;
    this.cur = null;
  }

  @Override
  public int countAll() {
    return reports.size();
  }

  // Returns true if there was no exception
  @Override
  public boolean generateResult() {
    try {
      ParseReportCall.Result result = RMISubstitute.invoke(
         null, new ParseReportCall(ParseReportCall.Mode.PROCESSED, study, true));
      // The ordinal runs on across both loops, so externals get higher ordinals than
      // interpretations; three interpretations and two externals are numbered 0–2 and 3–4.
      int ord = 0;
      for (Properties props: result.getInterpretations()) {
        // TreeSet keeps a Report that compares equal to one already present only once.
        reports.add(new Report(study, ord++, ReportType.REPORT, props));
      }
      for (Properties props: result.getExternals()) {
        reports.add(new Report(study, ord++, ReportType.EXTERNAL, props));
      }
    } catch (Exception e) {
      throw new RuntimeException("Collecting reports failed", e);
    }
    // nextRow needs this iterator, so generateResult or reset must run before rows are read; any
    // failure is rethrown, so false is never returned.
    iterator = reports.iterator();
    return true;
  }
  
  @Override
  protected boolean nextRow() {
    if (iterator.hasNext()) {
      cur = iterator.next();
      return true;
    } else {
      return false;
    }
  }

  @Override
  protected String getFieldValue( String fieldname, String defValue) {
    return cur.values.getProperty(fieldname, defValue);
  }

  @Override
  protected String[] getFieldValues( String colid) {
    String val = cur.values.getProperty(colid);
    // A missing property yields null rather than an empty array.
    return val == null ? null : new String[] {val};
  }

  @Override
  public String[] getIDFields() {
    return ID_FIELDS;
  }

  @Override
  public boolean reset() {
    m_rowNum = -1;
    iterator = reports.iterator();
    cur = null;
    return true;
  }

  /**
   * True only when the current row is an interpretation (REPORT) whose status is APPROVED;
   * externals, other statuses and the state before the first row give false.
   */
  public boolean isFinalReport() {
    if (cur == null) return false;
    if (cur.type != ReportType.REPORT) return false;
    return "APPROVED".equals(cur.values.getProperty(Field.STATUS.colid, ""));
  }

}
