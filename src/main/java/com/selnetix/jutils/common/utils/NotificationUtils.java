/*
 * A singleton helper that builds a notification with fixed texts and shows or cancels
 * notifications by id through the system NotificationManager. It keeps each shown notification in
 * a SparseArray under its id. getInstance creates the manager and the array, and the instance
 * methods rely on both of them.
 */
package com.selnetix.jutils.common.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;

/**
 * 通知消息助手
 */
public class NotificationUtils {
    /**
     * 助手实例
     */
    private static NotificationUtils mNotificationUtils;
    /**
     * 通知消息管理器
     */
    private static NotificationManager mNotificationManager;
    /**
     * 通知消息数组
     */
    private static SparseArray<Notification> mNotifications;

    /**
     * 获取助手实例
     */
    public static NotificationUtils getInstance(Context context) {
        // Only the first call's context is used to fetch the NotificationManager; later calls
        // return the stored instance and ignore their context.
        if (null == mNotificationUtils) {
            synchronized (NotificationUtils.class) {
                mNotificationUtils = new NotificationUtils();
                mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotifications = new SparseArray<Notification>();
            }
        }
        return mNotificationUtils;
    }

    /**
     * 创建消息通知
     */
    public Notification createNotification(Context context) {
        // Titles are fixed strings, and tapping the notification sends an empty Intent with
        // request code 0. FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before a
        // new one is made.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)// 通知栏小图标:应用图标
                .setWhen(System.currentTimeMillis())// 系统通知发出的时间
                .setTicker("标题")// 显示在header处
                .setContentTitle("消息")// 显示在内容处
                .setContentText("内容")// 设置信息内容
                .setAutoCancel(true)// 点击后，自动取消
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT));// 设置点击通知时的跳转
        return builder.getNotification();
    }

    /**
     * 显示消息
     */
    public void showNotification(Context context, int id, Notification notification) {
        // Reusing an id replaces both the stored entry and the shown notification.
        mNotifications.put(id, notification);
        mNotificationManager.notify(id, notification);
    }

    /**
     * 根据消息的唯一id，取消显示这条消息
     */
    public void cancelNotification(int id) {
        // Removing an id that is not stored leaves the SparseArray unchanged.
        mNotificationManager.cancel(id);
        mNotifications.remove(id);
    }
}
