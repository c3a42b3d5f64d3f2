/*
 * Stand-in for cardslib's CardGridStaggeredView
 * (it.gmariotti.cardslib.library.extra.staggeredgrid.view.CardGridStaggeredView), written from the
 * app's calls: a grid (an AbsListView) of cards. setExternalAdapter shows the given adapter, e.g.
 * an animation adapter wrapping the CardGridStaggeredArrayAdapter.
 */
package it.gmariotti.cardslib.library.extra.staggeredgrid.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

import it.gmariotti.cardslib.library.extra.staggeredgrid.internal.CardGridStaggeredArrayAdapter;

public class CardGridStaggeredView extends GridView {

    public CardGridStaggeredView(Context context) {
        super(context);
    }

    public CardGridStaggeredView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows adapter, which wraps cardArrayAdapter.
     */
    public void setExternalAdapter(ListAdapter adapter, CardGridStaggeredArrayAdapter cardArrayAdapter) {
        setAdapter(adapter);
    }
}
