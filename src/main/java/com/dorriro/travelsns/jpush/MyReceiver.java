/*
 * Handles JPush broadcasts: registration events are only logged, while a custom message becomes a
 * Message row and is merged into the matching ConversationItem. It is then shown as a status-bar
 * notification unless that chat is already open, and rebroadcast as MSG_RECEIVE. The three DAO
 * fields are not set in this class; a subclass must fill them before onReceive runs, as
 * MyReceiver_ does. showNotification and the cancel on activity open share one notification slot,
 * keyed by R.string.app_name.
 */
package com.dorriro.travelsns.jpush;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.db.ConversationItem;
import com.dorriro.travelsns.db.Message;
import com.dorriro.travelsns.db.UserInfo;
import com.dorriro.travelsns.ui.ConversationListActivity_;
import com.dorriro.travelsns.ui.SingleConvListActivity_;
import com.dorriro.travelsns.utils.GlobalVar;
import com.dorriro.travelsns.utils.LogX;
import com.dorriro.travelsns.utils.PreferencesUtil;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "MyReceiver";
    /** 消息接收广播 */
    public static final String MSG_RECEIVE = "com.dorriro.travelsns.recmsg";

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

    RuntimeExceptionDao<ConversationItem, Integer> conversationItemDao;
    RuntimeExceptionDao<Message, Integer> messageDao;
    RuntimeExceptionDao<UserInfo, Integer> userDao;

    private NotificationManager mNM;

    // 小途助手的固定id
    public static final int SYSTEM_TYPE_ID = -1;
    public static final String SYSTEM_TYPE_NAME = "小途助手";

    public static final int TYPE_TRAVEL_INFO = 1;
    public static final int TYPE_PLAIN_TEXT = 2;
    public static final int TYPE_INTENT_ACTION = 3;
    static String dateStr = "";
    static String groupId, corpId;
    static int options;

    @Override
    public void onReceive(Context context, Intent intent) {
        mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle bundle = intent.getExtras();

        // printBundle returns null for a missing bundle, which is logged as the text null.
        Log.d(TAG, "onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Log.d(TAG, "接收Registration Id : " + regId);
        } else if (JPushInterface.ACTION_UNREGISTER.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Log.d(TAG, "接收UnRegistration Id : " + regId);
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            Log.d(TAG, "接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));

            // json 数据
            String cType = bundle.getString(JPushInterface.EXTRA_CONTENT_TYPE);// chat,system
            String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);

            // Built before parsing, so a message with no extras is still saved, with only its
            // field defaults set.
            Message msg = new Message();

            if (bundle.getString(JPushInterface.EXTRA_EXTRA) != null) {
                try {
                    // The extras JSON carries type and, for chat, the sender id under from. For
                    // system messages the sender is fixed to SYSTEM_TYPE_ID and pid goes into
                    // extraVal. getInt and getString throw JSONException on a missing key, and
                    // that ends the broadcast before anything is saved.
                    JSONObject json2 = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                    msg.type = json2.getInt("type");

                    if ("chat".equals(cType)) {
                        msg.friendId = json2.getInt("from");
                        msg.nickname = json2.getString("nickname");
                        msg.avatar = json2.getString("avatar");
                        // Only type 1 copies the pushed body into text; other chat types leave
                        // text unset.
                        if (msg.type == 1) {
                            msg.text = message;
                        }
                    } else if ("system".equals(cType)) {// 系统消息
                        msg.friendId = SYSTEM_TYPE_ID;
                        msg.nickname = json2.getString("nickname");
                        msg.extraVal = json2.getString("pid");
                        msg.avatar = json2.getString("avatar");
                        msg.text = message;
                    }

                    if (json2.has("url")) {
                        msg.url = json2.getString("url");
                        // For this url, the own nickname, looked up through userDao by the stored
                        // user id, is removed from the names in text. Example: with own name Amy,
                        // "Amy,Bob" becomes "Bob" through the comma form, while "Bob,Amy" has no
                        // "Amy," and becomes "Bob,".
                        if ("com.dorriro.travelsns.meet".equals(msg.url)) {
                            UserInfo myInfo = userDao.queryForId(PreferencesUtil.getUserId());
                            String myName = myInfo.nickname;
                            // 广播消息中的好友名称中去除自己
                            if(msg.text.contains(myName+",")){
                                msg.text = msg.text.replace(myName+",", "");
                            }else{
                                msg.text = msg.text.replace(myName, "");
                            }
                        }
                    }

                    // Status 1 and the receive time are set only on a message whose extras were
                    // parsed.
                    msg.status = 1;
                    msg.indate = new Date();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    return;
                }
            }

            // The insert comes first; the later broadcast sends msg.msgId as it stands after this
            // call.
            messageDao.create(msg);

            // 添加之前检查是否存在对话
            ConversationItem convItem = new ConversationItem();
            convItem.type = cType;
            convItem.refId = msg.friendId;
            convItem.icon = msg.avatar;
            convItem.indate = msg.indate;
            convItem.title = msg.nickname;
            convItem.text = msg.text;
            try {
                // A conversation is keyed by sender id together with content type, so a chat and a
                // system item with the same id stay separate. A new one starts with one unread. An
                // existing one is marked unread, takes the latest title, text and time, keeps its
                // old icon and has its count raised by one. If several match, only the first is
                // updated.
                List<ConversationItem> listItems = conversationItemDao.queryBuilder().where()
                        .eq("refId", msg.friendId).and().eq("type", cType).query();
                if (listItems.size() == 0) {
                    convItem.unreadNum = 1;
                    conversationItemDao.create(convItem);
                } else {
                    ConversationItem convItem2 = listItems.get(0);
                    convItem2.isRead = false;
                    convItem2.title = convItem.title;
                    convItem2.text = convItem.text;
                    convItem2.indate = convItem.indate;
                    convItem2.unreadNum++;
                    conversationItemDao.update(convItem2);
                }
            } catch (SQLException ex) {
                // A failed lookup is only logged; the notification and broadcast steps still run.
                ex.printStackTrace();
            }

            // 当聊天消息的发送者是当前对话者时 不发出通知栏消息
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // Only the top task is needed. Example: if SingleConvListActivity_ is on top and
            // GlobalVar.curConvUserId equals the sender, no notification is posted. Any other
            // screen, or a different chat partner, gets one.
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);// 当前卡中的Activity,只放最顶端的一个;应用没有任务时为空
            ComponentName runningActivity = tasks.isEmpty() ? null : tasks.get(0).topActivity;
            String currentActivity = runningActivity == null ? "" : runningActivity.getClassName();
            if (!currentActivity.equals(SingleConvListActivity_.class.getName())
                    || GlobalVar.curConvUserId != msg.friendId) {
                showNotification(context, msg);
            }

            Intent msgIntent = new Intent(MSG_RECEIVE);
            msgIntent.putExtra("msgId", msg.msgId);
            msgIntent.putExtra("userId", msg.friendId);
            // Sent in every case, including when the notification was skipped.
            context.sendBroadcast(msgIntent);

        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            // The extras are parsed only so that malformed JSON is logged; the result is not kept.
            if (bundle.getString(JPushInterface.EXTRA_EXTRA) != null) {
                try {
                    new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            // 用户点击通知
        } else if (JPushInterface.ACTION_ACTIVITY_OPENDED.equals(intent.getAction())) {
            // 清除通知栏
            mNM.cancel(R.string.app_name);
        } else {
            Log.d(TAG, "Unhandled intent - " + intent.getAction());
        }
    }

    // 打印所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        if (bundle != null) {
            StringBuilder sb = new StringBuilder();
            for (String key : bundle.keySet()) {
                // The notification id extra is stored as an int, so it is read with getInt. Every
                // other key is read with getString, which yields null for values that are not
                // strings.
                if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                    sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
                } else {
                    sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
                }
            }
            return sb.toString();
        }
        return null;
    }

    private void showNotification(Context context, Message msg) {
        Notification notification = new Notification(R.drawable.ic_launcher, msg.text,
                System.currentTimeMillis());
        // Auto-cancel removes the notification when it is tapped; sound and lights use the system
        // defaults.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;

        //统计会话记录数来显示在通知栏
        GenericRawResults<String[]> rawResult = conversationItemDao
                .queryRaw("select count(unreadNum) from ConversationItem ");
        // count(unreadNum) counts conversation rows with a non-null unreadNum, not the unread
        // messages they hold, and that count becomes the notification's number. A failed query
        // leaves the number unset.
        try {
            String unreadnum = rawResult.getFirstResult()[0];
            LogX.print("unreadnum=="+unreadnum);
            notification.number = Integer.valueOf(unreadnum);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        Intent convListIntent = new Intent(context, ConversationListActivity_.class);
        // Tapping opens the conversation list and clears activities above an existing instance of
        // it.
        convListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, convListIntent, 0);
        notification.setLatestEventInfo(context, "来自" + msg.nickname + "的消息", msg.text,
                contentIntent);

        // Reusing the same id replaces the previous notification instead of adding another.
        mNM.notify(R.string.app_name, notification);
    }

}
