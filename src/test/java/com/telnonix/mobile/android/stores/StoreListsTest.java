/*
 * Tests the store lists: the drawer's My Stores grid and the branch picker, with its search, its
 * location filter and the nearby-store list it shows when opened from a new form. Grids are read
 * through their adapters, whose items are cards, so assertions see every item and not just the
 * laid-out ones. Taps go through each card's own click listener, and started screens are inspected
 * through Robolectric's recorded intents. Each test waits for the adapter to fill and logs out in
 * @After.
 */
package com.telnonix.mobile.android.stores;

import static com.telnonix.mobile.android.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.GridView;
import android.widget.SearchView;

import com.parse.ParseUser;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.ui.phone.BranchListActivity;
import com.telnonix.mobile.android.ui.phone.POSNewActivity;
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

    /**
     * Reads names from the adapter in adapter order, casting each item to BranchCard; any other
     * item type would throw.
     */
    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((com.telnonix.mobile.android.ui.card.BranchCard) grid.getAdapter().getItem(i)).getBranch().getName());
        }
        return names;
    }

    /**
     * Calls the card's own click listener with the grid as the clicked view, so no card view needs
     * to be laid out.
     */
    private static void tap(GridView grid, int position) {
        Card card = (Card) grid.getAdapter().getItem(position);
        card.getOnClickListener().onClick(card, grid);
    }

    /**
     * Depth-first search of the view tree; returns the first SearchView found, or null when none
     * is attached yet.
     */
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

    // Drawer "My Stores" lists the user's active stores by name; a card opens the store page.
    @Test
    public void myStoresListsActiveStoresAndOpensOne() throws Exception {
        Activity main = StoresApp.mainScreen();
        StoresApp.openDrawer(main, "My Stores");
        final GridView grid = (GridView) main.findViewById(R.id.list);
        // The user has three active stores, so the list is complete once the adapter holds three.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        assertEquals(java.util.Arrays.asList("CityBuy Braamfontein", "FreshMart Rosebank", "FreshMart Sandton"), names(grid));
        // Position 1 in the sorted list is FreshMart Rosebank, whose id is branch01.
        tap(grid, 1);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(StoreTabPageActivity.class.getName(), opened.getComponent().getClassName());
        // Branch.getBranchId reads the id back out of the intent's data URI.
        assertEquals("branch01", Branch.getBranchId(opened.getData()));
    }

    // The branch picker finds a store by search, lists all again on a filter change, and returns the chosen branch's id.
    @Test
    public void branchPickerSearchesAndReturnsTheChosenBranch() throws Exception {
        StoresSession.logIn(RuntimeEnvironment.getApplication());
        BranchListActivity picker = Robolectric.buildActivity(BranchListActivity.class).setup().get();
        final GridView grid = (GridView) picker.findViewById(R.id.list);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        final android.view.View decor = picker.getWindow().getDecorView();
        // The SearchView is looked up in the whole window, and waited for, since it may not be
        // present as soon as the activity is set up.
        waitFor(() -> findSearchView(decor) != null);
        SearchView search = findSearchView(decor);
        // Passing true submits the query; lower-case "sandton" must still match "FreshMart
        // Sandton".
        search.setQuery("sandton", true);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        // The location filter after a search lists all stores again.
        picker.onDialogFilterItemClick(1, new android.app.AlertDialog.Builder(picker).create());
        waitFor(() -> grid.getAdapter().getCount() == 3);
        // The position is looked up by name, so the tap does not depend on the list's order.
        tap(grid, names(grid).indexOf("FreshMart Sandton"));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker returns the bare branch id as its result data string.
        assertEquals("branch02", shadowOf(picker).getResultIntent().getData().toString());
    }

    // A new form's "Choose Store" hands the picker the device location, so "Use my location" lists only nearby stores.
    @Test
    public void branchPickerFromANewFormListsTheStoresNearTheDevice() throws Exception {
        StoresSession.logIn(RuntimeEnvironment.getApplication());
        // Without this permission the form could not read the device location it passes to the
        // picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-26.09);   // north of Sandton, 6 km from Rosebank
        here.setLongitude(28.06);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Location services, the GPS provider and its last known fix are all set so the form has a
        // location to hand over.
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        POSNewActivity form = Robolectric.buildActivity(POSNewActivity.class).setup().get();
        form.findViewById(R.id.store_card).performClick();
        // The picker is built from the intent the form actually started, so it receives whatever
        // location the form put in it.
        Intent started = shadowOf(form).getNextStartedActivityForResult().intent;
        BranchListActivity picker = Robolectric.buildActivity(BranchListActivity.class, started).setup().get();
        final GridView grid = (GridView) picker.findViewById(R.id.list);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // Only FreshMart Sandton is near the given point, so the list holds that store alone.
        assertEquals(java.util.Collections.singletonList("FreshMart Sandton"), names(grid));
    }
}
