/*
 * Uploads objects saved locally while offline, in one background pass per syncData call. Each of
 * three model types is queried from the local datastore by the presence of offlineTimeStamp, then
 * saved to the server and unpinned. Photos without a location file first get one built from their
 * stored bytes or from their file URI. The syncing flag, set under the instance lock and cleared
 * when the thread ends, keeps two passes from overlapping.
 */
package com.telnonix.mobile.android;

import android.content.Context;
import android.net.Uri;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.telnonix.mobile.android.model.Communication;
import com.telnonix.mobile.android.model.Photo;
import com.telnonix.mobile.android.model.iSpy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import static com.telnonix.mobile.android.util.LogUtils.LOGD;
import static com.telnonix.mobile.android.util.LogUtils.makeLogTag;

/**
 * Uploads what the screens kept in the local datastore while offline: PhotoNew, Communication and
 * iSpy objects marked with an offlineTimeStamp that are new or changed. A photo taken offline holds
 * its image in byteLocation (or at fileUriString); it becomes the photo's location file first.
 */
public class OfflineSyncHandler {

    private static final String TAG = makeLogTag(OfflineSyncHandler.class);

    private static OfflineSyncHandler instance;
    private Context context;
    /**
     * Volatile because the worker thread clears it while syncData reads it under the lock.
     */
    private volatile boolean syncing = false;

    public static synchronized OfflineSyncHandler getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineSyncHandler();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Starts one upload pass in the background; a call while a pass runs does nothing.
     */
    public synchronized void syncData() {
        if (syncing) {
            return;
        }
        // Set before the thread starts, so a second call made while the thread is still starting
        // returns early.
        syncing = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Photos first: the communications and iSpy reports point at them.
                    upload(Photo.class);
                    upload(Communication.class);
                    upload(iSpy.class);
                } catch (ParseException e) {
                    // One failed save ends the whole pass. Objects not yet reached keep their pin
                    // and offlineTimeStamp, so the next call's query finds them again.
                    LOGD(TAG, "Offline sync stopped: " + e.getMessage());
                } finally {
                    // In finally so that an unchecked exception also clears the flag; otherwise no
                    // later call would start a pass.
                    syncing = false;
                }
            }
        }).start();
    }

    private <T extends ParseObject> void upload(Class<T> type) throws ParseException {
        List<T> objects = ParseQuery.getQuery(type).fromLocalDatastore().whereExists("offlineTimeStamp").find();
        for (T object : objects) {
            // Already on the server and unchanged since, so it is skipped and left pinned.
            if (object.getObjectId() != null && !object.isDirty()) {
                continue;
            }
            if (object instanceof Photo && object.getParseFile("location") == null) {
                byte[] data = photoData((Photo) object);
                if (data != null) {
                    ParseFile file = new ParseFile("photo.jpg", data);
                    file.save();
                    ((Photo) object).setLocation(file);
                    object.remove("byteLocation");
                }
            }
            // Unpinning only after a successful save means an object whose save throws stays local
            // for the next pass.
            object.save();
            object.unpin();
            LOGD(TAG, "Uploaded offline " + object.getClassName() + " " + object.getObjectId());
        }
    }

    private byte[] photoData(Photo photo) {
        byte[] data = photo.getBytes("byteLocation");
        // Stored bytes win, and the URI is read only when there are none. If the file can't be
        // read, null comes back and the photo is saved without a location file.
        if (data == null && photo.getFileUriString() != null) {
            try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(photo.getFileUriString()))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                data = out.toByteArray();
            } catch (IOException | SecurityException e) {
                LOGD(TAG, "Photo file not readable: " + e.getMessage());
            }
        }
        return data;
    }
}
