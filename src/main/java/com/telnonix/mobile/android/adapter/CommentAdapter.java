/*
 * Binds comments to a RecyclerView. ViewHolder finds the four views of a row once, and
 * onBindViewHolder fills them from the comment at that position, loading the author photo by URL
 * through Picasso.
 */
package com.telnonix.mobile.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Comment;

import java.util.List;

/**
 * Comments of a news feed item: author photo and name, text and time. The list is the caller's,
 * so notifyDataSetChanged shows what the caller added.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {

    private final List<Comment> mValues;

    public CommentAdapter(List<Comment> items) {
        mValues = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_comment, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The item is read once and used for all four fields.
        Comment comment = mValues.get(position);
        holder.userName.setText(comment.getUserName());
        holder.content.setText(comment.getContent());
        holder.time.setText(comment.getTime());
        // Views are recycled, so both branches must set the photo; without the else, a comment
        // with no URL would keep the previous row's image. With a URL, the placeholder shows
        // during loading and also stands in for an image that fails to load.
        if (comment.getUrl() != null) {
            Picasso.with(holder.itemView.getContext()).load(comment.getUrl())
                    .placeholder(R.drawable.comment_person_placeholder).error(R.drawable.comment_person_placeholder).into(holder.photo);
        } else {
            holder.photo.setImageResource(R.drawable.comment_person_placeholder);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView userName;
        final TextView content;
        final TextView time;

        ViewHolder(View view) {
            super(view);
            // These ids must exist in list_item_comment; otherwise findViewById returns null and
            // binding the row fails.
            photo = (ImageView) view.findViewById(R.id.comment_user_photo);
            userName = (TextView) view.findViewById(R.id.comment_user_name);
            content = (TextView) view.findViewById(R.id.comment_text);
            time = (TextView) view.findViewById(R.id.comment_time);
        }
    }
}
