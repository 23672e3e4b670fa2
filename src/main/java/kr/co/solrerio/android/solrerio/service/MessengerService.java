/*
 * Sends queued chat notifications to a push endpoint from a started service. sendPackets passes
 * new queue items in an intent. onStartCommand merges them, plus database rows when idle, into an
 * in-memory queue of at most 50 items, then starts one PushSendTask. The task drains that queue in
 * the background: it builds a PushPacket from stored messages, posts it, and then deletes the row
 * or re-queues the item. When the loop ends it clears sendTask and stops the service, and it
 * reports given-up items to HandlerRegistry.
 */
package kr.co.solrerio.android.solrerio.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.chat.message.AppInfo;
import app.chat.message.ChatPushQueueDao;
import app.chat.message.ChatPushQueueVo;
import app.chat.message.Friend;
import app.chat.message.FriendDao;
import app.chat.message.MessageDao;
import app.chat.message.MessageVo;
import app.common2.HandlerRegistry;
import app.core.ExecutorTask;
import app.core.Logger2;
import app.core.UiHelper;
import app.util.GeometryHelper;
import app.util.HttpRequest;
import auth.UserSession;

import kr.co.solrerio.android.solrerio.ReleaseConfig;
import kr.co.solrerio.android.solrerio.MyApplication;
import kr.co.solrerio.android.solrerio.R;
import kr.co.solrerio.android.solrerio.chat.MessageTypes;
import kr.co.solrerio.android.solrerio.push.PushPacket;
import kr.co.solrerio.android.solrerio.web.WebUrls;

import org.json.JSONArray;
import org.json.JSONException;

public class MessengerService extends Service {
    private BlockingQueue pendingPackets;
    private PushSendTask sendTask;

    /**
     * True only when a FLAG_NO_CREATE lookup for this service finds no PendingIntent, the session
     * is valid and friends are activated. runQueue checks it before every item, so a change in any
     * of these stops the drain.
     */
    public static boolean canSendPush() {
        Context context = MyApplication.Companion.getAppContext();
        if (null == context) {
            return false;
        }
        Intent intent = new Intent(context, MessengerService.class);
        return null == PendingIntent.getService(context, 0, intent, GeometryHelper.INSTANCE.withFlags(PendingIntent.FLAG_NO_CREATE, true))
                && UserSession.getInstance().isUserDataValid() && AppInfo.load().isFriendsActivation();
    }

    /**
     * True only means a non-empty list was handed to startService, not that anything was sent. It
     * is false with no context, a failing canSendPush or an empty list.
     */
    public static boolean sendPackets(ArrayList pushPackets) {
        Context context = MyApplication.Companion.getAppContext();
        if (null == context) {
            return false;
        }
        if (!MessengerService.canSendPush()) {
            Logger2.debug("service unavaiable");
            return false;
        }
        boolean retval = false;
        Intent intent = new Intent(context, MessengerService.class);
        if (!UiHelper.INSTANCE.isListEmpty(pushPackets)) {
            intent.putParcelableArrayListExtra("PushPacketArray", pushPackets);
            context.startService(intent);
            retval = true;
        }
        return retval;
    }

    /**
     * onStartCommand creates a new task only while sendTask is null, and onFinished clears that
     * reference again.
     */
    public class PushSendTask extends ExecutorTask<Object, Object, Object> {
        Context context = MessengerService.this;
        final MessengerService outer;
        private ChatPushQueueDao roomStore;
        private FriendDao friendStore;
        private MessageDao chatStore;
        private ChatPushQueueVo currentPacket;
        private Friend userStore;
        /**
         * Set by buildPushMessage to the recipient's server id, and used by runQueue as the push
         * target.
         */
        private long lastRoomId;
        /**
         * Counts the items given up during the current run; only message-type items add to it.
         */
        private int failCount;

        public PushSendTask() {
            outer = MessengerService.this;
        }

