/*
 * Turns an incoming push message into a system notification that opens the host activity. The host
 * must set INTENT_CLASS and ICON_RES_ID before messages arrive. onMessage reads the text and a
 * JSON payload from the extras and builds a one-shot PendingIntent carrying the original bundle.
 * It optionally downloads an image for a big-picture style, then posts the notification.
 * onRegistered hands the registration token to MASClient; errors and unregistration are ignored.
 */
package com.galdaro.mas.android.library.v3.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.galdaro.mas.android.library.utils.AndroidUtils;
import com.galdaro.mas.android.library.v3.MASClient;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONObject;

/**
 *
 * This class is for internal
 */
public class GCMIntentService extends GCMBaseIntentService {
	private final static String LOG_TAG = GCMIntentService.class.getSimpleName();


	/**
	 * Activity launched when the notification is tapped. While it is null, messages are dropped
	 * without any notification.
	 */
	public static Class<? extends Activity> INTENT_CLASS;
	/**
	 * setSmallIcon unboxes this value, so a null here throws inside the try and nothing is posted.
	 */
	public static Integer ICON_RES_ID;
	
	public GCMIntentService() {
		super("Test");
	}
	
	public GCMIntentService(String param) {
		super(param);
	}

	@Override
	protected void onError(Context context, String error) {
	}

	@Override
	protected void onUnregistered(Context context, String regId) {}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Bundle b = intent.getExtras();
		if(b == null){
			return;
		}
		if(INTENT_CLASS == null){
			return;
		}
		try{
			// Current time in milliseconds cast to int, which keeps the low 32 bits and can be
			// negative. It is reused as the intent action below, so each message gets its own
			// PendingIntent instead of matching an earlier one.
			int androidNotificationId = (int)Calendar.getInstance().getTimeInMillis();
			String messageText = b.getString("message");
			
			boolean plays = false;
			String picture = null;
			// The "p" extra must be JSON text with an integer "n". If it is missing or malformed,
			// the outer catch drops the whole notification.
			JSONObject pNotification = new JSONObject(b.getString("p"));
			if(pNotification.has("s")){
				// Only a value of exactly 1 turns on the default sound and vibration further down.
				plays = pNotification.getInt("s") == 1;
			}
			if(pNotification.has("uib")){
				picture = pNotification.getString("uib");
			}

			Intent intentMAS = new Intent(context, INTENT_CLASS);
			intentMAS.putExtra("fromNot", true);
			intentMAS.putExtra("notSenderId", pNotification.getInt("n"));
			intentMAS.putExtra("MAS_NOTIFICATION", b);
			intentMAS.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intentMAS.setAction(String.valueOf(androidNotificationId));
			PendingIntent pendIntent = PendingIntent.getActivity(context, 0, intentMAS,
					PendingIntent.FLAG_ONE_SHOT);
			NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
			nb.setContentText(messageText);
			nb.setWhen(System.currentTimeMillis());
			nb.setSmallIcon(ICON_RES_ID);
			String title = AndroidUtils.getAppName(this);
			nb.setContentTitle(title);
			// The notification is dismissed once the user taps it
			nb.setAutoCancel(true);

			nb.setContentIntent(pendIntent);
			// The image is fetched inline before posting. If the download or decode fails, the
			// notification still goes out without a style: picture stays non-null, so the big-text
			// branch below is skipped too.
			if(picture != null){
				try{
		            URL url = new URL(picture);
		            InputStream in = url.openConnection().getInputStream();
		            Bitmap image = BitmapFactory.decodeStream(in);
		            in.close();
		            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
		            										.setSummaryText(messageText)
		            										.setBigContentTitle(
		            												AndroidUtils.getAppName(this))
		            										.bigPicture(image);
		            nb.setStyle(bigPictureStyle);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
		    // Big-text style applies only when there is no picture and the device runs Jelly Bean
		    // or later.
		    if(picture == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
		    	NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		    	bigTextStyle.bigText(messageText);
		    	bigTextStyle.setBigContentTitle(AndroidUtils.getAppName(this));
		    	nb.setStyle(bigTextStyle);
		    }
			NotificationManager manager = (NotificationManager)
		            getSystemService(Context.NOTIFICATION_SERVICE);
			Notification not = nb.getNotification();
	        if(plays){
	        	not.defaults |= Notification.DEFAULT_VIBRATE;
	        	not.defaults |= Notification.DEFAULT_SOUND;
	        }
			manager.notify(androidNotificationId, not);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		MASClient.MAS().setPushToken(regId);
	}
}
