package com.telnonix.mobile.android.stores;

import static com.telnonix.mobile.android.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.SearchView;

import com.parse.ParseUser;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.ui.MyStoresFragment;
import com.telnonix.mobile.android.ui.phone.BranchListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;

@RunWith(RobolectricTestRunner.class)
public class StoreListsTest {

    /** Stands in for the main screen, which hosts My Stores and opens the store a card names. */
    public static class Host extends AppCompatActivity implements MyStoresFragment.MyStoresFragmentListener {
        final List<Branch> opened = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.Theme_TwoWay);
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            frame.setId(R.id.content);
            setContentView(frame);
        }

        @Override
        public void onBranchItemClick(Branch b) {
            opened.add(b);
        }

        @Override
        public void onComplete() {
        }
    }

    @Before
    public void logIn() throws Exception {
        StoresSession.logIn(RuntimeEnvironment.getApplication());
    }

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((com.telnonix.mobile.android.ui.card.BranchCard) grid.getAdapter().getItem(i)).getBranch().getName());
        }
        return names;
    }

    private static void tap(GridView grid, int position) {
        Card card = (Card) grid.getAdapter().getItem(position);
        card.getOnClickListener().onClick(card, grid);
    }

    private static SearchView findSearchView(android.view.View v) {
        if (v instanceof SearchView) {
            return (SearchView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                SearchView found = findSearchView(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // D1: My Stores lists the user's active stores by name; a card opens its store.
    @Test
    public void myStoresListsActiveStoresAndOpensOne() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().replace(R.id.content, new MyStoresFragment()).commitNow();
        final GridView grid = (GridView) host.findViewById(R.id.list);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        assertEquals(java.util.Arrays.asList("CityBuy Braamfontein", "FreshMart Rosebank", "FreshMart Sandton"), names(grid));
        tap(grid, 1);
        assertEquals("branch01", host.opened.get(0).getObjectId());
    }

    // D2: the branch picker finds a store by search and returns the chosen branch's id.
    @Test
    public void branchPickerSearchesAndReturnsTheChosenBranch() throws Exception {
        BranchListActivity picker = Robolectric.buildActivity(BranchListActivity.class).setup().get();
        final GridView grid = (GridView) picker.findViewById(R.id.list);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        final android.view.View decor = picker.getWindow().getDecorView();
        waitFor(() -> findSearchView(decor) != null);
        SearchView search = findSearchView(decor);
        search.setQuery("sandton", true);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        tap(grid, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("branch02", shadowOf(picker).getResultIntent().getData().toString());
    }
}
