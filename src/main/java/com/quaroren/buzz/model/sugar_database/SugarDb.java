/*
 * Sugar ORM records for chat conversations and their messages, where each message row points back
 * to its conversation and BuzzConversation.getMessages queries by that link. A conversation
 * carries a deadline three days after creation. getTimeRemainingInMillis and getIsExpired turn
 * that deadline, the stored expired flag and an unlock counter into a remaining time, persisting
 * the flag as it changes. Some setters call save() at once, while others change only the in-memory
 * object until a later save. Conversations sort newest-first by last message time through
 * compareTo.
 */
package com.quaroren.buzz.model.sugar_database;

import com.flurry.android.FlurryAgent;
import com.quaroren.buzz.model.Message;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.Date;
import java.util.List;

public class SugarDb {
	
	private static final String TAG = "SugarDB";
	
	/**
	 * Equality is by friend id alone, so two records with the same friendId are equal whatever
	 * their database ids.
	 */
	public static class BuzzConversation extends SugarRecord implements Comparable<BuzzConversation>
	{
		Boolean isExpired, isVisible;
		String friendId;
		Integer unreadCount, unlockedValue;
		String lastMessageText, username, pictureUrl, draft;
		Long lastMessageTime, createTime, expireTime;
		@Ignore
		Boolean toDelete = false;
		public BuzzConversation()
		{
			
		}
		public BuzzConversation(String friendId, Boolean isExpired, Integer unlockedValue, String lastMessageText, Long lastMessageTime, String username, String pictureUrl, Integer unreadCount, String draft)
		{
			this.friendId = friendId;
			this.isExpired = isExpired;
			this.unlockedValue = unlockedValue;
			this.isVisible = true;
			this.lastMessageText = lastMessageText;
			this.lastMessageTime = lastMessageTime;
			this.username = username;
			this.pictureUrl = pictureUrl;
			this.unreadCount = unreadCount;
			
			createTime = new Date().getTime();
			// 60 × 60 × 24 × 3 × 1000 = 259,200,000 ms, which fits in int before it is added to
			// the long creation time.
			expireTime = createTime + 60 * 60 * 24 * 3 * 1000; // expires in 3 days
			this.draft = draft;
		}
		
		/**
		 * Starts an empty, locked conversation. lastMessageTime stays null, so getLastMessageTime
		 * falls back to createTime until a message is recorded.
		 */
		public BuzzConversation(String friendId, String username)
		{
			this.friendId = friendId;
			this.isExpired = false;
			this.unlockedValue = 0;
			this.isVisible = true;
			this.lastMessageText = "";
			this.lastMessageTime = null;
			this.username = username;
			this.pictureUrl = null;
			this.unreadCount = 0;
			
			createTime = new Date().getTime();
			expireTime = createTime + 60 * 60 * 24 * 3 * 1000; // expires in 3 days
			this.draft = "";
		}
				
		public List<BuzzMessage> getMessages() {
			// Matches the buzz_conversation column that Sugar fills with the owning conversation's
			// id from BuzzMessage.buzzConversation.
			List<BuzzMessage> bms = BuzzMessage.find(BuzzMessage.class, "buzz_conversation = ?", String.valueOf(this.getId()));
			return bms;
		}
		
		/**
		 * Returns 0 when expired, -1 as a marker when unlocked, and otherwise the milliseconds
		 * left. The checks run in that order, so a conversation already flagged expired stays at 0
		 * even if later unlocked. When the deadline has passed on an unflagged, locked
		 * conversation, this getter itself saves the flag, passes the record to
		 * DbHelper.expireConversation and logs an analytics event. Later calls then take the first
		 * branch unless the flag is cleared.
		 */
		public long getTimeRemainingInMillis()
		{
			long timeRemaining = expireTime - new Date().getTime();
			
			if(isExpired == true)
			{
				timeRemaining = 0;
			}
			else if(getIsUnlocked())
			{
				timeRemaining = -1;
			}
			else if(timeRemaining <= 0)
			{
				setIsExpired(true);
				DbHelper.expireConversation(this);
				FlurryAgent.logEvent("Event_Conversation_Expired");
				timeRemaining = 0;
			}
			return timeRemaining;
		}
		
		@Override
		public boolean equals(Object o) {
			boolean status = false;
			if( o instanceof BuzzConversation)
			{
				if(o == this)
				{
					status = true;
				}
				else
				{
					BuzzConversation rhs = (BuzzConversation) o;
					
					if(rhs.getFriendId().equals(this.friendId))
					{
						status = true;
					}
				}
			}
			return status;			
		}				
		
		public String getFriendId() {
			return friendId;
		}

		public void setFriendId(String friendId) {
			this.friendId = friendId;
		}
		
		public Long getCreateTime() {
			return createTime;
		}
		
		public void setCreateTime(Long createTime) {
			this.createTime = createTime;
		}

		public Long getExpireTime() {
			return expireTime;
		}
		
		public void setExpireTime(Long expireTime) {
			this.expireTime = expireTime;
			save();
		}
		
		public String getDraft() {
			return draft;
		}
		
		public void setDraft(String draft) {
			this.draft = draft;
			save();
		}	
		public void setDraftEmpty() {			
			this.draft = "";
			save();
		}
		
