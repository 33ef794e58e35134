/*
 * Callback that receives a processed ChosenFile, or a reason string when processing fails.
 */
package com.obmenia.lenzofleet.widget.imagechooser.threads;

import com.obmenia.lenzofleet.widget.imagechooser.api.ChosenFile;

public interface FileProcessorListener {
    public void onProcessedFile(ChosenFile file);

    public void onError(String reason);
}
