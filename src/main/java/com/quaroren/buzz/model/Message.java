/*
 * A serializable value for one chat message. It holds the friend, the text, which side it shows
 * on, when it was made, its type, whether it is unread and, optionally, a username and a
 * conversation expiry. The shorter constructors chain into the full one and stamp the current
 * time. The four-argument one also sets unread to false.
 */
package com.quaroren.buzz.model;

import java.io.Serializable;

/**
 * One chat message as it travels between the screens, the push handler and the database. Type 0
 * is text, 1 a photo, 2 a network image, 3 a GIF, 4 a sticker and 5 a date banner.
 */
public class Message implements Serializable {

    /**
     * Public, and also exposed through getFriendId; both read the same field.
     */
    public String friend_id;
    private String text;
    private boolean left;
    private long timestamp;
    private int type;
    private boolean unread;
    private String username;
    /**
     * Stays -1 unless setConvo_expiration is called.
     */
    private long convo_expiration = -1;

    public Message(String friendId, String text, boolean left, long timestamp, int type, boolean unread) {
        this.friend_id = friendId;
        this.text = text;
        this.left = left;
        this.timestamp = timestamp;
        this.type = type;
        this.unread = unread;
    }

    /**
     * The only constructor that sets username; the others leave it null.
     */
    public Message(String friendId, String text, boolean left, int type, boolean unread, String username) {
        this(friendId, text, left, System.currentTimeMillis(), type, unread);
        this.username = username;
    }

    public Message(String friendId, String text, boolean left, int type, boolean unread) {
        this(friendId, text, left, System.currentTimeMillis(), type, unread);
    }

    /**
     * Same as the five-argument form with unread false.
     */
    public Message(String friendId, String text, boolean left, int type) {
        this(friendId, text, left, type, false);
    }

    public String getFriendId() {
        return friend_id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean getLeft() {
        return left;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public boolean getUnread() {
        return unread;
    }

    public String getUsername() {
        return username;
    }

    public long getConvo_expiration() {
        return convo_expiration;
    }

    public void setConvo_expiration(long convo_expiration) {
        this.convo_expiration = convo_expiration;
    }
}
