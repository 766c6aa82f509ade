/*
 * Runs the chat screen for one conversation, chosen by the "friend_id" extra and loaded through
 * DbHelper; if no conversation is found, the screen finishes at once. Outgoing text and images
 * pass through addMessageToConversation, which stores them, inserts timestamp rows and scrolls,
 * and then through sendMessageToServer. Incoming messages arrive as EventBus events and are shown
 * without the database insert. The soft keyboard, emoji panel and sticker panel are switched
 * through showKeyboardType, which hides the other two before showing one, and a sliding plus
 * drawer holds the media buttons. A broadcast heartbeat recomputes the time remaining, and
 * updateConversationState restyles the input area and options menu when the stored conversation is
 * expired or unlocked; receivers and EventBus are attached in onResume and released in onPause.
 */
package com.quaroren.buzz.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.quaroren.buzz.Buzz;
import com.quaroren.buzz.R;
import com.quaroren.buzz.fragments.DeleteConversationDialogFragment;
import com.quaroren.buzz.fragments.ExpireConversationDialogFragment;
import com.quaroren.buzz.fragments.TimeRemainingDialogFragment;
import com.quaroren.buzz.fragments.UnlockConversationDialogFragment;
import com.quaroren.buzz.http.BuzzHTTPHelper;
import com.quaroren.buzz.model.BuzzNotifications;
import com.quaroren.buzz.model.BuzzTimer;
import com.quaroren.buzz.model.Message;
import com.quaroren.buzz.model.events.PictureCompleteEvent;
import com.quaroren.buzz.model.events.SendMessageBroadcastEvent;
import com.quaroren.buzz.model.events.UnlockEvent;
import com.quaroren.buzz.model.sugar_database.DbHelper;
import com.quaroren.buzz.model.sugar_database.SugarDb;
import com.quaroren.buzz.utilities.BitmapUtilities;
import com.quaroren.buzz.utilities.ClientUtilities;
import com.quaroren.buzz.utilities.ServerUtilities;
import com.quaroren.buzz.views.EmojiEditText;
import com.quaroren.buzz.views.EmojiView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements the sliding menu's canvas transformer and close listener to rotate the drawer button
 * as the plus drawer moves. It also implements the emoji view's listener so that picked emoji and
 * backspace presses go into the message field.
 */
