/*
 * Callback that receives a processed ChosenImage, or a reason string when processing fails.
 */
package com.obmenia.lenzofleet.widget.imagechooser.threads;

import com.obmenia.lenzofleet.widget.imagechooser.api.ChosenImage;

public interface ImageProcessorListener {
    public void onProcessedImage(ChosenImage image);

    public void onError(String reason);
}
