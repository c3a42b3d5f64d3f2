/*
 * Supplies shared behaviour for the app's fragments: setting the activity title, starting an
 * offline sync when online, an information dialog and a floating action menu. When
 * showFloatingMenu is set before onActivityCreated, loadFunctionality decides which of four menu
 * buttons appear. It bases this on stored function records, the current Parse user's type and the
 * stored tier. Each button click is forwarded to mFloatingMenuListener. Subclasses supply the
 * title resource and a view from onCreateView. When the menu is shown, that view must contain
 * add_float_button and menu_item1 to menu_item4.
 */
package com.telnonix.mobile.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.parse.ParseUser;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.OfflineSyncHandler;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Functionality;
import com.telnonix.mobile.android.model.TierClass;
import com.telnonix.mobile.android.model.TierDB;

import java.util.List;

public abstract class BaseFragment extends Fragment {

    protected View mBlankSlateView;
    private int titleResource = 0;
    /**
     * Explicit title text; when set, setTitle prefers it over getTitleResourceId.
     */
    private String title;
    /**
     * Read only in onActivityCreated, so it must be set before then to take effect.
     */
    private boolean showFloatingMenu = false;
    public interface OnAlertDialogListener {
        void okClicked(DialogInterface dialog);
    }
    //Declare Interface objects
    OnAlertDialogListener mCallback;
    public OnBaseListFloatingMenuListener mFloatingMenuListener;
    /**
     * Menu number whose function records are loaded and matched in loadFunctionality.
     */
    private static final String MENU_NUMBER = "1";
    /**
     * Function codes mapped to buttons: 111 to button 1, 113 to button 2, 112 to button 3 and 116
     * to button 4.
     */
    private static final String MENU_ITEM_NEW_ISPY = "111";
    private static final String MENU_ITEM_NEW_POS = "113";
    private static final String MENU_ITEM_NEW_TICKET = "112";
    private static final String MENU_ITEM_SCHEDULE = "116";
    public interface OnBaseListFloatingMenuListener {
        void onAddSpyItemClick(FloatingActionMenu menu);
        void onAddPOSItemClick(FloatingActionMenu menu);
        void onAddTicketItemClick(FloatingActionMenu menu);
        void onCreateScheduleItemClick(FloatingActionMenu menu);
    }
    private FloatingActionMenu floatingMenu;
    private FloatingActionButton menuButton1;
    private FloatingActionButton menuButton2;
    private FloatingActionButton menuButton3;
    private FloatingActionButton menuButton4;

    public boolean isShowFloatingMenu() {
        return showFloatingMenu;
    }

    public void setShowFloatingMenu(boolean showFloatingMenu) {
        this.showFloatingMenu = showFloatingMenu;
    }

    public FloatingActionMenu getFloatingMenu() {
        return floatingMenu;
    }

