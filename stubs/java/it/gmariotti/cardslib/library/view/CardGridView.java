/*
 * Stand-in for cardslib's CardGridView (it.gmariotti.cardslib.library.view.CardGridView), written
 * from the app's calls: a GridView that shows a CardGridArrayAdapter.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class CardGridView extends GridView {

    public CardGridView(Context context) {
        super(context);
    }

    public CardGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
