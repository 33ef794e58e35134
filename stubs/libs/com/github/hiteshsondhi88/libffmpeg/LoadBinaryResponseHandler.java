/*
 * Stand-in for the FFmpeg wrapper library (com.github.hiteshsondhi88.libffmpeg): the callbacks
 * of FFmpeg.loadBinary, which the app overrides.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {

    public void onStart() {
    }

    public void onFailure() {
    }

    public void onSuccess() {
    }

    public void onFinish() {
    }
}
