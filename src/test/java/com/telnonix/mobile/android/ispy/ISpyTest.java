/*
 * Drives the iSpy, asset, principle-picker and product-picker screens under Robolectric against
 * the backend as the demo user, checking what each screen shows, which screen a tap starts and
 * what a picker hands back. Before each test the log-in screen is run, so a current Parse user
 * exists; after each test that user is logged out. Detail and picker screens are built straight
 * from an intent by open, while the list screens reached from the drawer go through
 * MainScreen.open and content. Rows are read only after cards has waited for enough adapter rows
 * and laid-out children. The ticket-status test changes a shared backend record and puts it back
 * in a finally block, and the product-picker tests set the static multiProductScreen flag
 * themselves.
 */
package com.telnonix.mobile.android.ispy;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.Backend;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Principle;
import com.telnonix.mobile.android.model.iSpy;
import com.telnonix.mobile.android.ui.phone.PhotoViewActivity;
import com.telnonix.mobile.android.ui.phone.PrincipleAssetsActivity;
import com.telnonix.mobile.android.ui.phone.PrincipleListActivity;
import com.telnonix.mobile.android.ui.phone.ProductListActivity;
import com.telnonix.mobile.android.ui.phone.VideoPlayerActivity;
import com.telnonix.mobile.android.ui.phone.iSpyDetailActivity;
import com.telnonix.mobile.android.ui.phone.iSpyNewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import android.support.v7.app.AppCompatActivity;
import com.telnonix.mobile.android.feed.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * iSpy, planogram and product jobs as the demo user, logged in through the log-in
 * screen, against the backend's demo principles, assets, products and iSpy reports.
 */
@RunWith(RobolectricTestRunner.class)
public class ISpyTest {

    /**
     * Runs before every test, so each one starts with the demo user logged in through the real
     * screen.
     */
    @Before
    public void logIn() throws Exception {
        // Real spinner selection: Robolectric's own calls the listener again on every setSelection,
        // which the form's category listener does from inside onItemSelected.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The returned main-screen intent is not used here; tests that need the main screen log in
        // again through MainScreen.open.
        MainScreen.logIn(Backend.DEMO_USER, Backend.PASSWORD);
    }

    @After
    public void logOut() {
        // Clears the current Parse user, so the next test's log-in does not inherit this session.
        ParseUser.logOut();
    }

