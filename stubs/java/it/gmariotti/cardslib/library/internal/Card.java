/*
 * Stand-in for cardslib's Card (it.gmariotti.cardslib.library.internal.Card), written from the
 * app's calls. A card holds its context, the inner layout id it was given, an optional thumbnail
 * and a click listener; a CardView inflates the inner layout and hands it to
 * setupInnerViewElements.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.view.CardView;

public class Card {

    public interface OnCardClickListener {
        void onClick(Card card, View view);
    }

    private Context mContext;
    private final int mInnerLayout;
    private CardThumbnail mCardThumbnail;
    private OnCardClickListener mOnClickListener;
    private CardView mCardView;

    public Card(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * View type of the card in an adapter with more than one inner view type.
     */
    public int getType() {
        return 0;
    }

    /**
     * Called with the view holding the inner layout and the inflated inner layout; subclasses
     * fill it.
     */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }

    /**
     * Inflates the inner layout into parent and lets the card fill it.
     */
    public View getInnerView(Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(mInnerLayout, parent, false);
        parent.addView(view);
        setupInnerViewElements(parent, view);
        return view;
    }

    public void addCardThumbnail(CardThumbnail cardThumbnail) {
        mCardThumbnail = cardThumbnail;
    }

    public CardThumbnail getCardThumbnail() {
        return mCardThumbnail;
    }

    public void setOnClickListener(OnCardClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    public OnCardClickListener getOnClickListener() {
        return mOnClickListener;
    }

    /**
     * The view showing this card, set by CardView.setCard.
     */
    public CardView getCardView() {
        return mCardView;
    }

    public void setCardView(CardView cardView) {
        mCardView = cardView;
    }
}
