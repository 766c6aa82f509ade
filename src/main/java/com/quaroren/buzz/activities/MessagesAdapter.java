/*
 * Backs a RecyclerView chat thread with a list of BuzzMessage rows and picks one of six row
 * layouts from each message's integer type: 0 text, 1 local image, 2 network image, 3 gif, 4
 * sticker and 5 date banner. onCreateViewHolder inflates a layout and wires the touch, click and
 * long-click handlers once per holder. onBindViewHolder then fills that holder for a given
 * position, asking shouldAddProfilePhoto and getChatBubbleResource, both of which look at the
 * message after the current one to decide how rows are grouped. The message list, the conversation
 * and timeRemainingInMillis are shared by all rows; the time value drives the tint of the user's
 * own bubbles and the grayscale of avatars. refreshMessagesList reloads everything through
 * DbHelper, the add methods insert single rows, and tapping a local image copies it on a
 * background task before handing it to an external viewer.
 */
package com.quaroren.buzz.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.quaroren.buzz.Buzz;
import com.quaroren.buzz.R;
import com.quaroren.buzz.fragments.MessageOptionsDialogFragment;
import com.quaroren.buzz.http.VolleySingleton;
import com.quaroren.buzz.model.BuzzTimer;
import com.quaroren.buzz.model.Message;
import com.quaroren.buzz.model.sugar_database.DbHelper;
import com.quaroren.buzz.model.sugar_database.SugarDb.BuzzConversation;
import com.quaroren.buzz.model.sugar_database.SugarDb.BuzzMessage;
import com.quaroren.buzz.utilities.BitmapUtilities;
import com.quaroren.buzz.utilities.ClientUtilities;
import com.quaroren.buzz.utilities.Log;
import com.quaroren.buzz.utilities.ServerUtilities;
import com.quaroren.buzz.views.EmojiTextView;
import com.quaroren.buzz.views.HexagonImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Adapter class for messages activity.
 */
