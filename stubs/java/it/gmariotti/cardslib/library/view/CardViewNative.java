/*
 * Stand-in for cardslib's CardViewNative (it.gmariotti.cardslib.library.view.CardViewNative),
 * written from the app's calls: the card view drawn with a platform elevation shadow.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;

public class CardViewNative extends CardView {

    public CardViewNative(Context context) {
        this(context, null);
    }

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setElevation(2 * getResources().getDisplayMetrics().density);
    }
}
