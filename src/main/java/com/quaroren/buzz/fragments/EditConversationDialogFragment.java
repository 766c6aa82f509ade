/*
 * Shows a small menu titled with a friend's name, whose only action opens the delete confirmation
 * for that friend. The friend id and the name travel in the arguments. The name fills the title,
 * and the id is handed on to DeleteConversationDialogFragment.newInstance when delete is tapped.
 */
package com.quaroren.buzz.fragments;

import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.quaroren.buzz.R;

public class EditConversationDialogFragment extends DialogFragment implements View.OnClickListener {

    private static final String ID = "friendID";
    private static final String NAME = "name";
    private static final String TAG = "EditConversationDialogFragment";

    TextView title;
    TextView delete;

    public static final EditConversationDialogFragment newInstance(String friendID, String name) {
        EditConversationDialogFragment frag = new EditConversationDialogFragment();
        Bundle args = new Bundle();
        args.putString(ID, friendID);
        args.putString(NAME, name);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView =
                getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_conversation, container, false);

        title = (TextView) rootView.findViewById(R.id.edit_conversation_dialog_title);
        delete = (TextView) rootView.findViewById(R.id.delete);

        // Set title
        title.setText(getArguments().getString(NAME));

        // The fragment itself is the listener, so onClick tells the views apart by their id.
        delete.setOnClickListener(this);

        Drawable d = getResources().getDrawable(R.drawable.st_dialog);
        d.setAlpha(244);
        getDialog().getWindow().setBackgroundDrawable(d);

        // This runs before the content is set, which DialogFragment does only after onCreateView
        // returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getDialog().getWindow().setGravity(Gravity.CENTER);

        return rootView;
    }

    /**
     * Switch depending on what button the user clicked on
     */
    @Override
    public void onClick(View v) {
        // Only the delete view is registered, so any other id falls through with no effect.
        switch (v.getId()) {
        case R.id.delete:
            DeleteConversationDialogFragment deleteDialog = DeleteConversationDialogFragment.newInstance(getArguments()
                    .getString(ID));
            deleteDialog.show(getFragmentManager(), "DeleteConversationDialogFragment");
            // The delete dialog is shown through the same FragmentManager before this one is
            // dismissed, so the confirmation takes over with no gap between the two.
            this.dismiss();
            break;
        }

    }

}
