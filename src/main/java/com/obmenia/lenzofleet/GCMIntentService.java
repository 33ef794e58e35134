/*
 * Handles GCM push callbacks for the app. When a push message with an id other than -1 arrives,
 * onMessage reads the "args" JSON, builds a custom notification showing the sender, role and
 * title, and links it to MessageInfoActivity for that message id. It also fills in the sender's
 * avatar through Picasso on the main thread and broadcasts a NewMessage intent. Registration
 * stores the GCM id in preferences. Server-side message deletion posts a simpler notification
 * through generateNotification. Errors are logged and shown through CommonUtilities.
 */
package com.obmenia.lenzofleet;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;
import com.obmenia.lenzofleet.ui.message.MessageInfoActivity;
import com.obmenia.lenzofleet.ui.message.MessageTabActivity;
import com.obmenia.lenzofleet.util.CommonUtilities;
import com.obmenia.lenzofleet.util.Constants;
import com.obmenia.lenzofleet.util.PreferenceUtils;
import com.obmenia.lenzofleet.util.ServiceUtils;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONObject;

import roboguice.util.SafeAsyncTask;

public class GCMIntentService extends GCMBaseIntentService {
	 
	private SafeAsyncTask<Bitmap> check_in_task;
	Bitmap user_icon = null;	