		/**
		 * Refreshes the flag from getTimeRemainingInMillis before returning it: -1 (unlocked)
		 * clears it, and 0 sets it unless unlockedValue is 2. Example: a locked conversation four
		 * days old gets 0 and reads true.
		 */
		public Boolean getIsExpired() {
			long time = getTimeRemainingInMillis();
			if(time == 0 && unlockedValue != 2)
				setIsExpired(true);
			else if(time == -1)
				setIsExpired(false);			
			return isExpired;
		}
		public void setIsExpired(Boolean isExpired) {
			// Compares boxed references, so passing the same autoboxed true or false again skips
			// the save.
			if (this.isExpired != isExpired)
			{
				this.isExpired = isExpired;
				save();
			}			
		}
		
		/**
		 * unlockedValue counts up through incrementUnlockCount, and only the value 2 means
		 * unlocked.
		 */
		public boolean getIsUnlocked() {
			return getIsUnlockedValue() == 2;
		}
		
		public Integer getIsUnlockedValue() {
			return unlockedValue;
		}			
		
		public void incrementUnlockCount()
		{
			// Caps at 2: from 0, two calls reach 2 and unlock, and later calls neither change nor
			// save anything.
			if (unlockedValue < 2)
			{
				unlockedValue++;
				save();
			}
		}
		
		public void resetUnlockValue() {			
			unlockedValue = 0;
			save();
		}
		
		public Boolean getIsVisible() {
			return isVisible;
		}

		public void setIsVisible(Boolean isVisible) {
			this.isVisible = isVisible;
		}

		public String getLastMessageText() {
			// Replaces null only in memory; nothing is saved here.
			if (lastMessageText == null)
				lastMessageText = "";
			return lastMessageText;
		}

		public void setLastMessageText(String lastMessageText) {
			this.lastMessageText = lastMessageText;
			save();
		}

		public Long getLastMessageTime() 
		{
			// A conversation without messages sorts by its creation time instead.
			return lastMessageTime == null ? createTime : lastMessageTime;
		}
		
		public void setLastMessageTime(Long lastMessageTime) {
			// Unlike setLastMessageText, this does not save, so the value persists only with a
			// later save().
			this.lastMessageTime = lastMessageTime;
			
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getPictureUrl() {
			return pictureUrl;
		}

		public void setPictureUrl(String pictureUrl) {
			this.pictureUrl = pictureUrl;
		}

		public Integer getUnreadCount() {
			return unreadCount;
		}

		public void setUnreadCount(Integer unreadCount) {
			this.unreadCount = unreadCount;
			save();
		}

		public Boolean getToDelete() {
			return toDelete;
		}

		public void setToDelete(Boolean toDelete) {
			this.toDelete = toDelete;
		}

		@Override
		public String toString() 
		{
			return String.format("Conversation Object: \n FriendId: %s \n isExpired %b \n unlockedValue %d \n unreadCount: %d \n lastmessageText: %s \n lastmessageTime: %d \n username: %s \ncreateTime: %d \nexpireTime: %d \ndraft: %s \n", friendId, isExpired, unlockedValue, unreadCount, lastMessageText, lastMessageTime, username, createTime, expireTime, draft);		
		}
		
		/**
		 * Orders by descending last message time. Equal times give 0, and a null time or null
		 * argument ends in 1.
		 */
		@Override
		public int compareTo(BuzzConversation another) {
			if (this == another)
				return 0;
			
			try {
				return another.getLastMessageTime().compareTo(this.getLastMessageTime());
			} catch(NullPointerException npe) {}
			
			return 1;				
		}		
	}
	
	public static class BuzzMessage extends SugarRecord
	{
		/**
		 * Sugar stores this as the conversation's id, which getMessages queries.
		 */
		BuzzConversation buzzConversation;
		Boolean left, unread;
		Integer status, type, burnTimeout;
		String text;		
		Long timestamp;
		
		public BuzzMessage() {			
		}

		public BuzzMessage(BuzzConversation bc, Boolean left, Integer status, String text, Long timestamp, Integer type, Boolean unread)
		{
			buzzConversation = bc;
			this.left = left;
			this.status = status;
			this.text = text;
			this.timestamp = timestamp;
			this.type = type;
			this.unread = unread;	
			this.burnTimeout = -1;
		}
		
		/**
		 * Copies content from the Message but always starts with status 0, unread false and
		 * burnTimeout -1, whatever the source holds.
		 */
		public BuzzMessage(Message msg, BuzzConversation bc)
		{
			buzzConversation = bc;
			left = msg.getLeft();
			status = 0;
			text = msg.getText();
			timestamp = msg.getTimestamp();
			type = msg.getType();
			unread = false;
			this.burnTimeout = -1;
		}
		
		
		public Integer getBurn_timeout() {
			return burnTimeout;
		}

		public void setBurn_timeout(Integer burn_timeout) {
			this.burnTimeout = burn_timeout;
		}

		public Boolean getLeft() {
			return left;
		}

		public void setLeft(Boolean left) {
			this.left = left;
		}

		public Integer getStatus() {
			return status;
		}

		public void setStatus(Integer status) {
			this.status = status;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}
	
		public Long getTimestamp() {
			return timestamp;
		}

		public void setTimestamp(Long timestamp) {
			this.timestamp = timestamp;
		}

		public Integer getType() {
			return type;
		}

		public void setType(Integer type) {
			this.type = type;
		}

		public Boolean getUnread() {
			return unread;
		}

		public void setUnread(Boolean unread) {
			this.unread = unread;
		}
		
		@Override
		public String toString()
		{
			return String.format("Text[%s], Type[%d], Left[%b], Timestamp[%d]", text, type, left, timestamp);
		}
	}
}
