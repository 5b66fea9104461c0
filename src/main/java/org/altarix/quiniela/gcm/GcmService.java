/*
 * Handles incoming GCM intents on a worker thread and turns each data message into a system
 * notification. onHandleIntent sorts the intent by message type and passes only ordinary messages
 * to sendNotification. sendNotification reads title, content and country from the extras and
 * builds a notification that opens MainActivity.
 */
package org.altarix.quiniela.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.altarix.quiniela.MainActivity;
import org.altarix.quiniela.R;
import org.altarix.quiniela.SApp;

public class GcmService extends IntentService {

    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;

    public GcmService() {
        super("GcmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);

            // An intent with no extras, or one of the send-error or deleted types, produces no
            // notification.
            if(!extras.isEmpty()) {
                if(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    //Error
                }
                else if(GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    //Deleted
                }
                else if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    sendNotification(extras);
                    Log.i("GCM","Received: " + extras.toString());
                }
            }
        } finally {
            // Runs on every path, a failed message too, to release the wake lock held for this intent.
            GcmReceiver.completeWakefulIntent(intent);
        }
    }

    private void sendNotification(Bundle msg) {
        String title = msg.getString("title");
        String content = msg.getString("content");
        String country = msg.getString("country");
        // A random id from 1 to 100 keeps most notifications from replacing one another, since
        // calling notify with an id already in use replaces that notification.
        int id = ((int) (Math.random()*100))+1;

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this,MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // MainActivity receives the notification id and a news flag that is true for any country
        // other than "0".
        intent.putExtra(SApp.INTENT_EXTRA,id);
        intent.putExtra(SApp.INTENT_EXTRA_NEWS,(!country.equals("0")));

        PendingIntent contentIntent = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        Log.d("GCM",msg.toString());

        int drawableId;
        // Country "0" uses the launcher icon; any other value is resolved by name at runtime, so
        // country "12" looks up the drawable t12.
        if(country.equals("0")) {
            drawableId = R.drawable.ic_launcher;
        }
        else {
            String drawableName = "t"+country;
            drawableId = SApp.getInstance().getResources().getIdentifier(drawableName,"drawable",SApp.getInstance().getPackageName());
        }

        // The same resource serves as the small icon and, decoded to a bitmap, as the large icon.
        Bitmap b = BitmapFactory.decodeResource(getResources(),drawableId);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(drawableId)
                .setLargeIcon(b)
                .setContentTitle(title)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(contentIntent)
                .setContentText(content);

        mNotificationManager.notify(id,mBuilder.build());
    }
}
