/*
 * Comparator that ranks app builds by version code in descending order, shared through one static
 * instance.
 */
package com.telnonix.mobile.android.model;

import java.util.Comparator;

// Description: Returns highest version code first (reverse-order)                                                  
// **************************************************************************************************************************************************************************                                 

public class AppBuildComparator implements Comparator<AppBuild>{

	private static final AppBuildComparator instance = new AppBuildComparator();

    public static AppBuildComparator get() {
            return instance;
    }
    

	@Override
	public int compare(AppBuild object1, AppBuild object2) {
		
		//Get version codes for both app builds
		int object1Version = 0;
		int object2Version = 0;
		
		// A missing version code counts as 0, so builds without one sort after every build with a
		// positive code.
		if(object1.getVersionCode() != null){
			object1Version = object1.getVersionCode().intValue();
		} 
		
		if(object2.getVersionCode() != null){
			object2Version = object2.getVersionCode().intValue();
		} 
		
		// Reversed result: codes 5 and 3 give -1, putting 5 first; equal codes give 0 and keep
		// their relative order under the stable Collections.sort.
		if (object1Version > object2Version) return -1;
        else if (object1Version == object2Version) return 0;
        else return 1;

	}
	
	

}
