/*
 * Stand-in for cardslib's CardGridStaggeredArrayAdapter
 * (it.gmariotti.cardslib.library.extra.staggeredgrid.internal.CardGridStaggeredArrayAdapter),
 * written from the app's calls: the card adapter of the staggered grid, with one view type per
 * card type (Card.getType) up to the inner view type count.
 */
package it.gmariotti.cardslib.library.extra.staggeredgrid.internal;

import android.content.Context;

import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardGridArrayAdapter;

public class CardGridStaggeredArrayAdapter extends CardGridArrayAdapter {

    private int mInnerViewTypeCount = 1;

    public CardGridStaggeredArrayAdapter(Context context, List<Card> cards) {
        super(context, cards);
    }

    public void setInnerViewTypeCount(int innerViewTypeCount) {
        mInnerViewTypeCount = innerViewTypeCount;
    }

    @Override
    public int getViewTypeCount() {
        return mInnerViewTypeCount;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }
}
