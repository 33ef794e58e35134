/*
 * Runs the upload of one photo or video for a project and reports each outcome to an
 * OnActionChangeListener as an integer code. initView must run first to bind the child views.
 * uploadFile then stores the file and project id. Images, and any file on platforms below API 16,
 * go straight to loadFile. Videos are first probed with MediaPlayer, scaled to half size and
 * compressed with FFmpeg before loadFile posts them. loadFile sends a multipart POST in an
 * AsyncTask, drives the progress bar from the bytes written and hides the view when the task ends.
 * A second upload started before the first finishes overwrites the shared fields.
 */
package com.obmenia.lenzofleet.widget;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.UploadFile;
import com.obmenia.lenzofleet.core.service.PublicService;
import com.obmenia.lenzofleet.util.ApiUtils;
import com.obmenia.lenzofleet.util.PreferenceUtils;
import com.obmenia.lenzofleet.video.video.MediaController;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class UploadFileView extends LinearLayout  {

    private TextView tv_name;
    private TextView tv_percent;
    private LinearLayout ll_upload_file;
    private LinearLayout ll_compress;
    private ProgressBar pr_bar;
    private UploadFile uploadFile;
    /**
     * Holds the upload task most recently started by loadFile.
     */
    private AsyncTask<Void, Integer, Boolean> asyncTask;
    private OnActionChangeListener mActionChangeListener;
    private Activity activity;

    private ParcelFileDescriptor parcelFileDescriptor;
    /**
     * Length of the multipart body, set just before the request runs. Progress percentages are
     * computed against it.
     */
    private long totalSize = 0;
    private File tempFile;
    /**
     * Sent as the "project" form part of the upload.
     */
    private int project_id = 0;

    public UploadFileView(Context context) {
        super(context);
    }

    public UploadFileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UploadFileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must be called before uploadFile, since every later step uses these views. A 0..100 range
     * matches the percentages published during the upload.
     */
    public void initView(Activity activity) {

        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_percent = (TextView) findViewById(R.id.tv_percent);
        ll_upload_file = (LinearLayout) findViewById(R.id.ll_upload_file);
        ll_compress = (LinearLayout) findViewById(R.id.ll_compress);
        pr_bar = (ProgressBar) findViewById(R.id.pr_bar);

        pr_bar.setProgress(0);
        pr_bar.setMax(100);
        this.activity = activity;
    }

    /**
     * A null uploadFile does nothing, and the view keeps whatever state it had.
     */
    public void uploadFile(UploadFile uploadFile, int project_id) {

        if (uploadFile != null) {

            tv_name.setText(uploadFile.getName());
            tv_percent.setText("0 % " + getContext().getString(R.string.upload_complete_percent));
            setVisibility(VISIBLE);
            this.uploadFile = uploadFile;
            this.project_id = project_id;

            // Only API 16 and above take the video compression path. On older platforms a video
            // goes to loadFile directly, like an image.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (!uploadFile.isImage()) {

                    ll_upload_file.setVisibility(GONE);
                    ll_compress.setVisibility(VISIBLE);

                    try {
                        // If reading the video metadata fails, code 16 is reported and the view is
                        // hidden without compressing.
                        if (isChosenVideoCorrect()) {
                            setVideoCorrection();
                            // tempFile keeps the original upload file once compression starts.
                            this.tempFile = uploadFile.getUpload_file();
                            compressVideo();
                        } else {
                            mActionChangeListener.onAction(16);
                            setVisibility(GONE);
                        }
                    } catch (Exception e) {
                        // Any exception while preparing the video is reported through
                        // ApiUtils.sendFeed with its message. It then ends the same way as a
                        // failed probe, with code 16 and the view hidden.
                        ApiUtils.sendFeed("developer@mail.example", e.getMessage(), "Upload Video Error", activity);
                        mActionChangeListener.onAction(16);
                        setVisibility(GONE);
                    }
                } else {
                    loadFile();
                }
            } else {
                loadFile();
            }
        }
    }

    /**
     * Returns true only after it has read the duration, height and width and stored them on the
     * chosen video. Returns false when there is no chosen video, or when MediaPlayer.create
     * returned null because the path could not be opened; calling the getters on null throws, and
     * the catch below turns that into false.
     */
    private boolean isChosenVideoCorrect() {
        boolean isFine = false;
        if (uploadFile.getChosenVideo() != null) {
            MediaPlayer mp = MediaPlayer.create(getContext(), Uri.parse(uploadFile.getChosenVideo().getVideoFilePath()));

            int duration, videoHeight, videoWidth;
            try {
                //Get the duration of the video
                duration = mp.getDuration();
                //Get the height of the video screen
                videoHeight = mp.getVideoHeight();
                //Get the width of the video screen
                videoWidth = mp.getVideoWidth();
            } catch (Exception e) {
                return isFine;
            }

            mp.release();

            uploadFile.getChosenVideo().setVideoDuration(duration);
            uploadFile.getChosenVideo().setVideoHeight(videoHeight);
            uploadFile.getChosenVideo().setVideoWidth(videoWidth);

            isFine = true;
        }

        return isFine;
    }

    /**
     * Halves each dimension, truncating, before ApiUtils.getFormattedToDivided adjusts it; for
     * example, 1920x1080 becomes 960x540 ahead of that step, and a height of 1081 gives 540.
     * Quality and a start of 0 are also stored on the chosen video, which the FFmpeg command is
     * later built from.
     */
    private void setVideoCorrection() {
        int videoHeight = (int) (uploadFile.getChosenVideo().getVideoHeight() * 0.5);
        int videoWidth = (int) (uploadFile.getChosenVideo().getVideoWidth() * 0.5);
        videoHeight = ApiUtils.getFormattedToDivided(videoHeight);
        videoWidth = ApiUtils.getFormattedToDivided(videoWidth);

        uploadFile.getChosenVideo().setVideoHeight(videoHeight);
        uploadFile.getChosenVideo().setVideoWidth(videoWidth);
        uploadFile.getChosenVideo().setVideoQual(101);

        uploadFile.getChosenVideo().setVideoStart(0);
    }


    /**
     * For videos, swaps the compression panel for the upload panel. Images never show the
     * compression panel.
     */
    public void loadFile() {

        if (!uploadFile.isImage()) {
            ll_compress.setVisibility(GONE);
            ll_upload_file.setVisibility(VISIBLE);
        }

        asyncTask = new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {

                Boolean isOK;
                try {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(ApiUtils.getUrl("/upload"));

                    httpPost.addHeader("X-CSRFToken", PreferenceUtils.getCSRFToken());
                    httpPost.addHeader("csrftoken", PreferenceUtils.getCSRFToken());
                    httpPost.addHeader("sessionid", PreferenceUtils.getSessionToken());

                    httpPost.addHeader("Accept-Charset", "utf-8");
                    httpPost.addHeader("Accept-Language", Locale.ENGLISH.toString());
                    httpPost.addHeader("Accept-Language", "ar");


                    // transferred receives the running byte count. For example, 512000 bytes of a
                    // 2048000-byte body publishes 25. totalSize is assigned before execute, so the
                    // callback divides by the real length.
                    ProgressMultiPartEntity pr_entity = new ProgressMultiPartEntity(new ProgressMultiPartEntity.ProgressListener() {
                        @Override
                        public void transferred(long num) {
                            publishProgress((int) ((num / (float) totalSize) * 100));
                        }
                    });

                    // A video uploads the file named by getOutVideoFileName, the same path
                    // compressVideo deletes on failure. An image uploads the original file.
                    if (!uploadFile.isImage()) {
                        pr_entity.addPart("f", new FileBody(new File(uploadFile.getChosenVideo().getOutVideoFileName())));
                    } else {
                        pr_entity.addPart("f", new FileBody(uploadFile.getUpload_file()));
                    }

                    // The thumbnail part "t" is added only for videos that have a thumbnail.
                    if (!uploadFile.isImage() && uploadFile.getUpload_thumbnail() != null) {
                        pr_entity.addPart("t", new FileBody(uploadFile.getUpload_thumbnail()));
                    }

                    pr_entity.addPart("project", new StringBody(String.valueOf(project_id)));
                    // Caption and description are sent as UTF-8. A null or empty description
                    // becomes an empty string.
                    pr_entity.addPart("caption", new StringBody(uploadFile.getName(), Charset.forName("UTF-8")));
                    pr_entity.addPart("description", new StringBody(TextUtils.isEmpty(uploadFile.getDescription()) ? "" : uploadFile.getDescription(), Charset.forName("UTF-8")));

                    // A value of -1 marks a missing coordinate, and that part is left out of the
                    // request.
                    if (uploadFile.getLat() != -1f) {
                        pr_entity.addPart("lat", new StringBody(String.valueOf(uploadFile.getLat())));
                    }

                    if (uploadFile.getLon() != -1f) {
                        pr_entity.addPart("lon", new StringBody(String.valueOf(uploadFile.getLon())));
                    }
                    // Read only after every part has been added, because each added part changes
                    // the content length.
                    totalSize = pr_entity.getContentLength();
                    httpPost.setEntity(pr_entity);

                    HttpResponse response = httpclient.execute(httpPost);
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        InputStream inStream = entity.getContent();
                        String result = PublicService.convertStreamToString(inStream);
                        JSONObject json = new JSONObject(result);
                        inStream.close();

                        // The upload counts as successful unless "status" equals "error". A
                        // missing status reads as an empty string and therefore counts as success.
                        // A body that is not JSON throws and ends in the catch below.
                        isOK = !json.optString("status").equals("error");

                    } else {

                        // With no response body, Integer 9 is posted on the default EventBus and
                        // the upload counts as failed.
                        EventBus.getDefault().post(9);
                        isOK = false;

                    }
                } catch (Exception e) {

                    // Every network, stream or JSON exception becomes a plain failure result,
                    // without being rethrown.
                    isOK = false;
                }

                return isOK;
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                pr_bar.setProgress(progress[0]);
                tv_percent.setText(progress[0] + " % " + getContext().getString(R.string.upload_complete_percent));
            }

            @Override
            protected void onPostExecute(Boolean result) {

                // Codes sent: 12 for an image success, 13 for a video success, 14 for an image
                // failure and 15 for a video failure. The view is hidden in every case.
                if (result) {
                    if (uploadFile.isImage()) {
                        mActionChangeListener.onAction(12);
                    } else {
                        mActionChangeListener.onAction(13);
                    }
                } else {
                    if (uploadFile.isImage()) {
                        mActionChangeListener.onAction(14);
                    } else {
                        mActionChangeListener.onAction(15);
                    }
                }

                setVisibility(GONE);
            }
        };

        asyncTask.execute();
    }

    /**
     * Must be set before uploadFile, because every outcome calls the listener without a null
     * check.
     */
    public void setOnActionChangeListener(OnActionChangeListener mItemClickListener) {
        this.mActionChangeListener = mItemClickListener;
    }

    class VideoCompressor extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return MediaController.getInstance().convertVideo(tempFile.getPath(), uploadFile);
        }

        @Override
        protected void onPostExecute(Boolean compressed) {
            super.onPostExecute(compressed);

            if (compressed) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadFile();
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mActionChangeListener.onAction(16);
                        deleteTempFile();
                        setVisibility(GONE);
                    }
                });
            }
        }
    }

    /**
     * Deletes tempFile only when it is set and still exists. Otherwise it does nothing.
     */
    private void deleteTempFile() {
        if (tempFile != null && tempFile.exists()) {
            tempFile.delete();
        }
    }

    /**
     * The FFmpeg command is built from the size, quality and start stored on the chosen video.
     * execute returns at once, and the handler's callbacks report the result.
     */
    private void compressVideo() {
        FFmpeg ffmpeg = FFmpeg.getInstance(getContext());
        String command = ApiUtils.getFFmpegCompressCommands(uploadFile.getChosenVideo());
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                @Override
                public void onFailure(String s) {
                    Log.d("VIDEO_COMPRESSOR", "ffmpeg failure message : \n"
                            + s);
                    mActionChangeListener.onAction(16);
                    new File( uploadFile.getChosenVideo().getOutVideoFileName()).delete();
                    new File(uploadFile.getChosenVideo().getVideoFilePath()).delete();
                    setVisibility(GONE);
                }

                @Override
                public void onSuccess(String s) {
                    loadFile();
                    new File(uploadFile.getChosenVideo().getVideoFilePath()).delete();
                    Log.d("Obmenia", "ffmpeg success message : \n"
                            + s);
                }

                @Override
                public void onProgress(String s) {
                    Log.d("Obmenia", "ffmpeg execute progress : \n" + s);
                }

                @Override
                public void onStart() {
                    Log.d("VIDEO_COMPRESSOR", "ffmpeg execute start");
                }

                @Override
                public void onFinish() {
                    Log.d("Obmenia", "ffmpeg finish");
                }
            });
        } catch (Exception e) {
            // An exception thrown by execute itself means no callback will run, so the failure is
            // reported here with code 16.
            mActionChangeListener.onAction(16);
            setVisibility(GONE);
        }
    }

    /**
     * Receives the integer outcome codes listed in loadFile's onPostExecute, plus 16 for any
     * failure while preparing a video.
     */
    public interface OnActionChangeListener {
        void onAction(int action);
    }

}
