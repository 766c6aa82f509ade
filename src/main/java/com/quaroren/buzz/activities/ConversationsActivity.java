package com.quaroren.buzz.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.quaroren.buzz.R;
import com.quaroren.buzz.fragments.ConversationsFragment;
import com.quaroren.buzz.fragments.ShowCodeDialogFragment;
import com.quaroren.buzz.http.BuzzHTTPHelper;
import com.quaroren.buzz.utilities.ClientUtilities;

/**
 * The launcher. An unregistered user is handed over to registration; a registered one sees the
 * conversations list and can show and share their code.
 */
public class ConversationsActivity extends AppCompatActivity {
    public static final String TAG = "ConversationsActivity";
    public static final int SHARE_CODE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asked first, so that a fresh install is known to the server before it registers.
        BuzzHTTPHelper.getCode();

        if (!ClientUtilities.getPreferenceBoolean("user_registered")) {
            startActivity(new Intent(this, RegistrationActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_conversations);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.conversations_frame, new ConversationsFragment(), "ConversationsFragment")
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.conversations_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_show_code) {
            ShowCodeDialogFragment.newInstance().show(getFragmentManager(), "ShowCodeDialogFragment");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the part of the app that goes with the given number; 1 shares the user's code.
     */
    public void openFragment(int which) {
        switch (which) {
            case SHARE_CODE:
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, "Chat with me on Buzz! My code is " + ClientUtilities.getCode());
                startActivity(Intent.createChooser(share, "Share your code"));
                break;
        }
    }
}
