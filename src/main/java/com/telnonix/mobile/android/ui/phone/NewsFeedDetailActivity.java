/*
 * Shows one news feed item passed in the launching Intent, with its header image, text, counts and
 * comments, and lets the user add a comment or like the item. Comments arrive from CloudService as
 * lists of maps. processData reads each map, looks up the author in the _User class in the
 * background, and appends a Comment to mComments, the list the adapter displays. A posted comment
 * or a successful like updates mCommentNo, mLikeNo and mLikeStatus, and the toolbar's back
 * navigation returns these to the caller with the item's position.
 */
package com.telnonix.mobile.android.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.adapter.CommentAdapter;
import com.telnonix.mobile.android.interfaces.ParseObjectCallbackListener;
import com.telnonix.mobile.android.model.Attachement;
import com.telnonix.mobile.android.model.Comment;
import com.telnonix.mobile.android.model.NewsFeed;
import com.telnonix.mobile.android.service.CloudService;
import com.telnonix.mobile.android.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsFeedDetailActivity extends AppCompatActivity{

    private ImageView headerImage;
    private ImageView floatingActionButton;
    private EditText addComment;
    private List<Comment> mComments = new ArrayList<Comment>();
    private TextView textHeader;
    private TextView textTime;
    private TextView textContent;
    private ProgressBar spinner;
    private TextView commentText;
    private TextView likeText;
    private ImageView imageLike;

    /**
     * Position of the item in the caller's list, read from NewsFeedPosition and sent back as
     * Position.
     */
    private int mPosition;
    /**
     * New comment total after a successful post; stays 0 if nothing is posted on this screen.
     */
    private int mCommentNo = 0;
    /**
     * New like total after a successful like; stays 0 otherwise.
     */
    private int mLikeNo = 0;
    /**
     * Becomes 1 after a successful like, and from then on further taps on the like image send no
     * request.
     */
    private int mLikeStatus = 0;
    /**
     * Set to the number of loaded comments after each load.
     */
    private int mSkip = 0;

    private CommentAdapter commentAdapter;
    private NewsFeed mNewsFeed;


    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_feed_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");

        // The feed item must be in the Intent under NewsFeed, because the code below uses it
        // without a null check.
        mNewsFeed = (NewsFeed) getIntent().getSerializableExtra("NewsFeed");
        mPosition = getIntent().getIntExtra("NewsFeedPosition",0);

        headerImage = (ImageView) findViewById(R.id.feedImage);
        // Fallback for a feed with no readable first attachment: the lookup below then throws, the
        // catch only logs, and Picasso is given this value.
        String urlString = "none";
        try {
            urlString = ((Attachement) mNewsFeed.getAttachementsList().get(0)).getUrl();
        }catch (Exception e){
            Log.d("ERROR_FEED",e.toString());

        }

        Picasso.with(this.getApplicationContext())
                .load(urlString)
                .placeholder(R.drawable.way_logo_white)
                .error(R.drawable.way_logo_white)
                .into(headerImage, new Callback() {
                    @Override
                    public void onSuccess() {

                    }
                    @Override
                    public void onError() {
                        // When loading fails, the logo drawable is centred instead of scaled.
                        headerImage.setScaleType(ImageView.ScaleType.CENTER);

                    }
                });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Packs the position and the counters kept on this screen into the result for the
                // caller.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("Position",mPosition);
                returnIntent.putExtra("Comments",mCommentNo);
                returnIntent.putExtra("Likes",mLikeNo);
                returnIntent.putExtra("LikeStatus",mLikeStatus);
                setResult(RESULT_OK,returnIntent);
                finish();
                // Called after finish so this exit plays the back animations.
                NewsFeedDetailActivity.this.overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);

            }
        });


        recyclerView = (RecyclerView) findViewById(R.id.list);
        addComment = (EditText) findViewById(R.id.add_comment);

        textHeader = (TextView) findViewById(R.id.header);
        textTime = (TextView) findViewById(R.id.time);

        textContent = (TextView) findViewById(R.id.textContent);
        commentText = (TextView) findViewById(R.id.comment_count);
        likeText = (TextView) findViewById(R.id.like_count);
        spinner = (ProgressBar) findViewById(R.id.spinner);
        imageLike = (ImageView) findViewById(R.id.imagelike);

        floatingActionButton = (ImageView) findViewById(R.id.send_float_button);

        commentAdapter = new CommentAdapter(mComments);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        // Anchors the list content to the bottom of the view.
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(commentAdapter);

        // First load of comments; mSkip is still 0 here.
        getCommentData(mSkip);


        textHeader.setText(mNewsFeed.getTitle());
        textTime.setText(mNewsFeed.getDate());
        textContent.setText(mNewsFeed.getContent());
        // The plural is used only above 1: a count of 0 shows 0 comment, 1 shows 1 comment and 2
        // shows 2 comments.
        if(mNewsFeed.getCommentCount()>1)
        commentText.setText(mNewsFeed.getCommentCount()+" comments");
        else
            commentText.setText(mNewsFeed.getCommentCount()+" comment");

        if(mNewsFeed.getLikes().getCount()>1)
            likeText.setText(mNewsFeed.getLikes().getCount()+" likes");
        else
            likeText.setText(mNewsFeed.getLikes().getCount()+" like");


        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field sends nothing but is still cleared, and the keyboard is still
                // hidden.
                if (addComment.getText().toString().length() > 0) {
                    // Kept so the text can be put back into the field if the post fails, because
                    // the field is cleared right after the call is made.
                    final String pendingComment = addComment.getText().toString();
                    // The comment text is read as the last argument while this call is built,
                    // before the field is cleared below. Only the list result acts: it appends the
                    // returned comment and increments the count.
                    CloudService.PostNewsFeedComment(new ParseObjectCallbackListener() {

                        @Override
                        public void onParseAsyncTaskComplete(HashMap<String, List<ParseObject>> results) {
                            Log.v("NEW_FEED_POST1", results.toString());
                        }


                        @Override
                        public void onParseAsyncTaskError(ParseException e) {
                            addComment.setText(pendingComment);
                        }

                        @Override
                        public void onParseAsyncTaskMapComplete(HashMap<String, List<HashMap<String, Object>>> results) {
                            Log.v("NEW_FEED_POST2", results.toString());
                        }

                        @Override
                        public void onParseAsyncTaskListComplete(List<HashMap<String, Object>> results) {
                            Log.v("NEW_FEED_POST3", results.toString());
                            processData(results);
                            // The new count is the local feed value plus one, not a value from the
                            // server; for example 4 becomes 5 and shows 5 comments.
                            mNewsFeed.setCommentCount(mNewsFeed.getCommentCount()+1);
                            mCommentNo=mNewsFeed.getCommentCount();
                            if(mNewsFeed.getCommentCount()>1)
                            commentText.setText((mNewsFeed.getCommentCount())+" comments");
                            else
                                commentText.setText((mNewsFeed.getCommentCount())+" comment");

                        }

                        @Override
                        public void onParseAsyncTaskBooleanComplete(Boolean object) {

                        }

                    }, ParseUser.getCurrentUser().getObjectId(), mNewsFeed.getId(), addComment.getText().toString());
                }
                // Cleared as soon as the request starts, not on success; a failed post puts the
                // text back.
                addComment.setText("");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard after sending.
                imm.hideSoftInputFromWindow(addComment.getWindowToken(), 0);
            }
        });

        // If the server says the user already liked the item, the active thumb shows at once.
        if(mNewsFeed.getLikes().isUserLiked()==1){
            imageLike.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_thumb_up_active));

        }
            imageLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A like is sent only if the user had not liked the item and no like has succeeded
                // on this screen; otherwise the tap does nothing, so there is no unlike.
                if(mNewsFeed.getLikes().isUserLiked() ==0 && mLikeStatus == 0) {

                    CloudService.PostNewsFeedLike(new ParseObjectCallbackListener() {
                        @Override
                        public void onParseAsyncTaskComplete(HashMap<String, List<ParseObject>> results) {
                            Log.v("NEW_FEED_LIKE_1", results.toString());

                        }

                        @Override
                        public void onParseAsyncTaskError(ParseException e) {

                        }

                        @Override
                        public void onParseAsyncTaskMapComplete(HashMap<String, List<HashMap<String, Object>>> results) {
                            Log.v("NEW_FEED_LIKE_2", results.toString());

                        }

                        @Override
                        public void onParseAsyncTaskListComplete(List<HashMap<String, Object>> object) {
                            Log.v("NEW_FEED_LIKE_3", object.toString());

                        }

                        @Override
                        public void onParseAsyncTaskBooleanComplete(Boolean object) {

                            // Only a true result counts. The shown total is the loaded count plus
                            // one, so 0 shows 1 like and 1 shows 2 likes.
                            if(object) {
                                mLikeNo = mNewsFeed.getLikes().getCount()+1;
                                mLikeStatus =1;
                                if(mNewsFeed.getLikes().getCount()+1>1)
                                    likeText.setText((mNewsFeed.getLikes().getCount() + 1) + " likes");
                                else
                                    likeText.setText((mNewsFeed.getLikes().getCount() + 1) + " like");

                                imageLike.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_thumb_up_active));
                            }


                        }
                    }, ParseUser.getCurrentUser().getObjectId(), mNewsFeed.getId());

                }
            }
        });

    }
    /**
     * Shows the spinner and requests the feed item's comments. A list result goes to processData,
     * and the ParseObject result or an error hides the spinner.
     */
    private void getCommentData(int skip){
        spinner.setVisibility(View.VISIBLE);
        CloudService.getNewsFeedComment(new ParseObjectCallbackListener() {
            @Override
            public void onParseAsyncTaskComplete(HashMap<String, List<ParseObject>> results) {
                Log.v("NEW_FEED_COMMENT_1",results.toString());
                mSkip = mComments.size();
                spinner.setVisibility(View.GONE);
                // The list of comments is refreshed only in this callback; comments from
                // processData refresh it themselves.
                commentAdapter.notifyDataSetChanged();
            }

            @Override
            public void onParseAsyncTaskError(ParseException e) {
                e.printStackTrace();
                spinner.setVisibility(View.GONE);
            }

            @Override
            public void onParseAsyncTaskMapComplete(HashMap<String, List<HashMap<String, Object>>> results) {
                Log.v("NEW_FEED_COMMENT_2",results.toString());
            }

            @Override
            public void onParseAsyncTaskListComplete(List<HashMap<String, Object>> object) {
                Log.v("NEW_FEED_COMMENT_3",object.toString());
                processData(object);
            }

            @Override
            public void onParseAsyncTaskBooleanComplete(Boolean object) {

            }

        },mNewsFeed.getId());
    }
    /**
     * Turns each result map into a Comment only after a background user lookup, so comments join
     * mComments in the order the lookups finish, not the order of the list.
     */
    private void processData(List<HashMap<String, Object>> object ){
        for (int i = 0; i < object.size(); i++) {
            final Comment mComment = new Comment();
            HashMap<String, Object> mResult = object.get(i);
            String userId =null;
            String content =null;
            String time = null;


            // Reads the text, createdAt and user keys and ignores all others; createdAt must hold
            // a Date, which is formatted through DateUtils.
            for (Map.Entry<String, Object> result : mResult.entrySet()) {
                if (result.getKey().equals("text"))
                    content = result.getValue().toString();
                if (result.getKey().equals("createdAt"))
                    time=  DateUtils.getFormatDate(((Date) result.getValue()).getTime());
                    if (result.getKey().equals("user"))
                    userId = result.getValue().toString();

            }

            // A map with no user entry produces no Comment.
            if(userId!=null) {
                ParseQuery<ParseObject> query = ParseQuery.getQuery("_User");
                query.whereEqualTo("objectId", userId);
                // Copied into final locals so the callback can use this map's values after the
                // loop has moved on.
                final String finalTime = time;
                final String finalContent = content;
                query.findInBackground(new FindCallback<ParseObject>() {

                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        try {


                        // An empty result makes get(0) throw, and the outer catch absorbs it, so
                        // no Comment is added.
                        if (e == null&& objects.get(0)!=null) {
                            mComment.setUserName(objects.get(0).get("firstName") + " " + objects.get(0).get("lastName"));
                            try{
                                // A missing profile photo only leaves the URL unset; the comment
                                // is still added.
                                mComment.setUrl(objects.get(0).getParseFile("profilePhoto").getUrl());}catch (Exception ex){ex.printStackTrace();}
                            mComment.setContent(finalContent);
                            mComment.setTime(finalTime);
                            mComments.add(mComment);

                            // Each lookup refreshes the adapter on its own, so comments appear one
                            // at a time.
                            commentAdapter.notifyDataSetChanged();
                        }

}catch (Exception e2){}
                        if (e != null) {
                            e.printStackTrace();
                        }
                    }
                });
            }}
        // Runs before the background lookups finish, so it counts only the comments already in the
        // list.
        mSkip = mComments.size();
        spinner.setVisibility(View.GONE);
    }

}