        /**
         * Returns null for a missing or unknown-type item, a message row that cannot be found, a
         * room where no friend is found, or a type not handled below. runQueue treats null as a
         * failed send.
         */
        @Nullable
        private PushPacket buildPushMessage() {
            if (null == currentPacket || currentPacket.getType() == MessageTypes.MSG_UNKNOWN) {
                Logger2.debug("invalid");
                return null;
            }
            final long typeParam = currentPacket.getLongParam();
            final long userId = userStore.getServerId();
            PushPacket pushPacket = null;
            int ctype = currentPacket.getType();
            Logger2.debug("type: " + MessageTypes.TypeNameResolver.INSTANCE.describe(ctype));
            boolean resolved = false;
            long receivedUserId = -1;
            long pushTime = -1;
            long kakaoMsgId = -1;
            String extraText = null;
            switch (ctype) {
                case MessageTypes.MSG_TEXT_MESSAGE:
                case MessageTypes.MSG_BIG_EMOTICON:
                case MessageTypes.MSG_AUTO_TEXT:
                case MessageTypes.MSG_BOOKING_INVITE:
                case MessageTypes.MSG_BOOKING_ACCEPT:
                case MessageTypes.MSG_BOOKING_DENIED:
                case MessageTypes.MSG_BOOKING_CANCEL: {
                    // For message types, the item's long parameter is the message row's _id.
                    MessageVo msg = (MessageVo) chatStore.findByLong("_id", typeParam);
                    if (null == msg) {
                        break;
                    }
                    List<Friend> friends = friendStore.getFriendsInRoom(msg.getRoomId());

                    if (friends.size() != 1)
                        Logger2.warn("chat room user invalid count:" + friends.size() + ",messageId:" + msg.getMessageId());

                    // 채팅방 유저가 1명이어야 한다.
                    if (friends.size() > 0) {
                        // Only the first member is used; when there are several, the warning above
                        // has already been logged.
                        receivedUserId = friends.get(0).getServerId();
                        kakaoMsgId = msg.getDateTime().getTime();
                        pushTime = msg.getMsgTypeSubId();
                        extraText = msg.getExtraText();
                        resolved = true;
                    }
                }
                break;
                case MessageTypes.MSG_RECV_CHECK: {
                    // For receipt checks, the long parameter is the room id, cast to int.
                    final int roomId = (int) typeParam;
                    List<Long> friendIds = chatStore.getFriendIdsInRoom(roomId, userStore.getServerId());
                    Logger2.debug("friend size:" + friendIds.size());
                    if (friendIds.size() > 0) {
                        receivedUserId = friendIds.get(0);
                        extraText = chatStore.getMsgIdsCsv(roomId, receivedUserId);
                        kakaoMsgId = (new Date()).getTime(); // 현재 시간으로 바꿔서 보냄
                        currentPacket.note = extraText; // 나중에 마킹할 수 있도록 메시지 ID 목록을 보관
                        resolved = true;
                    }
                    break;
                }
            }
            if (resolved) {
                lastRoomId = receivedUserId;
                long senderId, receiverId;
                // Test mode swaps the roles, so the packet claims to come from the recipient and
                // to go to the current user.
                if (ReleaseConfig.INSTANCE.isTestMode()) {
                    senderId = receivedUserId;
                    receiverId = userId;
                } else {
                    senderId = userId;
                    receiverId = receivedUserId;
                }
                pushPacket = new PushPacket(senderId, receiverId, kakaoMsgId);
                pushPacket.setContent(ctype, pushTime, extraText);
            }

            return pushPacket;
        }

        private void markGivenUp() {
            // The row is deleted even when the item is given up. Message items are also marked
            // unchecked and counted in failCount, while a receipt check is simply dropped.
            roomStore.deleteQueue(currentPacket);
            switch (currentPacket.getType()) {
                case MessageTypes.MSG_TEXT_MESSAGE:
                case MessageTypes.MSG_BIG_EMOTICON:
                case MessageTypes.MSG_AUTO_TEXT:
                case MessageTypes.MSG_BOOKING_INVITE:
                case MessageTypes.MSG_BOOKING_ACCEPT:
                case MessageTypes.MSG_BOOKING_DENIED:
                case MessageTypes.MSG_BOOKING_CANCEL:
                    chatStore.setChecked(currentPacket.getLongParam(), false);
                    failCount++;
                    break;
            }
        }

