package com.telnonix.mobile.android.ui.card;

import android.content.Context;

import com.telnonix.mobile.android.ui.BaseActivity;
import com.telnonix.mobile.android.util.LogUtils;

import it.gmariotti.cardslib.library.internal.Card;

/**
 * Base of the app's cards: a cardslib card with an inner layout, plus the log tag and the
 * information dialog the cards share.
 */
public class BaseCard extends Card {

    protected static final String TAG = LogUtils.makeLogTag(BaseCard.class);

    public BaseCard(Context context, int innerLayout) {
        super(context, innerLayout);
    }

    public void showAlertDialog(String message, Context context) {
        BaseActivity.showInformationDialog(message, context);
    }
}
