/*
 * Orders promotions newest first by createdAt, through one shared stateless instance returned by
 * get(); both objects need a createdAt.
 */
package com.telnonix.mobile.android.model;

import java.util.Comparator;

public class PromotionComparator implements Comparator<Promotion> {

	private static final PromotionComparator instance = new PromotionComparator();

	public static PromotionComparator get() {
		return instance;
	}

	@Override
	public int compare(Promotion object1, Promotion object2) {

		return object2.getCreatedAt().compareTo(object1.getCreatedAt());
	}

}
