/*
 * Stand-in for the FFmpeg wrapper library (com.github.hiteshsondhi88.libffmpeg), which no registry
 * serves. Only the members the app calls. It runs the machine's ffmpeg (/usr/bin/ffmpeg, Debian
 * package) through ProcessBuilder and reports to the handler on the main thread.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FFmpeg {

    static final String BINARY = "/usr/bin/ffmpeg";

    private static FFmpeg instance;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The context is not kept, unlike the library, which uses it to reach its unpacked binary.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /** There is nothing to unpack: reports whether the machine's ffmpeg is there. */
    public void loadBinary(LoadBinaryResponseHandler responseHandler) throws FFmpegNotSupportedException {
        // Unlike the library, which unpacks its binary in the background and throws
        // FFmpegNotSupportedException on an unsupported CPU, this never throws and makes each
        // callback at once on the caller's thread.
        responseHandler.onStart();
        if (new File(BINARY).canExecute()) {
            responseHandler.onSuccess();
        } else {
            responseHandler.onFailure();
        }
        responseHandler.onFinish();
    }

    /** Runs ffmpeg with the space-separated arguments of cmd on its own thread. */
    public void execute(String cmd, final ExecuteBinaryResponseHandler responseHandler) {
        // Unlike the library, which throws while a command is still running, this starts a new
        // process on each call.
        final List<String> command = new ArrayList<>();
        command.add(BINARY);
        for (String arg : cmd.trim().split("\\s+")) {
            command.add(arg);
        }
        responseHandler.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder output = new StringBuilder();
                boolean ok;
                try {
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    process.getOutputStream().close();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String progress = line;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                responseHandler.onProgress(progress);
                            }
                        });
                    }
                    ok = process.waitFor() == 0;
                } catch (Exception e) {
                    output.append(e);
                    ok = false;
                }
                final boolean success = ok;
                final String result = output.toString();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            responseHandler.onSuccess(result);
                        } else {
                            responseHandler.onFailure(result);
                        }
                        responseHandler.onFinish();
                    }
                });
            }
        }).start();
    }
}
