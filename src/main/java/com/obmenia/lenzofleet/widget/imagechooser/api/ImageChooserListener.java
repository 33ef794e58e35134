package com.obmenia.lenzofleet.widget.imagechooser.api;

/**
 * Interface definition for a callback to be invoked when a image has been chosen from a device.
 *
 */
public interface ImageChooserListener {
    /**
     * Receives the chosen image. Failures go to onError with a message instead.
     */
    public void onImageChosen(final ChosenImage image);
    public void onError(final String error);
}
