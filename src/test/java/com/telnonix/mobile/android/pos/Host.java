package com.telnonix.mobile.android.pos;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.telnonix.mobile.android.Backend;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.CallToAction;
import com.telnonix.mobile.android.model.iSpy;
import com.telnonix.mobile.android.ui.MyPOSFragment;
import com.telnonix.mobile.android.ui.POSFragment;
import com.telnonix.mobile.android.ui.PromotionsFragment;
import com.telnonix.mobile.android.ui.iSpyFragment;
import com.telnonix.mobile.android.ui.TicketsRequestFragment;
import com.telnonix.mobile.android.ui.UserTaskFragment;
import com.telnonix.mobile.android.ui.phone.TicketRequestInformationActivity;
import com.telnonix.mobile.android.ui.phone.UserTaskDetailActivity;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;

/**
 * Stands where the main screen hosts the area's list screens, with its hand-offs for a tapped ticket
 * request (its detail) and a tapped task (its detail, for a result).
 */
public class Host extends AppCompatActivity implements POSFragment.OnPOSRefreshCompleteListener,
		MyPOSFragment.OnMyPOSRefreshCompleteListener, TicketsRequestFragment.OnTicketRequestRefreshCompleteListener,
		UserTaskFragment.OnUserTaskFragmentListener, iSpyFragment.OniSpyRefreshCompleteListener,
		PromotionsFragment.OnPromotionRefreshCompleteListener {

	int completes;
	/** The task list, refreshed when a task detail returns RESULT_OK. */
	UserTaskFragment tasks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_TwoWay_NoActionBar);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onComplete() {
		completes++;
	}

	@Override
	public void onTicketRequestClick(CallToAction callToAction) {
		startActivity(new Intent(this, TicketRequestInformationActivity.class).setData(callToAction.getUri()));
	}

	@Override
	public void onUserTaskSelect(String objectId) {
		startActivityForResult(new Intent(this, UserTaskDetailActivity.class).putExtra("userTaskId", objectId), 500);
	}

	@Override
	public void oniSpyItemClick(iSpy post) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 500 && resultCode == RESULT_OK && tasks != null) {
			tasks.refreshContent(true);
		}
	}

	/** Opens the fragment and waits for its first load. */
	static Host show(Fragment fragment) throws Exception {
		final Host host = Robolectric.buildActivity(Host.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		Backend.waitFor(() -> host.completes > 0);
		return host;
	}

	/** The cards the list shows. */
	List<Card> cards() {
		return cards(findViewById(android.R.id.content));
	}

	static List<Card> cards(View root) {
		ListAdapter adapter = ((android.widget.AbsListView) root.findViewById(R.id.list)).getAdapter();
		List<Card> cards = new ArrayList<>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			cards.add((Card) adapter.getItem(i));
		}
		return cards;
	}

	/** The text each card shows in the given view. */
	List<String> texts(int textId) {
		return texts(findViewById(android.R.id.content), textId);
	}

	static List<String> texts(View root, int textId) {
		android.widget.AbsListView list = (android.widget.AbsListView) root.findViewById(R.id.list);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < cards(root).size(); i++) {
			View view = list.getAdapter().getView(i, null, list);
			texts.add(((TextView) view.findViewById(textId)).getText().toString());
		}
		return texts;
	}

	void tap(int index) {
		Card card = cards().get(index);
		card.getOnClickListener().onClick(card, null);
	}
}
