package com.telnonix.mobile.android.model;

import java.io.Serializable;

/**
 * A file attached to a news feed item: type "IMAGE", "VIDEO" or "DOC", its URL and, for videos,
 * a thumbnail URL.
 */
public class Attachement implements Serializable {

    private String id;
    private String type;
    private String url;
    private String thumbnaiUrl;

    public Attachement() {
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getThumbnaiUrl() { return thumbnaiUrl; }
    public void setThumbnaiUrl(String thumbnaiUrl) { this.thumbnaiUrl = thumbnaiUrl; }
}
