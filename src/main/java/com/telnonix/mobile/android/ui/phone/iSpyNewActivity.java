/*
 * Hosts the new-report form and serves the listener calls of its iSpyNewFragment. Each picker is
 * started for a result, and onActivityResult loads the chosen object in the background before
 * passing it to the fragment. Photos are kept as JPEG bytes in mPhotos, which must stay in step
 * with the fragment's grid. On save, the report is built from the form's values plus mPhotos and
 * the location read in onStart. It is saved in the background, with an optional ticket linked
 * after the first save. The activity then finishes with RESULT_OK or shows an alert.
 */
package com.telnonix.mobile.android.ui.phone;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Agency;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Photo;
import com.telnonix.mobile.android.model.Principle;
import com.telnonix.mobile.android.model.Product;
import com.telnonix.mobile.android.model.Ticket;
import com.telnonix.mobile.android.model.TicketOption;
import com.telnonix.mobile.android.model.TicketStatus;
import com.telnonix.mobile.android.model.iSpy;
import com.telnonix.mobile.android.ui.SimpleSinglePaneActivity;
import com.telnonix.mobile.android.ui.iSpyNewFragment;
import com.telnonix.mobile.android.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * New iSpy report (floating menu 111): hosts iSpyNewFragment, runs its pickers (principle, store,
 * product, ticket option) and photos, then saves the report with its photos (and a ticket when a
 * ticket option was chosen) and returns RESULT_OK to the main screen.
 */
public class iSpyNewActivity extends SimpleSinglePaneActivity implements iSpyNewFragment.OnISpyNewFragmentListener {

    /**
     * Request codes that onActivityResult switches on; each must be distinct, or one picker's
     * result would be handled as another's.
     */
    static final int REQUEST_BRANCH = 1;
    static final int REQUEST_PRINCIPLE = 2;
    static final int REQUEST_PRODUCT = 3;
    static final int REQUEST_CAMERA = 4;
    static final int REQUEST_GALLERY = 5;

    /** The photos shown in the comment card, in the card's order. */
    private final List<byte[]> mPhotos = new ArrayList<>();
    /**
     * Read again on every onStart, so returning from a picker or the camera refreshes it; null
     * leaves the saved photos without a geo point.
     */
    private Location mLocation;
    /**
     * Shown just before saving starts; the save callback and the failure branch of the
     * ticket-status lookup are the places that dismiss it.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected Fragment onCreatePane() {
        return new iSpyNewFragment();
    }

    /**
     * The cast holds because onCreatePane always supplies an iSpyNewFragment.
     */
    private iSpyNewFragment fragment() {
        return (iSpyNewFragment) getFragment();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The same location is handed to the fragment and later stamped on every photo in
        // onSaveButtonClick.
        mLocation = getLastKnownLocation();
        fragment().setLocation(mLocation);
    }

    @Override
    public void onBranchListClick() {
        // The chosen branch comes back through the REQUEST_BRANCH case of onActivityResult.
        startBranchPicker(REQUEST_BRANCH);
    }

    @Override
    public void onPrincipleListClick() {
        startActivityForResult(new Intent(this, PrincipleListActivity.class), REQUEST_PRINCIPLE);
    }

    @Override
    public void onProductListClick() {
        // Without a principle, the product list is opened with no principle extras.
        onProductListClick(null);
    }

    @Override
    public void onProductListClick(Principle mPrincipal) {
        // This is a static field, so it keeps whatever value was set last; it is cleared before
        // each launch from this screen.
        ProductListActivity.multiProductScreen = false;
        Intent intent = new Intent(this, ProductListActivity.class);
        intent.putExtra("productId", "");
        // Principle extras are added only when a principle is given, and both keys carry the same
        // object id.
        if (mPrincipal != null) {
            intent.putExtra("principleId", mPrincipal.getObjectId());
            intent.putExtra("principle", mPrincipal.getObjectId());
        }
        startActivityForResult(intent, REQUEST_PRODUCT);
    }

