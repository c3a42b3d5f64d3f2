package com.telnonix.mobile.android.ui.phone;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.DatePicker;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.CallToAction;
import com.telnonix.mobile.android.model.Product;
import com.telnonix.mobile.android.model.ProductUtility;
import com.telnonix.mobile.android.ui.POSNewFragment;
import com.telnonix.mobile.android.ui.SimpleSinglePaneActivity;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * New POS request (floating menu 113): hosts POSNewFragment, runs its store and product pickers
 * and saves the request as an open POS call to action created by the user.
 */
public class POSNewActivity extends SimpleSinglePaneActivity implements POSNewFragment.OnPOSNewFragmentListener {

    static final int REQUEST_BRANCH = 1;
    static final int REQUEST_PRODUCT = 2;

    @Override
    protected Fragment onCreatePane() {
        return new POSNewFragment();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((POSNewFragment) getFragment()).setLocation(getLastKnownLocation());
    }

    @Override
    public void onBranchListClick() {
        startBranchPicker(REQUEST_BRANCH);
    }

    @Override
    public void onProductListClick(String objectId) {
        ProductListActivity.multiProductScreen = true;
        Intent intent = new Intent(this, ProductListActivity.class);
        intent.putExtra("productId", objectId != null ? objectId : "");
        startActivityForResult(intent, REQUEST_PRODUCT);
    }

    @Override
    public void onUserListClick() {
        // The fragment never binds its user card, so nothing calls this; the request is saved
        // without an assignee unless setUser was given one.
    }

    @Override
    public void onDueDateSelectClick() {
        Calendar now = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                Calendar dueDate = Calendar.getInstance();
                dueDate.set(year, month, day);
                ((POSNewFragment) getFragment()).setDueDate(dueDate);
            }
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    public void onSaveButtonClick(Branch branch, Product product, ParseUser posUser, Calendar dueDate, String title,
                                  String description, boolean multipleProducts, ArrayList<Product> productPointerList) {
        CallToAction callToAction = newCallToAction(CallToAction.TYPE_POS, branch, product, title, description,
                multipleProducts, productPointerList);
        if (posUser != null) {
            callToAction.setAssignedTo(posUser);
        }
        if (dueDate != null) {
            callToAction.setDueDate(dueDate.getTime());
        }
        saveAndFinish(this, callToAction);
    }

    /** A new open call to action of the given type, created by the user, with the form's fields. */
    static CallToAction newCallToAction(String type, Branch branch, Product product, String title, String description,
                                        boolean multipleProducts, ArrayList<Product> productPointerList) {
        CallToAction callToAction = new CallToAction();
        callToAction.setType(type);
        callToAction.setState(CallToAction.STATE_OPEN);
        callToAction.setStatus(CallToAction.STATUS_LOGGED);
        callToAction.setCreatedBy(ParseUser.getCurrentUser());
        callToAction.setBranch(branch);
        callToAction.setRetailer(branch.getRetailer());
        if (multipleProducts) {
            callToAction.setProducts(productPointerList);
        } else {
            callToAction.setProduct(product);
        }
        callToAction.setTitle(title);
        callToAction.setInformation(description);
        return callToAction;
    }

    /** Saves a new call to action; on success the form closes with RESULT_OK. */
    static void saveAndFinish(final SimpleSinglePaneActivity activity, CallToAction callToAction) {
        callToAction.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    activity.showAlertDialog("Unable to save callToAction. Please try again", activity);
                } else {
                    Toast.makeText(activity, "Saved", Toast.LENGTH_SHORT).show();
                    activity.setResult(RESULT_OK);
                    activity.finish();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        final POSNewFragment fragment = (POSNewFragment) getFragment();
        if (requestCode == REQUEST_BRANCH) {
            fetchBranch(data.getDataString(), new GetCallback<Branch>() {
                @Override
                public void done(Branch branch, ParseException e) {
                    if (e != null) {
                        showAlertDialog("Unable to load the store. Please try again", POSNewActivity.this);
                        return;
                    }
                    fragment.setBranch(branch);
                }
            });
        } else if (requestCode == REQUEST_PRODUCT) {
            pickProducts(this, data.getDataString(), fragment, "POSNewActivity", new GetCallback<Product>() {
                @Override
                public void done(Product product, ParseException e) {
                    if (e != null) {
                        showAlertDialog("Unable to load the product. Please try again", POSNewActivity.this);
                        return;
                    }
                    fragment.setProduct(product);
                }
            });
        }
    }

    /**
     * The product picker's answer: with several products allowed, the id list's names go to the
     * form (ProductUtility, by the form's activity name); otherwise the one product is fetched.
     */
    static void pickProducts(SimpleSinglePaneActivity activity, String ids, Object fragment, String className,
                             GetCallback<Product> single) {
        ProductUtility productUtility = new ProductUtility();
        if (productUtility.multipleProducts(activity)) {
            productUtility.initMultipleProducts(ids, fragment, className);
        } else {
            Product.getInBackground(activity, ids, single);
        }
    }

    /** The picked branch with its retailer, which the form's store label shows. */
    static void fetchBranch(String branchId, GetCallback<Branch> callback) {
        ParseQuery<Branch> query = new ParseQuery<Branch>(Branch.class);
        query.include("retailer");
        query.getInBackground(branchId, callback);
    }
}
