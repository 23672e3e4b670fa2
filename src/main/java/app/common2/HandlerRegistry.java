/*
 * Keeps a set of Android Handlers for each message id and fans notifications out to them. register
 * and unregister accept only ids 33 through 42, and they reject the whole array if any id falls
 * outside that range. notifyHandlers gathers every handler registered for any of the given ids and
 * sends each one a message with what set to 17. The message's obj is a SparseArray holding the id
 * array under key 1 and the optional extras under key 2; receivers unpack it with getMessageIds
 * and getMessageExtras. One lock on the handlers map guards registration, removal and dispatch.
 */
package app.common2;

import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import app.core.Logger2;

import java.util.HashSet;
import java.util.Set;

public class HandlerRegistry {

    private static volatile HandlerRegistry instance;

    /**
     * Maps a message id to a HashSet of Handlers, so a handler added twice for one id is stored
     * once.
     */
    private final SparseArray handlers;

    private HandlerRegistry() {
        handlers = new SparseArray();
    }

    private boolean isValidMessage(int msgId) {
        boolean isValid;
        // 등록 가능한 메시지 Id
        switch (msgId) {
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
                isValid = true;
                break;
            default:
                Logger2.warn("invalid message:" + Integer.toHexString(msgId));
                isValid = false;
                break;
        }

        return isValid;
    }

    public static HandlerRegistry getInstance() {
        if (null == instance) {
            synchronized (HandlerRegistry.class) {
                if (null == instance) {
                    instance = new HandlerRegistry();
                }
            }
        }

        return instance;
    }

    /**
     * 핸들러로 받은 메시지 객체에서 메시지 Id 목록을 리턴한다.
     *
     * @param msgObj 핸들러로 받은 매개변수 객체
     * @return 메시지 Ids; 잘못된 객체일 경우에는 null 리턴
     */
    public static int[] getMessageIds(Object msgObj) {
        if (null == msgObj ||
                !(msgObj instanceof SparseArray)) {
            Logger2.warn("invalid msgObj");
            return null;
        }

        // Returns the id array exactly as passed to notifyHandlers, with every id of that
        // notification, not only the ids the receiving handler registered for.
        return (int[]) ((SparseArray) msgObj).get(1);
    }

    /**
     * 핸들러로 받은 메시지 객체에서 추가 데이터를 리턴한다.
     *
     * @param msgObj 핸들러로 받은 매개변수 객체
     * @return 추가 데이터; 잘못된 객체일 경우에는 null 리턴
     */
    public static SparseArray getMessageExtras(Object msgObj) {
        if (null == msgObj ||
                !(msgObj instanceof SparseArray)) {
            Logger2.warn("invalid msgObj");
            return null;
        }

        // Null when the notification was sent without extras, because key 2 is then never put.
        return (SparseArray) ((SparseArray) msgObj).get(2);
    }

    public void register(int[] msgIds, Handler handler) {
        // Every id is checked before any change is made, so one bad id leaves the registry
        // untouched: {33, 50} registers nothing.
        for (int msgId : msgIds) {
            if (!isValidMessage(msgId)) {
                return;
            }
        }

        synchronized (handlers) {
            for (int msgId : msgIds) {
                Set handlerSet = (Set) handlers.get(msgId);
                if (null == handlerSet) {
                    handlerSet = new HashSet();
                    handlers.append(msgId, handlerSet);
                }

                handlerSet.add(handler);
            }
        }
    }

    public void unregister(int[] msgIds, Handler handler) {
        for (int msgId : msgIds) {
            if (!isValidMessage(msgId)) {
                return;
            }
        }

        synchronized (handlers) {
            for (int msgId : msgIds) {
                Set handlerSet = (Set) handlers.get(msgId);
                if (null != handlerSet) {
                    // Sets that become empty stay in the map; notifyHandlers treats them like
                    // absent ones.
                    handlerSet.remove(handler);
                }
            }
        }
    }

    public void notifyOne(int msgId, SparseArray extra) {
        // Wraps the single id so the receiver still reads an int array from key 1.
        notifyHandlers(new int[]{msgId}, extra);
    }

    public void notifyHandlers(int[] msgIds, SparseArray extras) {
        synchronized (handlers) {
            // Ids are not validated here. Because handlers are collected into one set first, a
            // handler registered for both 33 and 34 gets a single message when both ids are
            // notified together.
            Set targetHandlers = new HashSet();
            for (int msgId : msgIds) {
                Set handlerSet = (Set) handlers.get(msgId);
                if (null != handlerSet) {
                    targetHandlers.addAll(handlerSet);
                }
            }

            // All target handlers receive this same msgObj instance, so a change one receiver
            // makes to it is seen by the others.
            SparseArray msgObj = new SparseArray();
            msgObj.put(1, msgIds);
            if (null != extras) {
                msgObj.put(2, extras);
            }

            for (Object handlerObj : targetHandlers) {
                Handler targetHandler = (Handler) handlerObj;
                Message msg = targetHandler.obtainMessage();
                msg.what = 17;
                msg.obj = msgObj;
                targetHandler.sendMessage(msg);
            }
        }
    }
}
