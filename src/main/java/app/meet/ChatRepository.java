/*
 * Declares asynchronous access to the conversation list: loading it (optionally refreshed),
 * loading it keyed by a long over a time range, deleting a conversation, clearing its unread
 * count, sending an item and releasing resources. Most results come back through ResultCallback.
 * sendItem instead reports changes through a ChatListener, whose feed-named default methods
 * forward to the matching chat-named methods.
 */
package app.meet;

import app.model.Feed;
import app.model.Item;

import java.util.HashMap;
import java.util.List;

/**
 * 可以获取所有聊天记录的存储
 */
public interface ChatRepository {
    interface ChatListener{
        /**
         * 适配器加载添加聊天数据的回调
         */
        void onChatsAdded(List<Feed> chats);
        /**
         * 适配器加载更新聊天数据的回调
         */
        void onChatsUpdated(List<Feed> chats);
        /**
         * 适配器加载移除聊天数据的回调
         */
        void onChatsRemoved(List<Feed> chats);

        /**
         * Each feed-named default forwards the same list to its chat-named counterpart, so
         * implementers only need the three abstract methods.
         */
        default void onFeedsAdded(List<Feed> feeds) {
            onChatsAdded(feeds);
        }

        default void onFeedsUpdated(List<Feed> feeds) {
            onChatsUpdated(feeds);
        }

        default void onFeedsRemoved(List<Feed> feeds) {
            onChatsRemoved(feeds);
        }

    }

    void getChats(ResultCallback<List<Feed>> callback, boolean refresh);

    void getChatsByRange(ResultCallback<HashMap<Long, List<Feed>>> callback, long fromTime, long toTime);

    /**
     * 彻底删除指定聊天
     * @param chatId 聊天ID
     * @param callback 回调
     */
    void deleteItem(String chatId, ResultCallback<Void> callback);

    /**
     * 清除聊天的未读数标志
     * @param chatId 聊天ID
     */
    void clearUnread(long chatId, ResultCallback<Void> callback);

    /**
     * 发送消息
     * @param message 要发送的消息
     * @param callback 回调
     * @param <T> 消息类型
     */
    <T extends Item> void sendItem(T message, ChatListener callback);


    void release();
}
