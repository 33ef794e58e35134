package com.obmenia.lenzofleet.widget.imagechooser.api;

/**
 * Interface definition for a callback to be invoked when a video has been chosen from a device.
 *
 */
public interface      VideoChooserListener {
    /**
     * Receives the chosen video. Failures go to onError with a message instead.
     */
    public void onVideoChosen(final ChosenVideo video);
    public void onError(final String error);
}
