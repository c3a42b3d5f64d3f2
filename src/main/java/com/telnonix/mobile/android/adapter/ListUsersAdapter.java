/*
 * Shows Parse users as cards with a name, a profile photo or initial, and a favourite star.
 * Tapping the star toggles the user in the current user's "favouritePosUsers" list and saves it in
 * the background. Tapping the card passes the user to the UserClickHandler. Each bind re-reads the
 * current user's favourites. indexOfUser matches entries by instance or by object id, so stored
 * favourites and listed users need not be the same objects.
 */
package com.telnonix.mobile.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.ui.UserListFragment;

import java.util.ArrayList;
import java.util.List;

public class ListUsersAdapter extends RecyclerView.Adapter<ListUsersAdapter.ViewHolder> {

    /**
     * Set from the fragment passed to the constructor, so UserListFragment must implement
     * UserClickHandler for the assignment to compile.
     */
    UserClickHandler mCallback;
    private Context context;
    /**
     * Held as given; getItemCount and every bind read this same list, so changes to it show only
     * after the adapter is notified.
     */
    private List<ParseUser> users;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_item, parent, false);
        return new ViewHolder(view);
    }

    public ListUsersAdapter(Context context, UserListFragment fragment, List<ParseUser> users) {
        this.context = context;
        this.users = users;
        mCallback = fragment;

    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ParseUser user = users.get(position);
        // String concatenation turns a missing field into the text "null", so a user with
        // firstName "Ana" and no lastName shows "Ana null".
        String userName = (user.get("firstName") + " " + user.get("lastName"));
        // Favourites live on the current user under "favouritePosUsers". Entries are matched by
        // object id, because stored entries may be different instances from the listed users.
        List<ParseUser> favUsers = (List<ParseUser>) ParseUser.getCurrentUser().get("favouritePosUsers");
        if (favUsers != null) {
            // Only assigned when the favourites list exists.
            holder.favourite = indexOfUser(favUsers, user) >= 0;
        }
        holder.userName.setText(userName);
        // With a photo, the image view is shown and the initials view hidden. Picasso loads the
        // file URL, resized to image_principal_size on both sides and centre-cropped.
        if (user.get("profilePhoto") != null) {
            holder.contactImage.setVisibility(View.VISIBLE);
            holder.contactImage.setBackgroundResource(R.drawable.circle_fill_grey);
            holder.contactDefaultImage.setVisibility(View.GONE);
            ParseFile profilePhoto = (ParseFile) user.get("profilePhoto");
            Picasso.with(context)
                    .load(profilePhoto.getUrl())
                    .resizeDimen(R.dimen.image_principal_size, R.dimen.image_principal_size)
                    .centerCrop()
                    .into(holder.contactImage);


        } else {
            holder.contactImage.setVisibility(View.GONE);
            holder.contactDefaultImage.setVisibility(View.VISIBLE);
            holder.contactDefaultImage.setBackgroundResource(R.drawable.circle_fill_grey);
            // The initial is the first character of the composed name, e.g. "Ana Lee" gives "A";
            // the name always has at least the space, so it is never empty.
            holder.contactDefaultImageText.setText(userName.substring(0, 1));

        }

        if (holder.favourite) {
            holder.favIcon.setImageResource(R.drawable.ic_action_navigation_fav_on);

        } else {
            holder.favIcon.setImageResource(R.drawable.ic_action_navigation_fav_off);
        }
        // A new listener is set on every bind, capturing this holder and the user now bound to it.
        holder.favIconHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is flipped first so the branch below acts on the new state.
                holder.favourite = !holder.favourite;

                List<ParseUser> favUsers = (List<ParseUser>) ParseUser.getCurrentUser().get("favouritePosUsers");
                if (favUsers == null) {
                    // No list is stored yet on the current user, so a new one is started and saved
                    // below.
                    favUsers = new ArrayList<>();
                }
                if (holder.favourite) {
                    holder.favIcon.setImageResource(R.drawable.ic_action_navigation_fav_on);
                    // Guards against adding the same user twice when the stored list already holds
                    // it.
                    if (indexOfUser(favUsers, user) < 0) {
                        favUsers.add(user);
                    }

                } else {
                    holder.favIcon.setImageResource(R.drawable.ic_action_navigation_fav_off);
                    int index = indexOfUser(favUsers, user);
                    if (index >= 0) {
                        // Removes by index (the int overload), so the entry matched by object id
                        // is removed even when it is a different instance.
                        favUsers.remove(index);
                    }

                }
                // The list is written back and saved asynchronously with no callback; the icon has
                // already changed before the save completes.
                ParseUser.getCurrentUser().put("favouritePosUsers", favUsers);
                ParseUser.getCurrentUser().saveInBackground();

            }
        });
        holder.userCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onUserClick(user);
            }
        });

    }


    /**
     * Returns the first index whose entry is the same instance or has the same non-null object id,
     * else -1. Null entries are skipped. Example: for [A(id "x"), B(id "y")] and a separate copy
     * of B with id "y", the result is 1.
     */
    private static int indexOfUser(List<ParseUser> list, ParseUser user) {
        String id = user.getObjectId();
        for (int i = 0; i < list.size(); i++) {
            ParseUser u = list.get(i);
            if (u == user || (id != null && u != null && id.equals(u.getObjectId()))) {
                return i;
            }
        }
        return -1;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private View userCard;
        private TextView userName;
        private ImageView contactImage;
        private ImageView favIcon;
        private View contactDefaultImage;
        private View favIconHolder;
        /**
         * Per-holder state, set on bind from the favourites list and flipped by star taps.
         */
        private boolean favourite;
        private TextView contactDefaultImageText;

        public ViewHolder(View view) {
            super(view);
            userCard = view.findViewById(R.id.contact_holder);
            userName = (TextView) view.findViewById(R.id.contact);
            contactImage = (ImageView) view.findViewById(R.id.contact_image);
            contactDefaultImage = view.findViewById(R.id.default_message_view);
            contactDefaultImageText = (TextView) view.findViewById(R.id.initialsTextView);
            favIcon = (ImageView) view.findViewById(R.id.favIcon);
            favIconHolder = view.findViewById(R.id.favIconHolder);
            favourite = false;


        }


    }

    public interface UserClickHandler {
        void onUserClick(ParseUser user);
    }
}