        private void markSent() {
            roomStore.deleteQueue(currentPacket);
            switch (currentPacket.getType()) {
                case MessageTypes.MSG_TEXT_MESSAGE:
                case MessageTypes.MSG_BIG_EMOTICON:
                case MessageTypes.MSG_AUTO_TEXT:
                case MessageTypes.MSG_BOOKING_INVITE:
                case MessageTypes.MSG_BOOKING_ACCEPT:
                case MessageTypes.MSG_BOOKING_DENIED:
                case MessageTypes.MSG_BOOKING_CANCEL:
                    // Message items are marked checked. A receipt check sets the listed messages
                    // to state 2, using the id CSV saved in note.
                    chatStore.setChecked(currentPacket.getLongParam(), true);
                    break;
                case MessageTypes.MSG_RECV_CHECK: {
                    String messageIds = currentPacket.note;
                    if (!TextUtils.isEmpty(messageIds)) {
                        chatStore.updateResStateByMsgIds(messageIds, 2);
                    }
                }
            }
        }

        private boolean retryIfNeeded() {
            // bumpTryCount decides whether another try is allowed. If it is, the item is written
            // back with updateQueue; if not, it is given up.
            boolean needRetry = currentPacket.bumpTryCount();
            if (!needRetry) {
                markGivenUp();
            } else {
                roomStore.updateQueue(currentPacket);
            }
            return needRetry;
        }

        /**
         * Returns 0 only when the request was sent, the status is 200 and the body is empty. A 200
         * with any body, another status, or a failed send all return 1.
         */
        private int sendPushRequest(long userId, String pushMsg) {
            String endpoint = WebUrls.getPageUrl(R.string.url_svc__kakao_v2_push_send).url;
            HttpRequest.RequestParams htp = new HttpRequest.RequestParams();
            JSONArray uuids = new JSONArray();
            // The single recipient id goes into a JSON array as a string, for example ["12345"].
            uuids.put(String.valueOf(userId));
            htp.put("uuids", uuids.toString(), -1);
            htp.put("push_message", pushMsg, -1);
            HttpRequest request = new HttpRequest(endpoint, htp);
            if (!request.send()) {
                return 1;
            }
            int resPushCode = request.getResponseCode();
            String resMsg = request.getResponseBody();

            if (resPushCode != 200) {
                return 1;
            } else if (!TextUtils.isEmpty(resMsg)) {
                return 1;
            }

            return 0;
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            return runQueue((Void[]) voids);
        }

        protected Integer runQueue(Void... pushPackets) {
            try {
                // The stores and the own profile are loaded fresh, and failCount resets, at the
                // start of every run.
                friendStore = new FriendDao();
                chatStore = new MessageDao();
                roomStore = new ChatPushQueueDao();
                userStore = friendStore.getMyProfile();
                int pushCode = 0;
                failCount = 0;
                while (pendingPackets.size() > 0 && canSendPush()) {
                    currentPacket = (ChatPushQueueVo) pendingPackets.take();
                    Logger2.debug("new queue size:" + pendingPackets.size());

                    PushPacket packet = buildPushMessage();
                    if (null != packet) {
                        String message = packet.toJson().toString();
                        long lastRoom = lastRoomId;
                        // 테스트 모드에서는 자기 자신에게 보낸다
                        if (ReleaseConfig.INSTANCE.isTestMode()) {
                            lastRoom = userStore.getServerId();
                        }
                        pushCode = sendPushRequest(lastRoom, message);
                    } else {
                        Logger2.debug("pushPacket empty");
                        pushCode = 1;
                    }
                    Logger2.debug("result:" + pushCode);
                    // Only 0 and 1 are ever produced, so every item is either marked sent or goes
                    // through the retry path.
                    if (pushCode == 0) {
                        markSent();
                    } else if (pushCode == 1) {
                        Logger2.warn("retry later");
                        // Re-queued at the tail, so other items go first. With 50 already queued
                        // it is not re-queued; its row stays in the database for a later start.
                        if (retryIfNeeded())
                            pendingPackets.offer(currentPacket);
                    }
                    // At six give-ups the handlers get event 1 and the count restarts, so a long
                    // failing run notifies once every sixth give-up.
                    if (failCount > 5) {
                        failCount = 0;
                        publishProgress(new Integer[]{1});
                    }
                    // The 100 ms pause spaces out requests. An interrupt here or in take ends the
                    // loop through the catch below.
                    Thread.sleep(100);
                }
            } catch (InterruptedException | JSONException e) {
                e.printStackTrace();
            }

            // Give-ups not yet reported, including those before an exception, produce one final
            // notification.
            if (failCount > 0) {
                publishProgress(new Integer[]{1});
            }
            return null;
        }

