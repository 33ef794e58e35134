package com.obmenia.lenzofleet.widget.imagechooser.api;

/**
 * A file chosen from the device, as FileChooserListener hands it on. The app picks only images
 * and videos, so nothing reads it.
 */
public class ChosenFile {
}
