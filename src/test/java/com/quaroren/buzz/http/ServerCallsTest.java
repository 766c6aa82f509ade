/*
 * Calls the app's server-facing methods in ServerUtilities, BuzzHTTPHelper, BuzzHTTPClient and
 * ClientUtilities with no screen open, then waits for their effects: toasts, stored preferences,
 * started activities, local database rows or EventBus events. setUp registers this device as Ann
 * and subscribes the test to the default bus; each onEvent appends to events, and lastEvent waits
 * until the newest entry has the wanted type and removes it, so each call's event is consumed
 * once. post sends raw requests to set up or cross-check server state apart from the app, and
 * switching the stored Buzz id makes the app act as another user.
 */
package com.quaroren.buzz.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.quaroren.buzz.BuzzTestCase;
import com.quaroren.buzz.activities.MessagesActivity;
import com.quaroren.buzz.model.events.ResetRandomSwitchEvent;
import com.quaroren.buzz.model.events.SetVanityEvent;
import com.quaroren.buzz.model.events.VanityCodeAvailableEvent;
import com.quaroren.buzz.model.sugar_database.DbHelper;
import com.quaroren.buzz.model.sugar_database.SugarDb;
import com.quaroren.buzz.utilities.ClientUtilities;
import com.quaroren.buzz.utilities.ServerUtilities;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The public calls that reach the server with no screen of their own. */
public class ServerCallsTest extends BuzzTestCase {

    /**
     * Filled on whatever thread EventBus posts on; lastEvent only looks at and removes the newest
     * entry.
     */
    private final List<Object> events = new ArrayList<>();
    private String me;

    @Before
    public void setUp() {
        me = registerSelf("Ann");
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(VanityCodeAvailableEvent event) {
        events.add(event);
    }

    public void onEvent(SetVanityEvent event) {
        events.add(event);
    }

    public void onEvent(ResetRandomSwitchEvent event) {
        events.add(event);
    }

    private <T> T lastEvent(Class<T> type) {
        // Only the newest entry counts, so an earlier event of another type left in the list never
        // satisfies the wait.
        waitFor(() -> !events.isEmpty() && type.isInstance(events.get(events.size() - 1)));
        return type.cast(events.remove(events.size() - 1));
    }

    @Test
    public void randomChatOpensPartnerConversationOrSaysNoOne() throws Exception {
        // Nobody has opted into random chat yet, so the request ends in the no-one-available
        // toast.
        ServerUtilities.sendRandom();
        waitFor(() -> "There's no one available to chat with right now. Try again later!".equals(ShadowToast.getTextOfLatestToast()));

        String partner = registerOther("Bob")[0];
        // Opting the partner in on the server makes them the candidate for the next random
        // request.
        post("state/setrandompreference", "uuid", partner, "value", "true");
        ServerUtilities.sendRandom();
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> DbHelper.getConversation(partner) != null);
        Intent opened;
        // Other activities may have been started before; starts are drained until the messages
        // screen appears.
        do {
            opened = shadowOf(app).getNextStartedActivity();
        } while (!opened.getComponent().getClassName().equals(MessagesActivity.class.getName()));
        assertEquals(partner, opened.getStringExtra("friend_id"));
        assertEquals("Bob", DbHelper.getConversation(partner).getUsername());
    }

    @Test
    public void randomPreferenceIsStoredAndRevertedOnFailure() throws Exception {
        // The server holds true, and the check copies that into the local random-chat state.
        post("state/setrandompreference", "uuid", me, "value", "true");
        BuzzHTTPHelper.checkRandomPreference();
        waitFor(ClientUtilities::getRandomChatState);

        BuzzHTTPHelper.setRandomPreference(false);
        waitFor(() -> !ClientUtilities.getRandomChatState());
        // The switch to false is confirmed on the server's side, not only locally.
        assertTrue(post("state/checkpreference", "uuid", me, "preference", "random_enabled").contains("false"));

        // An id the server does not know makes the call fail; the app then posts
        // ResetRandomSwitchEvent and restores the local state to true, its value before the call.
        ClientUtilities.setBuzzId("unknown");
        BuzzHTTPHelper.setRandomPreference(false);
        assertNotNull(lastEvent(ResetRandomSwitchEvent.class));
        assertTrue(ClientUtilities.getRandomChatState());
    }

