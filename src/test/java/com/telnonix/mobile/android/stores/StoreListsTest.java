package com.telnonix.mobile.android.stores;

import static com.telnonix.mobile.android.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.SearchView;

import com.parse.ParseUser;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.ui.phone.BranchListActivity;
import com.telnonix.mobile.android.ui.phone.StoreTabPageActivity;

import org.junit.After;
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

    // D1: drawer "My Stores" lists the user's active stores by name; a card opens the store page.
    @Test
    public void myStoresListsActiveStoresAndOpensOne() throws Exception {
        Activity main = StoresApp.mainScreen();
        StoresApp.openDrawer(main, "My Stores");
        final GridView grid = (GridView) main.findViewById(R.id.list);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        assertEquals(java.util.Arrays.asList("CityBuy Braamfontein", "FreshMart Rosebank", "FreshMart Sandton"), names(grid));
        tap(grid, 1);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(StoreTabPageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("branch01", Branch.getBranchId(opened.getData()));
    }

    // D2: the branch picker finds a store by search, lists all again on a filter change, and returns the chosen branch's id.
    @Test
    public void branchPickerSearchesAndReturnsTheChosenBranch() throws Exception {
        StoresSession.logIn(RuntimeEnvironment.getApplication());
        BranchListActivity picker = Robolectric.buildActivity(BranchListActivity.class).setup().get();
        final GridView grid = (GridView) picker.findViewById(R.id.list);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        final android.view.View decor = picker.getWindow().getDecorView();
        waitFor(() -> findSearchView(decor) != null);
        SearchView search = findSearchView(decor);
        search.setQuery("sandton", true);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        // The location filter after a search lists all stores again.
        picker.onDialogFilterItemClick(1, new android.app.AlertDialog.Builder(picker).create());
        waitFor(() -> grid.getAdapter().getCount() == 3);
        tap(grid, names(grid).indexOf("FreshMart Sandton"));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("branch02", shadowOf(picker).getResultIntent().getData().toString());
    }
}
