package com.obmenia.lenzofleet.widget.imagechooser.api;

/**
 * Interface definition for a callback to be invoked when an image or a video has been chosen from a device.
 *
 */
public interface MediaChooserListener extends ImageChooserListener, VideoChooserListener {

}
