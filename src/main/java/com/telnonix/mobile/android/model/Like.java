/*
 * Serializable pair of a like count and a per-user liked marker, both plain ints.
 */
package com.telnonix.mobile.android.model;

import java.io.Serializable;

/**
 * Did the user like the content?
 */
public class Like implements Serializable{

    int count;
    int userLiked;

    public Like(int count, int userLiked){
        this.count = count;
        this.userLiked = userLiked;
    }

    public Like(){
    }

    /**
     * Returns the stored int as is; this class gives no meaning to particular values.
     */
    public int isUserLiked(){
        return userLiked;
    }
    public void setUserLiked(int userLiked){ this.userLiked = userLiked;}

    public int getCount(){
        return count;}
    public void setCount(int count){ this.count = count;}
}
