/*
 * Maps the PhotoNew Parse class to typed accessors for its image file, thumbnail, description, geo
 * point and offline fields, and ties each photo to a twoway URI. getUri writes the path
 * photo/<objectId>, and getPhotoId reads the id back from that path. getInBackground looks a photo
 * up by id through a find query whose replies pass through PhotoFindCallback before the caller's
 * GetCallback runs.
 */
package com.telnonix.mobile.android.model;

import android.net.Uri;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

@ParseClassName("PhotoNew")
public class Photo extends ParseObject {
    public ParseFile getLocation() {
        return getParseFile("location");
    }

    public String getDescription() {
        return getString("description");
    }

    public void setLocation(ParseFile value) {
        put("location", value);
    }

    public void setByteLocation(byte[] value) {
        put("byteLocation", value);
    }

    public void setDescription(String value) {
        put("description", value);
    }

    public ParseFile getLocationThumbnail() {
        return getParseFile("locationThumbnail");
    }

    public ParseGeoPoint getGeoLocation() {
        return getParseGeoPoint("geoLocation");
    }

    public void setGeoLocation(ParseGeoPoint value) {
        put("geoLocation", value);
    }

    public void setOfflineTimeStamp(String value) {
        put("offlineTimeStamp", value);
    }

    public String getOfflineTimeStamp() {
        return getString("offlineTimeStamp");
    }

    public void setFileUriString(String value) {
        put("fileUriString", value);
    }

    public String getFileUriString() {
        return getString("fileUriString");
    }

    public Uri getUri() {
        Uri.Builder b = new Uri.Builder();
        b.scheme("twoway");
        b.path("photo/" + getObjectId());
        return b.build();
    }

    /**
     * Accepts only a path of exactly two segments whose first is photo: photo/abc gives abc, while
     * photo/abc/x or item/abc throws an unchecked RuntimeException instead of returning null.
     */
    public static String getPhotoId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        boolean ok = true;
        if (segments.size() != 2) {
            ok = false;
        } else if (!"photo".equals(segments.get(0))) {
            ok = false;
        }
        if (!ok) {
            throw new RuntimeException("Invalid URI for photo: " + uri);
        }
        return segments.get(1);
    }

    public static ParseQuery<Photo> createQuery() {
        ParseQuery<Photo> query = new ParseQuery<Photo>(Photo.class);
        return query;
    }

    public static void getInBackground(String objectId, final GetCallback<Photo> callback) {
        ParseQuery<Photo> query = createQuery();
        query.whereEqualTo("objectId", objectId);
        query.findInBackground(new PhotoFindCallback() {
            protected void doneOnce(List<Photo> entries, ParseException e) {
                if (entries != null) {
                    // An empty list means no photo has this id, so the caller gets a null photo
                    // and an OBJECT_NOT_FOUND error naming the id.
                    if (entries.size() < 1) {
                        callback.done(null, new ParseException(ParseException.OBJECT_NOT_FOUND,
                                "No photo with id " + objectId + " was found."));
                    } else {
                        // Here e is always null, because the wrapper passes null alongside any
                        // non-null list.
                        callback.done(entries.get(0), e);
                    }
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Delivers results at most once. A null list is reported unless it comes on the first call
     * as a cache miss. See doneOnce for what subclasses receive.
     */
    private abstract static class PhotoFindCallback implements FindCallback<Photo> {

        private boolean isCachedResult = true;
        private boolean calledCallback = false;

        public void done(List<Photo> someObjects, ParseException e) {
            if (!calledCallback) {
                // A non-null list, even an empty one, is delivered once and locks out every later
                // reply.
                if (someObjects != null) {
                    calledCallback = true;
                    doneOnce(someObjects, null);
                } else if (!isCachedResult
                        || (e != null && e.getCode() != ParseException.CACHE_MISS)) {
                    // Reached for a null list on a later reply, or on the first reply when its
                    // error is not CACHE_MISS; a first reply with a null list and no error is
                    // dropped. Null replies leave calledCallback unset, so a list can still
                    // follow.
                    doneOnce(null, e);
                }
            }
            isCachedResult = false;
        }

        abstract protected void doneOnce(List<Photo> someObjects, ParseException e);
    }
}
