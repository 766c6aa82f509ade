/*
 * Checks the launcher's branch on the stored user_registered flag. When it is unset
 * ConversationsActivity finishes and starts RegistrationActivity, whose landing screen shows Get
 * started; when it is set the activity stays and shows ConversationsFragment.
 */
package com.quaroren.buzz.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quaroren.buzz.BuzzTestCase;
import com.quaroren.buzz.R;
import com.quaroren.buzz.fragments.ConversationsFragment;
import com.quaroren.buzz.utilities.ClientUtilities;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The launcher opens registration on a fresh install, the list for a registered user. */
public class StartTest extends BuzzTestCase {

    @Test
    public void freshInstallOpensRegistrationLanding() {
        ActivityController<ConversationsActivity> launcher = Robolectric.buildActivity(ConversationsActivity.class).setup();
        assertTrue(launcher.get().isFinishing());
        // The next started intent names the screen the launcher handed off to.
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());

        // Built from the launcher's own intent so registration opens exactly as the app would
        // start it.
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
        assertNotNull(registration.findViewById(R.id.registration_landing_get_started));
    }

    @Test
    public void registeredUserOpensConversationsList() {
        // Setting the flag before building is what keeps the launcher on the list.
        ClientUtilities.setPreferenceBoolean("user_registered", true);
        ConversationsActivity activity = Robolectric.buildActivity(ConversationsActivity.class).setup().get();
        ConversationsFragment list = (ConversationsFragment) activity.getFragmentManager().findFragmentByTag("ConversationsFragment");
        assertNotNull(list.getView().findViewById(R.id.conversations_list));
        // No conversations are stored in a fresh test, so the list adapter has zero rows.
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
