package com.telnonix.mobile.android.ui.phone;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.CallToAction;
import com.telnonix.mobile.android.model.CallToActionCategory;
import com.telnonix.mobile.android.model.Photo;
import com.telnonix.mobile.android.model.Principle;
import com.telnonix.mobile.android.model.Product;
import com.telnonix.mobile.android.ui.POSTicketNewFragment;
import com.telnonix.mobile.android.ui.SimpleSinglePaneActivity;
import com.telnonix.mobile.android.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * New ticket (floating menu 112): hosts POSTicketNewFragment, runs its pickers (customer, store,
 * product, ticket type), takes up to three photos and saves the ticket with its photos as an open
 * TICKET call to action created by the user.
 */
public class POSTicketNewActivity extends SimpleSinglePaneActivity implements POSTicketNewFragment.OnPOSTicketNewFragmentListener {

    static final int REQUEST_PRINCIPLE = 3;
    static final int REQUEST_TICKET_TYPE = 4;
    static final int REQUEST_CAMERA = 100;
    static final int REQUEST_GALLERY = 300;

    private Uri mFileUri;
    /** Photos in the order the fragment's grid shows them. */
    private final List<Uri> mFileUriList = new ArrayList<>();

    @Override
    protected Fragment onCreatePane() {
        return new POSTicketNewFragment();
    }

    private POSTicketNewFragment fragment() {
        return (POSTicketNewFragment) getFragment();
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragment().setLocation(getLastKnownLocation());
    }

    @Override
    public void onPrincipleListClick() {
        startActivityForResult(new Intent(this, PrincipleListActivity.class), REQUEST_PRINCIPLE);
    }

    @Override
    public void onBranchListClick() {
        startBranchPicker(POSNewActivity.REQUEST_BRANCH);
    }

    @Override
    public void onTicketTypeClick() {
        startActivityForResult(new Intent(this, TicketTypeActivity.class), REQUEST_TICKET_TYPE);
    }

    @Override
    public void onProductListClick(String productObjectId, String principleObjectId) {
        ProductListActivity.multiProductScreen = true;
        Intent intent = new Intent(this, ProductListActivity.class);
        intent.putExtra("productId", productObjectId != null ? productObjectId : "");
        if (principleObjectId != null) {
            intent.putExtra("principleId", principleObjectId);
            intent.putExtra("principle", principleObjectId);
        }
        startActivityForResult(intent, POSNewActivity.REQUEST_PRODUCT);
    }

    @Override
    public void onCaptureClicked(View view) {
        new AlertDialog.Builder(this).setTitle(R.string.title_ticket_options)
                .setItems(R.array.photo_options_list_array, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (intent.resolveActivity(getPackageManager()) == null) {
                                Toast.makeText(POSTicketNewActivity.this, R.string.error_no_camera, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            mFileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, mFileUri);
                            startActivityForResult(intent, REQUEST_CAMERA);
                        } else {
                            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
                        }
                    }
                }).create().show();
    }

    @Override
    public void removeUri(int pos) {
        mFileUriList.remove(pos);
    }

    @Override
    public void onSaveButtonClick(Principle principle, Branch branch, Product product, String title, String description,
                                  CallToActionCategory ticketPointer, String url, boolean multipleProducts,
                                  ArrayList<Product> productPointerList) {
        CallToAction callToAction = POSNewActivity.newCallToAction(CallToAction.TYPE_TICKET, branch, product, title,
                description, multipleProducts, productPointerList);
        if (principle != null) {
            callToAction.setPrincipal(principle);
        }
        callToAction.setCallToActionCategory(ticketPointer);
        for (Uri uri : mFileUriList) {
            Photo photo = new Photo();
            photo.setLocation(new ParseFile("ticket.jpg", convertImageToByte(uri)));
            photo.setDescription(description);
            if (branch.getGeoLocation() != null) {
                photo.setGeoLocation(branch.getGeoLocation());
            }
            callToAction.addPhoto(photo);
        }
        // Saving the ticket saves its new photos and uploads their files first.
        POSNewActivity.saveAndFinish(this, callToAction);
    }

    private byte[] convertImageToByte(Uri uri) {
        return ImageUtils.decodeSampledImage(uri, getContentResolver(), this, 800, 600);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            if (requestCode == REQUEST_CAMERA && mFileUri != null) {
                getContentResolver().delete(mFileUri, null, null);
            }
            return;
        }
        final POSTicketNewFragment fragment = fragment();
        if (requestCode == REQUEST_CAMERA || requestCode == REQUEST_GALLERY) {
            Uri uri = requestCode == REQUEST_CAMERA ? mFileUri : (data != null ? data.getData() : null);
            byte[] image = uri != null ? convertImageToByte(uri) : null;
            if (image == null) {
                showAlertDialog("Error getting the image from you gallery. Please try again", this);
                return;
            }
            mFileUriList.add(uri);
            fragment.setImagePreview(ImageUtils.decodeByteArray(image, 300, 300));
            return;
        }
        if (data == null) {
            return;
        }
        if (requestCode == REQUEST_TICKET_TYPE) {
            fragment.setTicketType(ParseObject.createWithoutData(CallToActionCategory.class, data.getDataString()),
                    data.getStringExtra(TicketTypeActivity.EXTRA_NAME), data.getStringExtra(TicketTypeActivity.EXTRA_ACTION));
        } else if (data.getData() == null) {
            return;
        } else if (requestCode == POSNewActivity.REQUEST_BRANCH) {
            POSNewActivity.fetchBranch(data.getDataString(), new GetCallback<Branch>() {
                @Override
                public void done(Branch branch, ParseException e) {
                    if (e != null) {
                        showAlertDialog(e.getMessage(), POSTicketNewActivity.this);
                        return;
                    }
                    fragment.setBranch(branch);
                }
            });
        } else if (requestCode == REQUEST_PRINCIPLE) {
            Principle.getInBackground(this, data.getDataString(), new GetCallback<Principle>() {
                @Override
                public void done(Principle principle, ParseException e) {
                    if (e != null) {
                        showAlertDialog(e.getMessage(), POSTicketNewActivity.this);
                        return;
                    }
                    fragment.setPrinciple(principle);
                }
            });
        } else if (requestCode == POSNewActivity.REQUEST_PRODUCT) {
            POSNewActivity.pickProducts(this, data.getDataString(), fragment, "POSTicketNewActivity", new GetCallback<Product>() {
                @Override
                public void done(Product product, ParseException e) {
                    if (e != null) {
                        showAlertDialog(e.getMessage(), POSTicketNewActivity.this);
                        return;
                    }
                    fragment.setProduct(product);
                }
            });
        }
    }
}
