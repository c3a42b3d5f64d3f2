package com.telnonix.mobile.android.model;

/**
 * A comment on a news feed item: the author's name and profile photo URL, the text and when it
 * was written.
 */
public class Comment {

    private String userName;
    private String url;
    private String content;
    private String time;

    public Comment() {
    }

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }

    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
}
