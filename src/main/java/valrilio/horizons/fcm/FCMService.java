/*
 * Receives Firebase Cloud Messaging pushes and token refreshes. onMessageReceived turns each push
 * into a system notification that opens LoginActivity; the notification takes its id from the data
 * payload and its text from the notification payload. onNewToken keeps the new token in a static
 * field and posts it to the server, together with the member's id and token, through
 * sendRegistrationToServer. Other code can set or read the static token through setDeviceToken and
 * getDeviceToken.
 */
package valrilio.horizons.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import valrilio.horizons.LoginActivity;
import valrilio.horizons.R;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.URLs;

public class FCMService extends FirebaseMessagingService {
    private static FCMService instance = new FCMService();
    /**
     * Starts empty and stays empty until onNewToken or setDeviceToken stores a value.
     */
    private static String deviceToken = "";

    public static FCMService getInstance() {
        return instance;
    }

    public static String getDeviceToken() {
        return deviceToken;
    }

    public static void setDeviceToken(String deviceToken) {
        // Null is ignored, so an earlier token is kept; an empty string is still stored.
        if (deviceToken != null) {
            FCMService.deviceToken = deviceToken;
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        String message = "";
        Map<String, String> data = remoteMessage.getData();
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        // Only the notification payload's body becomes the text, so a data-only push gets empty
        // text.
        String messageBody = "";
        if (notification != null) {
            messageBody = remoteMessage.getNotification().getBody();
        }

        // Joins every data pair as "key - value" lines for the log only; for {id=7, type=x} it
        // logs "id - 7\ntype - x\n" in map order.
        for (String key : data.keySet()){
            message += key + " - " + data.get(key) + "\n";
        }

        // Falls back to 0 when "id" is missing or is not an integer, since Integer.parseInt throws
        // on null and on text such as "abc"; all such pushes then share id 0 and replace each
        // other's notification.
        int notificationId = 0;
        try {
            notificationId = Integer.parseInt(data.get("id"));
        } catch (Exception e) {
        }


        Log.i("FCM", "FCMService.onMessageReceived From: " + from + " message: " + message);

        //  發送通知到通知欄
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TOP brings an existing LoginActivity to the front by finishing the activities
        // above it, instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification id as request code gives each notification its own PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri deaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Uses the "ValriLio" channel, which is created below before notify is called; the light
        // blinks 500 ms on and 500 ms off.
        android.app.Notification.Builder notificationBuilder = new android.app.Notification.Builder(this, "ValriLio")
                .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_notification_silhouette : R.drawable.ic_notification)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(deaultSound)
                .setContentIntent(pi)
                .setLights(Color.WHITE, 500, 500)
                .setColor(Color.rgb(227, 25, 58));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O, notifications need the "ValriLio" channel used by the builder. Creating
        // an existing channel again leaves its user settings unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("ValriLio", getString(R.string.notification_title), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(getString(R.string.notification_center));
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.rgb(227, 25, 58));
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Posting with an id that is already shown replaces that notification instead of adding a
        // new one.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Stores the token before sending it, so getDeviceToken returns it even when the post fails.
     */
    @Override
    public void onNewToken(String refreshedToken) {
        Log.d("Firebase", "Refreshed token: " + refreshedToken);
        FCMService.deviceToken = refreshedToken;
        sendRegistrationToServer(refreshedToken);
    }

    public void sendRegistrationToServer(String refreshedToken) {
        // Null or empty tokens are not sent.
        if (refreshedToken == null || refreshedToken.equals("")) { return; }

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        // Member.memberId is sent twice, under "memberId" and "bi", and Member.token is sent as
        // "bt".
        param.add(new BasicNameValuePair("memberId", Member.memberId));
        param.add(new BasicNameValuePair("bi", Member.memberId));
        param.add(new BasicNameValuePair("bt", Member.token));
        param.add(new BasicNameValuePair("newDeviceToken", refreshedToken));

        // A failed post is only printed; nothing in this class sends the token again.
        try {
            getJSON.postJSONObject(URLs.updateToken(), param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
