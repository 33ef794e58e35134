package com.obmenia.lenzofleet.widget.imagechooser.api;

/**
 * Interface definition for a callback to be invoked when a file has been chosen from a device.
 *
 */
public interface FileChooserListener {
    /**
     * Receives the chosen file. Failures go to onError with a message instead.
     */
    public void onFileChosen(final ChosenFile image);
    public void onError(final String error);
}
