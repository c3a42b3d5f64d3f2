/*
 * Orders branches by a list of sort keys, each comparing branch names or retailer names ascending
 * or descending. Keys are tried in array order; the first that finds a difference decides, and if
 * all tie the branches count as equal. get wraps a varargs list of keys in a new comparator.
 */
package com.telnonix.mobile.android.model;

import java.util.Comparator;

public class BranchComparator implements Comparator<Branch>
{
    public enum BranchSortParameter 
    {
        NAME_ASCENDING,
        NAME_DESCENDING,
        RETAILER_ASCENDING,
        RETAILER_DESCENDING,
    }
    
    private BranchSortParameter[] parameters;
    
    public BranchComparator( BranchSortParameter[] newParameters ) 
    {
        parameters = newParameters;
    }

    @Override
    public int compare( Branch obj1, Branch obj2 ) 
    {
        // Example: with keys RETAILER_ASCENDING, NAME_ASCENDING, branches under retailers "A" and
        // "B" sort by retailer, and two branches under "A" fall through to their names.
        for ( BranchSortParameter parameter : parameters ) 
        {
            switch ( parameter ) 
            {
                case NAME_ASCENDING:
                    // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
                    int compare = obj1.getName().compareTo( obj2.getName() );
                    
                    if ( compare != 0 ) 
                    {
                        return compare;
                    }

                break;
                
                case NAME_DESCENDING:
                	 compare = obj2.getName().compareTo( obj1.getName() );
                    
                    if ( compare != 0 ) 
                    {
                        return compare;
                    }
                    
                break;

                case RETAILER_ASCENDING:
                	// Both branches need their retailer loaded, as from a query that includes
                	// "retailer".
                	compare = obj1.getRetailer().getName().compareTo( obj2.getRetailer().getName() );
                	
                   if ( compare != 0 ) 
                   {
                       return compare;
                   }

               break;
               
               case RETAILER_DESCENDING:
            	    compare = obj2.getRetailer().getName().compareTo( obj1.getRetailer().getName() );
               
                   if ( compare != 0 ) 
                   {
                       return compare;
                   }

               break;
            }
        }

        return 0;
    }
    
    public static Comparator<Branch> get( BranchSortParameter... parameters )
    {
    	return new BranchComparator( parameters );
    }
}
