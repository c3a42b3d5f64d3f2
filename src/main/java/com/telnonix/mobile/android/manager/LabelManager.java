/*
 * Process-wide holder for agency labels that maps a replace-target key to its display label,
 * falling back to the key itself.
 */
package com.telnonix.mobile.android.manager;

import com.telnonix.mobile.android.model.AgencyLabel;

import java.util.Iterator;
import java.util.List;

public class LabelManager {
	
	private List<AgencyLabel> labels;
	/**
	 * Eagerly created single instance; the private constructor leaves getInstance as the only way
	 * to reach it.
	 */
	private static LabelManager labelManager = new LabelManager();


	public List<AgencyLabel> getLabels() {
		return labels;
	}

	public void setLabels(List<AgencyLabel> labels) {
		this.labels = labels;
	}

	private LabelManager() {
		
	}
	
	public static LabelManager getInstance() {
		return labelManager;
	}
	
	/**
	 * Linear scan that returns the first matching label; when labels was never set or nothing
	 * matches, the key comes back unchanged.
	 */
	public String getLabelByReplaceTarget(String replaceTarget) {
		if (labels != null) {
			for (AgencyLabel agencyLabel : labels) {
				if (agencyLabel.getReplaceTarget().equals(replaceTarget)) {
					return agencyLabel.getLabel();
				}
			}
		}
		
		return replaceTarget;
	}
}
