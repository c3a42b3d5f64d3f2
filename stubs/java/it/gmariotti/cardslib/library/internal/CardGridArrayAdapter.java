/*
 * Stand-in for cardslib's CardGridArrayAdapter
 * (it.gmariotti.cardslib.library.internal.CardGridArrayAdapter), written from the app's calls: an
 * ArrayAdapter of cards that shows each card in a CardViewNative.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import it.gmariotti.cardslib.library.view.CardViewNative;

public class CardGridArrayAdapter extends ArrayAdapter<Card> {

    public CardGridArrayAdapter(Context context, List<Card> cards) {
        super(context, 0, cards);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CardViewNative view = convertView instanceof CardViewNative
                ? (CardViewNative) convertView : new CardViewNative(getContext());
        view.setCard(getItem(position));
        return view;
    }
}
