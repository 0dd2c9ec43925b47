/*
 * Study batch base whose result is a map; each key's map is merged into one HashMap.
 */
package com.calretro.rmisubstitute.call.studybatch;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractStudyMapExecutable<T extends Serializable> extends AbstractStudyExecutable<HashMap<String, T>>{
	private static final long serialVersionUID = 1L;
	public AbstractStudyMapExecutable(
			ExecType type) {
		super(type);
	}

	@Override
	protected HashMap<String, T> combineResults(Map<String, HashMap<String, T>> results) {
		// On a duplicate key the later map overwrites the earlier one, so the iteration order of
		// results decides which value wins.
		HashMap<String, T> combined = new HashMap<String, T>();
		for (HashMap<String, T> map : results.values()) {
			combined.putAll(map);
		}
		return combined;
	}

}
