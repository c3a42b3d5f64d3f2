package com.telnonix.mobile.android.model;

import java.io.Serializable;
import java.util.List;

/**
 * One item of the home feed ("newsFeed" post or "notification" prompt) as getNewsFeed returns it.
 * Serializable because it travels to the detail screen in an intent.
 */
public class NewsFeed implements Serializable {

    private int id;
    private String type;
    private String title;
    private String content;
    private String response;
    private String date;
    /**
     * Read without a null check by the adapter, so an item with no attachment shows 0 likes.
     */
    private Like likes = new Like();
    private int commentCount;
    private List attachementsList;

    public NewsFeed() {
    }

    public int getId() { return id; }
    public void setId(Integer id) { this.id = id; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }

    public String getResponse() { return response; }
    public void setResponse(String response) { this.response = response; }

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }

    public Like getLikes() { return likes; }
    public void setLikes(Like likes) { this.likes = likes; }

    public int getCommentCount() { return commentCount; }
    public void setCommentCount(Integer commentCount) { this.commentCount = commentCount; }

    public List getAttachementsList() { return attachementsList; }
    public void setAttachementsList(List<Attachement> attachementsList) { this.attachementsList = attachementsList; }
}
