package com.telnonix.mobile.android.model;

import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

/**
 * Document ParseObject
 */
@ParseClassName("Document")
public class Document extends ParseObject {


    public Document() {
    }

    public String getFileName() {return getString("name");}

    public void setDeleted(){
        put("isDeleted", true);
    }
    public ParseFile getFile(){
        return getParseFile("file");
    }

    public void setParseFile(ParseFile file){
        put("file",file);
    }

    /**
     * Writes the branch key that createDocumentQuery filters on.
     */
    public void setBracnh(Branch branch) {
        put("branch", branch);
    }

    public void setFileType(String type){
        put("fileType", type);
    }

    public void setName(String name){
        put("name", name);
    }

    public void setUser(ParseUser user){
        put("createdBy",user);
    }

    public static ParseQuery<Document> createDocumentQuery(Branch branch){
        ParseQuery<Document> query = new ParseQuery<Document>(Document.class);
        // Results are not filtered by user.
        query.whereEqualTo("branch",branch);
        // Uses not-equal, so documents with no isDeleted field are still returned.
        query.whereNotEqualTo("isDeleted", true);
        query.orderByDescending("createdAt");
        return query;



    }

    public static void findInBackground(final FindCallback<Document> callback, ParseQuery<Document> query) {
        query.findInBackground(new DocumentFindCallback() {
            @Override
            protected void doneOnce(List<Document> objects, ParseException e) {
                callback.done(objects, e);
            }
        });
    }

    private static abstract class DocumentFindCallback implements FindCallback<Document> {
        /**
         * When a query's cache policy uses local data, the callback may get called twice: once with data from the cache,
         * then again with fresher data from the network. To avoid confusing developers, we only call this method once for
         * each query.
         */
        private boolean isCachedResult = true;
        private boolean calledCallback = false;
        protected abstract void doneOnce(List<Document> document, ParseException e);

        /**
         * Same rule as the other find callbacks. The first non-null list wins, and a null before
         * any data is skipped only on the first call when it is a cache miss.
         */
        public void done(List<Document> document, ParseException e) {
            if (!calledCallback) {
                if (document != null) {
                    calledCallback = true;
                    doneOnce(document, null);
                } else if (!isCachedResult || e == null || e.getCode() != ParseException.CACHE_MISS) {
                    doneOnce(null, e);
                } 
            }
            isCachedResult = false;
        }
    }



}