    /**
     * setClassName changes the caller's intent in place and points it at the given class in the
     * app package; setup then runs the activity through create, start and resume before it is
     * returned.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClassName("com.telnonix.mobile.android", type.getName())).setup().get();
    }

    /** The card list of a list screen once it shows at least n cards. */
    private static AbsListView cards(Activity activity, int n) throws Exception {
        // The id is looked up on the whole activity, so the same helper serves both stand-alone
        // screens and the list inside the main screen.
        AbsListView list = (AbsListView) activity.findViewById(R.id.list);
        // Both counts are needed: tests read rows through getChildAt, which sees only laid-out
        // children. For example, with n = 3, an adapter already holding 3 rows but only 2 laid-out
        // children still waits.
        Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= n && list.getChildCount() >= n);
        return list;
    }

    private static String text(View v, int id) {
        // Throws a NullPointerException if v has no view with this id, and a ClassCastException if
        // that view is not a TextView.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void iSpyDetailShowsTheReportAndItsTicketHistory() throws Exception {
        // The detail screen takes the report's Parse URI as its data, built from the object id
        // alone without a fetch.
        iSpyDetailActivity detail = open(iSpyDetailActivity.class,
                new Intent().setData(ParseObject.createWithoutData(iSpy.class, "ispyReport01").getUri()));
        // The scroll view turns visible once the report has loaded, so the card fields below are
        // read only after that.
        Backend.waitFor(() -> detail.findViewById(R.id.card_scrollview).getVisibility() == View.VISIBLE);
        View card = detail.findViewById(R.id.main_card);
        assertEquals("Milk shelf half empty", text(card, R.id.ispy_message));
        assertEquals("Dairy Fresh", text(card, R.id.principle_name));
        assertEquals("Full cream milk 1L", text(card, R.id.product_name));
        assertEquals("In progress", text(card, R.id.ticket_status_name));

        // Tapping the status opens the ticket's history as a dialog fragment tagged "listDialog".
        card.findViewById(R.id.ticket_status_name_container).performClick();
        Backend.waitFor(() -> detail.getFragmentManager().findFragmentByTag("listDialog") != null);
        DialogFragment history = (DialogFragment) detail.getFragmentManager().findFragmentByTag("listDialog");
        // Two history entries are expected while the ticket is "In progress"; the test at the
        // first status expects no dialog at all.
        assertEquals(2, ((android.app.AlertDialog) history.getDialog()).getListView().getCount());
    }

    @Test
    public void assetsOfAPrincipleOpenAsPhotoOrVideo() throws Exception {
        // The assets screen is opened for the dairy principle by its Parse URI.
        PrincipleAssetsActivity assets = open(PrincipleAssetsActivity.class,
                new Intent().setData(ParseObject.createWithoutData(Principle.class, "ispyPrinDairy").getUri()));
        AbsListView list = cards(assets, 3);
        // Row 0 is the video and row 2 the shelf-layout photo, so the order in which the list
        // shows the assets is checked too.
        assertEquals("Dairy fridge video", text(list.getChildAt(0), R.id.principle_name));
        assertEquals("Dairy shelf layout", text(list.getChildAt(2), R.id.principle_name));

        // A photo asset starts the photo viewer with the image's address as its data; only the
        // file name at the end is checked.
        list.getChildAt(2).performClick();
        Intent photo = shadowOf(assets).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), photo.getComponent().getClassName());
        assertTrue(photo.getDataString().endsWith("dairy-shelf.png"));
        list.getChildAt(0).performClick();
        Intent video = shadowOf(assets).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        // The player is built from the started intent to prove that intent is enough for it to
        // show its video view.
        assertNotNull(Robolectric.buildActivity(VideoPlayerActivity.class, video).setup().get().findViewById(R.id.video_view));
    }

    @Test
    public void principlePickerSearchesAndReturnsTheChoice() throws Exception {
        PrincipleListActivity picker = open(PrincipleListActivity.class, new Intent());
        AbsListView list = cards(picker, 3);
        // Names are taken from the adapter's items rather than from child views, so rows that are
        // not laid out are counted too.
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((com.telnonix.mobile.android.ui.card.PrincipleCard) list.getAdapter().getItem(i)).getPrinciple().getName());
        }
        assertTrue(names.contains("Cool Drinks")); // principles without assets are offered too
        assertFalse(names.contains("Old Brand")); // the inactive one is not
        ((com.telnonix.mobile.android.ui.PrincipleListFragment) picker.getFragment()).doFinalSearchQuery("snack");
        // Waits for both the adapter and the laid-out rows to drop to one, since the old rows may
        // linger until the list redraws.
        Backend.waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        assertEquals("Snack Co", text(list.getChildAt(0), R.id.principle_name));
        list.getChildAt(0).performClick();
        // In single-choice mode a tap finishes the picker at once, returning the principle's
        // object id as the data string.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("ispyPrinSnack", shadowOf(picker).getResultIntent().getDataString());
    }

    @Test
    public void productPickerListsThePrinciplesProductsAndReturnsTheChoice() throws Exception {
        // The flag is static and outlives a test; the multi-product test's reset at its end is
        // skipped when one of its assertions fails, so this test sets it before building the
        // screen.
        ProductListActivity.multiProductScreen = false;
        // The dairy principle is passed under both keys, with an empty productId.
        ProductListActivity picker = open(ProductListActivity.class, new Intent()
                .putExtra("productId", "").putExtra("principleId", "ispyPrinDairy").putExtra("principle", "ispyPrinDairy"));
        AbsListView list = cards(picker, 2);
        // Exactly two products belong to the dairy principle.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Full cream milk 1L", text(list.getChildAt(0), R.id.product_name));
        // In single-choice mode the tap alone finishes the screen, with the product's object id as
        // the result.
        list.getChildAt(0).performClick();
        assertTrue(picker.isFinishing());
        assertEquals("ispyProdMilk", shadowOf(picker).getResultIntent().getDataString());
    }

    @Test
    public void multiProductPickerTicksProductsAndReturnsTheirIds() throws Exception {
        // Ticks instead of finishing: the screen stays open until back is pressed.
        ProductListActivity.multiProductScreen = true; // as the POS forms open it; function 125 is on
        // The productId extra names the yoghurt, which should come up already ticked.
        ProductListActivity picker = open(ProductListActivity.class, new Intent()
                .putExtra("productId", "ispyProdYog").putExtra("principleId", "ispyPrinDairy").putExtra("principle", "ispyPrinDairy"));
        AbsListView list = cards(picker, 2);
        // Row 1 is the preselected yoghurt, row 0 the milk.
        assertTrue(((android.widget.CheckBox) list.getChildAt(1).findViewById(R.id.product_select)).isChecked());
        list.getChildAt(0).performClick();
        // Ticking a product does not finish the picker.
        assertFalse(picker.isFinishing());
        picker.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Back returns the ticked ids in order of ticking, preselected first, each followed by a
        // comma: yoghurt, then milk, then a trailing comma.
        assertEquals("ispyProdYog,ispyProdMilk,", shadowOf(picker).getResultIntent().getDataString());
        // Resets the static flag so later tests see single-choice mode.
        ProductListActivity.multiProductScreen = false;
    }

    /** The card list of the screen the main screen shows. */
    private static AbsListView content(Activity main, int n) throws Exception {
        // The main screen's current content is inside the activity's view, so the list is found
        // there like on any other list screen.
        return cards(main, n);
    }

    @Test
    public void iSpyListShowsTheUsersReportsAndOpensOne() throws Exception {
        AppCompatActivity main = MainScreen.open(Backend.DEMO_USER, Backend.PASSWORD);
        // Opens the iSpy list from the drawer by its label.
        MainScreen.drawer(main, "iSpy");
        AbsListView list = content(main, 2);
        // The list's top row should be the current user's newest report that has photos, newest by
        // createdAt.
        iSpy newest = new ParseQuery<>(iSpy.class).whereEqualTo("createdBy", ParseUser.getCurrentUser())
                .whereExists("photos").orderByDescending("createdAt").getFirst();
        list.getChildAt(0).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(iSpyDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent carries that report's URI, proving the row maps to the right object.
        assertEquals(newest.getUri(), detail.getData());
    }

    @Test
    public void newISpyFromTheFloatingMenuAppearsAtTheTopOfTheList() throws Exception {
        AppCompatActivity main = MainScreen.open(Backend.DEMO_USER, Backend.PASSWORD);
        MainScreen.drawer(main, "iSpy");
        AbsListView list = content(main, 2);
        // This floating-menu item starts the new-report form for a result.
        main.findViewById(R.id.menu_item1).performClick();
        // The started intent is kept to hand the form's result back to the main screen later.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        iSpyNewActivity form = Robolectric.buildActivity(iSpyNewActivity.class, started).setup().get();
        // The nanosecond suffix makes the message unique across runs, so the list row and the
        // backend query below find this report and not one from an earlier run.
        String message = "Empty yoghurt fridge " + System.nanoTime();
        ((EditText) form.findViewById(R.id.comment_text)).setText(message);
        // a gallery photo (the list shows reports with photos)
        android.widget.GridView photos = (android.widget.GridView) form.findViewById(R.id.photo_grid);
        // Tapping the first grid cell opens a choice dialog for where the photo comes from.
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        // Item 1 starts an external picker for result, whose intent is fetched next.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        java.io.File png = java.io.File.createTempFile("ispy", ".png");
        // An 8 by 8 PNG is written to a temp file and returned as the picked photo's URI.
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(png));
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // principle, store and product through their pickers
        form.findViewById(R.id.principle_card).performClick();
        // Each picker hands back a bare object id as the data URI, the same shape the pickers
        // return above.
        picker = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(PrincipleListActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("ispyPrinDairy")));
        // Waits until the card shows the principle's name, that is, until the form has resolved
        // the id.
        Backend.waitFor(() -> text(form.findViewById(R.id.principle_card), R.id.item_name).equals("Dairy Fresh"));
        form.findViewById(R.id.store_card).performClick();
        picker = shadowOf(form).getNextStartedActivityForResult().intent;
        // The store picker's result is handled like the principle's, and its card then shows the
        // store and retailer.
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("branch01")));
        Backend.waitFor(() -> text(form.findViewById(R.id.store_card), R.id.item_name).equals("FreshMart Rosebank (FreshMart)"));
        form.findViewById(R.id.product_card).performClick();
        picker = shadowOf(form).getNextStartedActivityForResult().intent;
        // The chosen principle is passed on to the product picker so it lists that principle's
        // products.
        assertEquals("ispyPrinDairy", picker.getStringExtra("principleId"));
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("ispyProdYog")));
        Backend.waitFor(() -> text(form.findViewById(R.id.product_card), R.id.item_name).equals("Strawberry yoghurt"));

        form.findViewById(R.id.save_button).performClick();
        // parse-android 1.13.1 can fail the first save of a report whose photo is still uploading ("Unable to
        // save a ParseObject with a relation to a cycle", a race in ParseObject.deepSaveAsync, most often in a
        // fresh process): the app then asks the user to try again, and the user saves again.
        final String tryAgain = form.getString(R.string.ispy_save_error);
        // Waits for either outcome of the first save: the form finishing, or the latest alert
        // dialog showing the try-again message.
        Backend.waitFor(() -> form.isFinishing() || (ShadowAlertDialog.getLatestAlertDialog() != null
                && tryAgain.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        if (!form.isFinishing()) {
            // A second save happens only when the first one ended on that dialog.
            form.findViewById(R.id.save_button).performClick();
        }
        Backend.waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Hands the form's RESULT_OK to the main screen as the framework would on return, which
        // makes its list show the new report.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
        // Waits until the new message is the top row; the list may redraw more than once before it
        // gets there.
        Backend.waitFor(() -> list.getChildCount() > 0 && text(list.getChildAt(0), R.id.ispy_message).equals(message));
        assertEquals("Dairy Fresh", text(list.getChildAt(0), R.id.ispy_principle));
        // include("product") fetches the product with the report, so getName below works without a
        // separate fetch.
        iSpy saved = new ParseQuery<>(iSpy.class).whereEqualTo("message", message).include("product").getFirst();
        assertEquals("Strawberry yoghurt", saved.getProduct().getName());
        assertEquals("branch01", saved.getBranch().getObjectId());
        // No retailer was picked on the form, yet the saved report is expected to carry one
        // alongside the chosen store.
        assertEquals("retailerA", saved.getRetailer().getObjectId());
        assertEquals(1, saved.getPhotos().size());
    }

    @Test
    public void planogramsListPrinciplesWithAssetsAndSearchByPartOfTheName() throws Exception {
        AppCompatActivity main = MainScreen.open(Backend.DEMO_USER, Backend.PASSWORD);
        // Opens the planogram list from the drawer by its label.
        MainScreen.drawer(main, "Planograms");
        AbsListView list = content(main, 2);
        assertEquals("Dairy Fresh", text(list.getChildAt(0), R.id.principle_name));
        // The count text is plural for 3 and singular for 1.
        assertEquals("3 planograms", text(list.getChildAt(0), R.id.number_of_planograms));
        assertEquals("1 planogram", text(list.getChildAt(1), R.id.number_of_planograms));

        android.view.MenuItem search = shadowOf(main).getOptionsMenu().findItem(R.id.action_search);
        // Selecting the toolbar item first, as a tap would, and then submitting the query, since
        // setQuery with true also submits.
        main.onOptionsItemSelected(search); // the toolbar's search: tap, type, submit
        ((android.widget.SearchView) search.getActionView()).setQuery("snac", true);
        Backend.waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1
                && text(list.getChildAt(0), R.id.principle_name).equals("Snack Co"));
        list.getChildAt(0).performClick();
        Intent assets = shadowOf(main).getNextStartedActivity();
        assertEquals(PrincipleAssetsActivity.class.getName(), assets.getComponent().getClassName());
        // Tapping a principle starts its assets screen with the principle's URI as data.
        assertEquals(ParseObject.createWithoutData(Principle.class, "ispyPrinSnack").getUri(), assets.getData());
    }

    @Test
    public void aTicketAtItsFirstStatusHasNoHistoryToShow() throws Exception {
        com.telnonix.mobile.android.model.Ticket ticket = ParseObject.createWithoutData(
                com.telnonix.mobile.android.model.Ticket.class, "ispyTicket01");
        // Fetched first so the save below writes back only the changed status onto a loaded
        // object.
        ticket.fetch();
        ticket.setStatus(ParseObject.createWithoutData(com.telnonix.mobile.android.model.TicketStatus.class, "ispyStatOpen"));
        // This changes shared backend data that the history test depends on; the finally block
        // restores it.
        ticket.save();
        try {
            iSpyDetailActivity detail = open(iSpyDetailActivity.class,
                    new Intent().setData(ParseObject.createWithoutData(iSpy.class, "ispyReport01").getUri()));
            Backend.waitFor(() -> detail.findViewById(R.id.card_scrollview).getVisibility() == View.VISIBLE);
            View card = detail.findViewById(R.id.main_card);
            assertEquals("Open", text(card, R.id.ticket_status_name));
            card.findViewById(R.id.ticket_status_name_container).performClick();
            // Waits on a condition that already holds, as MainScreen.drawer does after its tap,
            // before checking that no dialog fragment was added.
            Backend.waitFor(() -> true);
            assertEquals(null, detail.getFragmentManager().findFragmentByTag("listDialog"));
        } finally {
            // Puts back the in-progress status even if an assertion failed, so the other detail
            // test still sees "In progress" and two history entries.
            ticket.setStatus(ParseObject.createWithoutData(com.telnonix.mobile.android.model.TicketStatus.class, "ispyStatProg"));
            ticket.save();
        }
    }

    @Test
    public void chosenProductsResolveByIdListWithItsTrailingComma() throws Exception {
        java.util.HashMap<String, Object> params = new java.util.HashMap<>();
        // The id list has an empty entry and ends with a comma, the shape the multi-product picker
        // returns.
        params.put("idArray", "ispyProdCola,,ispyProdMilk,");
        java.util.Map<String, java.util.List<com.telnonix.mobile.android.model.Product>> result =
                com.parse.ParseCloud.callFunction("getProductsById", params);
        // The empty entries yield no product, so two ids give two products, returned in the order
        // listed.
        assertEquals(2, result.get("products").size());
        assertEquals("Cola 2L", result.get("products").get(0).getName());
        // Each product comes back with its principle filled in, so its name can be read without a
        // fetch.
        assertEquals("Dairy Fresh", result.get("products").get(1).getPrinciple().getName());
    }
}
