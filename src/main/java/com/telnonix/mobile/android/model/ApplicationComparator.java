/*
 * Comparator that orders Application records newest first by creation time, shared through one
 * static instance.
 */
package com.telnonix.mobile.android.model;

import java.util.Comparator;

// Description: Orders from newest to oldest                                                  
// **************************************************************************************************************************************************************************                            

public class ApplicationComparator implements Comparator<Application>{

	private static final ApplicationComparator instance = new ApplicationComparator();

    public static ApplicationComparator get() {
            return instance;
    }
    

	@Override
	public int compare(Application object1, Application object2) {
		
		// Arguments are swapped to reverse the natural Date order, so the record created later
		// yields a negative result and sorts first.
		return object2.getCreatedAt().compareTo(object1.getCreatedAt());

	}
	
	

}
