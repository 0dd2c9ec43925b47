package mellevex.imtables;

import mellevex.tables.FieldManager;
import mellevex.tables.Limited;
import mellevex.tables.Result;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

public class LimitedMergeResult extends IMMergeResult implements Limited {

	/**
	 * @param results  
	 * @param fieldManager
	 * @param tableParams
	 * @param uniqueFields 
	 * @param requiredFields 
	 */
	public LimitedMergeResult( Result[] results, FieldManager fieldManager,
			TableParams tableParams, String [] uniqueFields, String [] requiredFields) {
		super( results, fieldManager, tableParams, uniqueFields, requiredFields );
	}

	/*
	 * if some results cannot be completed than the 
	 * whole result cannot be either
	 */
	public boolean isComplete() {
		if( m_results == null ) {
			Helper.DEBUG( "LimitedMergeResult::isComplete() results array is null -> true" );
			return true;
		}
		for( int i=0; i<m_results.length; i++ ) {
			if( m_results[i] == null ) 
				continue;
			Helper.DEBUG( "LimitedMergeResult::isComplete() Checking result #" + i + " " + m_results[i].getClass().getName() );
			if( m_results[i] instanceof Limited ) {
				if( ! ((Limited)m_results[i]).isComplete())
					return false;
			}
		}
		Helper.DEBUG( "LimitedMergeResult::isComplete() returns true" );
		return true;
	}

	public int getLimit() {
		return -1;
	}

	/* 
	 * This function stops finding minimal index when the  
	 * most left non Limited.isComplete() result exausted.
	 * 
	 * @return index of minimal element or -1 if minimal element is out of bounds.
	 */
	protected int getMinIndex() {
		Helper.DEBUG( "getMinIndex()" );
		int ndx = -1;
		
		for( int i=0; i<m_results.length; i++ ) {
			Helper.DEBUG( "validResult[" + i + "] = " + m_validResults[i] );
			if( m_validResults[i] ) {
				ndx = i;
				break;
			}
			
			/*
			 * stops finding minimal when the most left
			 * non-complete result exausted
			 */
			if( m_results[i] instanceof Limited ) {
				if( !((Limited)m_results[i]).isComplete()) {
					Helper.DEBUG( "Non complete result (" + i + ") has been fully processed: stop" );
					return -1;
				}
			} 
		}
		
		Helper.DEBUG( "ndx: " + ndx );
		if( ndx == -1 || ndx+1 == m_results.length ) {
			Helper.DEBUG( "END getMinIndex (middle)" + ndx );
			return ndx;
		}

		for( int i = ndx + 1; i< m_results.length; i++ ) {
			Helper.DEBUG( "compare " + ndx + " <==> " + i + " (" + m_validResults[i] + ")" );
			if( m_validResults[i] && (0 < compare( m_results[ndx], m_results[i] ))) {
				// prevent occasional duplicates
				if( ! isEqual( m_results[ndx], m_results[i] )) 
					ndx = i;
			}
		}
		
		Helper.DEBUG( "END getMinIndex "+ndx );
		return ndx;
	}

	public boolean isPostLimit() {
		return false;
	}
}