        /**
         * A cancelled task leaves sendTask and the service untouched. Otherwise it releases its
         * own reference before stopping the service.
         */
        protected void onFinished(Integer pushCode) {
            if (isCancelled())
                return;
            outer.sendTask = null;
            outer.finishService();
        }

        /**
         * Event 1 notifies the registered handlers with token 40 and no payload; other events are
         * ignored.
         */
        protected void onProgress(Integer... events) {
            if (events == null || events.length == 0) return;
            if (events[0] == 1) {
                final int[] tokens = {40};
                HandlerRegistry.getInstance().notifyHandlers(tokens, null);
            }
        }

        @Override
        protected void onPostExecute(Object integer) {
            onFinished((Integer) integer);
        }

        @Override
        protected void onProgressUpdate(Object[] integer) {
            onProgress((Integer[]) integer);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger2.info("onCreate");
        // The capacity of 50 limits both the database reload and incoming items. The queue lasts
        // as long as the service instance.
        pendingPackets = new ArrayBlockingQueue<ChatPushQueueVo>(50);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.info("onDestroy");
        cancelSendTask();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger2.info("onLowMemory");
    }


    private void finishService() {
        cancelSendTask();
        stopSelf();
    }

    private void cancelSendTask() {
        // Only a RUNNING task is cancelled and released; a pending or finished task keeps its
        // reference.
        if (null != sendTask && sendTask.getStatus() == AsyncTask.Status.RUNNING) {
            sendTask.cancel(true);
            sendTask = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Logger2.info("onStartCommand");
        Intent checkIntent = new Intent(this, MessengerService.class);
        PendingIntent pending = PendingIntent.getService(this, 0, checkIntent, GeometryHelper.INSTANCE.withFlags(PendingIntent.FLAG_NO_CREATE, true));
        // Cancelling any registered PendingIntent makes the FLAG_NO_CREATE lookup in canSendPush
        // return null, which runQueue needs before it sends.
        if (null != pending) {
            pending.cancel();
        }
        Logger2.debug("queue size:" + pendingPackets.size());
        // On an empty queue with no task, expired rows are deleted and the rest are reloaded from
        // the database before new items are added.
        if (pendingPackets.size() == 0 && null == sendTask) {
            ChatPushQueueDao roomStore = new ChatPushQueueDao();
            roomStore.deleteExpired();
            ArrayList<ChatPushQueueVo> queue = new ArrayList<>(roomStore.listAll());
            // The reload is capped to the free space. With 80 stored rows and an empty queue, the
            // first 50 are queued and the other 30 stay in the database.
            pendingPackets.addAll(queue.subList(0, Math.min(queue.size(), pendingPackets.remainingCapacity())));
        }

        Bundle bundle = intent.getExtras();
        if (null != bundle) {
            ArrayList<ChatPushQueueVo> pushQueue = bundle.getParcelableArrayList("PushPacketArray");
            if (!UiHelper.INSTANCE.isListEmpty(pushQueue)) {
                try {
                    for (ChatPushQueueVo qi : pushQueue) {
                        Logger2.debug("queue put:" + qi);
                        // Items equal to one already queued are skipped. A zero-timeout offer
                        // drops the item immediately when the queue is full instead of waiting.
                        if (!pendingPackets.contains(qi))
                            pendingPackets.offer(qi, 0, TimeUnit.MILLISECONDS);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // With nothing to send and no running task, the service stops now and does not ask to be
        // restarted.
        if (pendingPackets.size() == 0 && !(null != sendTask && sendTask.getStatus() == AsyncTask.Status.RUNNING)) {
            finishService();
            return START_NOT_STICKY;
        }

        // The existing task's loop checks the queue size before each item, so items added here can
        // join its current run.
        if (null == sendTask) {
            sendTask = new PushSendTask();
            sendTask.executeTask(new Void[0]);
        } else {
            Logger2.debug("task not null");
        }
        // If the process is killed, the system restarts the service and delivers the last intent
        // again.
        return START_REDELIVER_INTENT;
    }

}
