/*
 * Asks the user to confirm deleting the conversation with one friend. On yes, it removes the
 * conversation from the database, the local friend folder and whichever screen opened the dialog.
 * newInstance stores only the friend id in the arguments, and onCreateView reads the conversation
 * back through DbHelper, so the fragment can be rebuilt from its arguments alone. The yes handler
 * branches on the host activity: from MessagesActivity it flags and finishes that activity, and
 * otherwise it drops the row from the adapter of the fragment tagged "ConversationsFragment". Both
 * buttons dismiss the dialog before doing anything else.
 */
package com.quaroren.buzz.fragments;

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
import com.quaroren.buzz.utilities.ClientUtilities;

public class DeleteConversationDialogFragment extends DialogFragment {

    private static final String TAG = "DeleteConversationDialogFragment";
    /**
     * Bundle key for the friend id; newInstance writes it and onCreateView reads it back under the
     * same key.
     */
    private static final String ID = "friendID";

    TextView message;
    Button yes;
    Button no;

    public static final DeleteConversationDialogFragment newInstance(String friendID) {
        DeleteConversationDialogFragment frag = new DeleteConversationDialogFragment();
        Bundle args = new Bundle();
        args.putString(ID, friendID);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set before the dialog is built, which happens after onCreate, so the
        // CustomDialog theme reaches the dialog window.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView =
                getActivity().getLayoutInflater().inflate(R.layout.fragment_delete_conversation, container, false);

        final String friendID = getArguments().getString(ID);
        final SugarDb.BuzzConversation bc = DbHelper.getConversation(friendID);
        final String name = bc.getUsername();

        String text = String.format(getResources().getString(R.string.delete_conversation_message), name);
        SpannableStringBuilder attributedText = new SpannableStringBuilder(text);
        // Bolds the first place the name appears in the formatted text. For a template "Delete
        // conversation with %s?" and the name "Sam", the text is "Delete conversation with Sam?",
        // so the span runs from 25 to 28.
        int startingIndex = text.indexOf(name);
        int endingIndex = startingIndex + name.length();
        attributedText.setSpan(new StyleSpan(Typeface.BOLD), startingIndex, endingIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        message = (TextView) rootView.findViewById(R.id.delete_conversation_message);
        message.setText(attributedText);

        yes = (Button) rootView.findViewById(R.id.btnYesDialog);
        yes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getDialog().dismiss();

                // If we are calling from MessagesActivity
                if(getActivity() instanceof MessagesActivity) {
                    // flagForDelete is called before finish(), so the activity is marked while it
                    // is still open. The folder is removed by the id held in the loaded
                    // conversation.
                    DbHelper.deleteConversation(bc);
                    ((MessagesActivity) getActivity()).flagForDelete();
                    ClientUtilities.deleteFriendFolder(bc.getFriendId());
                    getActivity().finish();
                    FlurryAgent.logEvent("Delete_Conversation_From_Messages");
                }
                // Otherwise remove the row from ConversationsFragment
                else {
                    ConversationsFragment frag = (ConversationsFragment) getActivity()
                            .getFragmentManager()
                            .findFragmentByTag("ConversationsFragment");
                    if (frag != null) {
                        // The row is removed by the friend id from the arguments. If no fragment
                        // carries the tag, only the database row and the folder are removed.
                        frag.getAdapter().removeItem(friendID);
                    }
                    DbHelper.deleteConversation(bc);
                    ClientUtilities.deleteFriendFolder(bc.getFriendId());
                    FlurryAgent.logEvent("Delete_Conversation_From_Conversations");
                }
            }
        });

        no = (Button) rootView.findViewById(R.id.btnNoDialog);
        no.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        Drawable d = getResources().getDrawable(R.drawable.st_dialog);
        d.setAlpha(244);
        // An alpha of 244 out of 255 leaves the dialog background slightly see-through.
        getDialog().getWindow().setBackgroundDrawable(d);

        // requestFeature works only before the window gets its content. DialogFragment sets the
        // content view after onCreateView returns, so this call is still in time.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getDialog().getWindow().setGravity(Gravity.CENTER);

        return rootView;
    }

}