    public void setOnBaseListFloatingMenuListener(OnBaseListFloatingMenuListener onBaseListFloatingMenuListener){
        this.mFloatingMenuListener = onBaseListFloatingMenuListener;
    }
    public void setCallback(OnAlertDialogListener listener) {
        this.mCallback = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The title is set first; it only changes when the activity has none.
        super.onActivityCreated(savedInstanceState);
        setTitle();
        mBlankSlateView = getView().findViewById(R.id.blank_slate_view);
        // Every time a fragment's activity is created while the device is reported online, a sync
        // is started.
        if(AppStatus.getInstance(getActivity()).isOnline()){
            OfflineSyncHandler.getInstance(getActivity()).syncData();
        }
        if(isShowFloatingMenu()) {

            floatingMenu = (FloatingActionMenu) getView().findViewById(R.id.add_float_button);
            floatingMenu.setVisibility(View.VISIBLE);
            menuButton1 = (FloatingActionButton) getView().findViewById(R.id.menu_item1);
            menuButton2 = (FloatingActionButton) getView().findViewById(R.id.menu_item2);
            menuButton3 = (FloatingActionButton) getView().findViewById(R.id.menu_item3);
            menuButton4 = (FloatingActionButton) getView().findViewById(R.id.menu_item4);
            // Button visibility is decided before the listeners are attached; a button with no
            // matching record keeps the visibility the layout gives it.
            loadFunctionality();

            // Each click passes the menu to the matching listener method; nothing happens while no
            // listener is set.
            menuButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFloatingMenuListener != null) {
                        mFloatingMenuListener.onAddSpyItemClick(floatingMenu);
                    }
                }
            });
            menuButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFloatingMenuListener != null) {
                        mFloatingMenuListener.onAddPOSItemClick(floatingMenu);
                    }
                }
            });
            menuButton3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFloatingMenuListener != null) {
                        mFloatingMenuListener.onAddTicketItemClick(floatingMenu);
                    }
                }
            });
            menuButton4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFloatingMenuListener != null) {
                        mFloatingMenuListener.onCreateScheduleItemClick(floatingMenu);
                    }
                }
            });
        }

    }

    /**
     * Shows the button for each stored record whose user type contains the current user's type,
     * ignoring case, and whose menu number is 1; when a tier is known, the record's tier must also
     * contain it. For example, "ADMIN-USER" becomes "ADMIN" and matches a record user type of
     * "admin,manager". With no stored tier row, userTier stays empty, which every record tier
     * contains; only a null tier type skips the tier check.
     */
    public void loadFunctionality() {
        List <Functionality> functionsList;
        FunctionDB functionDB = new FunctionDB(getActivity());
        functionsList = functionDB.getAllFunctions(MENU_NUMBER);

        TierDB tierDB = new TierDB(getActivity());
        TierClass tierC = tierDB.selectAll();
        String userTier = "";
        if(tierC!=null){
            userTier = tierC.getType();
        }

        if(!functionsList.isEmpty()) {
            // The "-USER" suffix is stripped before matching; this needs a logged-in user with a
            // userType value.
            String type = ParseUser.getCurrentUser().get("userType").toString().replace("-USER", "");
            for (Functionality func : functionsList) {
                String userType = func.getUserType();
                String dataBaseTier = func.getTier();
                if (userTier!=null) {
                    if (userType.toLowerCase().contains(type.toLowerCase()) && MENU_NUMBER.equals(func.getMenuNumber())) {
                        if(dataBaseTier.toLowerCase().contains(userTier.toLowerCase())){
                            // A later record with the same code overwrites the label and icon set
                            // by an earlier one; codes other than the four are ignored.
                            switch (func.getCode()){
                                case MENU_ITEM_NEW_ISPY:
                                    menuButton1.setVisibility(View.VISIBLE);
                                    menuButton1.setLabelText(func.getName());
                                    displayIcon(func.getImageName(),menuButton1);
                                    break;
                                case MENU_ITEM_NEW_POS:
                                    menuButton2.setVisibility(View.VISIBLE);
                                    menuButton2.setLabelText(func.getName());
                                    displayIcon(func.getImageName(),menuButton2);
                                    break;
                                case MENU_ITEM_NEW_TICKET:
                                    menuButton3.setVisibility(View.VISIBLE);
                                    menuButton3.setLabelText(func.getName());
                                    displayIcon(func.getImageName(),menuButton3);
                                    break;
                                case MENU_ITEM_SCHEDULE:
                                    menuButton4.setVisibility(View.VISIBLE);
                                    menuButton4.setLabelText(func.getName());
                                    displayIcon(func.getImageName(),menuButton4);
                                    break;
                                default:
                                    break;
                            }
                        }

                    }
                }else{
                    if (userType.toLowerCase().contains(type.toLowerCase()) && MENU_NUMBER.equals(func.getMenuNumber())) {
                        switch (func.getCode()){
                            case MENU_ITEM_NEW_ISPY:
                                menuButton1.setVisibility(View.VISIBLE);
                                menuButton1.setLabelText(func.getName());
                                displayIcon(func.getImageName(),menuButton1);
                                break;
                            case MENU_ITEM_NEW_POS:
                                menuButton2.setVisibility(View.VISIBLE);
                                menuButton2.setLabelText(func.getName());
                                displayIcon(func.getImageName(), menuButton2);
                                break;
                            case MENU_ITEM_NEW_TICKET:
                                menuButton3.setVisibility(View.VISIBLE);
                                menuButton3.setLabelText(func.getName());
                                displayIcon(func.getImageName(), menuButton3);
                                break;
                            case MENU_ITEM_SCHEDULE:
                                menuButton4.setVisibility(View.VISIBLE);
                                menuButton4.setLabelText(func.getName());
                                displayIcon(func.getImageName(), menuButton4);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }else{
            // An empty record list hides the whole menu; INVISIBLE keeps its space in the layout.
            floatingMenu.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Looks up the image name as a drawable in the app's own package; getIdentifier returns 0 when
     * no such drawable exists, and the button then keeps its current icon.
     */
    public void displayIcon(String imageName, FloatingActionButton menuButton){
        String PACKAGE_NAME = getContext().getPackageName();
        int imageId = getResources().getIdentifier(PACKAGE_NAME+":drawable/"+imageName,null,null);
        if(imageId != 0){
            menuButton.setImageResource(imageId);
        }

    }
    /**
     * Sets the activity title only when it has none, preferring the string from setTitle over the
     * resource from getTitleResourceId.
     */
    protected void setTitle() {
        if (getActivity().getTitle() == null) {
            if (title == null) {
                getActivity().setTitle(getTitleResourceId());
            } else {
                getActivity().setTitle(title);
            }
        }
    }

    /**
     * Gets the title resourceId for this fragment that will be displayed in the ActionBar.
     *
     * @return Title resource's ID.
     */
    public abstract int getTitleResourceId();

    public void setTitleResource(int titleResourceId) {
        titleResource = titleResourceId;
    }

    public int getTitleResource() {
        return titleResource;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The Up button returns to the parent activity declared for the hosting activity; other items
     * fall through to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button.
                NavUtils.navigateUpFromSameTask(getActivity());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Does nothing when the fragment is detached, the context is null or the activity is
     * finishing. Otherwise it builds and shows the dialog on the UI thread, so background
     * callbacks may call it.
     */
    public void showAlertDialog(final String message, final Context context){
        if(getActivity() != null && context != null){
            if(!getActivity().isFinishing()){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                        alertBuilder.setTitle("Information");
                        alertBuilder.setMessage(message);
                        alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (mCallback != null) {
                                    mCallback.okClicked(dialog);
                                }
                            }
                        });
                        alertBuilder.show();
                    }
                });
            }
        }
    }
    /**
     * Returns the current online flag from AppStatus for the given context.
     */
    public boolean checkIfOnline(Context context){
        boolean isOnline = true;
        if (AppStatus.getInstance(context).isOnline()) {
            isOnline = true;
        }else{
            isOnline = false;
        }
        return isOnline;
    }



}