public class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Log tag used when copying an image for the external viewer fails.
     */
    public static final String TAG = "MessagesAdapter";
    /**
     * Read only while binding. Exactly 0 fades and grays the avatars, and any other value becomes
     * the tint colour of right-side bubbles through ClientUtilities.getTimeRemainingColor.
     * Changing it has no effect on rows that are already bound until they are bound again.
     */
    public long timeRemainingInMillis;
    /**
     * Context used for resource lookups and to start the image viewer. The long-click handlers
     * also cast it to MessagesActivity to reach a fragment manager.
     */
    private Context mContext;
    /**
     * Class for image loading via Volley
     */
    private ImageLoader volleyImageLoader;
    /**
     * Backing list, where adapter position i is list index i. add mutates this list in place,
     * while refreshMessagesList replaces it with a fresh query result.
     */
    private List<BuzzMessage> buzzMessages;
    /**
     * Supplies the friend id used for avatar paths and becomes the owner of every BuzzMessage
     * built in add.
     */
    private BuzzConversation _conversation;

    /**
     * Upper bounds in pixels for image, gif and network image rows, computed once from the screen
     * size and passed into those holders' constructors.
     */
    private int maxImageHeight;
    private int maxImageWidth;

    /**
     * Captures the list by reference, so changes made through add are visible to the caller's list
     * as well, and takes the Volley image loader from the shared singleton.
     */
    public MessagesAdapter(Context context, List<BuzzMessage> buzzMessages, long timeRemaining, BuzzConversation bc) {
        this.buzzMessages = buzzMessages;
        mContext = context;
        timeRemainingInMillis = timeRemaining;
        volleyImageLoader = VolleySingleton.getInstance().getImageLoader();
        _conversation = bc;

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Height is capped at 40 percent of the screen and width at 60 percent, so a 1920 by 1080
        // pixel display gives 768 and 648.
        maxImageHeight = Math.round(displayMetrics.heightPixels * 0.4F);
        maxImageWidth = Math.round(displayMetrics.widthPixels * 0.6F);

        // The return value is discarded, so only the call's side effects inside BitmapUtilities
        // matter here.
        BitmapUtilities.getProfilePhotoForFriend(context, bc.getFriendId());
    }

    /**
     * Rereads the conversation and then its messages, and signals a full data change so every
     * visible row is bound again and picks up the current timeRemainingInMillis.
     */
    public void refreshMessagesList() {
        // The conversation has to be reloaded first, because the messages query on the next line
        // takes the conversation object rather than an id.
        _conversation = DbHelper.getConversation(_conversation.getFriendId());
        buzzMessages = DbHelper.getMessagesForFriend(_conversation);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return buzzMessages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The stored message type is used directly as the view type, so onCreateViewHolder's
        // switch must cover every value a message can carry.
        return buzzMessages.get(position).getType();
    }

    /**
     * Returns the message at list index i. An index outside the list throws from List.get.
     */
    public BuzzMessage getItem(int i) {
        return buzzMessages.get(i);
    }

    /**
     * Add message to the end of a conversation.
     */
    public void add(Message message) {
        // Appending uses the current count as the insert position, so the new row lands after the
        // last one.
        this.add(message, getItemCount());
    }

    /**
     * Add message to conversation.
     */
    public void add(Message message, int position) {
        // position must lie between 0 and the current size inclusive, or List.add throws. The new
        // BuzzMessage is tied to the conversation held at this moment.
        buzzMessages.add(position, new BuzzMessage(message, _conversation));
        notifyItemInserted(position);
    }

    /**
     * Created view for each message. Based on the type of message, different view holders are used.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Stays null when viewType matches none of the cases below.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 0: { // text
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(
                        R.layout.message_list_text, viewGroup, false);
                final TextViewHolder textViewHolder = new TextViewHolder(v);

                // Pauses BuzzTimer while a finger rests on the row and restarts it when the finger
                // lifts or the gesture is cancelled. Every row type installs this same listener.
                textViewHolder.layout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                BuzzTimer.stop();
                                break;

                            case MotionEvent.ACTION_UP:
                                BuzzTimer.start();
                                break;

                            case MotionEvent.ACTION_CANCEL:
                                BuzzTimer.start();
                                break;
                        }
                        // Returning false leaves the event unconsumed, so the click and long-click
                        // listeners on the same layout still receive it.
                        return false;
                    }
                });

                textViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                // Long press on a text row opens the message options dialog with the message text
                // and the flag pair true, false.
                textViewHolder.layout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (mContext instanceof Activity) {
                            MessagesActivity activity = (MessagesActivity) mContext;
                            // The position is read when the press happens, not captured at
                            // creation, because a holder is reused for different messages as the
                            // list scrolls and changes.
                            BuzzMessage message = buzzMessages.get(textViewHolder.getAdapterPosition());
                            MessageOptionsDialogFragment messageOptionsDialogFragment = MessageOptionsDialogFragment.newInstance(message.getText(), true, false);
                            messageOptionsDialogFragment.show(activity.getFragmentManager(), "");
                        }
                        // Returning true consumes the long press, so no click is delivered after
                        // it.
                        return true;
                    }
                });


                holder = textViewHolder;

            } break;
            // Local image rows open the image in an external viewer on tap and show the options
            // dialog on long press.
            case 1: { // local image
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.message_list_image, viewGroup, false);
                // The screen-derived size limits are applied once here, when the holder is
                // created.
                final LocalImageViewHolder localImageViewHolder = new LocalImageViewHolder(v, maxImageHeight, maxImageWidth);

                localImageViewHolder.layout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                BuzzTimer.stop();
                                break;

                            case MotionEvent.ACTION_UP:
                                BuzzTimer.start();
                                break;

                            case MotionEvent.ACTION_CANCEL:
                                BuzzTimer.start();
                                break;
                        }
                        return false;
                    }
                });

                localImageViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For this row type the message text holds the local image path passed on
                        // to openThreadImage.
                        BuzzMessage message = buzzMessages.get(localImageViewHolder.getAdapterPosition());
                        openThreadImage(message.getText());
                    }
                });

                localImageViewHolder.layout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (mContext instanceof Activity) {
                            MessagesActivity activity = (MessagesActivity) mContext;
                            BuzzMessage message = buzzMessages.get(localImageViewHolder.getAdapterPosition());
                            // Same dialog as text rows, with the two flags reversed to false,
                            // true.
                            MessageOptionsDialogFragment messageOptionsDialogFragment = MessageOptionsDialogFragment.newInstance(message.getText(), false, true);
                            messageOptionsDialogFragment.show(activity.getFragmentManager(), "");
                        }
                        return true;
                    }
                });

                holder = localImageViewHolder;
            } break;
            // Network image rows pause and resume the timer on touch and consume long presses
            // without opening anything.
            case 2: { // network image
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.message_list_networkimage, viewGroup, false);
                final WebImageViewHolder webImageViewHolder = new WebImageViewHolder(v, maxImageHeight, maxImageWidth);

                webImageViewHolder.layout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                BuzzTimer.stop();
                                break;

                            case MotionEvent.ACTION_UP:
                                BuzzTimer.start();
                                break;

                            case MotionEvent.ACTION_CANCEL:
                                BuzzTimer.start();
                                break;
                        }
                        return false;
                    }
                });

                webImageViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                webImageViewHolder.layout.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        // Consumes the long press so no click follows it.
                        return true;
                    }
                });

                holder = webImageViewHolder;
            } break;
            // Gif rows swap in a gif from the app assets when tapped.
            case 3: { // gif
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.message_list_gif, viewGroup, false);
                final GifViewHolder gifViewHolder = new GifViewHolder(v, maxImageHeight, maxImageWidth);

                gifViewHolder.layout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                BuzzTimer.stop();
                                break;

                            case MotionEvent.ACTION_UP:
                                BuzzTimer.start();
                                break;

                            case MotionEvent.ACTION_CANCEL:
                                BuzzTimer.start();
                                break;
                        }
                        return false;
                    }
                });

                gifViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GifDrawable gifFromAssets = null;
                        try {
                            // Decodes the asset through the gif library. An IOException is
                            // printed, and the view then keeps the picture it already had.
                            gifFromAssets = new GifDrawable(Buzz.getAppContext().getAssets(), "wasted1.gif");
                            // A speed factor of 1.2 plays the animation 20 percent faster than
                            // normal.
                            gifFromAssets.setSpeed(1.2f);
                            gifViewHolder.gif.setImageDrawable(gifFromAssets);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });

                gifViewHolder.layout.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        // Consumes the long press so no click follows it.
                        return true;
                    }
                });

                holder = gifViewHolder;
            } break;
            // Sticker rows share the timer touch handling and consume long presses without any
            // action.
            case 4: { // sticker
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.message_list_sticker, viewGroup, false);
                StickerViewHolder stickerViewHolder = new StickerViewHolder(v);

                stickerViewHolder.layout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                BuzzTimer.stop();
                                break;

                            case MotionEvent.ACTION_UP:
                                BuzzTimer.start();
                                break;

                            case MotionEvent.ACTION_CANCEL:
                                BuzzTimer.start();
                                break;
                        }
                        return false;
                    }
                });

                stickerViewHolder.layout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                });

                stickerViewHolder.layout.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        // Consumes the long press so no click follows it.
                        return true;
                    }
                });

                holder = stickerViewHolder;
            } break;
            // Date banner rows share the timer touch handling and consume long presses.
            case 5: { // date divider banner
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.message_list_banner, viewGroup, false);
                BannerViewHolder bannerViewHolder = new BannerViewHolder(v);

                bannerViewHolder.layout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                BuzzTimer.stop();
                                break;

                            case MotionEvent.ACTION_UP:
                                BuzzTimer.start();
                                break;

                            case MotionEvent.ACTION_CANCEL:
                                BuzzTimer.start();
                                break;
                        }
                        return false;
                    }
                });

                bannerViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                bannerViewHolder.layout.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        // Consumes the long press so no click follows it.
                        return true;
                    }
                });

                holder = bannerViewHolder;
            } break;
        }

        // Null is returned when the view type matched none of the cases above.
        return holder;
    }

    /**
     * Displays the view with the appropriate formatting and content for each {@code BuzzMessage}.
     * The {@code HexagonImageView} of the friend is shown to the left of the last message in a
     * group of left aligned messages.
     *
     * @param  viewHolder  Holder for the message view.
     * @param  i  Index of the message view in chat thread.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
        // The type and the message are both read at index i of the same list, so each holder cast
        // below matches the class created for that type.
        final int type = getItemViewType(i);
        BuzzMessage message = buzzMessages.get(i);

        switch (type) {
            case 0: { // text
                final TextViewHolder textViewHolder = (TextViewHolder) viewHolder;
                // Only the last left-side message of a group gets the avatar. INVISIBLE rather
                // than GONE keeps the avatar's space, so bubbles in the same group stay aligned.
                if (shouldAddProfilePhoto(i)) {

                    // The friend's avatar is loaded through Universal Image Loader with the shared
                    // avatar display options from Buzz.
                    String imagePath = BitmapUtilities.getUILProfilePhotoPathForFriend(_conversation.getFriendId());
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
                            imagePath,
                            textViewHolder.avatar, Buzz.getMessagesAvatarLoaderOptions());

                    // Applied on every bind, because the holder may be recycled from a row bound
                    // while a different time value was set.
                    setAvatarState(textViewHolder.avatar);
                    textViewHolder.avatar.setVisibility(View.VISIBLE);
                } else {
                    textViewHolder.avatar.setVisibility(View.INVISIBLE);
                }

                // Left rows are the friend's messages and get black text on an untinted bubble.
                // Right rows get a bubble tinted by the time remaining and white text. The 16dp
                // padding sits on the bubble's arrow side in both cases.
                if (message.getLeft()) {
                    textViewHolder.text.setBackgroundResource(getChatBubbleResource(i));
                    textViewHolder.text.setTextColor(Buzz.getAppContext().getResources().getColor(R.color.black));
                    textViewHolder.text.setLinkTextColor(Buzz.getAppContext().getResources().getColor(R.color.black));
                    textViewHolder.text.setPadding(ClientUtilities.dpToPx(16),
                            ClientUtilities.dpToPx(8),
                            ClientUtilities.dpToPx(10),
                            ClientUtilities.dpToPx(8));
                }else{
                    // getChatBubbleResource picks the arrow or plain variant from the next message
                    // before the tint is applied.
                    Drawable chatBubbleDrawable = Buzz.getAppContext().getResources().getDrawable(getChatBubbleResource(i));
                    // The colour depends on timeRemainingInMillis at bind time, so a changed value
                    // shows only after the row is bound again.
                    Drawable tintedDrawable = BitmapUtilities.getTintedDrawable(
                            chatBubbleDrawable,
                            ClientUtilities.getTimeRemainingColor(timeRemainingInMillis));

                    textViewHolder.text.setBackgroundDrawable(tintedDrawable);
                    textViewHolder.text.setTextColor(Buzz.getAppContext().getResources().getColor(R.color.white));
                    textViewHolder.text.setLinkTextColor(Buzz.getAppContext().getResources().getColor(R.color.white));
                    textViewHolder.text.setPadding(ClientUtilities.dpToPx(10),
                            ClientUtilities.dpToPx(8),
                            ClientUtilities.dpToPx(16),
                            ClientUtilities.dpToPx(8));
                }

                textViewHolder.text.setText(message.getText());
                // The layout's gravity pushes the whole row to the left or right edge to match the
                // sender.
                textViewHolder.layout.setGravity(message.getLeft() ? Gravity.LEFT : Gravity.RIGHT);

            }
            break;
            case 1: { // local image
                final LocalImageViewHolder localImageViewHolder = (LocalImageViewHolder) viewHolder;

                if (shouldAddProfilePhoto(i)) {

                    String imagePath = BitmapUtilities.getUILProfilePhotoPathForFriend(_conversation.getFriendId());
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
                            imagePath,
                            localImageViewHolder.avatar, Buzz.getMessagesAvatarLoaderOptions());

                    setAvatarState(localImageViewHolder.avatar);
                    localImageViewHolder.avatar.setVisibility(View.VISIBLE);
                } else {
                    localImageViewHolder.avatar.setVisibility(View.INVISIBLE);
                }

                // When the loader finishes, the displayed bitmap is replaced with a rounded copy.
                // Start, failure and cancel leave whatever the loader options put in the view.
                ImageLoadingListener loadingListener = new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imgUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imgUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imgUri, View view, Bitmap loadedImage) {
                        localImageViewHolder.image.setImageBitmap(BitmapUtilities.getRoundedBitmap(loadedImage));
                    }

                    @Override
                    public void onLoadingCancelled(String imgUri, View view) {

                    }
                };

                // For this row type the message text is the image URI handed to Universal Image
                // Loader.
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
                        message.getText(), localImageViewHolder.image,
                        Buzz.getLocalImageLoaderOptions(), loadingListener);

                localImageViewHolder.layout.setGravity(message.getLeft() ? Gravity.LEFT : Gravity.RIGHT);
            } break;
            case 2: { // network image
                final WebImageViewHolder webImageViewHolder = (WebImageViewHolder) viewHolder;
                if (shouldAddProfilePhoto(i)) {

                    String imagePath = BitmapUtilities.getUILProfilePhotoPathForFriend(_conversation.getFriendId());
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
                            imagePath,
                            webImageViewHolder.avatar, Buzz.getMessagesAvatarLoaderOptions());

                    setAvatarState(webImageViewHolder.avatar);
                    webImageViewHolder.avatar.setVisibility(View.VISIBLE);
                } else {
                    webImageViewHolder.avatar.setVisibility(View.INVISIBLE);
                }

                // Volley's ImageLoader can call onResponse right away with a null bitmap when the
                // image is not cached, so the null check ignores that call and waits for the real
                // one.
                ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                        Bitmap bitmap = imageContainer.getBitmap();
                        if (bitmap != null)
                            webImageViewHolder.image.setImageBitmap(BitmapUtilities.getRoundedBitmap(bitmap));
                    }
                };

                // A recycled holder drops the request and the image of the row it showed before
                if (webImageViewHolder.request != null) {
                    webImageViewHolder.request.cancelRequest();
                }
                // Cleared so the bitmap of the row this holder showed earlier does not stay
                // visible while the new image loads.
                webImageViewHolder.image.setImageDrawable(null);
                // The returned container is stored so the next bind of this holder can cancel it.
                webImageViewHolder.request = volleyImageLoader.get(message.getText(), listener);
                webImageViewHolder.layout.setGravity(message.getLeft() ? Gravity.LEFT : Gravity.RIGHT);
            }
            break;

            case 3: { // gif
                // Gif rows load the message text as a URL through Volley and show the result as a
                // rounded still bitmap in the gif view.
                final GifViewHolder gifViewHolder = (GifViewHolder) viewHolder;

                if (shouldAddProfilePhoto(i)) {

                    String imagePath = BitmapUtilities.getUILProfilePhotoPathForFriend(_conversation.getFriendId());
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
                            imagePath,
                            gifViewHolder.avatar, Buzz.getMessagesAvatarLoaderOptions());

                    setAvatarState(gifViewHolder.avatar);
                    gifViewHolder.avatar.setVisibility(View.VISIBLE);
                } else {
                    gifViewHolder.avatar.setVisibility(View.INVISIBLE);
                }

                ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                        Bitmap bitmap = imageContainer.getBitmap();
                        if (bitmap != null)
                            gifViewHolder.gif.setImageBitmap(BitmapUtilities.getRoundedBitmap(bitmap));
                    }
                };

                // Same cancel, clear and reload order as the network image rows, for the same
                // reason.
                if (gifViewHolder.request != null) {
                    gifViewHolder.request.cancelRequest();
                }
                gifViewHolder.gif.setImageDrawable(null);
                gifViewHolder.request = volleyImageLoader.get(message.getText(), listener);


                gifViewHolder.layout.setGravity(message.getLeft() ? Gravity.LEFT : Gravity.RIGHT);
            }
            break;

            case 4: { // sticker
                final StickerViewHolder stickerViewHolder = (StickerViewHolder) viewHolder;

                if (shouldAddProfilePhoto(i)) {

                    String imagePath = BitmapUtilities.getUILProfilePhotoPathForFriend(_conversation.getFriendId());
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
                            imagePath,
                            stickerViewHolder.avatar, Buzz.getMessagesAvatarLoaderOptions());

                    setAvatarState(stickerViewHolder.avatar);
                    stickerViewHolder.avatar.setVisibility(View.VISIBLE);
                } else {
                    stickerViewHolder.avatar.setVisibility(View.INVISIBLE);
                }

                // The message text is treated as a drawable resource name in the app's package.
                // getIdentifier returns 0 when no such drawable exists, and the row then falls
                // back to the resource named sticker_none.
                int drawableId = mContext.getResources().getIdentifier(message.getText(), "drawable", mContext.getPackageName());
                if (drawableId == 0)
                    drawableId = mContext.getResources().getIdentifier("sticker_none", "drawable", mContext.getPackageName());

                stickerViewHolder.sticker.setImageResource(drawableId);
                stickerViewHolder.layout.setGravity(message.getLeft() ? Gravity.LEFT : Gravity.RIGHT);

            } break;

            case 5: { // date divider banner
                final BannerViewHolder bannerViewHolder = (BannerViewHolder) viewHolder;
                // Both strings come from the same timestamp. The date part is placed first so it
                // can be styled on its own.
                String time = ClientUtilities.getTimeString(message.getTimestamp());
                String date = ClientUtilities.getDateString(message.getTimestamp());

                // The default layout of the banner text is the date, the word at, then the time.
                String fullTextFinal = date + " at " + time;
                if (date == "Today" || date == "Yesterday")
                    fullTextFinal = date + " " + time;


                SpannableString spannableString = new SpannableString(fullTextFinal);
                // The text begins with date, so the span from 0 to date.length() covers exactly
                // the date part and makes it bold.
                spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, date.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                bannerViewHolder.banner.setText(spannableString);
                // Banners are centred, unlike message rows, which follow the sender's side.
                bannerViewHolder.layout.setGravity(Gravity.CENTER);
            } break;
        }
    }

    /**
     * Returns whether or not a {@code BuzzMessage} will have a {@code HexagonImageView}. Avatar
     * profile images only show on the last message of a group of left aligned conversation messages.
     *
     * @param  i  Index of message view in chat thread.
     */
    public boolean shouldAddProfilePhoto(int i) {
        // Right-side messages keep doShow false and never get an avatar.
        BuzzMessage message = buzzMessages.get(i);
        boolean doShow = false;

        if (message.getLeft()) {
            //If this message is the last one to be displayed, it should have a profile photo
            if (i+1 < getItemCount()) {
                // For example, left messages at 3 and 4 give false for 3. Left message 4 followed
                // by a banner at 5 gives true. A left message as the last item gives true.
                BuzzMessage nextMessage = buzzMessages.get(i+1);
                boolean isNextMessageLeft = nextMessage.getLeft();
                int messageType = nextMessage.getType();
                // A banner after this message ends the group even when the banner's side flag
                // matches, so the message before a date divider still shows the avatar.
                if (messageType != 5 && message.getLeft() == isNextMessageLeft)
                    doShow = false;
                else
                    doShow = true;
            } else {
                doShow = true;
            }
        }

        return doShow;
    }

    /**
     * Gets the correct background based on alignment and sequential messages from the same user.
     *
     * @param i  Index of message view in chat thread.
     */
    public int getChatBubbleResource(int i) {
        // Uses the same grouping rule as shouldAddProfilePhoto, so the arrow bubble and the avatar
        // appear on the same row for left messages.
        BuzzMessage message = buzzMessages.get(i);
        int resource;
        // Only the last message of a group from the same side gets a bubble with an arrow
        if (i+1 < getItemCount()) {
            BuzzMessage nextMessage = buzzMessages.get(i+1);
            int messageType = nextMessage.getType();
            // For example, two right messages in a row give the first one the right no-arrow
            // bubble and the second one the right bubble with an arrow.
            if (messageType != 5 && message.getLeft() == nextMessage.getLeft()) {
                resource = message.getLeft() ? R.drawable.st_chat_left_noarrow : R.drawable.st_chat_right_noarrow;
                return resource;
            }
        }

        // Reached for the last item, when the next item is a banner, or when the next message
        // comes from the other side.
        resource = message.getLeft() ? R.drawable.st_chat_left_witharrow : R.drawable.st_chat_right_witharrow;

        return resource;
    }

    /**
     * Updates the time remaining. Done to display when expired.
     *
     * @param timeRemaining  Time in milliseconds.
     */
    public void updateTimeRemaining(long timeRemaining) {

        // Only stores the value and notifies nothing. Rows change when they are bound again, for
        // example after refreshMessagesList.
        timeRemainingInMillis = timeRemaining;
    }

    /**
     * Set the state of the image. If no time remains, display it faded and in grayscale.
     *
     * @param avatar  {@code ImageView} to be edited.
     */
    private void setAvatarState(ImageView avatar) {
        // Only exactly 0 counts as expired. Any other value, negative ones included, takes the
        // full-colour branch.
        if (timeRemainingInMillis == 0) {
            BitmapUtilities.setGrayScale(avatar);

            // An alpha of 0.7 draws the avatar 70 percent opaque on top of the grayscale.
            avatar.setAlpha(0.7f);
        } else {
            // Both the grayscale and the alpha are reset here, because a recycled avatar view may
            // still carry the expired look from an earlier bind.
            BitmapUtilities.removeGrayScale(avatar);

            avatar.setAlpha(1f);
        }
    }

    /**
     * Copy the image to a temporary directory and display it.
     *
     * @param path  Path of the local image.
     */
    private void openThreadImage(String path)
    {
        final boolean isExternalStorageAvailable;
        // The mount state is read once on the calling thread and captured for both stages of the
        // task below.
        isExternalStorageAvailable = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
        String filePathName;

        // The copy goes to a Buzz/Temp folder under the external storage root, and the folder is
        // created when it does not exist yet.
        String rootLocation = Environment.getExternalStorageDirectory().getAbsolutePath();
        filePathName = rootLocation + "/Buzz/Temp";

        File fd = new File(filePathName);
        if (!fd.exists()) {
            fd.mkdirs();
        }

        // The message path goes through ServerUtilities.trimFileName before it is used as the
        // source file.
        final File src = new File(ServerUtilities.trimFileName(path));
        // The current millisecond clock makes each copy's file name distinct from the ones before
        // it, so earlier temporary copies are not overwritten.
        final String timeStamp = System.currentTimeMillis() + "";
        final File dst = new File(filePathName,timeStamp + "-temp.jpg");

        // The copy runs in doInBackground, off the UI thread. onPostExecute then runs on the UI
        // thread, where starting an activity and showing a toast are allowed.
        AsyncTask<String, Void, Void> asyncTask = new AsyncTask<String, Void, Void>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(String... unused) {
                // When storage is not mounted, no copy is attempted, and onPostExecute falls
                // through to the toast.
                if (isExternalStorageAvailable) {
                    try {
                        ClientUtilities.copyFile(src, dst);
                    } catch (IOException e) {
                        // A failed copy leaves no file, so onPostExecute starts no viewer.
                        Log.e(TAG, "Media not found or didn't finish copying");
                        dst.delete();
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... unused) {
            }

            /**
             * After copying the media, we'll send it to the proper application for viewing.
             */
            @Override
            protected void onPostExecute(Void unused) {
                // The viewer starts only when storage was mounted and the copied file exists. In
                // every other case the user gets a short toast.
                if (isExternalStorageAvailable && dst.exists()) {
                    Intent myIntent = new Intent();
                    myIntent.setAction(android.content.Intent.ACTION_VIEW);
                    // A file URI with the image wildcard MIME type lets any installed app that
                    // views images handle the intent.
                    myIntent.setDataAndType(Uri.parse("file://" + dst.getAbsolutePath()), "image/*");
                    mContext.startActivity(myIntent);
                } else {
                    Toast.makeText(Buzz.getAppContext(),
                            "Storage is in use, unable to display media",
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Started with no arguments, because the source and destination are captured from the
        // enclosing method.
        asyncTask.execute();
    }

    /**
     * Template for divide text in the chat thread.
     */
    static class BannerViewHolder extends RecyclerView.ViewHolder {
        /**
         * The banner text is set on each bind, and the layout is centred on each bind.
         */
        protected TextView banner;
        protected LinearLayout layout;

        /**
         * Views are looked up once at creation so binding does not search the view tree again.
         */
        public BannerViewHolder(View v) {
            super(v);

            banner = (TextView) v.findViewById(R.id.banner);
            layout = (LinearLayout) v.findViewById(R.id.banner_layout);
        }
    }

    /**
     * Template for showing text in a message bubble.
     */
    static class TextViewHolder extends RecyclerView.ViewHolder {
        /**
         * avatar is the slot that shouldAddProfilePhoto shows or hides, text holds the bubble, and
         * layout sets the left or right alignment and receives the touch handlers.
         */
        protected HexagonImageView avatar;
        protected EmojiTextView text;
        protected LinearLayout layout;

        public TextViewHolder(View v) {

            super(v);

            avatar = (HexagonImageView) v.findViewById(R.id.photo);
            text = (EmojiTextView) v.findViewById(R.id.comment);
            layout = (LinearLayout) v.findViewById(R.id.text_layout);
        }
    }

    /**
     * Template for showing local image in a message bubble.
     */
    static class LocalImageViewHolder extends RecyclerView.ViewHolder {
        /**
         * Same avatar and layout roles as in the text holder, with an image view in place of the
         * text bubble.
         */
        protected HexagonImageView avatar;
        protected ImageView image;
        protected LinearLayout layout;

        /**
         * Applies the size caps computed in the adapter constructor, once per holder.
         */
        public LocalImageViewHolder(View v, int maxHeight, int maxWidth) {
            super(v);

            avatar = (HexagonImageView) v.findViewById(R.id.photo);
            image = (ImageView) v.findViewById(R.id.image);
            layout = (LinearLayout) v.findViewById(R.id.image_layout);

            image.setMaxHeight(maxHeight);
            image.setMaxWidth(maxWidth);
        }
    }

    /**
     * Template for showing web image in a message bubble.
     */
    static class WebImageViewHolder extends RecyclerView.ViewHolder {
        protected HexagonImageView avatar;
        protected ImageView image;
        protected LinearLayout layout;
        /**
         * Volley container for this holder's latest request. It is null until the first bind and
         * is kept so the next bind can cancel the earlier load.
         */
        protected ImageLoader.ImageContainer request;

        public WebImageViewHolder(View v, int maxHeight, int maxWidth) {
            super(v);

            avatar = (HexagonImageView) v.findViewById(R.id.photo);
            image = (ImageView) v.findViewById(R.id.webimage);
            layout = (LinearLayout) v.findViewById(R.id.network_image_layout);

            image.setMaxHeight(maxHeight);
            image.setMaxWidth(maxWidth);
        }
    }

    /**
     * Template for showing gif in a message bubble.
     */
    static class GifViewHolder extends RecyclerView.ViewHolder {
        protected HexagonImageView avatar;
        protected GifImageView gif;
        protected LinearLayout layout;
        /**
         * Volley container for this holder's latest request, null until the first bind and
         * cancelled before each new load.
         */
        protected ImageLoader.ImageContainer request;

        /**
         * The gif view gets the same screen-derived size caps as the image rows.
         */
        public GifViewHolder(View v, int maxHeight, int maxWidth) {
            super(v);

            avatar = (HexagonImageView) v.findViewById(R.id.photo);
            gif = (GifImageView) v.findViewById(R.id.gif);
            layout = (LinearLayout) v.findViewById(R.id.gif_layout);

            gif.setMaxHeight(maxHeight);
            gif.setMaxWidth(maxWidth);
        }
    }

    /**
     * Template for showing sticker in a message bubble.
     */
    static class StickerViewHolder extends RecyclerView.ViewHolder {
        /**
         * The sticker view shows a drawable resource chosen by name at bind time.
         */
        protected HexagonImageView avatar;
        protected ImageView sticker;
        protected LinearLayout layout;

        /**
         * Looks up the avatar, sticker and layout views once per holder.
         */
        public StickerViewHolder(View v) {
            super(v);

            avatar = (HexagonImageView) v.findViewById(R.id.photo);
            sticker = (ImageView) v.findViewById(R.id.sticker);
            layout = (LinearLayout) v.findViewById(R.id.sticker_layout);
        }
    }
}
