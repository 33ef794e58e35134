/*
 * Uploads a queue of pending media files to the server one at a time as multipart POST requests,
 * showing each file's progress in its own notification. The first onStartCommand calls initList,
 * which loads the list from AppUtils.getUserUploadList and hands its iterator to uploadNextFile.
 * Each file is sent by uploadTask on a new background thread, and when that upload ends,
 * onDoneUploadFile or the error path starts the next file. After a success on the last file the
 * list is reloaded, so files still pending start over; an empty list stops the service. The
 * iterator, notification builder, notification id and totalSize are shared by all of these steps.
 */
package com.obmenia.lenzofleet.core.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.obmenia.lenzofleet.core.domain.CrudMediaFile;
import com.obmenia.lenzofleet.ui.project.UploadFilesTabActivity;
import com.obmenia.lenzofleet.util.ApiUtils;
import com.obmenia.lenzofleet.util.AppUtils;
import com.obmenia.lenzofleet.util.PreferenceUtils;
import com.obmenia.lenzofleet.widget.ProgressMultiPartEntity;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class UploadFileTaskService extends Service {
    private static final String TAG = "UploadFileTaskService";

    /**
     * Set true in onCreate and cleared by the first onStartCommand, so later start requests to the
     * running service do not start a second upload loop.
     */
    private boolean isRunning = false;
    private NotificationManager mNotifyManager;
    private Notification.Builder mBuilder;
    /**
     * Incremented before each file, so every file gets its own notification; the first file uses
     * id 1.
     */
    private Integer notificationID = 0;
    /**
     * Byte length of the request being sent; the progress listener divides by it.
     */
    private long totalSize;
    /**
     * Walks the list from the most recent initList; it is advanced from the upload threads.
     */
    private Iterator<CrudMediaFile> iterator;
    /**
     * Maximum of the progress bar, so the progress values passed to it are percents.
     */
    private int maxUploadPercent = 100;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs through start requests.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "Service onCreate");
        isRunning = true;
        initNotification();
    }

    /**
     * Builds a new ongoing notification with an empty bar; nothing is shown until progress is
     * published with notify.
     */
    private void initNotification(){
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new Notification.Builder(getApplicationContext());
        mBuilder.setOngoing(true).setContentTitle("Picture Upload")
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setProgress(maxUploadPercent, 0, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "Service onStartCommand");

        // Only the first start after onCreate begins the loop; afterwards the loop drives itself
        // through uploadNextFile.
        if(isRunning){
            isRunning = false;
            initList();
        }

        // START_STICKY asks the system to recreate the service if it is killed; the new instance
        // runs onCreate again, so the loop restarts from the stored list.
        return START_STICKY;
    }

    /**
     * Loads the pending upload list and starts uploading, or stops the service when nothing is left.
     */
    private void initList(){
        // The list must not be null, because isEmpty is called on it directly.
        List<CrudMediaFile> mList = AppUtils.getUserUploadList();

        if(!mList.isEmpty()){
            iterator = mList.iterator();
            uploadNextFile();
        }
        else{
            stopCurrentService();
        }
    }

    /**
     * Uploads the next file on a background thread, or reloads the list when the current one is done.
     */
    private void uploadNextFile(){
        // Only called once the previous upload has ended, so files go up one at a time, never in
        // parallel.
        if(iterator.hasNext()){
            /**
             * update notification id
             */
            notificationID++;
            // A fresh builder, so this file's progress is not shown with the last file's done state.
            initNotification();

            // Each file gets a fresh thread, and the next file is started from the previous
            // upload's thread.
            final CrudMediaFile file = iterator.next();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    uploadTask(file);
                }
            }).start();
        }
        else{
            // Successful uploads were removed from the stored list, so the reload holds only files
            // still pending.
            initList();
        }
    }

    private void stopCurrentService(){
        // Posts the integer event 26 to EventBus subscribers before the service stops itself.
        EventBus.getDefault().post(26);
        stopSelf();
    }


    private void uploadTask(final CrudMediaFile uploadFile){
        try{
            // Reset before the request is built, because getContentLength is only known once all
            // parts are added.
            totalSize = 0L;
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new
                    HttpPost(ApiUtils.getUrl("/upload"));

            // The CSRF and session tokens from preferences are sent as request headers.
            httppost.addHeader("X-CSRFToken", PreferenceUtils.getCSRFToken());
            httppost.addHeader("csrftoken", PreferenceUtils.getCSRFToken());
            httppost.addHeader("sessionid", PreferenceUtils.getSessionToken());
            httppost.addHeader("Accept-Charset", "utf-8");
            httppost.addHeader("Accept-Language", Locale.ENGLISH.toString());
            httppost.addHeader("Accept-Language", "ar");

            ProgressMultiPartEntity reqEntity = new ProgressMultiPartEntity(
                    new ProgressMultiPartEntity.ProgressListener() {
                        @Override
                        public void transferred(long num) {
                            // Converts bytes sent into a percent, for example 512000 of 1024000
                            // bytes gives 0.5 * 100 = 50; at 100 the done notification replaces
                            // the progress bar.
                            publishProgressNotify((int)(((float)num / totalSize) * 100), uploadFile);
                        }
                    }
            );


            /**
             * put file
             */
            FileBody fbody = new FileBody(new File(uploadFile.getFileUri()));
            reqEntity.addPart("f", fbody);
            reqEntity.addPart("project", new StringBody(String.valueOf(uploadFile.getProjectId())));
            // Caption and description are sent as UTF-8; an empty or null description is sent as
            // an empty string.
            reqEntity.addPart("caption", new StringBody(uploadFile.getFileName(), Charset.forName("UTF-8")));
            reqEntity.addPart("description", new StringBody(
                    TextUtils.isEmpty(uploadFile.getFileDesc()) ? "" : uploadFile.getFileDesc(), Charset.forName("UTF-8")));

            // A coordinate equal to Float.MIN_VALUE is left out of the request.
            if(uploadFile.getLat() != Float.MIN_VALUE){
                reqEntity.addPart("lat", new StringBody(String.valueOf(uploadFile.getLat())));
            }

            if(uploadFile.getLon() != Float.MIN_VALUE){
                reqEntity.addPart("lon", new StringBody(String.valueOf(uploadFile.getLon())));
            }

            /**
             * total request size, used for the progress percentage
             */
            totalSize = reqEntity.getContentLength();

            httppost.setEntity(reqEntity);

            // Blocks this background thread until the server answers.
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity resEntity = response.getEntity();

            if(resEntity != null){
                InputStream inStream = resEntity.getContent();
                String responseString = PublicService.convertStreamToString(inStream);
                // A body that is not JSON throws here and is handled in the catch block, so the
                // file stays on the list.
                JSONObject json = new JSONObject(responseString);
                inStream.close();
                onDoneUploadFile(uploadFile, json);
            }
            else{
                // Without a response body, integer event 9 is posted and the service stops without
                // trying the remaining files.
                EventBus.getDefault().post(9);
                stopSelf();
            }
        }
        catch (Exception e){
            // The file stays on the list; the next one is started, or the service stops after the last.
            e.printStackTrace();
            if(iterator.hasNext()){
                uploadNextFile();
            }
            else{
                stopCurrentService();
            }
        }
    }

    /**
     * when done upload file, update list, remove one file, go upload next file
     */
    private void onDoneUploadFile(CrudMediaFile uploadedFile, JSONObject json){
        // optString gives "" when status is missing, so only an explicit "error" keeps the file on
        // the list. After an error the next file is started, or the service stops after the last.
        String status = json.optString("status");
        if(!status.equals("error")){
            /**
             * uploaded file, remove it from local list
             */
            PreferenceUtils.removeCrudMediaFile(uploadedFile);
            // Even after the last file this continues, because uploadNextFile then reloads the
            // list.
            uploadNextFile();
        }
        else if(iterator.hasNext()){
            uploadNextFile();
        }
        else{
            stopCurrentService();
        }
    }

    /**
     * Publishes the upload progress notification, or the done notification at 100%.
     */
    private void publishProgressNotify(int value, CrudMediaFile file){
        // Below 100 the bar is updated; 100 or more shows the done notification instead.
        if(value < 100){
            mBuilder.setContentText(file.getFileName() + " is uploading").setProgress(maxUploadPercent, value, false);
            // Notification.Builder.build exists from Jelly Bean on; older releases use
            // getNotification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mNotifyManager.notify(notificationID, mBuilder.build());
            } else {
                mNotifyManager.notify(notificationID, mBuilder.getNotification());
            }
        }
        else{
            publishDoneNotify(file);
        }
    }

    /**
     * Publishes the upload completed notification.
     */
    @SuppressWarnings("deprecation")
    private void publishDoneNotify(CrudMediaFile file){
        // Tapping the done notification opens UploadFilesTabActivity with the file's project id
        // under "project_source".
        Intent resultIntent = new Intent(getApplicationContext(), UploadFilesTabActivity.class);
        resultIntent.putExtra("project_source", file.getProjectId());
        // Request code 0 and FLAG_UPDATE_CURRENT make every done notification share one
        // PendingIntent whose extras are replaced by the latest file's project.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Progress 0 of 0 removes the bar, and clearing ongoing with auto-cancel lets the user
        // dismiss the notification.
        mBuilder.setContentText(file.getFileName() + " upload completed").setProgress(0, 0, false)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done).setOngoing(false)
                .setContentIntent(resultPendingIntent).setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mNotifyManager.notify(notificationID, mBuilder.build());
        } else {
            mNotifyManager.notify(notificationID, mBuilder.getNotification());
        }
    }
}