    @Test
    public void vanityCodeCheckSetGetRevokeAndPurchase() throws Exception {
        BuzzHTTPHelper.checkVanityCode("HONEY");
        // HONEY is free at this point, so the check reports it available.
        assertTrue(lastEvent(VanityCodeAvailableEvent.class).available);

        BuzzHTTPHelper.setVanityCode("HONEY");
        lastEvent(SetVanityEvent.class);
        assertEquals("HONEY", ClientUtilities.getVanityCode());
        // Setting a vanity code also stores a receipt expiration that must lie in the future.
        assertTrue(ClientUtilities.getPreferenceLong("receipt_expiration") > System.currentTimeMillis());

        // Clearing the local value proves getVanityCode restores it from the server.
        ClientUtilities.setVanityCode("");
        BuzzHTTPHelper.getVanityCode();
        lastEvent(SetVanityEvent.class);
        assertEquals("HONEY", ClientUtilities.getVanityCode());

        String other = registerOther("Bob")[0];
        // The server reports HONEY as taken when asked for another user, and the app says the same
        // once it acts as that user.
        assertTrue(post("code/checkvanity", "uuid", other, "vanity_code", "HONEY").contains("false"));
        ClientUtilities.setBuzzId(other);
        BuzzHTTPHelper.checkVanityCode("HONEY");
        assertFalse(lastEvent(VanityCodeAvailableEvent.class).available);

        ClientUtilities.setBuzzId(me);
        BuzzHTTPHelper.revokeVanityCode("HONEY");
        // After revoking, the code becomes free again for the other user, and fetching clears the
        // local copy.
        waitFor(() -> post("code/checkvanity", "uuid", other, "vanity_code", "HONEY").contains("true"));
        BuzzHTTPHelper.getVanityCode();
        waitFor(() -> ClientUtilities.getVanityCode().isEmpty());

        // Runs as this device's id again; the purchase shows up as the code being taken for the
        // other user and then as the local vanity code.
        new BuzzHTTPClient().purchaseVanityCode("BEEHIVE");
        waitFor(() -> post("code/checkvanity", "uuid", other, "vanity_code", "BEEHIVE").contains("false"));
        BuzzHTTPHelper.getVanityCode();
        waitFor(() -> ClientUtilities.getVanityCode().equals("BEEHIVE"));
    }

    @Test
    public void newCodeDiffersFromTheOldOne() {
        String old = ClientUtilities.getCode();
        BuzzHTTPHelper.getNewCode();
        waitFor(() -> !ClientUtilities.getCode().equals(old));
        // Beyond differing from the old code, the new one must be six characters long.
        assertEquals(6, ClientUtilities.getCode().length());
    }

    @Test
    public void unlockedConversationsAreCheckedWithTheServer() throws Exception {
        String friend = registerOther("Bob")[0];
        String waiting = registerOther("Cy")[0];
        SugarDb.BuzzConversation both = DbHelper.addFriend("Bob", friend);
        SugarDb.BuzzConversation half = DbHelper.addFriend("Cy", waiting);
        // Each local conversation records this device's vote once; the posts then register that
        // vote on the server for both.
        both.incrementUnlockCount();
        half.incrementUnlockCount();
        for (String id : new String[]{friend, waiting}) {
            post("unlock/conversation", "conversation_id", ClientUtilities.getConversationUuid(id), "unlock_bit", "true", "regid", me);
        }
        // Only Bob votes back, so just his conversation has both votes.
        post("unlock/conversation", "conversation_id", ClientUtilities.getConversationUuid(friend), "unlock_bit", "true", "regid", friend);

        ClientUtilities.checkUnlockedConversations();
        waitFor(() -> DbHelper.getConversation(friend).getIsUnlocked());
        // A fully unlocked conversation stores -1 as its time remaining, while the half-voted one
        // keeps its one vote and a non-zero timer.
        assertEquals(-1, DbHelper.getConversation(friend).getTimeRemainingInMillis());
        assertEquals(1, (int) DbHelper.getConversation(waiting).getIsUnlockedValue());
        assertNotEquals(0, DbHelper.getConversation(waiting).getTimeRemainingInMillis());
    }
}
