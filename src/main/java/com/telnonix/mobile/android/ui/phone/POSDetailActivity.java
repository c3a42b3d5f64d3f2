/*
 * Lets the user attach photos to the call to action shown by POSDetailFragment and record a yes or
 * no answer on it, saving both through Parse. Photos come from the camera (request 100) or the
 * gallery (request 300). If the call to action already has a resolvedAt time, each new photo is
 * uploaded and attached at once. Otherwise its Uri is queued in mFileUriList with a preview in the
 * fragment, and the queue is uploaded one file at a time when yes or no is pressed. After the last
 * file, the call to action is saved with the photos, the resolved state and the time.
 */
package com.telnonix.mobile.android.ui.phone;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.CallToAction;
import com.telnonix.mobile.android.model.Photo;
import com.telnonix.mobile.android.ui.MessageDialogFragment;
import com.telnonix.mobile.android.ui.POSDetailFragment;
import com.telnonix.mobile.android.ui.SimpleSinglePaneActivity;
import com.telnonix.mobile.android.util.ImageUtils;
import com.telnonix.mobile.android.util.LogUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class POSDetailActivity extends SimpleSinglePaneActivity
        implements MessageDialogFragment.OnMessageDialogClickListener, POSDetailFragment.OnPOSDetailFragmentListener {

    private static final String TAG = LogUtils.makeLogTag(POSDetailActivity.class);

    //Member variables
    private static int MEDIA_ACTIVITY_REQUEST_TYPE = 0;

    /**
     * Index into mFileUriList of the photo being uploaded by saveParseFileObjects; it goes back to
     * 0 only after the last queued file succeeds.
     */
    private int photoCount = 0;

    /**
     * Uri of the latest photo: the MediaStore row made before the camera starts, or the gallery
     * pick set in onActivityResult.
     */
    protected Uri mFileUri;

    /**
     * Latest text passed in through updateComments; saveCallToActionObject uses it as the
     * description of every queued photo, or an empty string if it is still null.
     */
    private String comments;

    /**
     * Photos waiting for yes or no, in the same order as the previews in the fragment, so
     * removePhoto can drop the same index from both.
     */
    protected List<Uri> mFileUriList;

    /**
     * Uploaded files gathered during one upload chain; created lazily and cleared once the call to
     * action save finishes.
     */
    private List<ParseFile> parseFiles;

    @Override
    protected Fragment onCreatePane() {
        return new POSDetailFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The Up button acts like Back here, so it returns to the previous screen and not to a
        // declared parent.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void updateComments(String comments) {
        this.comments = comments;
    }

    @Override
    public void onCaptureClicked(View view) {

        showImageOptions();
    }

    @Override
    public void onYesClicked(View view) {
        saveCallToAction(true);

    }

    @Override
    public void onNoClicked(View view) {
        saveCallToAction(false);
    }

    @Override
    public void onSignClicked(View view) {
        // The signature pad gets the call to action's Uri as intent data, so it works on the same
        // record.
        CallToAction callToAction = ((POSDetailFragment)getFragment()).getCallToAction();
        Intent intent = new Intent(this, POSSignaturePadActivity.class);
        intent.setData(callToAction.getUri());
        startActivity(intent);
    }

    /**
     * Both yes and no go through here; resolved only sets the stored state, and the photo handling
     * is the same for both.
     */
    private void saveCallToAction(final boolean resolved) {
        //Upload queued photos first, if there are any
        if (mFileUriList != null && mFileUriList.size() != 0) {
            saveParseFileObjects(resolved);
        }  else {
            saveCallToActionObject(null, resolved);
        }
    }

    private void saveParseFileObjects(final boolean resolved) {
        // The name is URL-encoded by getFilenameFromURI and then lowercased, so "Photo 1.JPG"
        // becomes "photo%201.jpg" and the extension check below finds ".jpg".
        String filename = getFilenameFromURI(mFileUriList.get(photoCount));
        filename = filename.toLowerCase().replace(" ", "%20");
        byte[] data = convertImageToByte(mFileUriList.get(photoCount));

        // Names without a JPEG extension get ".jpg" appended; convertImageToByte passes the photo
        // through ImageUtils.decodeSampledImage, and the bytes are sent under this name.
        if(!filename.contains(".jpg") && !filename.contains(".jpeg")) {
            filename += ".jpg";
        }

        if(parseFiles == null) {
            parseFiles = new ArrayList<>();
        }

        final ParseFile photoFile = new ParseFile(filename, data);

        // Each success starts the upload of the next index, so uploads run one after another. With
        // three queued Uris, indices 0, 1 and 2 are sent in order, and after index 2 the three
        // files go to saveCallToActionObject.
        photoFile.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // On failure the chain stops. photoCount and the files already uploaded
                        // are kept, so a retry resumes at the same index.
                        if(e!=null) {
                            LogUtils.LOGD(TAG, e.getLocalizedMessage());
                            showAlertDialog(getString(R.string.upload_photo_error), POSDetailActivity.this);

                            Crashlytics.logException(e);

                        } else {
                            //AddtoList
                            parseFiles.add(photoFile);
                            if(photoCount == (mFileUriList.size()-1)) {
                                photoCount = 0;
                                saveCallToActionObject(parseFiles, resolved);
                            } else {
                                photoCount++;
                                saveParseFileObjects(resolved);
                            }
                        }
                    }
                }, new ProgressCallback() {
                    // Only logs upload progress; it does not affect the chain.
                    @Override
                    public void done(Integer integer) {
                        LogUtils.LOGD(TAG, "Percent uploaded: "+integer);
                    }
                });
    }

    private void saveCallToActionObject(List<ParseFile> photoFiles, boolean resolved) {
        POSDetailFragment fragment = (POSDetailFragment)getFragment();
        CallToAction callToAction = fragment.getCallToAction();


        // Photos are null on the path without queued Uris, and then only the state and time are
        // saved.
        if(photoFiles!=null) {
            for(ParseFile file: photoFiles) {
                Photo photo = new Photo();
                photo.setLocation(file);
                photo.setDescription((comments!=null)? comments : "");

                // The photo takes the branch's geo location only when the branch has one.
                if(callToAction.getBranch().getGeoLocation() != null) {
                    photo.setGeoLocation(callToAction.getBranch().getGeoLocation());
                }

                // Each file is attached only while getPhotos() is null or reports fewer than three
                // photos; any file past that limit is uploaded but not linked.
                if(callToAction.getPhotos() == null || (callToAction.getPhotos() == null
                        || callToAction.getPhotos().size() < 3)) {
                    callToAction.addPhoto(photo);
                }

            }
        }


        //ResolveState
        callToAction.setResolvedState(resolved);

        //Resolve at DateTime
        Date resolvedAt = callToAction.getResolvedAt();
        // The first resolution time is kept. Later yes or no presses change the state but not
        // resolvedAt, and a non-null resolvedAt makes onActivityResult upload new photos right
        // away.
        if (resolvedAt == null) {
            callToAction.setResolvedAt(Calendar.getInstance().getTime());
        }
        callToAction.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // The photos are already attached to the call to action, so the queues are
                // cleared either way and a retry only saves the call to action again.
                if(parseFiles != null && parseFiles.size() > 0)
                    parseFiles.clear();

                if(mFileUriList != null && mFileUriList.size() > 0)
                    mFileUriList.clear();

                if(e!=null) {
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                    showAlertDialog("Unable to save callToAction. Please try again", POSDetailActivity.this);

                }
            }
        });
    }

    /**
     * Only "file" and "content" Uris give a name. Content Uris use the MediaStore display name,
     * and the result is URL-encoded with spaces as %20, e.g. "my pic.jpg" becomes "my%20pic.jpg".
     */
    public String getFilenameFromURI(Uri contentUri) {
        //check how the Uri was built
        String fileName = null;
        Context context = getApplicationContext();
        String scheme = contentUri.getScheme();
        if (scheme.equals("file")) {
            fileName = contentUri.getLastPathSegment();
        } else if (scheme.equals("content")) {
            String[] proj = {MediaStore.Images.Media.DISPLAY_NAME};
            Cursor metaCursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            // An empty cursor or missing name falls back to the last path segment.
            if (metaCursor != null && metaCursor.getCount() != 0) {
                int columnIndex = metaCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                metaCursor.moveToFirst();
                fileName = metaCursor.getString(columnIndex);

            }
            // The cursor is closed whether or not a row was read.
            if (metaCursor != null) {
                metaCursor.close();
            }
            if (fileName == null || fileName.isEmpty()) {
                fileName = contentUri.getLastPathSegment();
            }
        }

        try {
            // URLEncoder writes spaces as "+", which is then replaced with %20.
            fileName = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return fileName;
    }


    @Override
    public void onImageRemoveClick(int selectedItem) {
        //Remove image
        showImageUpdateOptions(selectedItem);
    }


    /* File handling DIALOG */

    /**
     * Shows a dialog options when the user need to take a photo.
     */
    private void showImageOptions() {

        // Both photo sources need the network, since photos may be uploaded as soon as they are
        // chosen, so nothing is offered while offline.
        if ( !AppStatus.getInstance(this).isOnline()){
            showAlertDialog(getString(R.string.alert_not_online), this);
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_pos_options)
                    .setItems(R.array.photo_options_list_array, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // which follows the order of photo_options_list_array as read by
                            // choosePhotoOption: 0 camera, 1 gallery.
                            choosePhotoOption(which);
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }

    /**
     * Whichever item is tapped, the photo at selectedItem is removed; which is not read.
     */
    private void showImageUpdateOptions(final int selectedItem) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_pos_options)
                .setItems(R.array.photo_remove_option, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        updatePhotoOption(selectedItem);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The queued Uri and the fragment's preview are removed at the same index, so the two lists
     * stay aligned.
     */
    private void removePhoto(int selectedItem) {
        //Get Fragment and bitmap imageview to remove it
        POSDetailFragment fragment = (POSDetailFragment)getFragment();
        if(fragment != null) {
            removeUriFromList(selectedItem);
            fragment.removePhoto(selectedItem);
        }
    }

    private void choosePhotoOption(int which) {

        switch (which) {
            // Any position other than 0 or 1 does nothing.
            case 0: //Camera
                showCameraActivity();
                break;

            case 1:
                showGalleryActivity();
                break;

            default:
                break;

        }
    }

    private void updatePhotoOption(int selectedItem) {
        removePhoto(selectedItem);
    }

    /**
     * Launches a Camera instance to take photos.
     */

    private void showCameraActivity() {

        // The camera writes straight to a MediaStore row made beforehand, so the photo already has
        // a content Uri when the camera returns.
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        //Check if Camera has a resource to resolve the intent
        if(captureIntent.resolveActivity(getPackageManager()) != null) {
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            mFileUri = getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mFileUri);
            // The read and write grants let the camera app write to the content Uri it is given.
            captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // 100 is the camera request code checked in onActivityResult; 300 is the gallery one.
            startActivityForResult(captureIntent, 100);

        } else {
            Toast.makeText(this, getString(R.string.error_no_camera), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Launches a Image Gallery Intent
     */
    private void showGalleryActivity() {

        Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 300);
    }

    /**
     * Acts only when message is non-null and MEDIA_ACTIVITY_REQUEST_TYPE is 100 or 300. Case 100
     * falls through to 300, so both queue mFileUri and show its preview. The type goes back to 0
     * afterwards, so a second click does not queue the Uri again.
     */
    @Override
    public void onPositiveButtonClick(String message, ParseObject item) {
        if (message != null && MEDIA_ACTIVITY_REQUEST_TYPE != 0) {

            switch (MEDIA_ACTIVITY_REQUEST_TYPE) {
                // Photo from camera app
                case 100:

                    // Photo from gallery
                case 300:

                    //Queue the current Uri
                    addUriToList(mFileUri);

                    byte[] scaledData = convertImageToByte(mFileUri);
                    if(scaledData != null) {
                        Bitmap bitmap = ImageUtils.decodeByteArray(scaledData, 300, 300);
                        POSDetailFragment fragment = (POSDetailFragment)getFragment();
                        if(fragment!=null) {
                            fragment.setImagePreview(bitmap);
                        }

                    }

                    break;
            }


            MEDIA_ACTIVITY_REQUEST_TYPE = 0;
        }
    }

    @Override
    public void onNegativeButtonClick(DialogInterface dialog) {
        if(dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Used only when the call to action already has resolvedAt. It uploads mFileUri, then attaches
     * it and saves the call to action. The name is not lowercased here, so "IMG.JPG" is sent as
     * "IMG.JPG.jpg".
     */
    private void saveSinglePhoto(final CallToAction callToAction) {
        //Get File
        String filename = getFilenameFromURI(mFileUri);
        if(!filename.contains(".jpg") && !filename.contains(".jpeg")) {
            filename += ".jpg";
        }
        byte[] scaledImageData = convertImageToByte(mFileUri);
        final ParseFile imageFile = new ParseFile(filename, scaledImageData);

        imageFile.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e != null) {
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());

                    showAlertDialog(getString(R.string.upload_photo_error), POSDetailActivity.this);

                    Crashlytics.logException(e);
                } else {

                    Photo photo = new Photo();
                    // The new photo copies the description of the first stored photo, so all its
                    // photos share one comment.
                    if(callToAction.getPhotos() != null
                            && callToAction.getPhotos().get(0).getDescription()!=null) {

                        photo.setDescription(callToAction.getPhotos().get(0).getDescription());
                    }


                    photo.setGeoLocation(callToAction.getBranch().getGeoLocation());

                    photo.setLocation(imageFile);


                    // Uses the same limit as saveCallToActionObject: past three photos the file
                    // stays uploaded but is neither attached nor saved.
                    if(callToAction.getPhotos() == null
                            || (callToAction.getPhotos() != null
                            && callToAction.getPhotos().size() < 3)) {
                        callToAction.addPhoto(photo);

                        callToAction.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e != null) {
                                    //Error saving the photo
                                    showAlertDialog(getString(R.string.upload_photo_error), POSDetailActivity.this);
                                }
                            }
                        });
                    }

                }
            }

        },new ProgressCallback() {
            @Override
            public void done(Integer integer) {
                LogUtils.LOGD(TAG, "Percent uploaded: "+integer);
            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled or failed capture still leaves the MediaStore row made in
        // showCameraActivity, so that row is deleted.
        if (requestCode == 100 && resultCode != RESULT_OK && mFileUri != null) {
            getContentResolver().delete(mFileUri, null, null);
        }
        if (requestCode == 100 && resultCode == RESULT_OK) {

            if(mFileUri != null) {

                POSDetailFragment fragment = (POSDetailFragment)getFragment();
                CallToAction callToAction = fragment.getCallToAction();
                Date resolvedAt = callToAction.getResolvedAt();
                // If resolvedAt is set, the answer was already saved, so the photo is uploaded
                // now; otherwise it waits in the queue for yes or no.
                if(resolvedAt != null)  {
                    saveSinglePhoto(callToAction);

                } else {
                    //Queue the photo for later
                    addUriToList(mFileUri);
                }


                // The preview is built in both cases. decodeSampledImage may return null, and then
                // no preview is shown.
                byte[] scaledImageData = convertImageToByte(mFileUri);

                if(scaledImageData != null) {

                    Bitmap imageBitmap = ImageUtils.decodeByteArray(scaledImageData, 300, 300);
                    fragment.setImagePreview(imageBitmap);

                }

            } else {
                showAlertDialog("Error saving the photo to your device. Please try again" ,this);
            }
        }

        if(requestCode == 300 && resultCode == RESULT_OK) {

            // The gallery returns the picked image's Uri in the result intent; it replaces the
            // camera Uri in mFileUri.
            mFileUri = data.getData();

            if(mFileUri!= null) {

                //If the has Resolve at time, save the photo, otherwise, queue it
                POSDetailFragment fragment = (POSDetailFragment)getFragment();
                CallToAction callToAction = fragment.getCallToAction();
                Date resolvedAt = callToAction.getResolvedAt();


                if(resolvedAt != null)  {
                    saveSinglePhoto(callToAction);

                } else {
                    //Queue the photo for later
                    addUriToList(mFileUri);
                }

                byte[] scaledImageData = convertImageToByte(mFileUri);
                if(scaledImageData != null) {


                    Bitmap imageBitmap = ImageUtils.decodeByteArray(scaledImageData, 300, 300);
                    fragment.setImagePreview(imageBitmap);

                }
            } else {
                //Error looking the imageUri
                showAlertDialog("Error getting the image from you gallery. Please try again", this);
            }


        }


    }

    /**
     * Asks the media scanner to index the given file so it shows up in gallery apps.
     */
    private void scanMediaForGallery(Uri tempFileUri) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = tempFileUri;
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }


    /**
     * The image is decoded through ImageUtils at a target of 800 by 600 and returned as bytes.
     * That is the size sent to the server; previews are decoded again from these bytes at 300 by
     * 300.
     */
    public byte[] convertImageToByte(Uri uri) {
        byte[] data = null;
        Integer width = 800;
        Integer height = 600;

        ContentResolver cr = getBaseContext().getContentResolver();
        data = ImageUtils.decodeSampledImage(uri, cr,
                getBaseContext(),
                width,
                height);
        return data;
    }

    /**
     * Uris are appended in the order they were chosen, and duplicates are kept; that order sets
     * the upload order in saveParseFileObjects.
     */
    private void addUriToList(Uri uri) {
        if(mFileUriList == null) {
            mFileUriList = new ArrayList<Uri>();
        }

        //AddtoList
        mFileUriList.add(uri);

    }


    /* Photo utils */

    /**
     * Create a file Uri for saving an image or video
     */
    private static Uri getOutputMediaFileUri(int type){
        // Wraps getOutputMediaFile in a file Uri; the type codes are the same.
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /** Create a File for saving an image (type 1) or video (type 2) */
    private static File getOutputMediaFile(int type){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = null;

        // Type 1 uses a "twoway" folder under Pictures; any other type uses one under Movies, and
        // the folder is made before the type is checked.
        if(type == 1) {

            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "twoway");

        } else {

            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES), "twoway");
        }


        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.


        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                LogUtils.LOGD(TAG, "failed to create directory");
                // A null return means the folder could not be made; callers get no file.
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = null;
        // The name comes from the local time to the second, e.g. IMG_yyyyMMdd_HHmmss.jpg for type
        // 1 or VID_…mp4 for type 2. Any other type returns null, even though the Movies folder was
        // already made.
        if(type == 1) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        } else if(type == 2) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }




    /**
     * Remove Uri from the list
     * @param index position of the Uri to remove
     */
    private void removeUriFromList(int index) {
        // index must be inside the list, or List.remove throws IndexOutOfBoundsException. A null
        // or empty list is skipped.
        if(mFileUriList!=null && mFileUriList.size() > 0) {
            LogUtils.LOGD(TAG, "Index: "+index);
            LogUtils.LOGD(TAG, "Before File list size: "+mFileUriList.size());
            mFileUriList.remove(index);
            LogUtils.LOGD(TAG, "After File list size: "+mFileUriList.size());

        }
    }

}
