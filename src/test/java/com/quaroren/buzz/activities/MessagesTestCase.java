package com.quaroren.buzz.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.quaroren.buzz.BuzzTestCase;
import com.quaroren.buzz.R;
import com.quaroren.buzz.model.BuzzTimer;
import com.quaroren.buzz.model.sugar_database.DbHelper;
import com.quaroren.buzz.model.sugar_database.SugarDb;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens the messages screen for a stored conversation with a friend registered on the server. */
public abstract class MessagesTestCase extends BuzzTestCase {

    protected String selfId, friendId;
    protected ActivityController<MessagesActivity> controller;
    protected MessagesActivity activity;

    @Before
    public void storeConversation() {
        selfId = registerSelf("Ann");
        friendId = registerOther("Bob")[0];
        DbHelper.addFriend("Bob", friendId);
    }

    @After
    public void stopHeartbeat() {
        BuzzTimer.stop();
    }

    /** Starts the screen as the app does (extra friend_id) and shows it. */
    protected MessagesActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class).putExtra("friend_id", friendId);
        controller = Robolectric.buildActivity(MessagesActivity.class, intent).setup().visible();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    protected SugarDb.BuzzConversation conversation() {
        return DbHelper.getConversation(friendId);
    }

    protected List<SugarDb.BuzzMessage> stored() {
        return DbHelper.getMessagesForFriend(conversation());
    }

    protected RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.list);
    }

    /** Measures and lays out the whole screen, as a frame would. */
    protected void layOut() {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 2400);
    }

    /** Lays the screen out and returns the list row at the adapter position. */
    protected View row(int position) {
        layOut();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    protected int rowCount() {
        return list().getAdapter().getItemCount();
    }

    /** An item of the plus drawer: 0 camera, 1 gallery, 2 GIF, 3 stickers. */
    protected View plusItem(int index) {
        return ((ViewGroup) activity.findViewById(R.id.plus_drawer)).getChildAt(index);
    }

    /** The pushes the server sent the friend for the given endpoint type and text. */
    protected boolean friendReceived(String type, String message) {
        for (Map<String, String> push : server.pushesFor(friendId)) {
            if (type.equals(push.get("type")) && (message == null || message.equals(push.get("message")))) {
                return true;
            }
        }
        return false;
    }
}
