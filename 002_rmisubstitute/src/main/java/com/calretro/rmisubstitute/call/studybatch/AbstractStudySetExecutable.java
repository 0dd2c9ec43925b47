/*
 * Merges the per-key set results of a study batch into a single set, either as the union of all
 * sets or as the elements common to all of them.
 */
package com.calretro.rmisubstitute.call.studybatch;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractStudySetExecutable<T extends Serializable> extends AbstractStudyExecutable<HashSet<T>>{
	private static final long serialVersionUID = 1L;

	public AbstractStudySetExecutable(ExecType type) {
		super(type);
	}
	protected HashSet<T> combineSetResultsUnion(Map<String, HashSet<T>> results){
		HashSet<T> combined = new HashSet<T>();
		for (Set<T> set : results.values()) {
			combined.addAll(set);
		}
		return combined;
	}
	
	/**
	 * Seeds the result with the first set in map iteration order and then keeps only the elements
	 * found in every later set: {a,b} and {b,c} give {b}, and an empty map gives an empty set.
	 */
	protected HashSet<T> combineSetResultsRetain(Map<String, HashSet<T>> results) {
		HashSet<T> combined = new HashSet<T>();
		boolean first = true;
		for (Set<T> set : results.values()) {
			if(first){
				first = false;
				combined.addAll(set);
			}
			else{
				combined.retainAll(set);
			}
		}
		return combined;
	}
}