    @Override
    public void onTicketOptionListClick() {
        // The option list is fetched anew on each tap; on an error or a null list no dialog
        // appears.
        TicketOption.findInBackground(new FindCallback<TicketOption>() {
            @Override
            public void done(final List<TicketOption> options, ParseException e) {
                if (e != null || options == null) {
                    return;
                }
                // The names array is parallel to options, so the dialog's which index selects
                // options.get(which).
                String[] names = new String[options.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = options.get(i).getName();
                }
                new AlertDialog.Builder(iSpyNewActivity.this).setTitle(R.string.title_ticket_option)
                        .setItems(names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fragment().setTicketOption(options.get(which));
                            }
                        }).show();
            }
        });
    }

    @Override
    public void onImageNewClick() {
        // Item 0 of the photo options opens the camera; any other item opens the gallery picker.
        new AlertDialog.Builder(this).setTitle(R.string.title_photo_options)
                .setItems(R.array.photo_options_list_array, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // Checking for a camera app first avoids the exception that
                            // startActivityForResult throws when no activity can handle the
                            // intent; an alert is shown instead.
                            if (camera.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(camera, REQUEST_CAMERA);
                            } else {
                                showAlertDialog(getString(R.string.error_no_camera), iSpyNewActivity.this);
                            }
                        } else {
                            startActivityForResult(new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
                        }
                    }
                }).show();
    }

    @Override
    public void onImageRemoveClick(int selectedPhoto, boolean addButtonShowing) {
        // While the add tile is shown it takes grid position 0.
        mPhotos.remove(addButtonShowing ? selectedPhoto - 1 : selectedPhoto);
        // The fragment gets the grid position unchanged. mPhotos gets the shifted index: with the
        // add tile shown, grid position 2 removes mPhotos index 1.
        fragment().removePhoto(selectedPhoto);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a missing result intent is ignored, because every case below reads
        // data.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_BRANCH:
                // The picked item arrives as the result's data string and is loaded in the
                // background. On an error the fragment keeps its previous branch; the principle
                // and product cases below work the same way.
                Branch.getInBackground(this, data.getDataString(), false, new GetCallback<Branch>() {
                    @Override
                    public void done(Branch branch, ParseException e) {
                        if (e == null) {
                            fragment().setBranch(branch);
                        }
                    }
                });
                break;
            case REQUEST_PRINCIPLE:
                Principle.getInBackground(this, data.getDataString(), new GetCallback<Principle>() {
                    @Override
                    public void done(Principle principle, ParseException e) {
                        if (e == null) {
                            fragment().setPrinciple(principle);
                        }
                    }
                });
                break;
            case REQUEST_PRODUCT:
                Product.getInBackground(this, data.getDataString(), new GetCallback<Product>() {
                    @Override
                    public void done(Product product, ParseException e) {
                        if (e == null) {
                            fragment().setProduct(product);
                        }
                    }
                });
                break;
            case REQUEST_CAMERA:
                // A capture intent with no output file returns only a small bitmap under the
                // "data" extra; it is re-encoded as JPEG at quality 90.
                Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
                addPhoto(out.toByteArray());
                break;
            case REQUEST_GALLERY:
                // The image is sampled down by powers of two while it still covers 800x600. For a
                // 4000x3000 photo the factor goes 2, then 4, and stops before 8, giving 1000x750.
                // A null result from an unreadable image is dropped by addPhoto.
                addPhoto(ImageUtils.decodeSampledImage(data.getData(), getContentResolver(), this, 800, 600));
                break;
        }
    }

    /**
     * Appending here and the fragment's preview keep the same order, which onImageRemoveClick
     * relies on; the preview is decoded down towards 300x300, while the full bytes are what get
     * uploaded.
     */
    private void addPhoto(byte[] bytes) {
        if (bytes != null) {
            mPhotos.add(bytes);
            fragment().setImagePreview(ImageUtils.decodeByteArray(bytes, 300, 300));
        }
    }

    @Override
    public void onSaveButtonClick(Principle principle, Branch branch, Product product,
                                  TicketOption ticketOption, String comment, String category) {
        // The online check runs before anything is built, so when offline nothing is created or
        // saved.
        if (!AppStatus.getInstance(this).isOnline()) {
            showAlertDialog(getString(R.string.alert_not_online), this);
            return;
        }
        ParseUser user = ParseUser.getCurrentUser();
        final iSpy report = new iSpy();
        // This requires a logged-in user, because user is dereferenced directly; the ticket below
        // takes the same agency.
        report.setAgency((Agency) user.get("agency"));
        report.setCreatedBy(user);
        report.setMessage(comment);
        // Device clock in milliseconds, stored as a string.
        report.setOfflineTimeStamp(String.valueOf(System.currentTimeMillis()));
        if (principle != null) report.setPrinciple(principle);
        if (branch != null) {
            report.setBranch(branch);
            // The retailer is taken from the chosen branch, so the two always match on the report.
            report.setRetailer(branch.getRetailer());
        }
        if (product != null) report.setProduct(product);
        // The category spinner's first row ("Choose Category") means no category was chosen.
        if (category != null && !category.equals("Choose Category")) report.setCategory(category);
        // Each stored photo becomes a Photo whose file is named by its index (ispy0.jpg,
        // ispy1.jpg, ...) and tagged with the location from the last onStart.
        for (int i = 0; i < mPhotos.size(); i++) {
            Photo photo = new Photo();
            photo.setLocation(new ParseFile("ispy" + i + ".jpg", mPhotos.get(i)));
            if (mLocation != null) {
                photo.setGeoLocation(new ParseGeoPoint(mLocation.getLatitude(), mLocation.getLongitude()));
            }
            report.setPhoto(photo);
        }
        // The dialog is shown before the path splits, so both the plain save and the ticket path
        // end with a dismiss.
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.ispy_saving), true);
        if (ticketOption == null) {
            save(report, null);
            return;
        }
        // A ticket is built only when an option was chosen, and its status is looked up before
        // anything is saved.
        final Ticket ticket = new Ticket();
        ticket.setCreatedBy(user);
        ticket.setAgency((Agency) user.get("agency"));
        if (principle != null) ticket.setPrinciple(principle);
        ticket.setOption(ticketOption);
        // A new ticket starts at the agency's first status (lowest position).
        TicketStatus.findInBackground(new FindCallback<TicketStatus>() {
            @Override
            public void done(List<TicketStatus> statuses, ParseException e) {
                // If the status lookup fails, nothing has been saved yet; the dialog is closed and
                // the user is alerted.
                if (e != null) {
                    mProgressDialog.dismiss();
                    showAlertDialog(getString(R.string.ispy_save_error), iSpyNewActivity.this);
                    return;
                }
                // An empty status list still lets the ticket be saved, only without a status.
                if (statuses != null && !statuses.isEmpty()) {
                    ticket.setStatus(statuses.get(0));
                }
                save(report, ticket);
            }
        });
    }

    /**
     * Saves the report with its photos; a ticket is saved after it (the ticket points at the saved
     * report) and then linked from the report.
     */
    private void save(final iSpy report, final Ticket ticket) {
        // A null ticket object id marks the first pass. After the report's first save succeeds,
        // the ticket and report are linked both ways and the report is saved again. That second
        // pass carries the new ticket, which then has an id, so its callback goes on to finish.
        report.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null && ticket != null && ticket.getObjectId() == null) {
                    ticket.setISpy(report);
                    report.setTicket(ticket);
                    save(report, ticket);
                    return;
                }
                // Reached with no ticket, after the linking pass, or on any error, so the dialog
                // is closed exactly once.
                mProgressDialog.dismiss();
                if (e == null) {
                    // RESULT_OK tells the caller that a report was stored, so it can refresh.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showAlertDialog(getString(R.string.ispy_save_error), iSpyNewActivity.this);
                }
            }
        });
    }
}
