package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

/**
 *  An abstract class for combining and sorting one or more results.
 */
public abstract class MergeResult extends Result
{
    /** Results to be merged. */
  protected              Result[]   m_results;

  /** If a result is valid. */
  protected              boolean[]  m_validResults;
  
  /** Active result to display. */
  protected              int        m_activeIndex;

    /** Set of unique fields to sort results. */
    String[] m_uniqueFields;

  /**
   *  constructor to use when there is an external sort
   * @param results the results to sort
   * @param fldMgr instance of field manager
   * @param extra table parameters
   * @param uniqueFields fields used to determine if a row is unique
   * @param sortFields fields used to order the results
   */
  public MergeResult(Result[] results, FieldManager fldMgr, TableParams extra,
                     String[] uniqueFields, String[] sortFields)
  {
    super(fldMgr, extra, sortFields);
    m_results = results;
    m_validResults = new boolean[m_results.length];
    m_activeIndex = -1;
    m_uniqueFields = uniqueFields;
  }

  /**
   * Count the ALL entries in the result set.
   * @return the overall number of entries in the result set
   */
  public int countAll() {
    int totalCount = 0;
    if(m_results == null) return totalCount;
    for(int zz = 0; zz < m_results.length; ++zz) {
      totalCount += m_results[zz].countAll();
    }

    return totalCount;
  }

  /**
   * Close the result.
   */
  public void close() {
    if(m_results == null) return;
    for(int zz = 0; zz < m_results.length; ++zz) {
      if(m_results[zz] != null) m_results[zz].close();
    }
    super.close();
  }

  public boolean generateResult() {
    Helper.DEBUG("generateResult()");
    m_activeIndex = -1;

    ResultCollectorThread[] resultCollectors = new ResultCollectorThread[m_results.length];
    for (int i = 0; i < m_results.length; ++i)
    {
        Helper.DEBUG("before thread start "+i);
        resultCollectors[i] = new ResultCollectorThread(m_results[i], IMSession.getSession());
        resultCollectors[i].start();
        Helper.DEBUG("after thread start "+i);
    }

    RuntimeException rex = null;

    for (int i = 0; i < m_results.length; ++i)
    {
        try
        {
            resultCollectors[i].join();
            if (resultCollectors[i].getResult() == null)
            {
                Helper.ERRORLOG("Result "+i+" could not be collected");
                if (rex == null)
                {
                    rex = new RuntimeException("Result could not be collected");
                }
            }
            else
            {
                Helper.DEBUG(""+i+". length: "+m_results[i].countAll());
                m_validResults[i] = m_results[i].next();
            }
        }
        catch (RuntimeException _rex)
        {
            Helper.ERRORLOG("Exception: \n\n"+m_results[i].getDebug());
            if (rex == null)
            {
                rex = _rex;
            }
        }
        catch (InterruptedException iex)
        {
            Helper.ERRORLOG("Result collection was interrupted");
            if (rex == null)
            {
                rex = new RuntimeException("Result collection was interrupted");
            }
        }
    }

    Helper.DEBUG("Before initMerge");
    initMerge();

    Helper.DEBUG("END generateResult");
    if (rex != null) throw rex;
    return true;

  }

  /**
   * Compare two results.
   */
  abstract protected int compare(Result a, Result b);
  abstract protected void initMerge();

  /**
   * Get the index of the minimum result.
   * @return the index of the minimum result
   */
  protected int getMinIndex() {
    Helper.DEBUG("getMinIndex()");
    int ndx = -1;

    for(int xx = 0; xx < m_results.length; ++xx) { Helper.DEBUG("validResult["+xx+"] = "+m_validResults[xx]);
      if(m_validResults[xx]) {
        ndx = xx;
        break;
      }
    }
    Helper.DEBUG("ndx: "+ndx);
    // do not need to do rest
    if(ndx == -1 || ndx+1 == m_results.length) {Helper.DEBUG("END getMinIndex (middle)"+ndx);
      return ndx;
    }

    for(int xx = ndx+1; xx < m_results.length; ++xx) { Helper.DEBUG("compare "+ndx+" <==> "+xx+" ("+m_validResults[xx]+")");
      if(m_validResults[xx]) {
        int cmpVal = compare(m_results[ndx], m_results[xx]);
        if( cmpVal > 0 && !isEqual(m_results[ndx], m_results[xx])) {
          ndx = xx;
        }
      }
    }
    Helper.DEBUG("END getMinIndex "+ndx);
    return ndx;
  }

    /**
     * Determine whether the two results have the same (trimmed) values
     * in all unique fields.
     * @return true if all unique fields match, false otherwise or if
     * there are no unique fields
     */
    protected boolean isEqual(Result a, Result b)
    {
        Helper.DEBUG("isEqual()");
        if (m_uniqueFields == null) { return false; }

        for (int i=0; i<m_uniqueFields.length; i++)
        {
            String val1 = a.getValue(m_uniqueFields[i]);
            String val2 = b.getValue(m_uniqueFields[i]);
            val1=(val1!=null)?val1.trim():val1;
            val2=(val2!=null)?val2.trim():val2;
            Helper.DEBUG("isEqual("+m_uniqueFields[i]+") ["+val1+"] <==> ["+val2+"]");
            if (val1==null && val2==null) continue;
            if (val1==null || val2==null) return false;
            if (!val1.equals(val2)) { Helper.DEBUG("isEqual returns false"); return false; }
        }

        Helper.DEBUG("isEqual returns true");
        return true;
    }

  // read all next entries which have the same key and the current one
  private void readNext() {
    Helper.DEBUG("readNext(activeIndex: "+m_activeIndex+")");
    Result curRes = m_results[m_activeIndex];

    for (int i=m_activeIndex+1; i<m_results.length; i++)
    {
        Helper.DEBUG("validResult["+i+"] = "+m_validResults[i]);
        if(m_validResults[i] && isEqual(curRes,m_results[i])) {
            m_validResults[i] = m_results[i].next();
            Helper.DEBUG("next["+i+"] = "+m_validResults[i]);
        }
    }

    m_validResults[m_activeIndex] = curRes.next();
    Helper.DEBUG("next["+m_activeIndex+"] = "+m_validResults[m_activeIndex]);

    Helper.DEBUG("END readNext");
  }

  /**
   * Read the next entry in all sub-results. This can result in invalid results.
   */
  protected boolean nextRow() {
    Helper.DEBUG("nextRow()");
    // increase all entries of the current entry

    if(m_activeIndex != -1) {
      readNext();
    }
    m_activeIndex = getMinIndex();

    Helper.DEBUG("END nextRow "+m_activeIndex);
    return (m_activeIndex != -1);
  }

    /**
     * The current active result.
     * @return the currently active sub-result, an might be null
     */
    public Result getCurrentResult() {
        Helper.DEBUG("getCurrentResult() "+m_activeIndex);
        if (m_activeIndex == -1) return null;

        return m_results[m_activeIndex];
    }

  protected String getFieldValue(String src, String field)
  {
    return m_results[m_activeIndex].getFieldValue(src, field);
  }

  protected String[] getFieldValues(String key)
  {
    return m_results[m_activeIndex].getFieldValues(key);
  }

}
