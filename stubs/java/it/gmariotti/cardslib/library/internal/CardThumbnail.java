/*
 * Stand-in for cardslib's CardThumbnail (it.gmariotti.cardslib.library.internal.CardThumbnail),
 * written from the app's calls. The card view gives it an ImageView; with external usage the
 * subclass loads the image itself in setupInnerViewElements (the only way the app uses it).
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class CardThumbnail {

    private final Context mContext;
    private boolean mExternalUsage;

    public CardThumbnail(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setExternalUsage(boolean externalUsage) {
        mExternalUsage = externalUsage;
    }

    /**
     * Called by the card view with the thumbnail's ImageView.
     */
    public void setupInnerViewElements(ViewGroup parent, View imageView) {
    }
}
