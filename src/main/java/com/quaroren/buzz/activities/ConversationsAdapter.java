/*
 * Shows the stored conversations as RecyclerView rows, loaded from DbHelper into a shared list
 * that binding, the update methods and the row listeners all index into. Each bind sets the avatar
 * through ImageLoader, bold text and a count badge for unread rows, a colored time-left label, and
 * gray scale at half opacity for expired rows. The update and add methods move or insert
 * conversations at the top and tell the RecyclerView what changed, while repopulateList reloads
 * everything from the database. A tap opens MessagesActivity for that friend and a long press
 * opens EditConversationDialogFragment.
 */
package com.quaroren.buzz.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.quaroren.buzz.Buzz;
import com.quaroren.buzz.R;
import com.quaroren.buzz.fragments.EditConversationDialogFragment;
import com.quaroren.buzz.model.sugar_database.DbHelper;
import com.quaroren.buzz.model.sugar_database.SugarDb;
import com.quaroren.buzz.utilities.BitmapUtilities;
import com.quaroren.buzz.utilities.ClientUtilities;
import com.quaroren.buzz.views.EmojiTextView;
import com.quaroren.buzz.views.HexagonImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ConversationsAdapter extends RecyclerView.Adapter<ConversationsAdapter.ConversationsViewHolder>{
    public static final String TAG = "ConversationsAdapter";

    /**
     * The list is static, so every instance shares it, and constructing a new adapter overwrites
     * it for all instances. The activity's context and fragment manager stay with this adapter.
     */
    private static List<SugarDb.BuzzConversation> buzzConversations;
    /**
     * Taken from the Activity in the constructor so a long press can show the edit dialog; a
     * Context that is not an Activity fails the cast there.
     */
    private FragmentManager fragmentManager;
    /**
     * Used by addItem(String) to request the friend's profile photo.
     */
    private Context mContext;

    /**
     * Looks up the row's child views once per inflated row, so binding does not search the layout
     * again.
     */
    static class ConversationsViewHolder extends RecyclerView.ViewHolder {
        protected HexagonImageView avatar;
        protected ImageView unread_count_bg;
        protected TextView unread_count;
        protected EmojiTextView name;
        protected EmojiTextView last_message;
        protected TextView time_left;
        protected TextView time_sent;

        public ConversationsViewHolder(View v) {
            super(v);
            avatar = (HexagonImageView) v.findViewById(R.id.avatar);
            unread_count_bg = (ImageView) v.findViewById(R.id.count_bg);
            unread_count = (TextView) v.findViewById(R.id.count);
            name = (EmojiTextView) v.findViewById(R.id.name);
            last_message = (EmojiTextView) v.findViewById(R.id.last);
            time_left = (TextView) v.findViewById(R.id.time_left);
            time_sent = (TextView) v.findViewById(R.id.time);
        }
    }

    public ConversationsAdapter(Context mContext) {
        // DbHelper's list itself becomes the adapter's list, so repopulateList and the add and
        // remove methods rely on it accepting clear, add and remove.
        buzzConversations = DbHelper.getAllConversations();
        fragmentManager = ((Activity) mContext).getFragmentManager();
        this.mContext = mContext;
    }

    @Override
    public int getItemCount() {
        return buzzConversations.size();
    }

    @Override
    public void onBindViewHolder(ConversationsViewHolder viewHolder, int index) {
        SugarDb.BuzzConversation bc = buzzConversations.get(index);

        if (bc == null) {
            buzzConversations.remove(index);
            return;
        }

        String friend_id = bc.getFriendId();
        String name = bc.getUsername();
        Integer unread_count = bc.getUnreadCount();
        String last_message = bc.getLastMessageText();
        Long time_left = bc.getTimeRemainingInMillis();
        Long last_message_time = bc.getLastMessageTime();
        Boolean is_expired = bc.getIsExpired();

        String time_left_string = ClientUtilities.getTimeRemainingString(time_left);
        String filename = BitmapUtilities.getUILProfilePhotoPathForFriend(friend_id);

        ImageLoader.getInstance().displayImage(filename, viewHolder.avatar,
                Buzz.getConversationsAvatarLoaderOptions());

        viewHolder.unread_count.setText(Integer.toString(unread_count));
        viewHolder.name.setText(name);
        viewHolder.last_message.setText(last_message);
        viewHolder.time_left.setText(time_left_string);
        viewHolder.time_sent.setText(ClientUtilities.getShortDateTimeString(last_message_time));

        //only show time left if there is a place to show it (actually expires)
        if (!time_left_string.equals("")) {
            viewHolder.time_left.setVisibility(View.VISIBLE);
            viewHolder.time_left.setBackgroundColor(ClientUtilities.getTimeRemainingColor(time_left));
        } else {
            // INVISIBLE keeps the label's space so the row layout does not shift, unlike the badge
            // below, which uses GONE and gives its space up.
            viewHolder.time_left.setVisibility(View.INVISIBLE);
            viewHolder.time_left.setBackgroundResource(android.R.color.transparent);
        }

        // Each branch sets both the on and off state of every view it touches, because
        // RecyclerView reuses holders; setting only the unread look would leave a recycled row
        // bold and badged after it was read.
        if (unread_count > 0) {
            viewHolder.name.setTypeface(Typeface.DEFAULT_BOLD);
            viewHolder.last_message.setTypeface(Typeface.DEFAULT_BOLD);
            viewHolder.time_sent.setTypeface(Typeface.DEFAULT_BOLD);

            viewHolder.last_message.setTextColor(Buzz.getAppContext().getResources().getColor(R.color.name_text_color));
            viewHolder.time_sent.setTextColor(Buzz.getAppContext().getResources().getColor(R.color.name_text_color));

            viewHolder.unread_count_bg.setVisibility(View.VISIBLE);
            viewHolder.unread_count.setVisibility(View.VISIBLE);
        } else {
            viewHolder.name.setTypeface(Typeface.DEFAULT);
            viewHolder.last_message.setTypeface(Typeface.DEFAULT);
            viewHolder.time_sent.setTypeface(Typeface.DEFAULT);

            viewHolder.last_message.setTextColor(Buzz.getAppContext().getResources()
                    .getColor(R.color.last_message_text_color));
            viewHolder.time_sent.setTextColor(Buzz.getAppContext().getResources()
                    .getColor(R.color.time_sent_text_color));

            viewHolder.unread_count_bg.setVisibility(View.GONE);
            viewHolder.unread_count.setVisibility(View.GONE);
        }

        // The else branch undoes the gray scale and fade for a recycled holder that last showed an
        // expired row.
        if (is_expired) {
            BitmapUtilities.setGrayScale(viewHolder.avatar);
            BitmapUtilities.setGrayScale(viewHolder.unread_count_bg);
            viewHolder.itemView.setAlpha(0.5f);
        } else {
            BitmapUtilities.removeGrayScale(viewHolder.avatar);
            BitmapUtilities.removeGrayScale(viewHolder.unread_count_bg);
            viewHolder.itemView.setAlpha(1.0f);
        }
    }

    /**
     * Loads the conversation again and finds it in the list by equals. When found, only that row
     * is redrawn in place, from the object already in the list rather than the freshly loaded one;
     * when missing, addItem(friend_id) loads it once more and puts it on top.
     */
    public void updateItem(String friend_id) {
        SugarDb.BuzzConversation bc = DbHelper.getConversation(friend_id);
        int position = buzzConversations.indexOf(bc);

        if (position < 0) {
            addItem(friend_id);
        } else {
            notifyItemChanged(position);
        }
    }

    /**
     * Empties and refills the shared list in place instead of replacing it, so every adapter
     * holding the static list sees the new contents; then all rows are redrawn.
     */
    public void repopulateList() {
        List<SugarDb.BuzzConversation> bcs = DbHelper.getAllConversations();
        buzzConversations.clear();
        buzzConversations.addAll(bcs);
        notifyDataSetChanged();
    }

    /**
     * Swaps in the given object and moves it to the top. Example: found at position 3, it is
     * removed and inserted at 0, and rows 0 to 2 become 1 to 3; notifyItemMoved animates that and
     * notifyItemChanged(0) redraws the moved row with its new data. A conversation not in the list
     * is simply prepended.
     */
    public void updateItem(SugarDb.BuzzConversation bc) {
        int position = buzzConversations.indexOf(bc);

        if (position < 0) {
            addItem(bc);
        } else {
            buzzConversations.remove(position);
            buzzConversations.add(0, bc);
            notifyItemMoved(position, 0);
            notifyItemChanged(0);
        }
    }

    public void updateFriendId(String friend_id) {
        // Matches by friend id instead of equals, so the object already held is passed on and
        // updateItem moves it to the top; with no match nothing changes. Going on with a for-each
        // after the list changed would, for lists such as ArrayList, throw
        // ConcurrentModificationException.
        for (SugarDb.BuzzConversation bc : buzzConversations) {
            if (bc.getFriendId().equals(friend_id)) {
                updateItem(bc);
                // updateItem reorders the list, so the loop ends at the one match
                break;
            }
        }
    }

    /**
     * Puts a conversation not yet shown at the top and requests the friend's profile photo so the
     * avatar can load; the whole list is redrawn rather than one insertion announced.
     */
    public void addItem(String friend_id) {
        SugarDb.BuzzConversation bc = DbHelper.getConversation(friend_id);
        // A conversation that is not stored would be a null row, which binding drops unseen
        if (bc == null) {
            return;
        }
        buzzConversations.add(0, bc);
        BitmapUtilities.getProfilePhotoForFriend(mContext, friend_id);
        notifyDataSetChanged();
    }

    /**
     * Prepends without a database lookup or photo request, then redraws every row.
     */
    public void addItem(SugarDb.BuzzConversation bc) {
        buzzConversations.add(0, bc);
        notifyDataSetChanged();
    }

    /**
     * Finds the stored conversation by equals and removes that row with an animation; the friend
     * id must belong to a conversation that is in the list.
     */
    public void removeItem(String friend_id) {
        SugarDb.BuzzConversation bc = DbHelper.getConversation(friend_id);
        int position = buzzConversations.indexOf(bc);
        buzzConversations.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public ConversationsViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView adds the row view itself.
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.conversations_list_item, viewGroup, false);

        final ConversationsViewHolder viewHolder = new ConversationsViewHolder(itemView);

        // Listeners are attached once per holder, not per bind, so they read getAdapterPosition at
        // tap time and follow the row after it moves.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row tapped while the list is being updated has no position yet
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                SugarDb.BuzzConversation conversation = buzzConversations.get(viewHolder.getAdapterPosition());

                // MessagesActivity receives the friend id, expired flag and remaining time as the
                // extras friend_id, expired and time_left.
                Intent upIntent = new Intent(Buzz.getInstance(), MessagesActivity.class);
                upIntent.putExtra("friend_id", conversation.getFriendId());
                upIntent.putExtra("expired", conversation.getIsExpired());
                upIntent.putExtra("time_left", conversation.getTimeRemainingInMillis());

                // Places MessagesActivity's declared parent beneath it, so leaving the messages
                // screen returns to that parent.
                android.support.v4.app.TaskStackBuilder.create(Buzz.getAppContext())
                        .addParentStack(MessagesActivity.class)
                        .addNextIntent(upIntent)
                        .startActivities();

                // One fixed friend id is logged under its own analytics event; every other
                // conversation logs the general one.
                if (conversation.getFriendId().equals("4d20d42b-27f9-462d-90c8-d972c115e384")) {
                    FlurryAgent.logEvent("Opened_CEO_Conversation");
                } else {
                    FlurryAgent.logEvent("Opened_Conversation");
                }
            }
        });

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A row tapped while the list is being updated has no position yet
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return false;
                }
                SugarDb.BuzzConversation conversation = buzzConversations.get(viewHolder.getAdapterPosition());

                EditConversationDialogFragment editConversationDialogFragment =
                        EditConversationDialogFragment.newInstance(conversation.getFriendId(),
                                conversation.getUsername());
                editConversationDialogFragment.show(fragmentManager, "EditConversationDialogFragment");
                // Returning true consumes the long press, so the tap listener does not also open
                // the conversation.
                return true;
            }
        });

        return viewHolder;
    }
}
