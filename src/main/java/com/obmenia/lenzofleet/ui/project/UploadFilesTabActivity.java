/*
 * Lets the user capture a photo or video for one project, name it and upload it, with a photo tab
 * and a video tab that cannot be swiped between. A capture starts from the toolbar or the picker
 * dialog. The chooser manager opens the camera and returns the output path, and onActivityResult
 * hands the result back to that manager. The onImageChosen or onVideoChosen callback then stores a
 * pending UploadFile and opens the name dialog. Once named, the file goes to the matching tab
 * fragment for an immediate upload or, for photos sent to the background, into a saved queue that
 * a service drains. Delete selection mode is kept in is_check_shown and announced to the tabs by
 * posting the integer 10 on the EventBus.
 */
package com.obmenia.lenzofleet.ui.project;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.CrudMediaFile;
import com.obmenia.lenzofleet.core.domain.UploadFile;
import com.obmenia.lenzofleet.core.service.UploadFileTaskService;
import com.obmenia.lenzofleet.ui.BaseActivityLocation;
import com.obmenia.lenzofleet.util.ImageUtils;
import com.obmenia.lenzofleet.util.PreferenceUtils;
import com.obmenia.lenzofleet.util.ToastUtils;
import com.obmenia.lenzofleet.widget.MessageDialog;
import com.obmenia.lenzofleet.widget.UploadNameDialog;
import com.obmenia.lenzofleet.widget.UploadPickerDialog;
import com.obmenia.lenzofleet.widget.ViewPager;
import com.obmenia.lenzofleet.widget.imagechooser.api.ChooserType;
import com.obmenia.lenzofleet.widget.imagechooser.api.ChosenImage;
import com.obmenia.lenzofleet.widget.imagechooser.api.ChosenVideo;
import com.obmenia.lenzofleet.widget.imagechooser.api.ImageChooserListener;
import com.obmenia.lenzofleet.widget.imagechooser.api.ImageChooserManager;
import com.obmenia.lenzofleet.widget.imagechooser.api.VideoChooserListener;
import com.obmenia.lenzofleet.widget.imagechooser.api.VideoChooserManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class UploadFilesTabActivity extends BaseActivityLocation implements ImageChooserListener, VideoChooserListener{

    private UploadFilesTabAdapter tabAdapter;
    /**
     * Read by the tab fragments to scope their queries and uploads. A project_source extra of 0
     * finishes the activity, while an intent without that extra leaves the value at 0.
     */
    public int project_id;
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabs;
    public Toolbar toolbar;
    /**
     * True while delete selection mode is on; the photo fragment also resets it to false after its
     * delete dialog closes.
     */
    public boolean is_check_shown = false;
    private TextView toolbar_title;
    private UploadPickerDialog upload_dialog;
    private ImageChooserManager imageChooserManager;
    private VideoChooserManager videoChooserManager;
    /**
     * Output path returned by the chooser when a capture starts; saved across recreation so the
     * chooser can be rebuilt with it in onActivityResult.
     */
    private String filePath;
    /**
     * The capture waiting for a name, replaced by each chosen image or video; the name dialog's
     * callback reads it, so a capture must have been chosen before that callback runs.
     */
    private UploadFile uploadFile;
    private UploadNameDialog nameDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_tabs_view);
        // The capture's file path outlives a recreation while the camera app is in front.
        if (savedInstanceState != null)
            filePath = savedInstanceState.getString("file_path");
        // Only a present project_source of 0 closes the screen; finish does not return early, so
        // the rest of this setup still runs for this instance.
        if (getIntent().getExtras() != null && getIntent().hasExtra("project_source")) {
            project_id = getIntent().getIntExtra("project_source", 0);
            if (project_id == 0)
                finish();
        }
        viewPager = (ViewPager) findViewById(R.id.pager);
        tabs = finder.find(R.id.tabs);
        tabs.setShouldExpand(true);
        tabs.setAllCaps(true);
        tabs.setIndicatorColorResource(R.color.text_blue);
        tabs.setDividerColorResource(android.R.color.transparent);
        tabs.setIndicatorHeight(5);
        tabs.setTabBackground(R.drawable.background_message_tab);
        tabs.setTextColorResource(R.color.tab_text_colors);

        // Swiping is turned off on this pager; capture and delete pick their target from
        // getCurrentItem, where 0 is photos and 1 is videos.
        viewPager.setPagingEnabled(false);
        // Guarded because onResume also registers, and the same subscriber must not be registered
        // twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        FragmentManager fm = getSupportFragmentManager();
        tabAdapter = new UploadFilesTabAdapter(fm, viewPager);
        viewPager.setAdapter(tabAdapter);
        upload_dialog = new UploadPickerDialog(this);
        upload_dialog.setmItemClickListener(new UploadPickerDialog.OnActionItemClickListener() {
            @Override
            public void onItemClick(int id) {
                // Picker item 1 means photo; any other id starts a video capture.
                if (id == 1)
                    takePicture();
                else
                    takeVideo();
            }
        });
        nameDialog = new UploadNameDialog(this);
        nameDialog.setmItemClickListener(new UploadNameDialog.OnActionItemClickListener() {
            @Override
            public void onItemClick(String text, boolean backGround) {
                uploadFile.setName(text);
                // Without a location the coordinates are set to -1, which createTask later turns
                // into Float.MIN_VALUE for the queued record.
                if (latLng != null) {
                    uploadFile.setLat((float) latLng.getLatitude());
                    uploadFile.setLon((float) latLng.getLongitude());
                } else {
                    uploadFile.setLat(-1);
                    uploadFile.setLon(-1);
                }
                // Only photos can go to the background queue; a video is always uploaded by the
                // video tab, whatever the backGround flag says.
                if (uploadFile.isImage()) {
                    if (backGround) {
                        createTask();
                        ToastUtils.show(UploadFilesTabActivity.this, R.string.upload_bg_image_message);
                    } else {
                        tabAdapter.uploadPhotoListFragment.uploadFile(uploadFile);
                    }
                } else
                    tabAdapter.uploadVideoListFragment.uploadFile(uploadFile);
            }
        });
        tabs.setViewPager(viewPager);
        toolbar = finder.find(R.id.tool_bar);
        toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbar_title.setText(R.string.message_header);
        toolbar.setNavigationIcon(R.drawable.back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
    }

    /**
     * Builds the persistent queue record for the pending photo from its path, its description
     * (empty when missing), name, coordinates, project, session token and user email, saves it in
     * preferences, then makes sure the upload service runs.
     */
    private void createTask() {
        CrudMediaFile file = new CrudMediaFile();
        file.setFileUri(uploadFile.getUpload_file().getPath());
        file.setFileDesc(TextUtils.isEmpty(uploadFile.getDescription())?"":uploadFile.getDescription());
        file.setFileName(uploadFile.getName());
        // A stored -1 means no location. For example, lat -1 and lon 30.5 are saved as
        // Float.MIN_VALUE and 30.5.
        file.setLat(uploadFile.getLat() == -1 ? Float.MIN_VALUE : uploadFile.getLat());
        file.setLon(uploadFile.getLon() == -1 ? Float.MIN_VALUE : uploadFile.getLon());
        file.setProjectId(project_id);
        file.setSessionToken(PreferenceUtils.getSessionToken());
        file.setUserEmail(PreferenceUtils.getUser().getEmail());
        PreferenceUtils.saveCrudMediaFile(file);
        startTaskIfNeeded();
    }

    /**
     * Counts queued records that belong to the signed-in user and starts UploadFileTaskService
     * when there is at least one; records queued by other accounts do not start it.
     */
    private void startTaskIfNeeded() {
        int tasks = 0;
        ArrayList<CrudMediaFile> files = PreferenceUtils.getCrudMediaFiles();
        for (CrudMediaFile file : files) {
            if (file.getUserEmail().equals(PreferenceUtils.getUser().getEmail()))
                tasks++;
            // Counting stops at three because only a non-zero count matters below; with five
            // matching records the loop ends with tasks at 3.
            if (tasks > 2)
                break;
        }
        if (tasks!=0)
            startService(new Intent(this, UploadFileTaskService.class));
    }

    private void showError(String error){
        MessageDialog show_dialog = new MessageDialog(this, getString(R.string.error), error);
        show_dialog.setCancelable(false);
        show_dialog.show();
    }

    /**
     * Records at most 60 seconds at quality 1 and keeps the path that choose returns; if starting
     * fails, a toast shows the message and filePath keeps its previous value.
     */
    private void takeVideo(){
        videoChooserManager = new VideoChooserManager(this, ChooserType.REQUEST_CAPTURE_VIDEO, "obmenia",true);
        Bundle bundle = new Bundle();
        bundle.putInt(MediaStore.EXTRA_DURATION_LIMIT, 60);
        bundle.putInt(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        videoChooserManager.setExtras(bundle);
        videoChooserManager.setVideoChooserListener(this);
        try {
            filePath = videoChooserManager.choose();
        } catch (Exception e) {
            ToastUtils.show(this, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Same flow as takeVideo for a still photo, with no extras.
     */
    private void takePicture(){
        imageChooserManager = new ImageChooserManager(this, ChooserType.REQUEST_CAPTURE_PICTURE, "obmenia",true);
        imageChooserManager.setImageChooserListener(this);
        try {
            filePath = imageChooserManager.choose();
        } catch (Exception e) {
            ToastUtils.show(this, e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("file_path", filePath);
    }

    @Override
    public void onDestroy(){
        // Unregistered only here, pairing with the registrations in onCreate and onResume.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.upload_file_tab_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Back during selection mode leaves the mode instead of closing: it restores the
                // back icon, clears the preference and posts 10 so each tab toggles its check-box
                // header.
                if (!is_check_shown)
                    finish();
                else {
                    toolbar.setNavigationIcon(R.drawable.back);
                    is_check_shown = false;
                    PreferenceUtils.setMessageVisible("message_check_box_visible", false);
                    EventBus.getDefault().post(10);
                }
                break;
            case R.id.m_delete:
                // The first delete press only enters selection mode and posts 10 so the tabs show
                // their check boxes; a second press while the mode is on deletes the selected
                // items of the current tab.
                if (!is_check_shown) {
                    is_check_shown = true;
                    toolbar.setNavigationIcon(R.drawable.close_icon);
                    PreferenceUtils.setMessageVisible("message_check_box_visible", true);
                    EventBus.getDefault().post(10);
                } else {
                    deleteItems();
                }
                break;
            case R.id.m_capture:
                if (viewPager.getCurrentItem() == 0)
                    takePicture();
                else
                    takeVideo();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void deleteItems() {
        if (viewPager.getCurrentItem() == 0)
            tabAdapter.uploadPhotoListFragment.deleteItems();
        else
            tabAdapter.uploadVideoListFragment.deleteItems();
    }

    //Chooser
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled captures are ignored, and so are request codes other than the two capture
        // types.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ChooserType.REQUEST_CAPTURE_PICTURE) {
                // A null manager means the activity was recreated while the camera was open; it is
                // rebuilt from the saved filePath so that submit has a manager that knows where
                // the capture was written.
                if(imageChooserManager == null){
                    reinitializeImageChooser();
                }
                imageChooserManager.submit(requestCode, intent);
            }else if(requestCode == ChooserType.REQUEST_CAPTURE_VIDEO){
                if(videoChooserManager == null){
                    reinitializeVideoChooser();
                }
                videoChooserManager.submit(requestCode, intent);
            }
        }
    }

    @Override
    public void onImageChosen(final ChosenImage image) {
        // Each choice creates a new pending file, replacing any earlier one that was never named;
        // the rest runs through runOnUiThread because it ends by showing a dialog.
        uploadFile = new UploadFile();
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Whether the resize returns true or false, or throws, the same original-path File
                // is attached, so a failed resize never stops the upload.
                File resizedFile = new File(image.getFilePathOriginal());
                try {
                    if (ImageUtils.getResizedImageFile(resizedFile))
                        uploadFile.setUpload_file(resizedFile);
                    else
                        uploadFile.setUpload_file(resizedFile);
                } catch (IOException e) {
                    uploadFile.setUpload_file(resizedFile);
                }
                if (uploadFile.getUpload_file() != null) {
                    uploadFile.setImage(true);
                    nameDialog.showDialog(true);
                }
            }
        });
    }

    @Override
    public void onVideoChosen(final ChosenVideo video) {
        uploadFile = new UploadFile();
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The video path, the thumbnail path and the ChosenVideo itself are kept so the
                // video tab can upload them after naming.
                uploadFile.setUpload_file(new File(video.getVideoFilePath()));
                uploadFile.setUpload_thumbnail(new File(video.getThumbnailPath()));
                uploadFile.setChosenVideo(video);
                if (uploadFile.getUpload_file() != null) {
                    uploadFile.setImage(false);
                    nameDialog.showDialog(false);
                }
            }
        });
    }

    private void compressVideo(ChosenVideo video) {
    }

    @Override
    public void onError(final String reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showError(reason);
            }
        });
    }

    /**
     * Rebuilds the photo chooser with the same request code and folder as takePicture and points
     * it at the saved path.
     */
    private void reinitializeImageChooser() {
        imageChooserManager = new ImageChooserManager(this, ChooserType.REQUEST_CAPTURE_PICTURE, "obmenia",true);
        imageChooserManager.setImageChooserListener(this);
        imageChooserManager.reinitialize(filePath);
    }

    /**
     * Rebuilds the video chooser after recreation with its own extras and the saved path;
     * onActivityResult then submits the result to it.
     */
    private void reinitializeVideoChooser() {
        videoChooserManager = new VideoChooserManager(this, ChooserType.REQUEST_CAPTURE_VIDEO, "obmenia",true);
        videoChooserManager.setVideoChooserListener(this);
        Bundle bundle = new Bundle();
        bundle.putInt(MediaStore.EXTRA_DURATION_LIMIT, 5);
        bundle.putInt(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        videoChooserManager.setExtras(bundle);
        videoChooserManager.reinitialize(filePath);
    }
}
