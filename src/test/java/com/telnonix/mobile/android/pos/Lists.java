package com.telnonix.mobile.android.pos;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.telnonix.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;

/** Reads and taps the cards of a list screen. */
final class Lists {

	private Lists() {
	}

	/** The cards the screen's list shows (none before its first load). */
	static List<Card> cards(View root) {
		AbsListView list = root == null ? null : (AbsListView) root.findViewById(R.id.list);
		ListAdapter adapter = list == null ? null : list.getAdapter();
		List<Card> cards = new ArrayList<>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			cards.add((Card) adapter.getItem(i));
		}
		return cards;
	}

	/** The text each card shows in the given view. */
	static List<String> texts(View root, int textId) {
		List<String> texts = new ArrayList<>();
		int count = cards(root).size();
		AbsListView list = count == 0 ? null : (AbsListView) root.findViewById(R.id.list);
		for (int i = 0; i < count; i++) {
			View view = list.getAdapter().getView(i, null, list);
			texts.add(((TextView) view.findViewById(textId)).getText().toString());
		}
		return texts;
	}

	static void tap(View root, int index) {
		Card card = cards(root).get(index);
		card.getOnClickListener().onClick(card, null);
	}

	/** A filter dialog the main screen can dismiss. */
	static final DialogInterface DIALOG = new DialogInterface() {
		@Override
		public void cancel() {
		}

		@Override
		public void dismiss() {
		}
	};
}
