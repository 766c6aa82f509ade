/*
 * Asks the user to confirm ending the conversation with one friend. On yes, it marks the
 * conversation expired in the database and refreshes both the conversation list and the open
 * messages screen. newInstance keeps only the friend id, and onCreateView reloads the conversation
 * into sbc, which the yes handler then uses. The yes path requires the host to be
 * MessagesActivity, since it casts getActivity() to that type. The list row is updated only if a
 * fragment tagged "ConversationsFragment" is found.
 */
package com.quaroren.buzz.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.quaroren.buzz.R;
import com.quaroren.buzz.activities.MessagesActivity;
import com.quaroren.buzz.model.sugar_database.DbHelper;
import com.quaroren.buzz.model.sugar_database.SugarDb;

public class ExpireConversationDialogFragment extends DialogFragment {

    private static final String TAG = "ExpireConversationDialogFragment";
    private static final String ID = "friendID";
    TextView message;
    Button yes;
    Button no;

    /**
     * Each dialog holds its own conversation, which onCreateView loads from the friend id in the
     * arguments, so it survives the fragment's recreation.
     */
    private SugarDb.BuzzConversation sbc = null;

    public static final ExpireConversationDialogFragment newInstance(SugarDb.BuzzConversation bc) {
        ExpireConversationDialogFragment frag = new ExpireConversationDialogFragment();
        Bundle args = new Bundle();
        // Only the id goes into the arguments, not the conversation object that was passed in.
        args.putString(ID, bc.getFriendId());
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView =
                getActivity().getLayoutInflater().inflate(R.layout.fragment_expire_conversation, container, false);

        sbc = DbHelper.getConversation(getArguments().getString(ID));
        final String name = sbc.getUsername();

        String text = String.format(getResources().getString(R.string.expire_conversation_message), name);
        SpannableStringBuilder attributedText = new SpannableStringBuilder(text);
        // The span starts at the first match of the name and covers name.length() characters. With
        // the name "Ana" found at index 10, it covers 10 to 13.
        int startingIndex = text.indexOf(name);
        int endingIndex = startingIndex + name.length();
        attributedText.setSpan(new StyleSpan(Typeface.BOLD), startingIndex, endingIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        message = (TextView) rootView.findViewById(R.id.expire_conversation_message);
        message.setText(attributedText);

        yes = (Button) rootView.findViewById(R.id.btnYesDialog);
        yes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                // The conversation is expired in the database first; the list row and the messages
                // screen are refreshed only after that change.
                DbHelper.expireConversation(sbc);
                // Get the ConversationsFragment, then adapter and update row
                ConversationsFragment frag = (ConversationsFragment) getFragmentManager()
                        .findFragmentByTag("ConversationsFragment");
                if (frag != null) {
                    // The row is updated in place by friend id rather than removed, unlike in the
                    // delete dialog.
                    frag.getAdapter().updateItem(sbc.getFriendId());
                }
                ((MessagesActivity) getActivity()).updateConversationState();
                FlurryAgent.logEvent("End_Conversation_From_Messages");
            }
        });

        no = (Button) rootView.findViewById(R.id.btnNoDialog);
        no.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No only closes the dialog and leaves the conversation as it is.
                getDialog().dismiss();
            }
        });

        Drawable d = getResources().getDrawable(R.drawable.st_dialog);
        d.setAlpha(244);
        // An alpha of 244 out of 255 gives the same slightly see-through background that the other
        // dialogs use.
        getDialog().getWindow().setBackgroundDrawable(d);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getDialog().getWindow().setGravity(Gravity.CENTER);

        return rootView;
    }

}
