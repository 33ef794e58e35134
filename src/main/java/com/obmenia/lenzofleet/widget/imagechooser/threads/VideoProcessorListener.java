package com.obmenia.lenzofleet.widget.imagechooser.threads;

import com.obmenia.lenzofleet.widget.imagechooser.api.ChosenVideo;

/**
 * Interface definition for a callback to be invoked when a chosen video has been processed.
 *
 */
public interface VideoProcessorListener {
    /**
     * Called with the processed video. Otherwise onError receives the reason text.
     */
    public void onProcessedVideo(ChosenVideo video);

    public void onError(String reason);
}
