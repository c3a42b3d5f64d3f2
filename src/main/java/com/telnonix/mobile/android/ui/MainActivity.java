/*
 * Runs the signed-in home screen. On creation it records analytics, links the push installation to
 * the user, loads agency labels and notification types, and may offer a newer build. It fills the
 * navigation drawer from locally stored functionality rows, filtered by user type and tier, and
 * opens a starting fragment. A drawer tap goes through selectFragment, which turns the row's code
 * into a fragment, stores it in a typed field and sets menuPosition; openFragment then swaps it
 * into the content frame. menuPosition is shared state: the toolbar items, filter dialog, search
 * and refresh all route by it. The activity also handles profile photo capture and upload, and APK
 * download and install.
 */
package com.telnonix.mobile.android.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.manager.LabelManager;
import com.telnonix.mobile.android.model.Agency;
import com.telnonix.mobile.android.model.AgencyLabel;
import com.telnonix.mobile.android.model.AppBuild;
import com.telnonix.mobile.android.model.Application;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.CallToAction;
import com.telnonix.mobile.android.model.Functionality;
import com.telnonix.mobile.android.model.NotificationType;
import com.telnonix.mobile.android.model.Principle;
import com.telnonix.mobile.android.model.TierClass;
import com.telnonix.mobile.android.model.TierDB;
import com.telnonix.mobile.android.model.User;
import com.telnonix.mobile.android.model.iSpy;
import com.telnonix.mobile.android.ui.phone.POSNewActivity;
import com.telnonix.mobile.android.ui.phone.POSTicketNewActivity;
import com.telnonix.mobile.android.ui.phone.PrincipleAssetsActivity;
import com.telnonix.mobile.android.ui.phone.StoreTabPageActivity;
import com.telnonix.mobile.android.ui.phone.StoresByPromotionActivity;
import com.telnonix.mobile.android.ui.phone.TicketRequestInformationActivity;
import com.telnonix.mobile.android.ui.phone.UserTaskDetailActivity;
import com.telnonix.mobile.android.ui.phone.iSpyDetailActivity;
import com.telnonix.mobile.android.ui.phone.iSpyNewActivity;
import com.telnonix.mobile.android.util.AccountUtils;
import com.telnonix.mobile.android.util.DateUtils;
import com.telnonix.mobile.android.util.HelpUtils;
import com.telnonix.mobile.android.util.ImageUtils;
import com.telnonix.mobile.android.util.SharedPreferencesUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;

import static com.telnonix.mobile.android.util.LogUtils.LOGD;
import static com.telnonix.mobile.android.util.LogUtils.makeLogTag;

/**
 * Implements many fragment, dialog and Google API callback interfaces so the hosted fragments and
 * dialogs can report clicks, searches, filter choices and refresh completion back to this
 * activity, which then starts other screens or forwards the event to the matching fragment field.
 */
