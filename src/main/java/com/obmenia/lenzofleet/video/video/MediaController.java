package com.obmenia.lenzofleet.video.video;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.obmenia.lenzofleet.ObmeniaApplication;
import com.obmenia.lenzofleet.core.domain.UploadFile;
import com.obmenia.lenzofleet.util.ApiUtils;
import com.obmenia.lenzofleet.widget.imagechooser.api.ChosenVideo;

import java.util.concurrent.CountDownLatch;

/**
 * Compresses a chosen video through FFmpeg. convertVideo blocks until FFmpeg is done, so call it
 * off the main thread.
 */
public class MediaController {

    private static MediaController instance;

    public static synchronized MediaController getInstance() {
        if (instance == null) {
            instance = new MediaController();
        }
        return instance;
    }

    /**
     * Compresses the video at path with the upload's chosen video settings; the output path is
     * then the chosen video's getOutVideoFileName().
     */
    public boolean convertVideo(String path, UploadFile uploadFile) {
        ChosenVideo video = uploadFile.getChosenVideo();
        video.setVideoFilePath(path);
        String command = ApiUtils.getFFmpegCompressCommands(video);
        if (command == null) {
            return false;
        }
        final boolean[] compressed = {false};
        final CountDownLatch done = new CountDownLatch(1);
        FFmpeg.getInstance(ObmeniaApplication.getAppContext()).execute(command, new ExecuteBinaryResponseHandler() {
            @Override
            public void onSuccess(String message) {
                compressed[0] = true;
            }

            @Override
            public void onFinish() {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            return false;
        }
        return compressed[0];
    }
}
