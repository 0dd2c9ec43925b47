package mellevex.imtables;

import mellevex.tables.FieldManager;
import mellevex.tables.MergeResult;
import mellevex.tables.Result;
import mellevex.tables.TableParams;

/**
 * Merge result that orders rows from its sources with an IMResultComparator built from the sort
 * parameters.
 */
public class IMMergeResult extends MergeResult {

	int m_sortDepth = -1;
	int m_sortType[] = null;
	String m_sortField[] = null;
	boolean[] m_isDescending = null;
	
	IMResultComparator m_comparator;

	
	public IMMergeResult( 
		Result[] results, 
		FieldManager fieldManager,
		TableParams tableParams, 
		String[] uniqueFields, 
		String[] requiredFields) {
		super( results, fieldManager, tableParams, uniqueFields, requiredFields );
	}

	/**
	 * Compares r1 and r2 by comparator using 
	 * and returns the result.
	 * 
	 * @param r1
	 * @param r2
	 * @return the comparator's result for r1 and r2
	 */
	protected  int compare( Result r1, Result r2 ) {
		DEBUG( "compare" );
		if( r1 == null )
			DEBUG( "r1 is NULL" );
		if( r2 == null )
			DEBUG( "r2 is NULL" );
		if( m_comparator == null )
			DEBUG( "comparator is NULL" );
		
		// initMerge must have run first; otherwise m_comparator is null and this call throws.
		int result = m_comparator.compare( r1, r2 );
		DEBUG( m_comparator.getDebug() );
		return result;
	}	
	
	/**
	 * Creates the comparator from the sort parameters.
	 */
	protected void initMerge() {
		
		DEBUG( "initMerge()" );
		
		// gathering sort parameters
		String [] sf = m_tableParams.getSort();
		// The cast requires the field manager to be an IMBaseFieldManager.
		IMBaseFieldManager fm = (IMBaseFieldManager)m_fieldManager;

		m_comparator = new IMResultComparator( sf, fm );
		
		DEBUG( "END initMerge" );
	}
	
	
	protected String getFieldValue( String field, String defaultValue ) {
		return super.getFieldValue( field, defaultValue );
	}
	
	protected String [] getFieldValues( String field ) {
		return super.getFieldValues( field );
	}
}