public class MainActivity extends BaseActivity implements
        ActionBar.OnNavigationListener,
        NotificationsFragment.OnNotificationRefreshCompleteListener,
        ScorecardFragment.OnScorecardRefreshCompleteListener,
        PromotionsFragment.OnPromotionRefreshCompleteListener,
        iSpyFragment.OniSpyRefreshCompleteListener,
        TicketsRequestFragment.OnTicketRequestRefreshCompleteListener,
        MyPOSFragment.OnMyPOSRefreshCompleteListener,
        BaseFragment.OnBaseListFloatingMenuListener,
        PrinciplesFragment.PrinciplesFragmentListener,
        MyStoresFragment.MyStoresFragmentListener,
        PopupMenu.OnMenuItemClickListener,
        MessageDialogFragment.OnMessageDialogClickListener,
        FilterDialogFragment.FilterDialogListener,
        UserTaskFragment.OnUserTaskFragmentListener,
        POSFragment.OnPOSRefreshCompleteListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        MyApplicationFragment.MyApplicationsFragmentListener,
        StoreCodeFragment.storeCodeFragmentListener,
        ResultCallback<Status>
{

    private static final String TAG = makeLogTag(MainActivity.class);

    /**
     * Constants
     */
    private static final String BUNDLE_SELECTED_FRAGMENT = "bundled_selected_fragment";
    /**
     * Menu codes that loadAppFunctionality copies into arCodes from Functionality.getCode.
     * selectFragment, onPrepareOptionsMenu, doFinalSearch and the filter handlers compare
     * menuPosition against them as strings, so a functionality row whose code matches none of them
     * creates no fragment.
     */
    private static final String MENU_ITEM_HOME = "101";
    private static final String MENU_ITEM_SURVEY = "102";
    private static final String MENU_ITEM_PROMOTIONS = "103";
    private static final String MENU_ITEM_MY_STORES = "104";
    private static final String MENU_ITEM_NOTIFICATIONS = "105";
    private static final String MENU_ITEM_ISPY = "106";
    private static final String MENU_ITEM_PLANOGRAMS = "107";
    private static final String MENU_ITEM_SCHEDULE = "108";
    private static final String MENU_ITEM_PERSONAL_RANKING = "109";
    private static final String MENU_ITEM_POS = "110";
    private static final String MENU_ITEM_USER_TASK = "118";
    private static final String MENU_ITEM_TICKET_REQUEST = "119";
    private static final String MENU_ITEM_MY_HISTORY = "127";
    private static final String MENU_ITEM_MY_POS = "126";
    private static final String MENU_ITEM_MY_APPLICATION = "128";
    private static final String MENU_ITEM_MY_SERVICE_CALLS = "130";
    /**
     * Passed to FunctionDB.getAllFunctions and compared against each row's menu number, so only
     * rows tagged with this menu number become drawer entries.
     */
    private static final String MENU_NUMBER = "0";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds. showWelcomeActivity compares it against the
     * gap between two local midnights, so any later calendar day reaches it.
     */
    private static long TWENTY_FOUR_HOURS_IN_MILLIS = 24 * 60 * 60 * 1000L;
    /**
     * Selects the pictures directory and the IMG_ file name in getOutputMediaFile; any other value
     * gets the movies directory and a null file.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    /**
     * Request codes for startActivityForResult. onActivityResult checks each one in turn to decide
     * how to handle the returned intent. The iSpy screen uses the literal 800 instead of a
     * constant.
     */
    public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    public static final int GET_IMAGE_ACTIVITY_REQUEST_CODE = 300;
    public static final int GET_USER_TASK_REQUEST_CODE = 500;
    public static final int GET_USER_NEWSFEED_REQUEST_CODE = 332;

    /**
     * Main Page Tab
     */
    private SimpleDateFormat mSimpleDateFormat;
    /**
     * Holds the day picked in the schedule date picker. It is set to today each time the picker
     * opens and then moved to the chosen date.
     */
    private Calendar mSelectedDate;
    /**
     * Holds the picked date formatted for the toolbar date item's title.
     */
    private String mTempDate;
    /**
     * Kept from onCreateOptionsMenu so later callbacks can look up items. It stays null until the
     * menu is first created, so hideKeyboard and the date picker callback rely on the menu already
     * existing.
     */
    private Menu mOptionsMenu;

    /**
     * Header Tabs
     */
    private int mSelectedFragment = -1;
    /**
     * Code of the screen currently shown. It starts at the home code to match the fragment init
     * opens, and selectFragment replaces it on every drawer tap.
     */
    private String menuPosition = MENU_ITEM_HOME;
    private Toolbar mToolbar;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private LinearLayout mDrawerView;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Title resource of the last opened fragment. The drawer close callback restores it; zero
     * leaves the toolbar title alone.
     */
    private int mCurrentTitle;
    //variable to disable the daily stats
    private boolean displayDailyStats = true;

    //-------------------------
    // Variables to hold profile information
    //-------------------------
    private TextView mProfileView;
    /**
     * Profile photo in the drawer header. Tapping it opens the camera or gallery choice, and it
     * shows a new photo before the user confirms the upload.
     */
    private ImageView mProfileImage;

    //--------------------------
    //  Variables to hold arraylist for drawer icons and text
    //--------------------------
    private final ArrayList<String> arNames = new ArrayList<>();
    /**
     * arNames, arImages and arCodes are filled together in loadAppFunctionality, so index i in all
     * three describes the same drawer row, and a drawer position is also an index into arCodes.
     */
    private final ArrayList<String> arImages = new ArrayList<>();
    private final ArrayList<String> arCodes = new ArrayList<>();

    /**
     * Fragments
     */
    private BaseFragment baseFragment;
    /**
     * Each fragment field is assigned only when selectFragment, init or onSubmitStorCode creates
     * that fragment. None is reset to null here, so triggerRefresh uses isAdded to find the one
     * actually on screen.
     */
    private NotificationsFragment mNotificationsFragment = null;
    private PromotionsFragment mPromotionsFragment = null;
    private ScorecardFragment mScorecardFragment = null;
    private iSpyFragment miSpyFragment = null;
    private PrinciplesFragment mPrinciplesFragment = null;
    private ScheduleFragment mScheduleFragment = null;
    private TabHostFragment mPersonalRankingFragment = null;
    private MyStoresFragment mMyStoresFragment = null;
    private POSFragment mPOSFragment = null;
    private MyPOSFragment myPosFragment = null;
    private UserTaskFragment mUserTaskFragment = null;
    private TicketsRequestFragment mTicketFragment = null;
	private MyHistoryFragment mMyHistoryFragment = null;
    private MyApplicationFragment myApplicationFragment = null;
    private NewFeedContenerFragment newFeedContenerFragment = null;
    private StoreCodeFragment mStoreCodeFragment = null;
    private MyServiceCallsFragment mServiceCallsFragment = null;
    private MyServiceCallDetailFragment mServiceCallDetailFragment = null;
    private ServiceCallEditDetailFragment serviceCallEditDetailFragment = null;
    /**
     * Take or Get Picture from external source
     */
    private Uri mFileUri;

    /**
     * Progress Dialog
     */
    private ProgressDialog mProgressDialog;

    /**
     * Filled asynchronously by getNotificationTypes when the query returns at least one type. It
     * stays null until then and is handed to each new NotificationsFragment.
     */
    private List<NotificationType> mNotificationTypes;

    /**
     * Shows a blurred copy of a newly chosen profile photo behind the header.
     */
    private ImageView backgroundImageView;

    /**
     * Tier of the user, read from TierDB by toolbarFunctionality. loadAppFunctionality filters
     * drawer rows with it, so toolbarFunctionality must run first, as it does in init.
     */
    private String userTier = "";

    /**
     * Read once in init from User.getUserType(). The value "POS-USER" makes the home position show
     * the POS fragment instead of the news feed container, and the filter, menu and dialog code
     * repeats that test.
     */
    private String mUserType;
    /**
     * Dilaog fragment to respond to the Filter Dialog Item Selection
     *
     * @param position The position selected by the user
     */
    @Override
    public void onDialogFilterItemClick(int position, DialogInterface dialogInterface) {
        // Filter data by selected position.
        dialogInterface.dismiss();
        // Routes the chosen filter index to the fragment behind menuPosition, then reloads it with
        // refreshContent(true). The home case repeats init's user-type choice, so the field it
        // touches is the one init created. For task screens, searchRecord is cleared so the reload
        // shows the filtered list rather than earlier search results. Positions without a case
        // ignore the choice.
        switch (menuPosition) {
            case MENU_ITEM_HOME:
                if(mUserType.equals("POS-USER")){
                    mPOSFragment.setFilterType(position);
                    mPOSFragment.refreshContent(true);
                }else{
                    newFeedContenerFragment.setFilterType(position);
                    newFeedContenerFragment.refreshContent(true);
                }
                break;
            case MENU_ITEM_NOTIFICATIONS:
                mNotificationsFragment.setFilterType(position);
                mNotificationsFragment.refreshContent(true);
                break;
            case MENU_ITEM_PROMOTIONS:
                mPromotionsFragment.setFilterType(position);
                mPromotionsFragment.refreshContent(true);
                break;
            case MENU_ITEM_SURVEY:
                mScorecardFragment.setFilterType(position);
                mScorecardFragment.refreshContent(true);
                break;
            case MENU_ITEM_MY_HISTORY:
                mUserTaskFragment.setFilterType(position);
                mUserTaskFragment.searchRecord = false;
                mUserTaskFragment.refreshContent(true);
                break;
            case MENU_ITEM_POS:
                mPOSFragment.setFilterType(position);
                mPOSFragment.refreshContent(true);
                break;
            case MENU_ITEM_USER_TASK:
                mUserTaskFragment.setFilterType(position);
                mUserTaskFragment.searchRecord = false;
                mUserTaskFragment.refreshContent(true);
                break;
        }
    }

    /**
     * Setup runs in a fixed order. The layout is set before any findViewById. toolbarFunctionality
     * runs before showWelcomeActivity reads displayDailyStats and before loadAppFunctionality
     * reads userTier. loadAppFunctionality fills the drawer lists before the adapter is built and
     * before a restored index is checked against arCodes.size().
     */
    private void init(Bundle savedInstanceState){

        setContentView(R.layout.activity_main);

        // Track the app open event
        Map<String, String> dimensions = new HashMap<String, String>();
        // The activity assumes a signed-in Parse user; getCurrentUser() is dereferenced here and
        // throughout init without a null check.
        dimensions.put("email", ParseUser.getCurrentUser().getEmail());
        // Tell parse the dimensions for this conversion event
        ParseAnalytics.trackEventInBackground("open", dimensions);

        //---------Track App Opened Based on Push Notification Click -------
        ParseAnalytics.trackAppOpenedInBackground(getIntent());

        //---------Saving ParseUser to Installation-----------------
        ParseInstallation.getCurrentInstallation().put("user", ParseUser.getCurrentUser());
        // Stores the current user on the push installation and saves it in the background, so the
        // installation record names its user.
        ParseInstallation.getCurrentInstallation().saveInBackground();

        //load agency labels
        getAgencyLabels();
        //---------Load notification types - START------------
        getNotificationTypes();

        // Stamps the user record with the current open time; see sendLastAppOpenDate for how
        // offline saves are handled.
        sendLastAppOpenDate(ParseUser.getCurrentUser());

        // check for the toolbar functionality
        displayDailyStats = toolbarFunctionality();


        // Show the welcome screen and check for a new app build
        if (AppStatus.getInstance(this).isOnline()) {
            // Both network-dependent checks run only when AppStatus reports a connection.
            // showWelcomeActivity may call finish(), but the rest of init still runs in this call.
            showWelcomeActivity();
            checkAppBuild();
        }

        // mDrawerView is the drawer panel that onBackPressed and the item listener open and close;
        // mDrawerList is the list inside it.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerView = (LinearLayout) findViewById(R.id.left_drawer);

        mDrawerList = (ListView) findViewById(R.id.drawer_list);
        mProfileImage = (ImageView) findViewById(R.id.profile_photo);
        // The chosen index from photo_options_list_array goes to onPhotoOptionClick, where 0 opens
        // the camera and 1 the gallery.
        mProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.title_photo_options)
                        .setItems(R.array.photo_options_list_array, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position
                                // of the selected item
                                onPhotoOptionClick(which);
                            }
                        });
                builder.create().show();
            }
        });
        backgroundImageView = (ImageView) findViewById(R.id.background_profile_photo);

        //--------------------------
        final ParseUser currentUser = ParseUser.getCurrentUser();
        // Loads the user's fields only if they are not already present. On success the user is
        // registered with Crashlytics; a failure is only logged.
        currentUser.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if(e == null){

                    LOGD(TAG, "Fetched data for " + currentUser.get("firstName") + " in the background successfully");
                    logCrashlyticsUser(currentUser);
                }else{
                    LOGD(TAG, e.getLocalizedMessage());
                }
            }
        });

        mUserType = User.getUserType();

        // The greeting reads firstName from the current user object right away, without waiting
        // for the background fetch above.
        String message = "Hi " + currentUser.get("firstName") + String.format(", welcome to %s", getString(R.string.app_name));
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

        // Get the profile Name
        mProfileView = (TextView) findViewById(R.id.profile_name);
        mProfileView.setText(currentUser.get("firstName") + " " + currentUser.get("lastName"));

        // Get the Agency
        final Agency agency = (Agency) currentUser.get("agency");
        // The agency pointer is fetched only when the user has one. The agency name view is made
        // visible only when the fetch returns an object; on failure it is left as the layout
        // defines it.
        if (agency != null) {
            // Fetch if Agency is not loaded
            agency.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (object != null) {
                        final Agency currentAgency = (Agency) object;
                        TextView mAgencyView = (TextView) findViewById(R.id.agency_name);
                        mAgencyView.setVisibility(View.VISIBLE);
                        mAgencyView.setText(currentAgency.getName());

                    }
                }
            });
        }
        // When the user has a stored photo, Picasso loads it by URL, crops it to the medium
        // profile size, and shows the empty-person drawable while loading and on error.
        ParseFile profileImageFile = currentUser.getParseFile("profilePhoto");
        if (profileImageFile != null) {
            Picasso.with(this)
                    .load(profileImageFile.getUrl())
                    .resizeDimen(R.dimen.image_profile_medium_size, R.dimen.image_profile_medium_size)
                    .centerCrop()
                    .placeholder(R.drawable.person_empty_white)
                    .error(R.drawable.person_empty_white)
                    .into(mProfileImage);
        }

        // Must run before the DrawerAdapter below is created, because the adapter keeps references
        // to the three lists this call fills.
        loadAppFunctionality();

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // The adapter receives the same ArrayList objects, not copies, so its row count and
        // contents follow those lists.
        DrawerAdapter drawerAdapter = new DrawerAdapter(this, arImages, arNames);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        mDrawerList.setAdapter(drawerAdapter);
        //set the selected item adapter or drawer
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        //      Show the drawer toggle in the toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setElevation(0);

        // Ties the toolbar home button to the drawer. Opening the drawer shows the app name as the
        // title, closing it restores mCurrentTitle, and both redraw the options menu so
        // onPrepareOptionsMenu runs again.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.app_name, mCurrentTitle){
            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View view) {
                // only update the actionbar title for views that have titles.
                if (mCurrentTitle != 0) {
                    getSupportActionBar().setTitle(mCurrentTitle);
                }
                invalidateOptionsMenu();
            }
            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(R.string.app_name);
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // A fresh start opens the home fragment chosen by user type. A restart reads the saved
        // drawer index and rebuilds that fragment only if the index is valid for the current
        // drawer list; -1 or an index past arCodes.size() leaves baseFragment null.
        if (savedInstanceState == null) {
            if(mUserType.equals("POS-USER")){
                baseFragment = mPOSFragment = new POSFragment();
            }else{
                baseFragment = newFeedContenerFragment = new NewFeedContenerFragment();
                newFeedContenerFragment.setShowFloatingMenu(true);
                newFeedContenerFragment.setOnBaseListFloatingMenuListener(this);
            }
        } else {
            mSelectedFragment = savedInstanceState.getInt(BUNDLE_SELECTED_FRAGMENT, -1);
            if (mSelectedFragment >= 0 && mSelectedFragment < arCodes.size()) {
                // selectFragment also sets menuPosition and the matching typed field, so menus,
                // search and filters route correctly after the restart.
                baseFragment = selectFragment(mSelectedFragment);
            }
        }

        // Only a fresh start commits a fragment here. On a restart the fragment from
        // selectFragment is kept in the fields but not added to the frame.
        if (baseFragment != null && savedInstanceState == null) {
            openFragment(baseFragment);
        }

        //------Request permission for Android Version 6
        requestPermissions();

    }

    /**
     * Asks Dexter for camera, storage read and write, and fine location together. The overall
     * result is not acted on; only the rationale callback shows UI.
     */
    private void requestPermissions() {
        ViewGroup rootView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        Dexter.withActivity(this)
                .withPermissions("android.permission.CAMERA",
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.ACCESS_FINE_LOCATION")
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Dexter calls this when the user has declined before, so the rationale
                        // dialog decides whether the system prompt is shown again.
                        showPermissionRationale(token);
                    }
                }).check();
    }

    /**
     * Explains why the permissions are needed and lets the user continue or cancel the request
     * @param token the token of the pending permission request
     */
    @TargetApi(17)
    public void showPermissionRationale(final PermissionToken token) {
        // The negative button cancels the pending request and OK continues it. The dismiss
        // listener also calls cancelPermissionRequest whenever the dialog closes.
        new AlertDialog.Builder(this)
                .setTitle("We need this permission")
                .setMessage("This permission is needed to make the app run correctly, so please do allow it")
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        token.cancelPermissionRequest();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        token.continuePermissionRequest();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        token.cancelPermissionRequest();
                    }
                })
                .show();
    }

    /**
     * Remembers when the welcome screen was last shown and opens the daily stats
     * once a day when the daily stats menu is not displayed
     */
    private void showWelcomeActivity() {
        // The last-shown time is kept in the private "ActivityPREF" preferences under
        // "activity_last_shown". A missing value reads as 0, which means the screen has never been
        // recorded.
        SharedPreferences pref = getSharedPreferences("ActivityPREF", MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        long lastShownMillis = pref.getLong("activity_last_shown", 0L);
        DateTime lastOpened = new DateTime(lastShownMillis);
        DateTime nowOpened = DateTime.now();
        if (lastShownMillis != 0L) {
            LOGD(TAG, "Welcome Activity was last shown on the " + DateUtils.formatDate(lastOpened.toDate()));
            // Both times are cut to midnight before subtracting, so only calendar days count. For
            // example, 23:00 one day and 08:00 the next day give two midnights 86,400,000 ms
            // apart, which passes the test. Two opens on the same day give 0 and change nothing.
            long millisDifference = nowOpened.toDateMidnight().getMillis() - lastOpened.toDateMidnight().getMillis();
            LOGD(TAG, "Millisecond different: " + millisDifference);
            if (millisDifference >= TWENTY_FOUR_HOURS_IN_MILLIS) {
                LOGD(TAG, "Show Welcome Activity on the " + DateUtils.formatDate(nowOpened.toDate()));
                ed.putLong("activity_last_shown", nowOpened.getMillis());
                ed.apply();
                // The daily stats screen opens only when displayDailyStats is false. This activity
                // then finishes itself, so it stays closed after that screen unless something
                // starts it again.
                if (!displayDailyStats) {
                    AccountUtils.showDailyStats(this, getIntent());
                    finish();
                }
            }
        } else {
            LOGD(TAG, "Welcome Activity never shown");
            ed.putLong("activity_last_shown", nowOpened.getMillis());
            ed.apply();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing when the base onCreate returns, none of init's
        // setup, such as the layout, drawer or fragments, runs.
        if(!isFinishing()) {
            init(savedInstanceState);
        }
    }

    /**
     * This is a method that loads the application functionality into the array list on the
     * left drawer. The objective is to dynamically load the menu based on the features
     * provided for the particular user
     */
    public void loadAppFunctionality() {
        // Reads functionality rows for the drawer menu number and appends the matching ones to the
        // three parallel lists. The lists are never cleared here, so a second call would add every
        // entry again.
        List<Functionality> functionsList = new FunctionDB(this).getAllFunctions( MENU_NUMBER );

        if(!functionsList.isEmpty()){
            // The user's userType with "-USER" removed is the value each row must contain. For
            // example, "POS-USER" becomes "POS", which matches a row whose user type is
            // "pos,sales" because both sides are lowercased. userType must be set on the user, or
            // toString fails.
            String type = ParseUser.getCurrentUser().get("userType").toString().replace("-USER", "");

            for (Functionality func : functionsList) {
                String userType = func.getUserType();
                String appFunctionTier = func.getTier();

                // userTier is null only when toolbarFunctionality stored a null tier type. In that
                // case rows are filtered by user type and menu number alone.
                if( userTier == null ) {
                    if (userType.toLowerCase().contains(type.toLowerCase()) && MENU_NUMBER.equals(func.getMenuNumber()))  {

                        arNames.add(func.getName());
                        arImages.add(func.getImageName());
                        arCodes.add(func.getCode());

                    }
                } else {
                    // also filter by the user's tier
                    if (userType.toLowerCase().contains(type.toLowerCase()) && MENU_NUMBER.equals(func.getMenuNumber()) && appFunctionTier.toLowerCase().contains(userTier.toLowerCase()))  {

                        // With a tier present, the row's tier must also contain the user's tier,
                        // case-insensitively. For example, a row tier "Gold,Silver" admits a user
                        // tier "silver".
                        arNames.add(func.getName());
                        arImages.add(func.getImageName());
                        arCodes.add(func.getCode());

                    }
                }
            }

    }

    }

    /**
     * this method checks if the logged in user has the toolbar daily activity features else the feature is hidden
     */
    public boolean toolbarFunctionality() {

        // Returns whether the daily activity menu and welcome-check behaviour stay enabled. It is
        // true when no row with code 124 exists, or when the user's tier is null or contained in
        // that row's tier. As a side effect it loads userTier, which loadAppFunctionality depends
        // on.
        boolean check = false;

        List<Functionality> functionsList = new FunctionDB(this).getAllFunctionsCode( "124");

        if (functionsList.size() > 0) {


            // userTier is read from TierDB only inside this branch, so it keeps its initial value
            // when no code 124 row exists.
            TierDB tierDB = new TierDB( this );

            TierClass tierC = tierDB.selectAll();

            if( tierC != null ) {
                userTier = tierC.getType();
            }/* end of the if that checks if only tiers exists */

            /* outer if statement to perform the filtering */
            if ( userTier != null ) {

                // Only the first returned row's tier is checked. For example, tier "gold" with
                // user tier "Bronze" gives false, which hides the daily activity menu item and
                // lets showWelcomeActivity open daily stats.
                String appFunctionTier = functionsList.get(0).getTier();

                if (appFunctionTier.toLowerCase().contains(userTier.toLowerCase())) {
                    check = true;
                }
            } else {
                check = true;
            }
        }
        else{
            check = true;
        }
        return check;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only the drawer index. It stays -1 when the user has not picked a drawer entry
        // that opens a fragment, so a restart then rebuilds no fragment in init.
        outState.putInt(BUNDLE_SELECTED_FRAGMENT, mSelectedFragment);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Dismisses an open progress dialog before the window goes away, so the dialog is not left
        // attached to a destroyed activity.
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        //Hide the EULA
        menu.findItem(R.id.menu_eula).setVisible(false);
        //initialize variables
        final Calendar calendar = Calendar.getInstance();
        // The date item's title shows today's date formatted as day, short month and two-digit
        // year in UK style. The same formatter is reused when a date is picked.
        mSimpleDateFormat = new SimpleDateFormat("d MMM yy", Locale.UK);
        String notificationDate = mSimpleDateFormat.format(calendar.getTime());
        menu.findItem(R.id.action_date).setTitle(notificationDate);

        //disable the daily stats Menu
        if( !displayDailyStats ) { /*** hide the daily activity menu when the user does not have it ***/
            // Hides the daily activity entry for users whose tier does not include that function,
            // matching toolbarFunctionality's result.
            menu.findItem( R.id.menu_daily_activity ).setVisible( false );
        }

        // Stored here because hideKeyboard, the date picker callback, the search listener and
        // setRefreshActionButtonState all look up items later.
        mOptionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Sets toolbar item visibility for the current menuPosition. Each branch sets only some
        // items, and the same Menu object is reused, so an item a branch leaves alone keeps
        // whatever visibility an earlier call gave it. invalidateOptionsMenu from the drawer
        // callbacks triggers this method.
        if (menuPosition.equals(MENU_ITEM_HOME)) {
           // Home for POS users shows only the filter action, using the POS filter list, while the
           // refresh action is hidden.
           if(mUserType.equals("POS-USER")){
               menu.findItem(R.id.action_current_date).setVisible(false);
               menu.findItem(R.id.action_map_list).setVisible(false);
               menu.findItem(R.id.action_date).setVisible(false);
               menu.findItem(R.id.action_search).setVisible(false);
               menu.findItem(R.id.action_filter).setVisible(true);
               menu.findItem(R.id.action_refresh).setVisible(false);
           }else{
               menu.findItem(R.id.action_current_date).setVisible(false);
               menu.findItem(R.id.action_map_list).setVisible(false);
               menu.findItem(R.id.action_date).setVisible(false);
               menu.findItem(R.id.action_filter).setVisible(true);
               menu.findItem(R.id.action_search).setVisible(false);
           }

        } else if (menuPosition.equals(MENU_ITEM_SURVEY)) {
            menu.findItem(R.id.action_current_date).setVisible(false);
            menu.findItem(R.id.action_map_list).setVisible(false);
            menu.findItem(R.id.action_date).setVisible(false);
            menu.findItem(R.id.action_filter).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
            // The survey screen is the only case here that shows refresh while hiding filter and
            // search.
            menu.findItem(R.id.action_refresh).setVisible(true);
        } else if (menuPosition.equals(MENU_ITEM_PROMOTIONS)) {
            menu.findItem(R.id.action_current_date).setVisible(false);
            menu.findItem(R.id.action_map_list).setVisible(false);
            menu.findItem(R.id.action_date).setVisible(false);
            menu.findItem(R.id.action_filter).setVisible(false);
        } else if (menuPosition.equals(MENU_ITEM_MY_STORES)) {
            menu.findItem(R.id.action_current_date).setVisible(false);
            menu.findItem(R.id.action_map_list).setVisible(false);
            menu.findItem(R.id.action_date).setVisible(false);
            menu.findItem(R.id.action_filter).setVisible(false);
        } else if (menuPosition.equals(MENU_ITEM_NOTIFICATIONS)) {
            menu.findItem(R.id.action_current_date).setVisible(false);
            menu.findItem(R.id.action_map_list).setVisible(false);
            menu.findItem(R.id.action_date).setVisible(false);
            menu.findItem(R.id.action_filter).setVisible(true);
        } else if (menuPosition.equals(MENU_ITEM_ISPY)) {
            menu.findItem(R.id.action_current_date).setVisible(false);
            menu.findItem(R.id.action_map_list).setVisible(false);
            menu.findItem(R.id.action_date).setVisible(false);
            menu.findItem(R.id.action_filter).setVisible(false);
        } else if (menuPosition.equals(MENU_ITEM_PLANOGRAMS)) {
            menu.findItem(R.id.action_current_date).setVisible(false);
            menu.findItem(R.id.action_map_list).setVisible(false);
            menu.findItem(R.id.action_date).setVisible(false);
            menu.findItem(R.id.action_filter).setVisible(false);
        } else if (menuPosition.equals(MENU_ITEM_SCHEDULE)) {
            // The schedule screen is the only one that shows the date picker, map/list toggle and
            // date title, and it hides filter, refresh and search.
            menu.findItem(R.id.action_current_date).setVisible(true);
            menu.findItem(R.id.action_map_list).setVisible(true);
            menu.findItem(R.id.action_date).setVisible(true);
            menu.findItem(R.id.action_filter).setVisible(false);
            menu.findItem(R.id.action_refresh).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
        } else if (menuPosition.equals(MENU_ITEM_PERSONAL_RANKING)) {
            menu.findItem(R.id.action_current_date).setVisible(false);
            menu.findItem(R.id.action_map_list).setVisible(false);
            menu.findItem(R.id.action_date).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_filter).setVisible(false);
            menu.findItem(R.id.action_refresh).setVisible(false);
        } else if (menuPosition.equals(MENU_ITEM_POS)) {
            menu.findItem(R.id.action_current_date).setVisible(false);
            menu.findItem(R.id.action_map_list).setVisible(false);
            menu.findItem(R.id.action_date).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_filter).setVisible(true);
            menu.findItem(R.id.action_refresh).setVisible(false);
        } else if (menuPosition.equals(MENU_ITEM_USER_TASK)) {
            menu.findItem(R.id.action_current_date).setVisible(false);
            menu.findItem(R.id.action_map_list).setVisible(false);
            menu.findItem(R.id.action_date).setVisible(false);
            menu.findItem(R.id.action_filter).setVisible(true);
        } else if(menuPosition.equals(MENU_ITEM_TICKET_REQUEST)){
			menu.findItem(R.id.action_current_date).setVisible(false);
			menu.findItem(R.id.action_map_list).setVisible(false);
			menu.findItem(R.id.action_date).setVisible(false);
            menu.findItem(R.id.action_filter).setVisible(false);
        }else if (menuPosition.equals(MENU_ITEM_MY_POS)) {
            menu.findItem(R.id.action_current_date).setVisible(false);
            menu.findItem(R.id.action_map_list).setVisible(false);
            menu.findItem(R.id.action_date).setVisible(false);
            menu.findItem(R.id.action_filter).setVisible(false);
        }else if (menuPosition.equals(MENU_ITEM_MY_HISTORY)) {
            menu.findItem(R.id.action_current_date).setVisible(false);
            menu.findItem(R.id.action_map_list).setVisible(false);
            menu.findItem(R.id.action_date).setVisible(false);
            menu.findItem(R.id.action_filter).setVisible(false);
        }else if (menuPosition.equals(MENU_ITEM_MY_APPLICATION)) {
            menu.findItem(R.id.action_current_date).setVisible(false);
            menu.findItem(R.id.action_map_list).setVisible(false);
            menu.findItem(R.id.action_date).setVisible(false);
            menu.findItem(R.id.action_refresh).setVisible(false);
            menu.findItem(R.id.action_filter).setVisible(false);
        } else if (menuPosition.equals(MENU_ITEM_MY_SERVICE_CALLS)) {
            // Service calls open a separate activity, but menuPosition still changes to this code,
            // so the toolbar behind it loses all its actions.
            menu.findItem(R.id.action_current_date).setVisible(false);
            menu.findItem(R.id.action_map_list).setVisible(false);
            menu.findItem(R.id.action_date).setVisible(false);
            menu.findItem(R.id.action_refresh).setVisible(false);
            menu.findItem(R.id.action_filter).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            // Opens a date picker starting at today. The picker returns a zero-based month, the
            // same base Calendar.set expects. The callback retitles the date item and passes the
            // date to the schedule fragment when one exists.
            case R.id.action_current_date:
                //logic for calender goes here
                mSelectedDate = Calendar.getInstance();
                mSimpleDateFormat = new SimpleDateFormat("d MMM yy", Locale.UK);
                int mYear = mSelectedDate.get(Calendar.YEAR);
                int mMonth = mSelectedDate.get(Calendar.MONTH);
                int mDay = mSelectedDate.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        mSelectedDate.set(year, monthOfYear, dayOfMonth);
                        mTempDate = mSimpleDateFormat.format(mSelectedDate.getTime());
                        MenuItem actionDate = mOptionsMenu.findItem(R.id.action_date);
                        actionDate.setTitle(mTempDate);
                        if(mScheduleFragment != null){
                            mScheduleFragment.selectDate(mSelectedDate);
                        }
                    }
                }, mYear, mMonth, mDay);
                datePickerDialog.show();
                return true;
            case R.id.action_map_list:
                // switch between the map view and the list view
                boolean isShowingMap = mScheduleFragment.isMapShowing();
                if(!isShowingMap){
                    item.setIcon(getResources().getDrawable(R.drawable.ic_list_white_24dp));
                }else{
                    item.setIcon(getResources().getDrawable(R.drawable.ic_action_directions_car));
                }

                mScheduleFragment.showMapOrListFragment();
                return true;
            // The date item only displays the picked date, so a tap is consumed without action.
            case R.id.action_date:
                return true;
            case R.id.action_search:
                //Search Here
                SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                final SearchView searchView = (SearchView) item.getActionView();
                LinearLayout searchPlate = (LinearLayout) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null));
                searchPlate.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

                EditText editText = (EditText) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
                editText.setHintTextColor(Color.LTGRAY);
                editText.setHint("Search");

                ImageView searchIcon = (ImageView) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null));
                searchIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

                ImageView searchCloseButton = (ImageView) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null));
                searchCloseButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

                // Links the view to this activity's searchable configuration from the
                // SearchManager.
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                searchView.setIconifiedByDefault(true); //true - show icon
                searchView.setIconified(false); //true - show icon
                searchView.setFocusable(true);
                searchView.requestFocusFromTouch();

                 /*from clear after closing search event listener*/
                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        searchView.clearFocus();
                        return false;
                    }
                });

                // Submitting sends the query to doFinalSearch, then iconifies and collapses the
                // view. Returning false from text changes leaves typing to the default behaviour.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // search here
                        doFinalSearch(query);

                        searchView.setIconified(true);
                        //Collapse your search item
                        searchView.clearFocus();
                        mOptionsMenu.findItem(R.id.action_search).collapseActionView();
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {

                        return false;
                    }
                });

                // Both callbacks return true so the item is allowed to expand and collapse;
                // collapsing also drops focus from the search field.
                MenuItemCompat.OnActionExpandListener expandListener = new MenuItemCompat.OnActionExpandListener() {

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // do something when collapsed
                        searchView.clearFocus();
                        return true; // Return true to collapse action view
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // do something when expanded
                        return true; // Return true to expand action view
                    }
                };

                MenuItemCompat.setOnActionExpandListener(item, expandListener);
                return true;
            case R.id.action_refresh:
                triggerRefresh();
                return true;
            case R.id.action_filter:
                // Opens a filter dialog whose choices come from the array for the current screen.
                // The choice returns through onDialogFilterItemClick. My history and positions
                // without a case show nothing.
                switch(menuPosition){
                    case MENU_ITEM_HOME:
                        if(mUserType.equals("POS-USER")){
                            showFilterDialog(R.array.filter_pos_list_array);
                        }else{
                            showFilterDialog(R.array.filter_notifications_list_array);
                        }
                        break;
                    case MENU_ITEM_NOTIFICATIONS:
                        showFilterDialog(R.array.filter_notifications_list_array);
                        break;

                    case MENU_ITEM_PROMOTIONS:
                        showFilterDialog(R.array.filter_promotions_list_array);
                        break;
                    case MENU_ITEM_SURVEY:
                        showFilterDialog(R.array.filter_scorecards_list_array);
                        break;
                    case MENU_ITEM_USER_TASK:
                        showFilterDialog(R.array.filter_task_list_array);
                        break;
                    case MENU_ITEM_MY_HISTORY:
                        break;
                    case MENU_ITEM_POS:
                        showFilterDialog(R.array.filter_pos_list_array);
                        break;
                }
                return true;
            case R.id.menu_daily_activity:
                AccountUtils.showDailyStats(this, getIntent());
                return true;
            case R.id.menu_about:
                HelpUtils.showAbout(this);
                return true;
            case R.id.menu_eula:
                HelpUtils.showEula(this);
                return true;
            // After signing out, the stored store code is reset to an empty string before the
            // activity closes.
            case R.id.menu_sign_out:
                AccountUtils.signOut(this);
                SharedPreferencesUtils.saveStoreCode(getApplicationContext(), "");
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Passes the search query to the visible fragment
     * @param query the text to search for
     */
    public void doFinalSearch(String query) {
        // search here
        switch (menuPosition) {
            // Forwards the query to the fragment behind menuPosition. That fragment must have been
            // created by selectFragment or onSubmitStorCode. Other positions ignore the query, but
            // the keyboard is hidden in every case.
            case MENU_ITEM_MY_STORES:
                mMyStoresFragment.doFinalSearchQuery(query);
                break;
            case MENU_ITEM_USER_TASK:
                mUserTaskFragment.doFinalSearchQuery(query);
                break;
            case MENU_ITEM_TICKET_REQUEST:
                mTicketFragment.doFinalSearchQuery(query);
                break;
            case MENU_ITEM_MY_POS:
                myPosFragment.doFinalSearchQuery(query);
                break;
            case MENU_ITEM_PLANOGRAMS:
                mPrinciplesFragment.doFinalSearchQuery(query);
                break;
            case MENU_ITEM_MY_APPLICATION:
                myApplicationFragment.doFinalSearchQuery(query);
                break;
        }
        hideKeyboard();
    }

    private void hideKeyboard(){
        // Uses the search view's window token to close the soft keyboard, so mOptionsMenu and its
        // search item must already exist.
        SearchView searchView = (SearchView) (mOptionsMenu.findItem(R.id.action_search)).getActionView();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    /**
     * This is the listener for the navigation details in the top bar
     *
     * @param pos the position of the selected item
     * @param id  the id of the selected item
     * @return always false
     */
    @Override
    public boolean onNavigationItemSelected(int pos, long id) {
        // Returning false reports that the navigation event was not handled.
        return false;
    }

    /**
     * When refreshing is complete respond to the method
     */
    @Override
    public void onComplete() {
        // Refresh will be marked as complete and indicator displayed by the UI thread from the main activity
        setRefreshActionButtonState(false);
    }

    @Override
    public void onApplicationItemClick(Application application) {
        // The detail screen gets the application id under the "ApplicationId" extra.
        Log.d("APPLICATION_MAIN", ""+application.getId());
        Intent intent = new Intent(this, ApplicationDetailActivity.class);
        intent.putExtra("ApplicationId", application.getId());
        startActivity(intent);
    }
    /**
     * Opens the details of the selected user task
     * @param objectId the id of the selected user task
     */
    @Override
    public void onUserTaskSelect(String objectId) {
        // Started for a result so a RESULT_OK return reloads the task list in onActivityResult.
        Intent intent = new Intent(this, UserTaskDetailActivity.class);
        intent.putExtra("userTaskId", objectId);
        startActivityForResult(intent, GET_USER_TASK_REQUEST_CODE);
    }


    /**
     * Opens the store details for the selected branch
     *
     * @param branch the selected branch
     */
    @Override
    public void onBranchItemClick(Branch branch) {
        // The store screen depends on whether a row with code 123 exists. Either screen receives
        // the branch URI as its intent data.
        if( !newStoreInformation() ) {
            //MY Store Information Functionality is not turned on
            Intent intent = new Intent(this, StoresByPromotionActivity.class);
            intent.setData( branch.getUri() );
            startActivity(intent);
        } else {
            Intent intent = new Intent( this, StoreTabPageActivity.class );
            intent.setData( branch.getUri() );
            startActivity(intent);
        }

    }

    /**
     * Checks if the store information functionality is turned on
     */
    public Boolean newStoreInformation() {

        // Returns true as soon as FunctionDB has at least one row with code 123.
        boolean check = false;

        List<Functionality> functionsList = new FunctionDB(this).getAllFunctionsCode( "123");

        if( functionsList.size() > 0 ) {
            check = true;
        }

        return check;
    }

    @Override
    public void onPrincipleItemClick(Principle principle) {
        // Principle taps open the assets screen only while the planograms position is active; taps
        // from other positions are ignored.
        if(menuPosition.equals(MENU_ITEM_PLANOGRAMS)){
            Intent intent = new Intent(this, PrincipleAssetsActivity.class);
            intent.setData(principle.getUri());
            startActivity(intent);
        }
    }

    /**
     * The method calls when the results come back from all the activity started for results.
     *
     * @param requestCode The code to identify specific activities
     * @param resultCode  The code to identifiy if a result is successful
     * @param data        the data provided back from the child activity.
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Check which request we're responding to
        if (requestCode == GET_USER_TASK_REQUEST_CODE) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // Reloads the task list only if that fragment was created. searchRecord is cleared
                // so the reload shows the full list instead of search results.
                if(mUserTaskFragment != null){
                    // update the user task list
                    mUserTaskFragment.searchRecord = false;
                    mUserTaskFragment.refreshContent(true);
                }


            }
        }

        // 800 is the request code showNewISpyActivity uses. A successful new entry reloads the
        // iSpy list through its two-argument refreshContent.
        if (requestCode == 800) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                if(miSpyFragment != null){
                    miSpyFragment.refreshContent(true, true);
                }
            }
        }
        // Pushes the comment count, like count, like status and list position returned by the feed
        // screen into NewFeedFragment's static mUdate. Each value defaults to 0 when missing, and
        // the returned intent must not be null.
        if (requestCode == GET_USER_NEWSFEED_REQUEST_CODE) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                Log.d("RESULT_FEED", "RECEIVED RESULT TEST");
                NewFeedFragment.mUdate.update(data.getIntExtra("Comments", 0),
                        data.getIntExtra("Likes", 0), data.getIntExtra("LikeStatus", 0), data.getIntExtra("Position", 0));
            }
        }
        // mFileUri was set by showCameraActivity before the camera started. The image is first
        // sampled to fit 800 by 600, then decoded to 300 by 300 for the header, and a blurred copy
        // with radius 50 fills the background. Nothing is uploaded until the user confirms in the
        // dialog.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                if (mFileUri != null) {
                    byte[] scaledImageData = convertImageToByte(mFileUri);
                    Bitmap bitmap = null;
                    if (scaledImageData != null) {
                        bitmap = ImageUtils.decodeByteArray(scaledImageData, 300, 300);
                    }
                    if (bitmap != null) {
                        mProfileImage.setImageBitmap(bitmap);
                        backgroundImageView.setImageBitmap(ImageUtils.fastBlur(bitmap, 50));
                    }
                    showPhotoConfirmationDialog(MainActivity.this);
                } else {
                    showAlertDialog("Error saving the photo to your device. Please try again", MainActivity.this);
                }
            }
        }
        if (requestCode == GET_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // For the gallery, the picked image's URI comes from the returned intent and
                // replaces mFileUri, so the confirmation dialog uploads that image.
                mFileUri = data.getData();
                if (mFileUri != null) {
                    byte[] scaledImageData = convertImageToByte(mFileUri);
                    Bitmap bitmap = null;
                    if (scaledImageData != null) {
                        bitmap = ImageUtils.decodeByteArray(scaledImageData, 300, 300);
                    }
                    if (bitmap != null) {
                        mProfileImage.setImageBitmap(bitmap);
                        backgroundImageView.setImageBitmap(ImageUtils.fastBlur(bitmap, 50));
                    }
                    showPhotoConfirmationDialog(MainActivity.this);
                } else {
                    showAlertDialog("Error getting the image from you gallery. Please try again", MainActivity.this);
                }
            }
        }
    }

    @Override
    public void oniSpyItemClick(iSpy iSpy) {
        // The detail screen receives the iSpy item's URI as intent data.
        Intent intent = new Intent(this, iSpyDetailActivity.class);
        intent.setData(iSpy.getUri());
        startActivity(intent);
    }

    @Override
    public void onTicketRequestClick(CallToAction callToAction){
		// The ticket detail screen receives the request's URI as intent data.
		Intent intent = new Intent(this, TicketRequestInformationActivity.class);
		intent.setData(callToAction.getUri());
		startActivity(intent);
	}


    @Override
    public void onAddSpyItemClick(FloatingActionMenu floatingActionMenu) {
        // Floating-menu handlers close the menu with animation and then start the matching create
        // flow.
        showNewISpyActivity(floatingActionMenu);
    }

    @Override
    public void onAddPOSItemClick(FloatingActionMenu floatingActionMenu) {
        showNewPOSActivity(floatingActionMenu);
    }

    @Override
    public void onAddTicketItemClick(FloatingActionMenu floatingActionMenu){ showNewPOSTicketActivity(floatingActionMenu); }

    @Override
    public void onCreateScheduleItemClick(FloatingActionMenu floatingActionMenu) {
        showCreateSchedule(floatingActionMenu);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Popup menu clicks are not handled here; returning false lets the click fall through.
        return false;
    }

    /**
     * The negative action of the alert dialog specified by a @string resource
     *
     * @param dialogInterface dialog interface to dismiss dialog
     */
    @Override
    public void onNegativeButtonClick(DialogInterface dialogInterface) {
        // The dialog is dismissed only when one is passed in, so a null interface is ignored.
        if (dialogInterface != null) {
            dialogInterface.dismiss();
        }
    }

    /**
     * The method loads in the functionality for when the positive button on the alert dialog is clicked
     *
     * @param positiveButtonKey the specific key that is required for the event to perform the behavior
     */
    @Override
    public void onPositiveButtonClick(String positiveButtonKey, ParseObject parseObjectToUnregister) {
        // Used only in notification fragment
    }

    /**
     * Opens the applications found for the submitted store code
     * @param result the applications of the store
     * @param storeCode the submitted store code
     */
    @Override
    public void onSubmitStorCode(List<Application> result, String storeCode) {
        //MY Stores Code fragment
        myApplicationFragment = new MyApplicationFragment();
        // Replaces the store code screen with a list preloaded with the applications found for the
        // code. menuPosition stays on the application code set by selectFragment, so searches
        // reach this new fragment through myApplicationFragment.
        myApplicationFragment.setStoreCode(storeCode);
        myApplicationFragment.setApplications(result);
        baseFragment = myApplicationFragment;
        openFragment(baseFragment);
    }

    /**
     * The sucessful connection to google api client
     * @param bundle the bundle containing values that might be required
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The Google API connection callbacks only log; none of them change screen state.
        LOGD(TAG, "Connected to GoogleApiClient");

    }

    /**
     * When a connection is suspended
     * @param i the cause of the suspension
     */
    @Override
    public void onConnectionSuspended(int i) {
        LOGD(TAG, "Connection suspended");
    }

    /**
     * This method executes when a connection to GoggleApiClient Failed
     * @param connectionResult the result of the failed connection
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // The failure's error code is logged; no resolution is attempted.
        LOGD(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }

    /**
     * Not in use
     * @param status the status of the result
     */
    @Override
    public void onResult(@NonNull Status status) {

    }

    /**
     * Turns a drawer index into its menu code, stores it in menuPosition even when no branch
     * matches, and builds a new fragment for that code. The branch stores the fragment in its
     * typed field, connects the floating menu and sends an analytics event. For example, arCodes
     * ["101","104"] and index 1 give "104" and a new MyStoresFragment. Unmatched codes and service
     * calls return null.
     */
    private BaseFragment selectFragment(int position) {
        BaseFragment baseFragment = null;
        menuPosition = arCodes.get(position);
        if (menuPosition.equals(MENU_ITEM_HOME)) {
            newFeedContenerFragment = (NewFeedContenerFragment) (baseFragment = new NewFeedContenerFragment());
            newFeedContenerFragment.setShowFloatingMenu(true);
            newFeedContenerFragment.setOnBaseListFloatingMenuListener(this);
            sendGAEvent(getResources().getString(R.string.navigation_home),
                    getResources().getString(R.string.title_home_fragment));
        } else if (menuPosition.equals(MENU_ITEM_SURVEY)) {
            mScorecardFragment = (ScorecardFragment) (baseFragment = new ScorecardFragment());
            mScorecardFragment.setShowFloatingMenu(true);
            mScorecardFragment.setOnBaseListFloatingMenuListener(this);
            sendGAEvent(getResources().getString(R.string.navigation_surveys),
                    getResources().getString(R.string.title_scorecards_fragment));
        } else if (menuPosition.equals(MENU_ITEM_PROMOTIONS)) {
            mPromotionsFragment = (PromotionsFragment) (baseFragment = new PromotionsFragment());
            mPromotionsFragment.setShowFloatingMenu(true);
            mPromotionsFragment.setOnBaseListFloatingMenuListener(this);
            sendGAEvent(getResources().getString(R.string.navigation_promotions),
                    getResources().getString(R.string.title_promotions_fragment));
        } else if (menuPosition.equals(MENU_ITEM_MY_STORES)) {
            mMyStoresFragment = (MyStoresFragment) (baseFragment = new MyStoresFragment());
            mMyStoresFragment.setShowFloatingMenu(true);
            mMyStoresFragment.setOnBaseListFloatingMenuListener(this);
            sendGAEvent(getResources().getString(R.string.navigation_my_stores),
                    getResources().getString(R.string.title_my_stores_fragment));
        } else if (menuPosition.equals(MENU_ITEM_MY_HISTORY)) {
            mMyHistoryFragment = (MyHistoryFragment) (baseFragment = new MyHistoryFragment());
            mMyHistoryFragment.setShowFloatingMenu(true);
            mMyHistoryFragment.setOnBaseListFloatingMenuListener(this);
            sendGAEvent(getResources().getString(R.string.navigation_my_history),
                    getResources().getString(R.string.title_my_history_fragment));
        } else if (menuPosition.equals(MENU_ITEM_NOTIFICATIONS)) {
            mNotificationsFragment = (NotificationsFragment) (baseFragment = new NotificationsFragment());
            // Gets whatever notification types have loaded so far, which is null if
            // getNotificationTypes has not returned yet.
            mNotificationsFragment.setNotificationTypes(mNotificationTypes);
            mNotificationsFragment.setNotificationType("TYPE_GENERAL_NOTIFICATION");
            mNotificationsFragment.setTitleResource(R.string.title_notification_fragment);
            mNotificationsFragment.setOnBaseListFloatingMenuListener(this);
            mNotificationsFragment.setShowFloatingMenu(true);
            sendGAEvent(getResources().getString(R.string.navigation_notifications),
                    getResources().getString(R.string.title_notification_fragment));
        } else if (menuPosition.equals(MENU_ITEM_ISPY)) {
            miSpyFragment = (iSpyFragment) (baseFragment = new iSpyFragment());
            miSpyFragment.setTitleResource(R.string.title_ispy_fragment);
            miSpyFragment.setShowFloatingMenu(true);
            miSpyFragment.setOnBaseListFloatingMenuListener(this);
            sendGAEvent(getResources().getString(R.string.navigation_ispy),
                    getResources().getString(R.string.title_ispy_fragment));
        } else if (menuPosition.equals(MENU_ITEM_PLANOGRAMS)) {
            mPrinciplesFragment = (PrinciplesFragment) (baseFragment = new PrinciplesFragment());
            mPrinciplesFragment.setShowFloatingMenu(true);
            mPrinciplesFragment.setOnBaseListFloatingMenuListener(this);
            sendGAEvent(getResources().getString(R.string.navigation_planograms),
                    getResources().getString(R.string.title_planograms_fragment));
        } else if (menuPosition.equals(MENU_ITEM_SCHEDULE)) {
            mScheduleFragment = (ScheduleFragment) (baseFragment = new ScheduleFragment());
            mScheduleFragment.setShowFloatingMenu(true);
            mScheduleFragment.setOnBaseListFloatingMenuListener(this);
            ((ScheduleFragment) baseFragment).setMenu(mOptionsMenu);
            sendGAEvent(getResources().getString(R.string.navigation_schedule),
                    getResources().getString(R.string.title_schedule_fragment));
        } else if (menuPosition.equals(MENU_ITEM_PERSONAL_RANKING)) {
            // The ranking fragment goes only into a local variable, so no field tracks it and
            // triggerRefresh cannot reach it.
            TabHostFragment personalRankingFragment = (TabHostFragment) (baseFragment = new TabHostFragment());
            personalRankingFragment.setShowFloatingMenu(true);
            personalRankingFragment.setOnBaseListFloatingMenuListener(this);
            sendGAEvent(getResources().getString(R.string.navigation_personal_ranking),
                    getResources().getString(R.string.title_personal_ranking_fragment));
        } else if (menuPosition.equals(MENU_ITEM_POS)) {
            // The POS fragment is created without the floating menu setup the other branches
            // perform.
            mPOSFragment = (POSFragment) (baseFragment = new POSFragment());
            sendGAEvent(getResources().getString(R.string.navigation_pos),
                    getResources().getString(R.string.title_pos_fragment));
        } else if (menuPosition.equals(MENU_ITEM_USER_TASK)) {
            mUserTaskFragment = (UserTaskFragment) (baseFragment = new UserTaskFragment());
            mUserTaskFragment.setShowFloatingMenu(true);
            mUserTaskFragment.setOnBaseListFloatingMenuListener(this);
            sendGAEvent(getResources().getString(R.string.navigation_user_tasks),
                    getResources().getString(R.string.title_user_tasks_fragment));
        } else if(menuPosition.equals( MENU_ITEM_TICKET_REQUEST )){
			mTicketFragment  = (TicketsRequestFragment) (baseFragment = new TicketsRequestFragment());
			mTicketFragment.setShowFloatingMenu(true);
			mTicketFragment.setOnBaseListFloatingMenuListener(this);
            sendGAEvent(getResources().getString(R.string.navigation_ticket_request),
                    getResources().getString(R.string.title_ticket_request_fragment));

		}
        else if (menuPosition.equals(MENU_ITEM_MY_POS)) {
            myPosFragment = (MyPOSFragment) (baseFragment = new MyPOSFragment());
            myPosFragment.setShowFloatingMenu(true);
            myPosFragment.setOnBaseListFloatingMenuListener(this);
            sendGAEvent(getResources().getString(R.string.navigation_my_pos_request),
                    getResources().getString(R.string.title_my_pos_requests_fragment));
        } else if (menuPosition.equals(MENU_ITEM_MY_APPLICATION)) {
            // Opens the store code entry screen without an analytics event. Submitting a code
            // comes back through onSubmitStorCode, which swaps in the application list.
            mStoreCodeFragment = (StoreCodeFragment) (baseFragment = new StoreCodeFragment());
        } else if (menuPosition.equals(MENU_ITEM_MY_SERVICE_CALLS)) {
            // Service calls start a separate activity and leave baseFragment null. openFragment
            // then does nothing and the drawer listener keeps the previous saved index.
            Intent intent = new Intent(this, ServiceCallActivity.class);
            startActivity(intent);
        }
        return baseFragment;
    }

    /**
     * Replaces the content frame and adds the swap to the back stack. commitAllowingStateLoss does
     * not throw when called after the state has been saved, but such a change can be lost on
     * restore. The title is stored for the drawer close callback.
     */
    private void openFragment(BaseFragment baseFragment) {
        if (baseFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, baseFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
            mCurrentTitle = baseFragment.getTitleResourceId();
        }
    }

     /**
     * This method determines what occurs when the back button is pressed
     * If the navigation is opened, then close the navigation drawer else finish the activity
     */
    @Override
    public void onBackPressed() {
        // With the drawer open, Back closes it and pops one back-stack entry if there is one. With
        // the drawer closed, Back finishes the activity without popping the back stack.
        if (mDrawerLayout.isDrawerOpen(mDrawerView)) {
            mDrawerLayout.closeDrawer(mDrawerView);

            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        } else {
            finish();
        }
    }

    /**
     * Refreshes the content of the visible fragment
     */
    private void triggerRefresh() {
        // Checks the fragment fields in a fixed order and refreshes the first one that is added,
        // which skips fields whose fragment was replaced. The toolbar spinner starts here and
        // stops when a fragment calls onComplete. For my history only the spinner is set.
        if (mNotificationsFragment != null && mNotificationsFragment.isAdded()) {
            mNotificationsFragment.refreshContent(true);
            setRefreshActionButtonState(true);
        } else if (mScorecardFragment != null && mScorecardFragment.isAdded()) {
            mScorecardFragment.refreshContent(true);
            setRefreshActionButtonState(true);
        } else if (mPromotionsFragment != null && mPromotionsFragment.isAdded()) {
            mPromotionsFragment.refreshContent(true);
            setRefreshActionButtonState(true);
        } else if (miSpyFragment != null && miSpyFragment.isAdded()) {
            miSpyFragment.refreshContent(true);
            setRefreshActionButtonState(true);
        } else if (mPrinciplesFragment != null && mPrinciplesFragment.isAdded()) {
            mPrinciplesFragment.refreshContent(true);
            setRefreshActionButtonState(true);
        } else if (mMyStoresFragment != null && mMyStoresFragment.isAdded()) {
            mMyStoresFragment.searchRecord = false;
            mMyStoresFragment.refreshContent(true);
            setRefreshActionButtonState(true);
        } else if (mUserTaskFragment != null && mUserTaskFragment.isAdded()) {
            mUserTaskFragment.searchRecord = false;
            mUserTaskFragment.refreshContent(true);
            setRefreshActionButtonState(true);
        } else if(mTicketFragment != null && mTicketFragment.isAdded()){
            mTicketFragment.searchRecord = false;
            mTicketFragment.refreshContent(true);
            setRefreshActionButtonState(true);
        } else if(myPosFragment != null && myPosFragment.isAdded()){
            myPosFragment.searchRecord = false;
            myPosFragment.refreshContent(true);
            setRefreshActionButtonState(true);
        } else if (mMyHistoryFragment != null && mMyHistoryFragment.isAdded()) {
            setRefreshActionButtonState(true);
        }
    }

    /**
     * This method sets the progress if the action bar is set
     * @param refreshing notifies the user to set a progressBar and inflate s view
     */
    void setRefreshActionButtonState(boolean refreshing) {
        // Swaps the refresh item's view for the indeterminate progress layout while loading;
        // passing null brings the normal icon back. It does nothing before the menu exists.
        if (mOptionsMenu != null) {
            final MenuItem refreshItem = mOptionsMenu.findItem(R.id.action_refresh);
            if (refreshItem != null) {
                if (refreshing) {
                    MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
                } else {
                    MenuItemCompat.setActionView(refreshItem, null);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            // Syncing after restore makes the toggle's icon match whether the drawer is open.
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        if (mDrawerToggle != null) {
            // Forwards configuration changes so the toggle can update its state for the new
            // configuration.
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Shows one drawer row per name, with the icon looked up by drawable name. It is built with no
     * items of its own, so getCount is overridden to take the row count from the names list.
     */
    public class DrawerAdapter extends ArrayAdapter {
        private ArrayList<String> imageValues = new ArrayList<>();
        private ArrayList<String> textValues = new ArrayList<>();

        public DrawerAdapter(Context context, ArrayList<String> imageValues, ArrayList<String> textValues) {
            super(context, R.layout.list_item_drawer);
            this.imageValues = imageValues;
            this.textValues = textValues;
        }

        @Override
        public int getCount() {
            // The count follows the names list; the images list must be at least as long, which
            // loadAppFunctionality ensures by adding to both together.
            return textValues.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row view is inflated on every call; convertView is not reused.
            final View view = inflater.inflate(R.layout.list_item_drawer, parent, false);

            final ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
            // Turns the stored image name into a drawable resource id in this app's package;
            // getIdentifier returns 0 when no drawable has that name.
            String imageName = imageValues.get(position).toString();
            //populate column
            int resId = getResources().getIdentifier(imageName, "drawable", getPackageName());
            imageView.setImageResource(resId);

            TextView text1 = (TextView) view.findViewById(R.id.text1);

            text1.setText(textValues.get(position));

            return view;
        }
    }

    /*
    * The Drawer item click listener
    * */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Marks the tapped row as checked, then builds and opens the fragment for it.
            mDrawerList.setItemChecked(position, true);
            BaseFragment baseFragment = selectFragment(position);
            openFragment(baseFragment);
            // Entries that start another screen are not kept, so a restore does not start it again.
            if (baseFragment != null) {
                mSelectedFragment = position;
            }

            // Close the drawer
            mDrawerLayout.closeDrawer(mDrawerView);
        }
    }

    /**
     * Creates and shows a dialog only when none is open, so a second call while one is showing
     * keeps the first dialog's title and message. Null number and percent formats hide the numeric
     * labels on the horizontal bar.
     */
    private void showProgressDialog(String title, String message) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setTitle(title);
            mProgressDialog.setMessage(message);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressNumberFormat(null);
            mProgressDialog.setProgressPercentFormat(null);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }
    }

    /**
     * Clearing the field lets the next showProgressDialog create a new dialog.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Request code 800 here must match the check in onActivityResult that reloads the iSpy list.
     */
    private void showNewISpyActivity(FloatingActionMenu floatingActionMenu) {
        floatingActionMenu.close(true);
        Intent intent = new Intent(this, iSpyNewActivity.class);
        startActivityForResult(intent, 800);
    }

    /**
     * The POS and POS ticket screens start without a result, so returning from them does not
     * refresh any list here.
     */
    private void showNewPOSActivity(FloatingActionMenu floatingActionMenu) {
        floatingActionMenu.close(true);
        Intent intent = new Intent(this, POSNewActivity.class);
        startActivity(intent);
    }

    private void showNewPOSTicketActivity(FloatingActionMenu floatingActionMenu){
        floatingActionMenu.close(true);
        Intent intent = new Intent(this, POSTicketNewActivity.class);
        startActivity(intent);
    }

    private void showCreateSchedule(FloatingActionMenu floatingActionMenu) {
          floatingActionMenu.close(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Information");
        builder.setMessage(getString(R.string.create_schedule_task_Dialog_Message));
        final MainActivity activity=this;
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Open the url of the new task functionality
                String url="";

                List<Functionality> functionsList = new FunctionDB(activity).getAllFunctionsCode("120");
                if(functionsList.size()>0){
                    Functionality func=functionsList.get(0);
                    url=func.getName();
                }

                if(!url.equals("")) {
                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                        url = "http://" + url;

                    Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);
                    openUrlIntent.setData(Uri.parse(url));
                    activity.startActivity(openUrlIntent);
                }

            }
        });

        // Cancel has an empty handler, so the dialog simply closes.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * On success with at least one type, the list is kept in mNotificationTypes. When online, the
     * pinned local copy is replaced: the pin runs in the unpin callback, so old entries are
     * removed before new ones are stored. An empty result or an error leaves both the field and
     * the local copy unchanged.
     */
    private void getNotificationTypes() {
        NotificationType.findInBackground("notificationTypes", this,
                new FindCallback<NotificationType>() {
                    @Override
                    public void done(final List<NotificationType> notificationTypes, ParseException e) {
                        if (e != null) {
                            // Something went wrong looking up notification types.
                            LOGD(TAG, e.getLocalizedMessage());
                        } else {
                            LOGD(TAG, "Notification types size: " + notificationTypes.size());
                            if (notificationTypes.size() > 0) {
                                mNotificationTypes = notificationTypes;
                                /*
                                Perform network checks to avoid logging error in background thread when saving/pinning notification types
                                 */
                                if (AppStatus.getInstance(MainActivity.this).isOnline()) {
                                    ParseObject.unpinAllInBackground("notificationTypes", new DeleteCallback() {
                                        public void done(ParseException e) {
                                            // Add the latest notifications results to a local datastore
                                            ParseObject.pinAllInBackground("notificationTypes", notificationTypes);
                                        }
                                    });
                                }

                            }
                        }
                    }
                });
    }

    /**
     * Works like getNotificationTypes, but a non-empty result goes to the LabelManager singleton
     * and the pinned "agencyLabels" copy is replaced only when online.
     */
    private void getAgencyLabels() {
        AgencyLabel.findInBackground("agencyLabels", this,
                new FindCallback<AgencyLabel>() {
                    @Override
                    public void done(final List<AgencyLabel> agencyLabels, ParseException e) {
                        if (e != null) {
                            // Something went wrong looking up agency labels.
                            LOGD(TAG, e.getLocalizedMessage());
                        } else {
                            LOGD(TAG, "Agency labels size: " + agencyLabels.size());
                            if (agencyLabels.size() > 0) {
                                LabelManager.getInstance().setLabels(agencyLabels);
                                /*
                                Perform network checks to avoid logging error in background thread when saving/pinning agency labels
                                 */
                                if (AppStatus.getInstance(MainActivity.this).isOnline()) {
                                    ParseObject.unpinAllInBackground("agencyLabels", new DeleteCallback() {
                                        public void done(ParseException e) {
                                            // Add the latest agency labels results to a local datastore
                                            ParseObject.pinAllInBackground("agencyLabels", agencyLabels);
                                        }
                                    });
                                }

                            }
                        }
                    }
                });
    }

    /**
     * Online, the new lastAppOpenDate is saved at once. Offline, Parse's saveEventually keeps the
     * change and sends it when a connection returns.
     */
    private void sendLastAppOpenDate(ParseUser user) {
        if (user != null) {
            user.put("lastAppOpenDate", new Date());
            if (AppStatus.getInstance(this).isOnline()) {
                user.saveInBackground();
            } else {
                user.saveEventually();
            }
        }
    }

    /**
     * Preselects the current filter of the fragment behind menuPosition, so that fragment must
     * exist. Uses the framework FragmentManager, not the support one used for content fragments.
     */
    private void showFilterDialog(int resourceId){
        FilterDialogFragment dialogFragment = new FilterDialogFragment();
        switch(menuPosition){
            case MENU_ITEM_HOME:
                if(mUserType.equals("POS-USER")){
                    dialogFragment.setPosition(mPOSFragment.getFilterType());
                }else{
                    dialogFragment.setPosition(newFeedContenerFragment.getFilterType());
                }
                break;
            case MENU_ITEM_NOTIFICATIONS:
                dialogFragment.setPosition(mNotificationsFragment.getFilterType());
                break;

            case MENU_ITEM_PROMOTIONS:
                dialogFragment.setPosition(mPromotionsFragment.getFilterType());
                break;
            case MENU_ITEM_SURVEY:
                dialogFragment.setPosition(mScorecardFragment.getFilterType());
                break;
            case MENU_ITEM_POS:
                dialogFragment.setPosition(mPOSFragment.getFilterType());
                break;
            case MENU_ITEM_USER_TASK:
                dialogFragment.setPosition(mUserTaskFragment.getFilterType());
                break;

        }
        dialogFragment.setResourceId(resourceId);
        dialogFragment.show(getFragmentManager(), "filterDialog");
    }

    /**
     * Reads the installed versionCode and compares it with the first build returned by the query.
     * A lookup failure leaves info null and skips the check.
     */
    private void checkAppBuild() {
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (info != null) {
            final PackageInfo finalInfo = info;
            AppBuild.findInBackground(new FindCallback<AppBuild>() {
                @Override
                public void done(List<AppBuild> appBuilds, ParseException e) {
                    if (e != null) {
                        // catch exception here
                        LOGD(TAG, e.getLocalizedMessage());
                    } else if (appBuilds.size() > 0) {
                        // displays the details of the latest version
                        final AppBuild latestBuild = appBuilds.get(0);
                        // installed version versionCode less than latest available apk in server
                        if (latestBuild.getVersionCode().intValue() > finalInfo.versionCode){
                            // The callback arrives off the main thread, so the dialog is posted to
                            // the UI thread, and only while the activity is not finishing. For
                            // example, server code 42 against installed 41 shows the prompt; equal
                            // codes do not.
                            if (MainActivity.this != null && !MainActivity.this.isFinishing()) {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        showInstallDialog("App Version", "Version " + latestBuild.getAppVersion() + " ("
                                                        + latestBuild.getVersionCode() + ") " + "of " + getString(R.string.app_name)
                                                        + " is now available. Tap Install to download the latest version.",
                                                latestBuild);
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Install downloads the build file with progress, writes it into a folder under the public
     * Downloads directory, records the download and opens the package installer. Cancel only
     * closes the dialog.
     */
    private void showInstallDialog(String title, String message, final AppBuild build){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ParseFile locationFile = build.getLocation();
                showProgressDialog("Progress", "Downloading new version...");
                locationFile.getDataInBackground(new GetDataCallback() {
                    @Override
                    public void done(byte[] blob, ParseException e) {
                        if (e != null) {
                            LOGD(TAG, e.getLocalizedMessage());
                            dismissProgressDialog();
                            showAlertDialog("Unable to download new version. Please try again", MainActivity.this);
                        } else {
                            //STEP 1 : Get the public downloads directory
                            File mediaStorageDir = new File(
                                    Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_DOWNLOADS),
                                    "twoway");

                            // A failed directory creation is only logged; the FileOutputStream
                            // below then fails and shows the error dialog.
                            if (! mediaStorageDir.exists()){
                                if (! mediaStorageDir.mkdirs()){
                                    LOGD(TAG, "failed to create directory");
                                }
                            }
                            //STEP 2 : Create the file for the downloaded build
                            File buildFile = new File(mediaStorageDir.getPath() + File.separator
                                        + "2way-" + build.getAppVersion() + ".apk");

                            FileOutputStream fos = null;
                            try {
                                //STEP 2.5 : Prepare the FileOutputStream
                                fos = new FileOutputStream(buildFile);
                            } catch (FileNotFoundException e1) {
                                e1.printStackTrace();
                                dismissProgressDialog();
                                showAlertDialog("Unable to download new version. Please try again", MainActivity.this);
                                return;
                            }

                            //STEP 3: Write the cached data in the bytes array into the file for our Installer
                            InputStream in = new ByteArrayInputStream(blob);
                            int read = 0;
                            // Copies the downloaded bytes in 1024-byte chunks; for example, a
                            // 2,500-byte file is written as 1024, 1024 and 452 bytes.
                            byte[] bytes = new byte[1024];
                            try {
                                while ((read = in.read(bytes)) != -1) {
                                    fos.write(bytes, 0, read);
                                }
                                fos.close();
                                in.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                try {
                                    fos.close();
                                } catch (IOException e2) {
                                    e2.printStackTrace();
                                }
                                dismissProgressDialog();
                                showAlertDialog("Unable to download new version. Please try again", MainActivity.this);
                                return;
                            }
                            // Tags the build with the current user and increments its "downloads"
                            // counter before saving in the background.
                            build.setUser(ParseUser.getCurrentUser());
                            build.increment("downloads");
                            build.saveInBackground();

                            // The installer gets a content URI from this app's FileProvider. The
                            // authority is the package name plus ".fileprovider" and must match
                            // the manifest entry, and the read grant lets the installer open the
                            // file.
                            Uri uri = FileProvider.getUriForFile(MainActivity.this.getApplicationContext(), MainActivity.this.getApplicationContext().getPackageName() + ".fileprovider", buildFile);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.putExtra("Intent.ACTION_PACKAGE_REPLACED", "com.telnonix.mobile.android");
                            intent.setDataAndType(uri, "application/vnd.android.package-archive");
                            startActivity(intent);
                        }
                    }
                }, new ProgressCallback() {
                    @Override
                    public void done(Integer percentDone) {
                        // Shows download percent on the dialog and closes it at 100%, which can
                        // happen before the data callback handles any write error.
                        if (mProgressDialog != null) {
                            mProgressDialog.setProgress(percentDone);
                        }
                        LOGD(TAG, "Percent downloaded: " + percentDone);
                        if (percentDone >= 100) {
                            dismissProgressDialog();
                        }
                    }
                });

            }
        });
        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Indices follow photo_options_list_array; any index other than 0 or 1 does nothing.
     */
    private void onPhotoOptionClick(int which) {
        switch (which) {
            case 0:
                showCameraActivity();
                break;
            case 1:
                showGalleryActivity();
                break;
        }
    }

    /**
     * Inserts an empty JPEG row into MediaStore to get a content URI, passes it as the camera's
     * output target, and keeps it in mFileUri for onActivityResult. The grant flags let the camera
     * app write to that URI. If no app can take pictures, a toast explains instead.
     */
    private void showCameraActivity() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {

            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            mFileUri = getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, mFileUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        } else {
            Toast.makeText(this, getString(R.string.error_no_camera), Toast.LENGTH_LONG).show();
        }
    }

    private void showGalleryActivity() {
        // The picked image's URI comes back in the result intent, which onActivityResult reads.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, GET_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Create a file Uri for saving an image or video
     */
    private static Uri getOutputMediaFileUri(int type) {
        // Wraps getOutputMediaFile's result in a file URI.
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /**
     * Create a File for saving an image or video
     */
    private static File getOutputMediaFile(int type) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir;
        // Images go under the public Pictures directory and other types under Movies, each in an
        // app-named subfolder.
        if (type == MEDIA_TYPE_IMAGE) {
            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "twoway");
        } else {
            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "twoway");
        }
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                LOGD(TAG, "failed to create directory");
                // Returns null when the folder cannot be created.
                return null;
            }
        }
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
        } else {
            // Only the image type gets a file; every other type returns null.
            mediaFile = null;
        }
        return mediaFile;
    }

    /**
     * Decodes the image behind the URI, sampled to fit 800 by 600, and returns its bytes from
     * ImageUtils. Callers check for null before using the result.
     */
    public byte[] convertImageToByte(Uri uri){

        Integer reqWidth = 800;
        Integer reqHeight = 600;
        ContentResolver cr = getBaseContext().getContentResolver();
        byte[] inputData = ImageUtils.decodeSampledImage(uri, cr, getBaseContext(), reqWidth, reqHeight);
        return inputData;
    }
    /**
     * This method is used to create a dialog box after an image is taken or
     * loaded from the gallery to get confirmation or deletion of the said image
     *
     * @param context   PARAM: A context is required for the original application context
     */

    public void showPhotoConfirmationDialog(Context context) {
        // Yes decodes mFileUri again and uploads the bytes. No restores the header image to the
        // saved profile photo, or to the empty-person drawable when none is stored, and leaves the
        // blurred background as it is.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.title_photo_confirmation);
        builder.setMessage(R.string.message_photo_confirmation_dialog);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mFileUri != null) {
                    byte[] scaledImageData = convertImageToByte(mFileUri);
                    if (scaledImageData != null) {
                        saveProfilePhoto(scaledImageData);
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(
                    DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                ParseFile profileImage = ParseUser.getCurrentUser().getParseFile("profilePhoto");
                if (profileImage != null && profileImage.getUrl().length() > 0) {
                    Picasso.with(MainActivity.this)
                            .load(profileImage.getUrl())
                            .resizeDimen(R.dimen.image_profile_large_size, R.dimen.image_profile_large_size)
                            .centerCrop()
                            .into(mProfileImage);
                } else {
                    mProfileImage.setImageDrawable(getResources().getDrawable(R.drawable.person_image_empty));
                }

            }
        });
        builder.show();
    }

    /**
     * The progress dialog opens before the upload and is dismissed in the upload callback right
     * after updateUserProfilePhoto starts its save, so it closes before the user record is saved.
     */
    private void saveProfilePhoto(byte[] photoData){
        showProgressDialog("Progress", "Uploading new profile photo");
        String fileName = getFilenameFromURI(mFileUri);
        // Any remaining spaces become %20, and ".jpg" is appended when neither ".jpg" nor ".jpeg"
        // appears. For example, "photo.png" becomes "photo.png.jpg".
        fileName = fileName.replace(" ", "%20");
        if (!fileName.contains(".jpg") && !fileName.contains(".jpeg")) {
            fileName += ".jpg";
        }
        final ParseFile photoFile = new ParseFile(fileName, photoData);
        photoFile.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    LOGD(TAG, e.getLocalizedMessage());
                    showAlertDialog("Unable to upload profile photo. Please try again.", MainActivity.this);
                } else {
                    updateUserProfilePhoto(photoFile);
                }
                dismissProgressDialog();
            }
        }, new ProgressCallback() {
            public void done(Integer percentDone) {
                LOGD(TAG, "Percent uploaded: " + percentDone);
            }
        });
    }

    /**
     * Uses the last path segment for file URIs and the MediaStore display name for content URIs,
     * falling back to the last segment when neither gives a name. The result is URL-encoded as
     * UTF-8 with "+" turned into "%20"; for example, "my photo.jpg" becomes "my+photo.jpg" and
     * then "my%20photo.jpg".
     */
    public String getFilenameFromURI(Uri uri){
        String fileName = null;
        Context context = getApplicationContext();
        String scheme = uri.getScheme();
        if ("file".equals(scheme)) {
            fileName = uri.getLastPathSegment();
        }
        else if ("content".equals(scheme)) {
            String[] proj = {MediaStore.Images.Media.DISPLAY_NAME};
            Cursor cursor  = context.getContentResolver().query(uri, proj, null, null, null);
            // An empty cursor leaves fileName null so the last path segment is used; the cursor is
            // closed in either case.
            if (cursor != null && cursor.getCount() != 0) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                cursor.moveToFirst();
                fileName = cursor.getString(column_index);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        if (fileName == null) {
            fileName = uri.getLastPathSegment();
        }

        try {
            // UTF-8 is a charset every Java platform must support, so the catch below does not run
            // in practice.
            fileName = URLEncoder.encode(fileName, "UTF-8");
            fileName = fileName.replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace(); }

        return fileName;
    }

    /**
     * Points the user's profilePhoto at the uploaded file and saves the user. On failure the error
     * dialog is shown, and the progress dialog is dismissed either way.
     */
    private void updateUserProfilePhoto(ParseFile photoFile){
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {
            currentUser.put("profilePhoto", photoFile);
            currentUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        LOGD(TAG, e.getLocalizedMessage());
                        showAlertDialog("Unable to upload profile photo. Please try again.", MainActivity.this);
                    }
                    dismissProgressDialog();
                }
            });
        }
    }

    /**
     * Attaches the user's object id, email and full name to Crashlytics crash reports; it is
     * called only after the user fetch in init succeeds.
     */
    private void logCrashlyticsUser(ParseUser currentUser){
        Crashlytics.setUserIdentifier(currentUser.getObjectId());
        Crashlytics.setUserEmail(currentUser.getEmail());
        Crashlytics.setUserName(currentUser.get("firstName")+" "+currentUser.get("lastName"));
    }

}
