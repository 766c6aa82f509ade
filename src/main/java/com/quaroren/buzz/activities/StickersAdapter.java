/*
 * Shows a list of sticker drawable ids as tappable images. A tap turns the drawable's resource
 * entry name into a Message, adds it to the conversation and sends it to the server through the
 * hosting MessagesActivity, then ignores taps for 400 ms. The list passed in is the one kept and
 * edited by removeItem.
 */
package com.quaroren.buzz.activities;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.quaroren.buzz.R;
import com.quaroren.buzz.model.Message;

import java.util.List;

public class StickersAdapter extends RecyclerView.Adapter<StickersAdapter.StickersViewHolder>{
    public static final String TAG = "StickersAdapter";

    /**
     * The caller's list is held as given, so removeItem also changes it for the caller.
     */
    private List<Integer> stickers;
    private Context context;
    /**
     * One flag covers the whole adapter, so the 400 ms pause blocks taps on every sticker, not
     * just the one tapped.
     */
    private boolean isStickerViewEnabled;

    static class StickersViewHolder extends RecyclerView.ViewHolder {
        protected ImageView sticker;

        public StickersViewHolder(View v) {
            super(v);
            sticker = (ImageView) v.findViewById(R.id.sticker_image);
        }
    }

    public StickersAdapter(Context context, List<Integer> stickers) {
        this.stickers = stickers;
        this.context = context;

        //for timer to disable button when clicked
        isStickerViewEnabled = true;
    }

    @Override
    public int getItemCount() {
        return stickers.size();
    }

    @Override
    public void onBindViewHolder(StickersViewHolder viewHolder, int index) {
        final int id = stickers.get(index);

        viewHolder.sticker.setImageResource(id);
        // Set again on each bind, replacing the old listener, so a recycled row sends the sticker
        // it now shows.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isStickerViewEnabled) {

                    // The context must be a MessagesActivity; its friendId addresses the message
                    // and its methods show and send it.
                    MessagesActivity activity = (MessagesActivity) context;
                    // The sticker is sent as its resource entry name, as message type 4, rather
                    // than as its numeric id.
                    String str = activity.getResources().getResourceEntryName(id);
                    Message msg = new Message(activity.friendId, str, false, 4);

                    // Shown in the conversation before the server call is made.
                    activity.addMessageToConversation(msg, false);
                    activity.sendMessageToServer(msg);

                    isStickerViewEnabled = false;
                    // A Handler made on the click's thread posts the reset back to that thread
                    // after 400 ms; any tap before then is dropped.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isStickerViewEnabled = true;
                        }
                    }, 400);

                    FlurryAgent.logEvent("Event_Sticker_Sent");
                }
            }
        });
    }

    public void updateItem(int position) {
        notifyItemChanged(position);
    }

    public void removeItem(int position) {
        stickers.remove(position);
        // Only this removal is announced; example: removing position 2 of 5 turns the old rows 3
        // and 4 into 2 and 3.
        notifyItemRemoved(position);
    }

    @Override
    public StickersViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.stickers_list_item, viewGroup, false);

        return new StickersViewHolder(itemView);
    }
}