public class MessagesActivity extends AppCompatActivity implements SlidingMenu.CanvasTransformer, EmojiView.EventListener, SlidingMenu.OnClosedListener {
    public static final String TAG = "MessagesActivity";
    /**
     * Panel selectors passed to showKeyboardType; any other value matches no case in its switch
     * and does nothing.
     */
    private static final int SOFT_KEYBOARD = 0;
    private static final int EMOJI_KEYBOARD = 1;
    private static final int STICKER_KEYBOARD = 2;
    /**
     * Static, so it is shared by every instance of this screen. onActivityResult sets it, and
     * onResume reads it to skip the message-count reload right after a photo result, then clears
     * it at its end.
     */
    private static Boolean returnFromGallery = false;
    /**
     * cameraImagePath holds the file URI string of the camera output. It is written in
     * onCameraClick, kept across recreation through onSaveInstanceState, and read when request
     * code 1 comes back.
     */
    String friendId, cameraImagePath;
    private IntentFilter msgFilter = new IntentFilter("com.quaroren.buzz.RECEIVE"), mFilter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
    AtomicInteger msgId = new AtomicInteger();
    ImageView btnDrawer, btnEmoji, btnSendMessage;
    EmojiEditText edtMessage;
    private RecyclerView messagesRecyclerView;
    private MessagesAdapter messagesAdapter;
    private EmojiView mEmojiView;
    private SlidingMenu plusDrawer;
    /**
     * Returns false while an action mode is already open, so the long press is not consumed.
     * Otherwise it starts the contextual mode with mActionModeCallback and marks the pressed view
     * as selected.
     */
    private View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            boolean handled = true;
            if (mActionMode != null) {
                handled = false;
            } else {
                mActionMode = startSupportActionMode(mActionModeCallback);
                v.setSelected(true);
            }
            return handled;
        }
    };
    /**
     * Non-null only while the contextual action mode is showing. onDestroyActionMode clears it, so
     * the next long press can open a new mode.
     */
    ActionMode mActionMode;
    private TextWatcher textWatcher;
    private Toolbar toolbar;
    private LinearLayout messageBar, plusBar;
    private SugarDb.BuzzConversation buzz_conversation;
    private RelativeLayout inputBar;
    private RecyclerView.OnScrollListener mOnScrollListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera output path in case the process was recreated while the camera app
        // was in front.
        if (savedInstanceState != null) {
            cameraImagePath = savedInstanceState.getString("cameraImagePath");
        }

        setContentView(R.layout.fragment_messages_list);
        overridePendingTransition(R.animator.enter, R.animator.exit);

        ClientUtilities.setupBackend();

        // Without this extra, friendId stays null and the conversation lookup below decides
        // whether the screen can go on.
        if (getIntent().getExtras().containsKey("friend_id")) {
            friendId = getIntent().getExtras().getString("friend_id");
        }

        // Every later step needs the conversation. When none exists for the id, the activity
        // finishes and none of the views, listeners or the adapter are set up.
        buzz_conversation = DbHelper.getConversation(friendId);
        if (buzz_conversation == null) {
            finish();
        } else {
            // Opening the conversation counts as reading it, so its unread count is set to zero.
            buzz_conversation.setUnreadCount(0);
            btnDrawer = (ImageView) findViewById(R.id.btnDrawer);
            edtMessage = (EmojiEditText) findViewById(R.id.edtMessage);
            btnEmoji = (ImageView) findViewById(R.id.btnEmoji);
            btnSendMessage = (ImageView) findViewById(R.id.btnSend);
            mEmojiView = (EmojiView) findViewById(R.id.emoji_view);
            plusDrawer = (SlidingMenu) findViewById(R.id.plus_drawer_sliding_menu);
            messageBar = (LinearLayout) findViewById(R.id.messagebar);
            inputBar = (RelativeLayout) findViewById(R.id.input);
            plusBar = (LinearLayout) findViewById(R.id.plus_drawer);

            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }

            getSupportActionBar().setTitle(buzz_conversation.getUsername());
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            mFilter.setPriority(1000);
            mEmojiView.setEventListener(this);

            mOnScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Keyboards close as soon as the user starts dragging the list.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        hideAllKeyboards();
                    }
                }
            };

            textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Any typing closes the plus drawer if it is open. The send button is enabled
                    // only while the field holds text: an empty field gives a disabled,
                    // half-transparent button with the inactive icon.
                    if (plusDrawer.isMenuShowing()) {
                        plusDrawer.toggle();
                    }
                    if (edtMessage.getText().toString().equals("")) {
                        btnSendMessage.setEnabled(false);
                        btnSendMessage.setAlpha(0.5f);
                        btnSendMessage.setImageResource(R.drawable.ic_chat_send_inactive);
                    } else {
                        btnSendMessage.setEnabled(true);
                        btnSendMessage.setAlpha(1.0f);
                        btnSendMessage.setImageResource(R.drawable.ic_chat_send_active);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            };
            edtMessage.addTextChangedListener(textWatcher);

            // Gaining focus brings up the soft keyboard, and showKeyboardType hides the emoji and
            // sticker panels first.
            edtMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        showKeyboardType(SOFT_KEYBOARD);
                    }
                }
            });
            // Returns false so the EditText still handles the touch itself, for example placing
            // the cursor, after the panels have been closed.
            edtMessage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    showKeyboardType(SOFT_KEYBOARD);
                    return false;
                }
            });

            // The drawer reports its open fraction to transformCanvas and its closing to onClosed,
            // both of which rotate btnDrawer.
            plusDrawer.setOnClosedListener(this);
            plusDrawer.setBehindCanvasTransformer(this);
            plusDrawer.setBehindScrollScale(0);
            // The drawer width follows its buttons: each child of the plus bar gets 50 dp, so four
            // buttons give a drawer 200 dp wide.
            int itemWidth = 50;
            plusDrawer.setBehindWidth(ClientUtilities.dpToPx(plusBar.getChildCount() * itemWidth));

            messagesRecyclerView = (RecyclerView) findViewById(R.id.list);
            messagesRecyclerView.setHasFixedSize(true);
            LinearLayoutManager llm = new LinearLayoutManager(this);
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            // Stacking from the end keeps the newest messages at the bottom even when the list is
            // shorter than the screen.
            llm.setStackFromEnd(true);
            messagesRecyclerView.setLayoutManager(llm);

            List<SugarDb.BuzzMessage> buzzMessages = DbHelper.getMessagesForFriend(DbHelper.getConversation(friendId));
            // The adapter gets the stored time remaining so the menu title and rows can show it
            // before the first heartbeat arrives.
            messagesAdapter = new MessagesAdapter(this, buzzMessages, buzz_conversation.getTimeRemainingInMillis(), buzz_conversation);
            messagesRecyclerView.setAdapter(messagesAdapter);
            messagesRecyclerView.setOnLongClickListener(mOnLongClickListener);
            messagesRecyclerView.addOnScrollListener(mOnScrollListener);
            initializeStickerDrawer();
            messagesRecyclerView.setBackgroundResource(R.drawable.messages_background);
            // Applies the expired or unlocked styling before the screen is first shown.
            updateConversationState();
            FlurryAgent.logEvent("View_Screen_Messages");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events are delivered only while the screen is in the foreground, matching the unregister
        // call in onPause.
        EventBus.getDefault().register(this);

        // Skipped right after a photo result, which has already added its own message. Otherwise
        // the list is reloaded only when the stored count differs from what the adapter shows, for
        // example after messages were stored while the screen was paused.
        if (!returnFromGallery) {
            int msg_count = DbHelper.getMessagesForFriend(buzz_conversation).size();

            if (msg_count != messagesAdapter.getItemCount()) {
                messagesAdapter.refreshMessagesList();
                scrollToBottom();
            }
        }

        // With the "unlock" extra, the server is asked whether the conversation has been unlocked,
        // and the message list is reloaded.
        if (getIntent().getExtras().containsKey("unlock")) {
            BuzzHTTPHelper.checkIfConversationUnlocked(ClientUtilities.getConversationUuid(friendId));
            messagesAdapter.refreshMessagesList();
        }

        // The receiver only reacts to heartbeat broadcasts, which drive updateTimeRemaining while
        // the timer runs.
        registerReceiver(msgReceiver, msgFilter);
        BuzzTimer.start();

        // Dismisses the notification posted under this conversation's database id.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancel(buzz_conversation.getId().intValue());

        if (edtMessage.getText().toString().equals("")) {
            btnSendMessage.setEnabled(false);
            btnSendMessage.setAlpha(0.5f);
            btnSendMessage.setImageResource(R.drawable.ic_chat_send_inactive);
        }
        // Setting the draft fires the TextWatcher, which sets the send button to match the
        // restored text.
        edtMessage.setText(buzz_conversation.getDraft());

        final int DIRECTION_DOWN = 0;
        // If the list cannot scroll any further, it jumps to the last item so the newest message
        // is in view.
        if (!messagesRecyclerView.canScrollVertically(DIRECTION_DOWN)) {
            messagesRecyclerView.scrollToPosition(messagesAdapter.getItemCount() - 1);
        }

        // Cleared only after the reload check above has used it.
        returnFromGallery = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);

        if (msgReceiver != null) {
            unregisterReceiver(msgReceiver);
        }

        // The extra is read again here, and the literal string "null" is turned into a real null.
        friendId = getIntent().getExtras().getString("friend_id");
        if (friendId.equals("null")) {
            friendId = null;
        }

        // A conversation flagged by flagForDelete is not saved again: saving it would store the
        // deleted row anew.
        if (buzz_conversation.getToDelete() != true) {
            buzz_conversation.setUnreadCount(0);
            buzz_conversation.setDraft(edtMessage.getText().toString());
        }
        // Closes the plus drawer so the screen comes back with the drawer shut.
        plusDrawer.showContent();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (buzz_conversation != null && buzz_conversation.getToDelete() != true) {
            buzz_conversation.setDraft(edtMessage.getText().toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Deletes the Buzz/Temp folder under external storage each time this activity is
        // destroyed.
        String buzzFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Buzz/Temp";

        File folder = new File(buzzFolderPath);
        ClientUtilities.recursiveDelete(folder);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.messages_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu has three states: expired, which offers unlock and delete; unlocked, which
        // offers only expire; and otherwise, which offers time remaining, unlock and expire.
        boolean result = false;
        if (buzz_conversation != null) {
            // Expired is checked first, so a conversation that is both expired and unlocked shows
            // the expired menu.
            if (buzz_conversation.getIsExpired()) {
                menu.findItem(R.id.action_time).setVisible(false).setEnabled(false);
                menu.findItem(R.id.action_unlock).setVisible(true).setEnabled(true).setTitle(getString(R.string.unlock_conversation_expired_title));
                menu.findItem(R.id.action_expire).setVisible(false).setEnabled(false);
                menu.findItem(R.id.action_delete).setVisible(true).setEnabled(true);
            }
            else if (buzz_conversation.getIsUnlocked()) {
                menu.findItem(R.id.action_time).setVisible(false).setEnabled(false);
                menu.findItem(R.id.action_unlock).setVisible(false).setEnabled(false);
                menu.findItem(R.id.action_expire).setVisible(true).setEnabled(true);
                menu.findItem(R.id.action_delete).setVisible(false).setEnabled(false);
            }
            else {
                // The time item's title is built from the time last pushed into the adapter by
                // updateTimeRemaining or updateConversationState.
                menu.findItem(R.id.action_time).setVisible(true).setEnabled(true).setTitle(ClientUtilities.getTimeRemainingString(messagesAdapter.timeRemainingInMillis));
                menu.findItem(R.id.action_unlock).setVisible(true).setEnabled(true).setTitle(getString(R.string.unlock_conversation_title));
                menu.findItem(R.id.action_expire).setVisible(true).setEnabled(true);
                menu.findItem(R.id.action_delete).setVisible(false).setEnabled(false);
            }
            result = super.onPrepareOptionsMenu(menu);
        }

        // Stays false when there is no conversation, which tells Android not to show the menu.
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Calls the base back handling directly, so unlike the back key it does not first
                // close an open emoji or sticker panel.
                super.onBackPressed();
                break;

            case R.id.action_time:
                // Each dialog is keyed by friendId, except the expire dialog, which takes the
                // conversation object itself.
                TimeRemainingDialogFragment timeRemainingDialogFragment = TimeRemainingDialogFragment.newInstance(friendId);
                timeRemainingDialogFragment.show(getFragmentManager(), "TimeRemainingDialogFragment");
                FlurryAgent.logEvent("Clicked_Messages_Time_Remaining");
                break;

            case R.id.action_unlock:
                UnlockConversationDialogFragment unlockConversationDialogFragment = UnlockConversationDialogFragment.newInstance(friendId);
                unlockConversationDialogFragment.show(getFragmentManager(), "UnlockConversationDialogFragment");
                break;

            case R.id.action_expire:
                ExpireConversationDialogFragment expireConversationDialogFragment = ExpireConversationDialogFragment.newInstance(buzz_conversation);
                expireConversationDialogFragment.show(getFragmentManager(), "ExpireConversationDialogFragment");
                break;

            case R.id.action_delete:
                DeleteConversationDialogFragment deleteConversationDialogFragment = DeleteConversationDialogFragment.newInstance(friendId);
                deleteConversationDialogFragment.show(getFragmentManager(), "DeleteConversationDialogFragment");
                break;

            default:
                // Items this screen does not own are passed to the base class, whose result is
                // returned.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("cameraImagePath", cameraImagePath);
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an open emoji or sticker panel; a second press leaves
        // the screen.
        if (isEmojiKeyboardVisible() || isStickerKeyboardVisible()) {
            hideAllKeyboards();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Marks that a result came back, so the onResume that follows does not reload the list
        // over the message added here.
        returnFromGallery = true;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Photos are scaled to at most 40 % of the screen height and 60 % of its width; a 1080 by
        // 1920 screen gives at most 648 by 768 pixels.
        int maxHeight = Math.round(metrics.heightPixels * 0.4f);

        int maxWidth = Math.round(metrics.widthPixels * 0.6f);

        // Request code 1 comes from onCameraClick and 2 from onGalleryClick; cancelled results do
        // nothing beyond setting the flag.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            /* Result from camera */
            Bitmap image = BitmapUtilities.decodeBitmapFromFile(ServerUtilities.trimFileName(cameraImagePath), maxWidth, maxHeight);
            // Each saved image gets a name from the current time in milliseconds, so later photos
            // get new files.
            String filename = "img-" + System.currentTimeMillis() + ".jpg";
            String path = BitmapUtilities.saveThreadImageForFriend(image, filename, friendId);

            // Image messages carry the saved file path as their content.
            Message msg = new Message(friendId, path, false, 1);
            addMessageToConversation(msg, false);
            sendMessageToServer(msg);
            FlurryAgent.logEvent("Event_Photo_Sent");
        }
        else if (requestCode == 2 && resultCode == RESULT_OK) {
            /* Result from gallery */
            Uri selectedImageUri = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor c = null;
            try {
                // Asks the content resolver for the DATA column, which may hold a local file path
                // for the picked image.
                c = this.getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
                int columnIndex = c.getColumnIndex(filePathColumn[0]);
                String picturePath = c.moveToFirst() && columnIndex >= 0 ? c.getString(columnIndex) : null;
                // A null DATA column, no such column or no row means the picker gave no local file
                // path, so the URI itself is used below.
                if (picturePath != null) {
                    // A path containing "http" is fetched by ImageLoader. The message is created,
                    // stored and sent only in the completion callback, so a failed load sends
                    // nothing.
                    if (picturePath.contains("http")) {
                        final ImageSize targetSize = new ImageSize(maxWidth, maxHeight);

                        ImageLoader.getInstance().loadImage(picturePath, targetSize, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                String filename = "img-" + System.currentTimeMillis() + ".jpg";
                                String path = BitmapUtilities.saveThreadImageForFriend(loadedImage, filename, friendId);
                                Message msg = new Message(friendId, path, false, 1);
                                addMessageToConversation(msg, false);
                                sendMessageToServer(msg);
                            }
                        });
                    }
                    else {
                        // A local file is decoded at once, scaled to the limits above, and copied
                        // into the friend's thread images.
                        Bitmap image = BitmapUtilities.decodeBitmapFromFile(picturePath, maxWidth, maxHeight);
                        String filename = "img-" + System.currentTimeMillis() + ".jpg";
                        String path = BitmapUtilities.saveThreadImageForFriend(image, filename, friendId);
                        Message msg = new Message(friendId, path, false, 1);
                        addMessageToConversation(msg, false);
                        sendMessageToServer(msg);
                    }
                }
                else {
                    // Without a DATA path, the URI's own path is checked for an embedded web
                    // address.
                    String path = selectedImageUri.getPath();

                    if (path.contains("http")) {
                        // The path is cut to start at the first "http", so a path of the form
                        // "/prefix/http…" loads from "http…" onward.
                        int index = path.indexOf("http");
                        String trimmedPath = selectedImageUri.getPath().substring(index, path.length());
                        final ImageSize targetSize = new ImageSize(maxWidth, maxHeight);

                        ImageLoader.getInstance().loadImage(trimmedPath, targetSize, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                String filename = "img-" + System.currentTimeMillis() + ".jpg";
                                String path = BitmapUtilities.saveThreadImageForFriend(loadedImage, filename, friendId);
                                Message msg = new Message(friendId, path, false, 1);
                                addMessageToConversation(msg, false);
                                sendMessageToServer(msg);
                            }
                        });
                    }
                    else {
                        // Any other URI is handed to ImageLoader whole, to be resolved by
                        // whichever scheme it uses.
                        final ImageSize targetSize = new ImageSize(maxWidth, maxHeight);

                        ImageLoader.getInstance().loadImage(selectedImageUri.toString(), targetSize, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                String filename = "img-" + System.currentTimeMillis() + ".jpg";
                                String path = BitmapUtilities.saveThreadImageForFriend(loadedImage, filename, friendId);
                                Message msg = new Message(friendId, path, false, 1);
                                addMessageToConversation(msg, false);
                                sendMessageToServer(msg);
                            }
                        });
                    }
                }

                // Logged before the asynchronous loads above finish, so it counts attempts as well
                // as completed sends.
                FlurryAgent.logEvent("Event_Photo_Sent");
            } catch (NullPointerException e) {
                Toast.makeText(Buzz.getAppContext(), "There was a problem selecting that photo. Try another?", Toast.LENGTH_SHORT).show();
            } finally {
                // The cursor is closed on every path, including after the toast.
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Builds the sticker drawer: a pager of sticker packs with one icon tab per pack, reopening on
     * the last pack the user chose.
     */
    public void initializeStickerDrawer() {
        final ViewPager pager = (ViewPager) findViewById(R.id.stickers_viewpager); // Sticker drawer
        pager.setAdapter(new PacksTabAdapter(this));

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.stickers_tab_layout); // Sticker pack tabs

        List<String> packs = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.sticker_packs)));
        // One tab is created for each entry in the sticker_packs array.
        for (int i=0; i<packs.size(); i++) {
            tabLayout.addTab(tabLayout.newTab());
        }

        tabLayout.setupWithViewPager(pager);

        /* set packs images icons to the tabs */
        TypedArray packIds = getResources().obtainTypedArray(R.array.sticker_packs_icons);
        // Icons come from sticker_packs_icons by tab index; a missing entry yields -1 from
        // getResourceId.
        for (int i=0; i<tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setIcon(packIds.getResourceId(i, -1));
        }

        // Restore the last selected sticker pack
        pager.setCurrentItem(ClientUtilities.getStickerPackIndex());

        // Selecting a tab moves the pager and stores the index, which the next
        // initializeStickerDrawer restores.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
                ClientUtilities.setStickerPackIndex(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        
    }

    /**
     * Hides the two other input surfaces before showing or toggling the chosen one, so only one of
     * them is on screen at a time.
     */
    public void showKeyboardType(int type) {
        switch (type) {
            case SOFT_KEYBOARD:
                hideEmojiKeyboard();
                hideStickerKeyboard();

                showSoftKeyboard();
                break;
            case EMOJI_KEYBOARD:
                hideSoftKeyboard();
                hideStickerKeyboard();

                toggleEmojiKeyboard();
                break;
            case STICKER_KEYBOARD:
                hideSoftKeyboard();
                hideEmojiKeyboard();

                toggleStickerKeyboard();
                break;
        }
    }

    public void hideAllKeyboards() {
        hideSoftKeyboard();
        hideEmojiKeyboard();
        hideStickerKeyboard();
    }

    /**
     * Treats the soft keyboard as open when the hidden part of the window is over a third of the
     * root height. With a 1920 px root and a 1100 px visible frame, 820 is more than 640, so it
     * returns true.
     */
    public boolean isSoftKeyboardVisible() {
        Rect rect = new Rect();
        View rootview = this.getWindow().getDecorView();
        rootview.getWindowVisibleDisplayFrame(rect);
        int screenHeight = rootview.getRootView().getHeight();
        int keyboardHeight = screenHeight - (rect.bottom - rect.top);
        return keyboardHeight > screenHeight / 3;
    }

    private boolean isEmojiKeyboardVisible() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.emojilayout);
        return ll.getVisibility() == View.VISIBLE;
    }

    private boolean isStickerKeyboardVisible() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.messages_sticker_layout);
        return ll.getVisibility() == View.VISIBLE;
    }

    /**
     * Focuses the message field first, because showSoftInput acts on the view given to it.
     */
    private void showSoftKeyboard() {
        EditText input = (EditText) findViewById(R.id.edtMessage);
        input.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Opens the emoji panel, or, when it is already showing, switches back to the soft keyboard.
     */
    private void toggleEmojiKeyboard() {
        final LinearLayout ll = (LinearLayout) findViewById(R.id.emojilayout);
        int duration;
        // This check runs right after hideSoftKeyboard has been requested. If the keyboard still
        // covers the screen, the panel slides in over 200 ms; otherwise it appears at once.
        if (isSoftKeyboardVisible()) {
            duration = 200;
        }
        else {
            duration = 0;
        }

        // Since showKeyboardType hides the emoji panel through an animation that sets GONE on
        // completion, this check sees the state before that animation ends.
        if (ll.getVisibility() == View.VISIBLE) {
            showKeyboardType(SOFT_KEYBOARD);
        }
        else {
            ImageView emojiIcon = (ImageView) findViewById(R.id.btnEmoji);
            // While the emoji panel is open, the emoji button shows a keyboard icon for switching
            // back.
            emojiIcon.setImageResource(R.drawable.ic_chat_keyboard);

            // The panel becomes VISIBLE only when the slide ends, so isEmojiKeyboardVisible
            // reports false during the animation.
            ll.animate().translationY(0).setDuration(duration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    ll.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Works like toggleEmojiKeyboard, except that a second press just hides the stickers without
     * bringing up the soft keyboard.
     */
    private void toggleStickerKeyboard() {
        final LinearLayout ll = (LinearLayout) findViewById(R.id.messages_sticker_layout);
        int duration;
        if (isSoftKeyboardVisible()) {
            duration = 200;
        }
        else {
            duration = 0;
        }

        if (ll.getVisibility() == View.VISIBLE) {
            hideStickerKeyboard();
        }
        else {
            ll.animate().translationY(0).setDuration(duration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    ll.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Does nothing when no view has focus, because the hide call needs a window token.
     */
    private void hideSoftKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Slides the emoji panel down and hides it, and resets the emoji button icon: the inactive
     * icon for an expired conversation, the normal one otherwise.
     */
    private void hideEmojiKeyboard() {
        final LinearLayout ll = (LinearLayout) findViewById(R.id.emojilayout);
        int duration = 0;

        ImageView emojiIcon = (ImageView) findViewById(R.id.btnEmoji);
        if (buzz_conversation.getIsExpired()) {
            emojiIcon.setImageResource(R.drawable.ic_chat_emoji_inactive);
        }
        else {
            emojiIcon.setImageResource(R.drawable.ic_chat_emoji);
        }

        // Moves the panel down by its own height with a zero duration, then sets it GONE when the
        // animation ends.
        ll.animate().translationY(ll.getHeight()).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ll.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Same zero-duration slide and GONE as hideEmojiKeyboard, without any icon change.
     */
    private void hideStickerKeyboard() {
        final LinearLayout ll = (LinearLayout) findViewById(R.id.messages_sticker_layout);
        int duration = 0;
        ll.animate().translationY(ll.getHeight()).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ll.setVisibility(View.GONE);
            }
        });
    }

    /**
     * When the drawer is closing while the sticker panel is open, the stickers are hidden first,
     * then the drawer toggles.
     */
    public void onPlusDrawerClick(View v) {
        if (plusDrawer.isMenuShowing() && isStickerKeyboardVisible()) {
            hideStickerKeyboard();
        }
        plusDrawer.toggle();
    }

    /**
     * Launches the camera only when some app can handle the capture intent. Keyboards are hidden
     * either way.
     */
    public void onCameraClick(View v) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            // The output always goes to temp.jpg on external storage, so each capture overwrites
            // the last one.
            File image = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
            cameraImagePath = Uri.fromFile(image).toString();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
            startActivityForResult(intent, 1);
        }
        hideAllKeyboards();
    }

    /**
     * Shows a chooser for any image picker; its result arrives in onActivityResult with request
     * code 2.
     */
    public void onGalleryClick(View v) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Send Photo"), 2);
        hideAllKeyboards();
    }

    public void onGifClick(View v) {
    }

    public void onStickersClick(View v) {
        showKeyboardType(STICKER_KEYBOARD);
    }

    public void onEmojiClick(View view) {
        showKeyboardType(EMOJI_KEYBOARD);
    }

    /**
     * Sends the typed text: it clears the field and the draft, stores and shows the message, then
     * sends it to the server.
     */
    public void onSendClick(View view) {
        // Send a message to the selected conversation
        String message = edtMessage.getText().toString();
        Message msg = new Message(friendId, message, false, 0, false);
        // Clearing the field fires the TextWatcher, which disables the send button again.
        edtMessage.setText("");
        buzz_conversation.setDraftEmpty();
        buzz_conversation.setUnreadCount(0);
        addMessageToConversation(msg, false);
        sendMessageToServer(msg);
        // Refreshes the last row, which is the message just added.
        messagesAdapter.notifyItemChanged(messagesAdapter.getItemCount() - 1);

        FlurryAgent.logEvent("Event_Text_Sent");
    }

    /**
     * Adds a timestamp to a conversation if it is empty or the last item is more than 10 minutes older than the message.
     */
    public void addTimestampToConversation(Message msg) {
        // A timestamp row always starts an empty conversation. The new row copies the message's
        // friend id and timestamp, with empty text.
        if (messagesAdapter.getItemCount() == 0) {
            Message timestamp = new Message(msg.getFriendId(), "", false, msg.getTimestamp(), 5, false);
            messagesAdapter.add(timestamp);
        }
        else if ((msg.getTimestamp() - messagesAdapter.getItem(messagesAdapter.getItemCount() - 1).getTimestamp()) > 600000L) {
            Message timestamp = new Message(msg.getFriendId(), "", false, msg.getTimestamp(), 5, false);
            messagesAdapter.add(timestamp);
        }
    }

    /**
     * Adds a message to the conversation UI and, unless it is display only, to the database.
     */
    public void addMessageToConversation(Message msg, boolean isDisplayOnly) {
        // Display-only messages, such as those from SendMessageBroadcastEvent, skip the database
        // insert but still update the last-message time and text below.
        if (!isDisplayOnly) {
            DbHelper.addMessageAndTimestamp(msg, buzz_conversation.getId(), false);
        }

        // This runs before the message is added, so it compares against the previous last item. On
        // an empty list it adds a timestamp row first, so there are always at least two items
        // afterwards, and the refresh of index count minus 2 never drops below zero.
        addTimestampToConversation(msg);
        messagesAdapter.add(msg);
        // The last-message time is the local clock at the moment of adding, not the message's own
        // timestamp.
        buzz_conversation.setLastMessageTime(System.currentTimeMillis());
        DbHelper.setLastMessageText(msg, buzz_conversation);

        // Refresh the preceding item in the UI
        messagesAdapter.notifyItemChanged(messagesAdapter.getItemCount() - 2);
        scrollToBottom();
    }

    private void scrollToBottom() {
        // Jumps without animation to the newest item.
        messagesRecyclerView.scrollToPosition(messagesAdapter.getItemCount() - 1);
    }

    public void sendMessageToServer(Message msg) {
        ServerUtilities.sendMessage(msg);
    }

    @Override
    public void onBackspace() {
        // One press of the delete key is sent and removes the character before the cursor.
        edtMessage.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    @Override
    public void onEmojiSelected(String res) {
        // res is read as a hexadecimal code point. For "1F600" the value is 128512, which is above
        // 0xFFFF, so Character.toChars returns a surrogate pair of two chars.
        String result = String.valueOf(Character.toChars(Integer.decode("0x" + res).intValue()));
        // The emoji is always appended at the end of the text, whatever the cursor position, and
        // setText fires the TextWatcher, which enables the send button.
        edtMessage.setText(edtMessage.getText().append(result).toString());
        // The cursor is moved to the end after setText, so typing continues after the emoji.
        edtMessage.setSelection(edtMessage.getText().length());
    }

    /**
     * Intents carrying a "msg" extra are ignored here. Among the rest, only those with "heartbeat"
     * refresh the time remaining.
     */
    private final BroadcastReceiver msgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (!extras.containsKey("msg")) {
                if (extras.containsKey("heartbeat")) {
                    updateTimeRemaining();
                }
            }
        }
    };

    /**
     * Runs the contextual action bar started by a long press on the message list, using the
     * messages_cab menu.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.messages_cab, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the action mode that nothing in the menu was changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            boolean handled = true;
            switch (menuItem.getItemId()) {
                case R.id.delete_message:
                    actionMode.finish();
                    break;

                case R.id.copy_message:
                    actionMode.finish();
                    break;

                default:
                    handled = false;
                    break;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Clearing the reference lets mOnLongClickListener start a fresh mode on the next long
            // press.
            mActionMode = null;
        }
    };

    /**
     * Sliding menu animation
     */
    @Override
    public void transformCanvas(Canvas canvas, float percentOpen) {
        // Rotates the drawer button in step with the drawer: fully open gives 135 degrees, and
        // half open gives 67.5 degrees.
        final float rotation = (135 * (percentOpen));
        btnDrawer.setRotation(rotation);
    }

    @Override
    public void onClosed() {
        // Puts the button back upright once the drawer has fully closed.
        btnDrawer.setRotation(0);
    }

    /**
     * Does background task to update running time remaining in conversation
     */
    private void updateTimeRemaining() {
        // Pushes the conversation's current time remaining into the adapter off the main thread.
        // Once that finishes, it rebuilds the menu, so the time title updates, and checks whether
        // the conversation became expired or unlocked.
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                messagesAdapter.updateTimeRemaining(buzz_conversation.getTimeRemainingInMillis());
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
            }

            @Override
            protected void onPostExecute(Void result) {
                invalidateOptionsMenu();
                updateConversationState();
            }
        }.execute();
    }

    /**
     * Sets the flag checked in onPause and onStop, which then stop writing the draft and unread
     * count back to this conversation.
     */
    public void flagForDelete() {
        buzz_conversation.setToDelete(true);
    }

    /**
     * Updates the UI for an expired or unlocked conversation
     */
    public void updateConversationState() {
        // Reloads the conversation from the database by friendId, replacing the held object, so
        // changes made elsewhere, such as by the dialogs, are seen.
        buzz_conversation = DbHelper.getConversation(friendId);
        // The menu offers other actions once the conversation is expired or unlocked.
        invalidateOptionsMenu();

        if (buzz_conversation != null) {

            // When expired, every input is disabled and greyed out. When unlocked, the normal look
            // is restored. A conversation in neither state keeps its current look and its timer.
            if (buzz_conversation.getIsExpired()) {
                new AsyncTask<String, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        // The status bar colour can only be set on Lollipop and later, so older
                        // versions keep their default.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Window window = getWindow();
                            window.setStatusBarColor(getResources().getColor(R.color.disabled_status_bar_color));
                        }

                        toolbar.setBackgroundResource(R.color.disabled_bubble_color);
                        messagesRecyclerView.setBackgroundResource(R.drawable.disabled_messages_background);

                        // The drawer is closed and then locked, and the panels are hidden, so no
                        // input surface stays open on an expired conversation.
                        if (plusDrawer.isMenuShowing()) {
                            plusDrawer.toggle(true);
                        }
                        plusDrawer.setSlidingEnabled(false);
                        hideAllKeyboards();

                        plusBar.setVisibility(View.INVISIBLE);
                        inputBar.setBackgroundColor(getResources().getColor(R.color.message_bar_disabled_color));
                        messageBar.setBackgroundColor(getResources().getColor(R.color.message_bar_disabled_color));
                        messageBar.setBackgroundResource(R.drawable.disabled_bar_background);

                        edtMessage.setHint(getResources().getString(R.string.message_disabled));
                        // Clears any text or restored draft, because sending is not allowed once
                        // expired.
                        edtMessage.setText("");
                        btnDrawer.setEnabled(false);
                        edtMessage.setEnabled(false);
                        edtMessage.setCursorVisible(false);
                        btnEmoji.setEnabled(false);
                        btnSendMessage.setEnabled(false);
                        btnDrawer.setAlpha(0.3f);
                        edtMessage.setAlpha(0.4f);
                        btnEmoji.setAlpha(0.3f);
                        btnSendMessage.setAlpha(0.3f);
                        btnDrawer.setImageResource(R.drawable.ic_chat_plus_inactive);
                        edtMessage.setTextColor(getResources().getColor(R.color.expired_text_color));
                        btnEmoji.setImageResource(R.drawable.ic_chat_emoji_inactive);
                        btnSendMessage.setImageResource(R.drawable.ic_chat_send_inactive);
                    }

                    @Override
                    protected Void doInBackground(String... params) {
                        messagesAdapter.updateTimeRemaining(buzz_conversation.getTimeRemainingInMillis());
                        return null;
                    }

                    @Override
                    protected void onProgressUpdate(Void... values) {

                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // After the adapter has the final time, all rows are redrawn, and the
                        // timer is stopped because the conversation no longer counts down.
                        messagesAdapter.notifyDataSetChanged();
                        BuzzTimer.stop();
                    }
                }.execute();
            }
            else if (buzz_conversation.getIsUnlocked()) {
                new AsyncTask<String, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Window window = getWindow();
                            window.setStatusBarColor(getResources().getColor(R.color.darkhoney));
                        }

                        toolbar.setBackgroundResource(R.color.lighthoney);
                        messagesRecyclerView.setBackgroundResource(R.drawable.messages_background);
                        plusDrawer.setSlidingEnabled(true);

                        plusBar.setVisibility(View.VISIBLE);
                        inputBar.setBackgroundColor(getResources().getColor(R.color.plus_drawer_bg_color));
                        messageBar.setBackgroundColor(getResources().getColor(R.color.plus_drawer_bg_color));
                        btnDrawer.setImageResource(R.drawable.ic_chat_plus);
                        btnEmoji.setImageResource(R.drawable.ic_chat_emoji);
                        edtMessage.setTextColor(getResources().getColor(R.color.normal_text_color));

                        btnDrawer.setEnabled(true);
                        edtMessage.setEnabled(true);
                        edtMessage.setCursorVisible(true);
                        btnEmoji.setEnabled(true);
                        edtMessage.setHint(getResources().getString(R.string.message_hint));
                        // The send button follows the text already in the field, using the same
                        // rule as the TextWatcher.
                        if (edtMessage.getText().toString().equals("")) {
                            btnSendMessage.setAlpha(0.5f);
                            btnSendMessage.setEnabled(false);
                            btnSendMessage.setImageResource(R.drawable.ic_chat_send_inactive);
                        }
                        else {
                            btnSendMessage.setAlpha(1.0f);
                            btnSendMessage.setEnabled(true);
                            btnSendMessage.setImageResource(R.drawable.ic_chat_send_active);
                        }
                        btnDrawer.setAlpha(1.0f);
                        edtMessage.setTextColor(getResources().getColor(R.color.normal_text_color));
                        edtMessage.setAlpha(1.0f);
                        btnEmoji.setAlpha(1.0f);
                    }

                    @Override
                    protected Void doInBackground(String... params) {
                        messagesAdapter.updateTimeRemaining(buzz_conversation.getTimeRemainingInMillis());
                        return null;
                    }

                    @Override
                    protected void onProgressUpdate(Void... values) {

                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        messagesAdapter.notifyDataSetChanged();
                        // An unlocked conversation stops the timer, like an expired one.
                        BuzzTimer.stop();
                    }
                }.execute();
            }
        }
    }

    /**
     * In this EventBus style, onEvent is delivered on the thread that posted the event; it redraws
     * all rows after a picture finishes.
     */
    @SuppressWarnings("unused")
    public void onEvent(PictureCompleteEvent event) {
        messagesAdapter.notifyDataSetChanged();
    }

    @SuppressWarnings("unused")
    public void onEvent(UnlockEvent event) {
        // Reloads the conversation, refreshes the list and restyles the screen for the unlocked
        // state.
        buzz_conversation = DbHelper.getConversation(friendId);

        messagesAdapter.refreshMessagesList();
        updateConversationState();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(SendMessageBroadcastEvent event) {
        // Delivered on the main thread, since it changes views. A message for this conversation is
        // shown without a database insert and its conversation is marked read; a message for any
        // other friend becomes a notification.
        Message msg = event.msg;
        if (msg.getFriendId().equals(friendId)) {
            addMessageToConversation(msg, true);
            DbHelper.setAllToReadForId(msg.getFriendId());
        }
        else {
            new BuzzNotifications().sendNotification(msg);
        }
    }
}
