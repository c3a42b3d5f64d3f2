/*
 * Orders rankings oldest first by createdAt, the reverse of PromotionComparator, through one
 * shared instance from get().
 */
package com.telnonix.mobile.android.model;

import java.util.Comparator;

public class RankingComparator implements Comparator<Ranking> {

	private static final RankingComparator instance = new RankingComparator();

	public static RankingComparator get() {
		return instance;
	}

	@Override
	public int compare(Ranking object1, Ranking object2) {

		return object1.getCreatedAt().compareTo(object2.getCreatedAt());
	}

}
