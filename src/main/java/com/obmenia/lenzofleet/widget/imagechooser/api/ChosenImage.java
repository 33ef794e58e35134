package com.obmenia.lenzofleet.widget.imagechooser.api;

/**
 * A captured or picked image: the original file and a small copy of it.
 */
public class ChosenImage {

    private final String filePathOriginal;
    private final String fileThumbnailSmall;

    ChosenImage(String filePathOriginal, String fileThumbnailSmall) {
        this.filePathOriginal = filePathOriginal;
        this.fileThumbnailSmall = fileThumbnailSmall;
    }

    public String getFilePathOriginal() {
        return filePathOriginal;
    }

    /**
     * At most 300 pixels on each side; the original path when no smaller copy was made.
     */
    public String getFileThumbnailSmall() {
        return fileThumbnailSmall;
    }
}
