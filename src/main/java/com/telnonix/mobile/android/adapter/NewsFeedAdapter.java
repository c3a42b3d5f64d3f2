/*
 * Binds NewsFeed items to cards of two kinds chosen by getType. "newsFeed" posts show like and
 * comment counts and an optional image or video thumbnail from the first attachment.
 * "notification" items show accept and decline actions. Most taps go to the
 * OnItemInteractionListner with the item and its bind-time position. A like is instead posted
 * directly through CloudService.PostNewsFeedLike and, on success, written into the item and the
 * card. mPendingLikes is shared by all cards and holds items whose like request is in flight.
 * UpdateView lets the host push new counts for one position and causes a rebind.
 */
package com.telnonix.mobile.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.interfaces.ParseObjectCallbackListener;
import com.telnonix.mobile.android.model.Attachement;
import com.telnonix.mobile.android.model.Like;
import com.telnonix.mobile.android.model.NewsFeed;
import com.telnonix.mobile.android.service.CloudService;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class NewsFeedAdapter extends RecyclerView.Adapter<NewsFeedAdapter.ViewHolder> {

    /**
     * Compared with equals against Attachement.getType to choose how the first attachment is
     * shown.
     */
    private final String IMAGE = "IMAGE";
    private final String VIDEO = "VIDEO";
    private final String DOC = "DOC";

    /**
     * These must stay final fields with literal values, because the switch in onBindViewHolder
     * uses them as case labels, which must be compile-time constants.
     */
    private final String NEWSFEED = "newsFeed";
    private final String NOTIFICATION = "notification";

    /**
     * Held by reference; UpdateView and the like callback change its items in place rather than
     * replacing them.
     */
    private final List<NewsFeed> mValues;
    private final OnItemInteractionListner mListener;
    /**
     * Identity-based, so tracking does not depend on how NewsFeed implements equals or hashCode.
     * add returns false while an item is already pending, which blocks a second like request for
     * it.
     */
    private final Set<NewsFeed> mPendingLikes = Collections.newSetFromMap(new IdentityHashMap<NewsFeed, Boolean>());

    public NewsFeedAdapter(List<NewsFeed> items, OnItemInteractionListner listner) {
        mValues = items;
        mListener = listner;
    }

    /**
     * Zero means "leave unchanged". The comment count is written only when Comments is non-zero.
     * Likes are written only when both likes and status are non-zero. For example, UpdateView(3,
     * 0, 0, 2) sets item 2's comment count to 3 and keeps its likes.
     */
    public void UpdateView(int Comments, int likes, int status, int positions) {
        NewsFeed newsFeed = mValues.get(positions);
        if (Comments != 0) {
            newsFeed.setCommentCount(Comments);
        }
        if ((likes != 0) && (status != 0)) {
            // Changes the item's existing Like object in place, so getLikes must not return null
            // here.
            Like like = newsFeed.getLikes();
            like.setCount(likes);
            like.setUserLiked(status);
            newsFeed.setLikes(like);
        }
        // The item is passed as the payload, but no payload-aware bind is overridden, so
        // RecyclerView's default routes this to a full onBindViewHolder for that position.
        notifyItemChanged(positions, newsFeed);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_newsfeed_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final NewsFeed mFeedItem = mValues.get(position);
        holder.header.setText(mFeedItem.getTitle());
        holder.text.setText(mFeedItem.getContent());
        holder.time.setText(mFeedItem.getDate());
        // Holders are recycled across both item types, so every view that either branch hides or
        // restyles is reset to its default first.
        holder.acknowledgement.setVisibility(View.VISIBLE);
        holder.imageFeedback.setVisibility(View.VISIBLE);
        holder.image.setVisibility(View.GONE);
        holder.actionLayout.setVisibility(View.VISIBLE);
        holder.acknowledgement.setVisibility(View.VISIBLE);
        holder.imageFeedback.setImageDrawable(holder.mView.getResources().getDrawable(R.drawable.no_feedback_sent));
        holder.image.setImageDrawable(holder.mView.getResources().getDrawable(R.drawable.ic_photo_black_24dp));
        switch (mFeedItem.getType()) {
            case NEWSFEED: {
                // Reset to the inactive thumb before checking isUserLiked, since a recycled card
                // may still show the active one.
                holder.imageLike.setImageDrawable(holder.mView.getResources().getDrawable(R.drawable.ic_action_thumb_up));
                holder.acknowledgement.setVisibility(View.GONE);
                holder.imageFeedback.setVisibility(View.GONE);
                // Plural only above one: 2 gives "2 comments", while 1 and 0 give "1 comment" and
                // "0 comment".
                if (mFeedItem.getCommentCount() > 1) {
                    holder.no_comment.setText((mFeedItem.getCommentCount()) + " comments");
                } else {
                    holder.no_comment.setText((mFeedItem.getCommentCount()) + " comment");
                }
                if (mFeedItem.getLikes().getCount() > 1) {
                    holder.no_like.setText((mFeedItem.getLikes().getCount()) + " likes");
                } else {
                    holder.no_like.setText((mFeedItem.getLikes().getCount()) + " like");
                }
                // Liked state is an int flag, where 1 means the current user has liked the post.
                if (mFeedItem.getLikes().isUserLiked() == 1) {
                    holder.imageLike.setImageDrawable(holder.mView.getResources().getDrawable(R.drawable.ic_action_thumb_up_active));
                }
                // Only the first attachment is used; any others are ignored.
                if (mFeedItem.getAttachementsList() != null) {
                    if (mFeedItem.getAttachementsList().size() > 0) {
                        final Attachement attachement = (Attachement) mFeedItem.getAttachementsList().get(0);
                        if (attachement.getType().equals(IMAGE)) {
                            // An image attachment without a URL keeps the image view hidden.
                            if (attachement.getUrl() != null) {
                                holder.image.setVisibility(View.VISIBLE);
                                Picasso.with(holder.mView.getContext())
                                        .load(attachement.getUrl())
                                        .placeholder(R.drawable.ic_icon_img_placeholder)
                                        .error(R.drawable.ic_icon_img_placeholder)
                                        .into(holder.image);
                                holder.image.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        mListener.onClickImage(attachement.getUrl());
                                    }
                                });
                            } else {
                                holder.image.setVisibility(View.GONE);
                            }
                        }
                        // The card shows the video thumbnail, but a tap passes the video URL
                        // itself to the listener.
                        if (attachement.getType().equals(VIDEO)) {
                            holder.image.setVisibility(View.VISIBLE);
                            Picasso.with(holder.mView.getContext())
                                    .load(attachement.getThumbnaiUrl())
                                    .placeholder(R.drawable.ic_video_play)
                                    .error(R.drawable.ic_video_play)
                                    .into(holder.image);
                            holder.image.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mListener.onClickVideo(attachement.getUrl());
                                }
                            });

                        }
                        if (attachement.getType().equals(DOC)) {
                            //TODO
                            //doc
                        }

                    } else {
                        // no items
                        holder.image.setVisibility(View.GONE);

                    }
                } else {
                    // Without an attachment list the image area stays hidden.
                    holder.image.setVisibility(View.GONE);
                }
                holder.imageLike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A request is sent only if the post is not yet liked and no request is
                        // pending for it. The liked check runs first, so the item is added to the
                        // pending set only when a request actually follows. Rapid double taps
                        // therefore send one request.
                        if (mFeedItem.getLikes().isUserLiked() == 0 && mPendingLikes.add(mFeedItem)) {
                            CloudService.PostNewsFeedLike(new ParseObjectCallbackListener() {
                                @Override
                                public void onParseAsyncTaskComplete(HashMap<String, List<ParseObject>> results) {
                                    // The map and list completions only log; the like state is
                                    // applied in the Boolean completion.
                                    Log.v("NEW_FEED_LIKE_1", results.toString());


                                }

                                @Override
                                public void onParseAsyncTaskError(ParseException e) {
                                    // Clearing the pending entry lets the user tap again to retry
                                    // after the toast.
                                    mPendingLikes.remove(mFeedItem);
                                    Log.e("NEW_FEED_LIKE_ERROR", "Like request failed", e);
                                    Toast.makeText(holder.mView.getContext(), "Could not like this post", Toast.LENGTH_SHORT).show();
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
                                    // Released whatever the result; a false result changes nothing
                                    // else.
                                    mPendingLikes.remove(mFeedItem);
                                    // The position is read now, not taken from the bind, because
                                    // the holder may have been rebound while the request ran.
                                    int pos = holder.getAdapterPosition();
                                    if (object) {
                                        // The new count is derived from the item, e.g. 4 becomes 5
                                        // and is stored as Like(5, 1), so the card shows "5
                                        // likes"; from 0 it becomes "1 like".
                                        int count = mFeedItem.getLikes().getCount() + 1;
                                        // The model is updated before the position check, so a
                                        // later rebind shows the liked state even when this card
                                        // no longer displays the item.
                                        mFeedItem.setLikes(new Like(count, 1));
                                        // The view is skipped when the holder is detached or now
                                        // bound to a different item, compared by identity.
                                        if (pos == RecyclerView.NO_POSITION || mValues.get(pos) != mFeedItem) {
                                            return;
                                        }

                                        holder.imageLike.setImageDrawable(holder.mView.getResources().getDrawable(R.drawable.ic_action_thumb_up_active));
                                        if (count > 1) {
                                            holder.no_like.setText(count + " likes");
                                        } else {
                                            holder.no_like.setText(count + " like");
                                        }
                                    }
                                }
                            }, ParseUser.getCurrentUser().getObjectId(), mFeedItem.getId());
                        }
                    }
                });
                holder.imageComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the position captured when this card was bound.
                        mListener.onClickComment(mFeedItem, position);
                    }
                });
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onClickView(mFeedItem, position);
                    }
                });
                break;
            }
            // Notifications have no media or action bar.
            case NOTIFICATION: {
                holder.image.setVisibility(View.GONE);
                holder.actionLayout.setVisibility(View.GONE);
                // The root listener is cleared, because a holder recycled from a post would
                // otherwise still forward taps to onClickView.
                holder.mView.setOnClickListener(null);
                // A non-null response marks the notification as answered: the sent-feedback icon
                // is shown and the acknowledgement layout is hidden.
                if (mFeedItem.getResponse() != null) {
                    holder.imageFeedback.setImageDrawable(holder.mView.getResources().getDrawable(R.drawable.feedback_sent));
                    holder.acknowledgement.setVisibility(View.GONE);
                }

                // Accept and decline are forwarded with the item and its bind-time position; the
                // response itself is left to the listener.
                holder.txtAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onClickResponceOk(mFeedItem, position);
                    }
                });
                holder.txtDecline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onClickResponceKo(mFeedItem, position);
                    }
                });


                break;
            }
        }


    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Implemented by the host to handle taps that this adapter does not process itself.
     */
    public interface OnItemInteractionListner {
        void onClickLike(NewsFeed item, int pos);

        void onClickComment(NewsFeed item, int pos);

        void onClickResponceOk(NewsFeed item, int pos);

        void onClickResponceKo(NewsFeed item, int pos);

        void onClickView(NewsFeed item, int pos);

        void onClickImage(String imageUrl);

        void onClickVideo(String videoUrl);

    }

    /**
     * Looks up every child view once when a card is inflated, so binds only set contents.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView time;
        final TextView text;
        final TextView header;
        final ImageView image;
        final ImageView imageFeedback;
        final LinearLayout actionLayout;
        final LinearLayout acknowledgement;
        final ImageView imageLike;
        final ImageView imageComment;
        final TextView no_like;
        final TextView no_comment;
        final TextView txtAccept;
        final TextView txtDecline;

        ViewHolder(View view) {
            super(view);
            mView = view;
            time = (TextView) mView.findViewById(R.id.time);
            text = (TextView) mView.findViewById(R.id.textContent);
            header = (TextView) mView.findViewById(R.id.header);
            image = (ImageView) mView.findViewById(R.id.imagecontent);
            imageFeedback = (ImageView) mView.findViewById(R.id.feedback_image);
            actionLayout = (LinearLayout) mView.findViewById(R.id.actions);
            acknowledgement = (LinearLayout) mView.findViewById(R.id.acknowledgement);
            imageLike = (ImageView) mView.findViewById(R.id.imagelike);
            imageComment = (ImageView) mView.findViewById(R.id.imageComment);
            no_like = (TextView) mView.findViewById(R.id.no_like);
            no_comment = (TextView) mView.findViewById(R.id.no_comment);
            txtAccept = (TextView) mView.findViewById(R.id.accept_button);
            txtDecline = (TextView) mView.findViewById(R.id.decline_button);
        }
    }
}