    /**
     * Passes the GCM sender ID string to the base service constructor.
     */
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }
    
    /**
     * Posts a plain notification whose title is the app name and whose text is the message plus
     * its timestamp; tapping it launches notificationIntent. It uses notification id 0, the same
     * id onMessage uses, so each post replaces the one this service showed last.
     */
    private static void generateNotification(Context context, Intent notificationIntent,  String message, long milliseconds) {
        int icon = R.drawable.ic_web_launcher;
        // Appends the Date's default text on a new line; for example, message "Hi" becomes "Hi", a
        // line break, then the formatted time for milliseconds.
        String msg = message + "\n" + new Date(milliseconds);
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Set notification information:
        Notification notification = new Notification(icon, msg, milliseconds);
        String title = context.getString(R.string.app_name);

        // CLEAR_TOP with SINGLE_TOP reuses a running instance of the target activity and clears
        // the activities above it, instead of stacking a new copy; the "action" extra marks the
        // launch as coming from a notification.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("action", "notification");
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(msg).setWhen(milliseconds)
                .setContentTitle(title).setContentText(msg).setContentIntent(intent).getNotification();
        // AUTO_CANCEL removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(0, notification);
    }

    @Override
    protected void onRegistered(Context context, String regId) {
       
        Log.d("GCMBaseIntentService", "Device registered: regId = " + regId);
        CommonUtilities.displayMessage(context, getString(R.string.gcm_registered));
        // Persists the registration id so it can be read later from preferences.
        PreferenceUtils.saveGcmRegId(regId);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.d("GCMBaseIntentService", "Device unregistered");
        CommonUtilities.displayMessage(context, getString(R.string.gcm_unregistered));
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
	    	try{
	        	user_icon = BitmapFactory.decodeResource(getResources(), R.drawable.no_image);
	        	
	        	// The payload carries a JSON string under "args" (avatar, user, role, title) and
	        	// the message id under "id". Malformed JSON or a non-numeric id throws, the catch
	        	// at the end logs it, and nothing is shown.
	        	JSONObject jsonObject = new JSONObject(intent.getStringExtra("args"));
	        	String img_path = jsonObject.optString("avatar");
	        	
	        	int id =  Integer.valueOf(intent.getStringExtra("id"));	        	
	        	// An id of -1 suppresses both the notification and the broadcast.
	        	if(id != -1){
	        		
	        		String user = jsonObject.optString("user");
	        		String role = ServiceUtils.getNormalRole(jsonObject.optString("role"));
	        		String title = jsonObject.optString("title");	        		
	                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	                Intent message_intent = new Intent(context, MessageInfoActivity.class);					
					message_intent.putExtra("message_id_from_push", id);
					message_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
	                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
	                // overwrites its extras; for example, if message 42 arrives and then 43,
	                // tapping the notification opens message 43.
	                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, message_intent,PendingIntent.FLAG_UPDATE_CURRENT);
                                   
		            // The custom layout shows "user   (role)" and the title; the photo starts as
		            // the no_image placeholder.
		            final RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_view);
					remoteViews.setTextViewText(R.id.tv_name, user + "   (" + role + ")");
					remoteViews.setTextViewText(R.id.tv_title, title);
					remoteViews.setImageViewResource(R.id.photo, R.drawable.no_image);
					
					final Notification.Builder builder = new Notification.Builder(context)
			            .setContentIntent(pendingIntent)
			            .setSmallIcon(R.drawable.ic_web_launcher)
			            .setContentTitle(user + "   (" + role + ")")
			            .setContent(remoteViews);
					
					final Notification note = builder.getNotification();
					// An empty or missing avatar URL leaves the placeholder image in place.
					if(!TextUtils.isEmpty(img_path)){
						
						// Picasso must be driven from the main thread
						Handler ui_handler = new Handler(Looper.getMainLooper());
						ui_handler.post(new Runnable() {
							
							@Override
							public void run() {
								// Picasso fetches and resizes the avatar asynchronously, sets it
								// into the photo view of remoteViews and re-posts note under id 0,
								// updating the shown notification in place.
								Picasso.with(context).load(img_path).resizeDimen(R.dimen.notification_icon_width_height, R.dimen.notification_icon_width_height).into(remoteViews, R.id.photo, 0, note);
								
							}
						});
						
						
					}
					// On API 10 and older, remoteViews is assigned directly as note's contentView.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) 
			            note.contentView = remoteViews;
					
		            // Adds the device's default sound, lights and vibration to the notification.
		            note.defaults |= Notification.DEFAULT_SOUND; 
		            note.defaults |= Notification.DEFAULT_LIGHTS;  
		            note.defaults |= Notification.DEFAULT_VIBRATE; 
					
		            note.flags |= Notification.FLAG_AUTO_CANCEL;
		            // Id 0 replaces any notification this service posted before, so only the
		            // newest push stays visible.
		            notificationManager.notify(0, note);
					
					// Lets in-app receivers react to the new message; the broadcast carries the
					// current time under CONVERSATION_DATE and the "user   (role)" label under
					// "message".
					Intent i = new Intent();
					i.setAction("com.obmenia.lenzofleet.NewMessage");
					i.putExtra(Constants.Extra.CONVERSATION_DATE, System.currentTimeMillis());
					i.putExtra("message", user + "   (" + role + ")");
		            sendBroadcast(i);	        		
	        	}
			} catch (Exception e) {
				e.printStackTrace();
			}
    }


    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i("GCMBaseIntentService", "Received deleted messages notification");
        // total is the number of pending messages the GCM server discarded; it is formatted into
        // gcm_deleted, shown in-app, and posted as a notification that opens MessageTabActivity.
        String message = getString(R.string.gcm_deleted, total);
        CommonUtilities.displayMessage(context, message);        
        Intent notificationIntent = new Intent(context, MessageTabActivity.class);
        generateNotification(context, notificationIntent, message,System.currentTimeMillis());
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.e("GCMBaseIntentService", "Received error: " + errorId);
        CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.e("GCMBaseIntentService", "Received recoverable error: " + errorId);
        CommonUtilities.displayMessage(context,
                getString(R.string.gcm_recoverable_error, errorId));
        // The base class's return value decides whether the failed operation is retried.
        return super.onRecoverableError(context, errorId);
    }
    
    /**
     * Downloads the image at strURL and decodes it, then scales any decoded bitmap to 64x64
     * without filtering. Returns null if the fetch throws an IOException or the data does not
     * decode to an image.
     */
    public Bitmap getBitmapFromURL(String strURL) {
        Bitmap myBitmap = null;
    	try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            if (myBitmap != null)
                myBitmap = Bitmap.createScaledBitmap(myBitmap, 64, 64, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return myBitmap;
    }
        
    private static int count = 0;
    
}
