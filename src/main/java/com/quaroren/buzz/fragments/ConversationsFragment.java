/*
 * Shows the conversations in a vertical RecyclerView backed by a ConversationsAdapter made in
 * onCreateView. The fragment listens on the default EventBus only between onResume and onPause.
 * Each resume reloads the list, so messages that arrived while it was paused still appear.
 * Sent-message and conversation-update events reload the data, while a finished picture only
 * rebinds the existing rows.
 */
package com.quaroren.buzz.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaroren.buzz.R;
import com.quaroren.buzz.activities.ConversationsAdapter;
import com.quaroren.buzz.model.events.PictureCompleteEvent;
import com.quaroren.buzz.model.events.SendMessageBroadcastEvent;
import com.quaroren.buzz.model.events.UpdateConversationListEvent;

import de.greenrobot.event.EventBus;

/**
 * The list of conversations. It reloads when it shows and when a message is sent or received,
 * and rebinds when a friend's photo arrives.
 */
public class ConversationsFragment extends Fragment {

    private ConversationsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_conversations, container, false);

        RecyclerView list = (RecyclerView) rootView.findViewById(R.id.conversations_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ConversationsAdapter(getActivity());
        list.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so no event reaches a paused fragment. EventBus
        // throws if the same subscriber is registered twice without unregistering.
        EventBus.getDefault().register(this);
        adapter.repopulateList();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Null until onCreateView has run.
     */
    public ConversationsAdapter getAdapter() {
        return adapter;
    }

    /**
     * EventBus finds handlers by the onEventMainThread name and calls them on the main thread,
     * which the adapter needs in order to touch its views.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(UpdateConversationListEvent event) {
        adapter.repopulateList();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(SendMessageBroadcastEvent event) {
        adapter.repopulateList();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(PictureCompleteEvent event) {
        // A friend's photo was downloaded: the avatars are bound again.
        adapter.notifyDataSetChanged();
    }
}
