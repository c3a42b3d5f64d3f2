/*
 * Stand-in for cardslib's CardView (it.gmariotti.cardslib.library.view.CardView), written from the
 * app's calls. Built in code: the card's thumbnail (an ImageView, hidden when the card has none)
 * beside a frame holding the card's inner layout. A click on the card goes to the card's
 * OnCardClickListener.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardThumbnail;

public class CardView extends LinearLayout {

    protected Card mCard;
    private final ImageView mThumbnailView;
    private final FrameLayout mInnerFrame;

    public CardView(Context context) {
        this(context, null);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        int padding = dp(8);
        setPadding(padding, padding, padding, padding);
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
        mThumbnailView = new ImageView(context);
        mThumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mThumbnailView.setVisibility(GONE);
        LayoutParams thumbnailParams = new LayoutParams(dp(96), dp(96));
        thumbnailParams.rightMargin = padding;
        addView(mThumbnailView, thumbnailParams);
        mInnerFrame = new FrameLayout(context);
        addView(mInnerFrame, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Shows the card: inflates its inner layout, sets up its thumbnail and wires its click
     * listener.
     */
    public void setCard(Card card) {
        mCard = card;
        card.setCardView(this);

        mInnerFrame.removeAllViews();
        card.getInnerView(getContext(), mInnerFrame);

        CardThumbnail thumbnail = card.getCardThumbnail();
        mThumbnailView.setImageDrawable(null);
        mThumbnailView.setVisibility(thumbnail == null ? GONE : VISIBLE);
        if (thumbnail != null) {
            thumbnail.setupInnerViewElements(this, mThumbnailView);
        }

        final Card.OnCardClickListener listener = card.getOnClickListener();
        if (listener != null) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(mCard, v);
                }
            });
        } else {
            setOnClickListener(null);
            setClickable(false);
        }
    }

    /**
     * Shows the card again after its data changed.
     */
    public void refreshCard(Card card) {
        setCard(card);
    }
}
