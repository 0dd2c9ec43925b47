/*
 * Sorts study uids into two serializable lists, good and bad, which callers fill one at a time, in
 * bulk or by merging another instance, and then query for emptiness or membership.
 */
package com.calretro.rmisubstitute.param;

import java.io.Serializable;
import java.util.Collection;
import java.util.Vector;

public class CheckedStudies implements Serializable {
	private static final long serialVersionUID = 1L;
	private Vector<String> m_goodStudies = new Vector<String>();
	private Vector<String> m_badStudies = new Vector<String>();

	/**
	 * Duplicates are kept because a Vector accepts repeats, so adding the same uid twice stores it
	 * twice.
	 */
	public void addBadStudy(String studyuid) {
		m_badStudies.add(studyuid);
	}
	
	public void addBadStudies(Collection<String> studyuids) {
		m_badStudies.addAll(studyuids);
	}
	
	public void addGoodStudy(String studyuid) {
		m_goodStudies.add(studyuid);
	}
	
	public void addGoodStudies(Collection<String> studyuids) {
		m_goodStudies.addAll(studyuids);
	}
	
	public boolean hasBadStudy() {
		return !m_badStudies.isEmpty();
	}

	public boolean hasGoodStudy() {
		return !m_goodStudies.isEmpty();
	}

	/**
	 * Both getters return the live Vector, so a caller that adds to the returned collection
	 * changes this object.
	 */
	public Collection<String> getBadStudies() {
		return m_badStudies;
	}

	public Collection<String> getGoodStudies() {
		return m_goodStudies;
	}
	
	/**
	 * A uid found in either list counts, and the bad list is searched first.
	 */
	public boolean contains(String studyuid) {
		return m_badStudies.contains(studyuid) || m_goodStudies.contains(studyuid);
	}

	public void addAll(CheckedStudies checkedStudies) {
		m_goodStudies.addAll(checkedStudies.getGoodStudies());
		m_badStudies.addAll(checkedStudies.getBadStudies());
	}
}
