/*
 * writeTo wraps the destination stream in a counting stream, so each write the parent entity makes
 * passes through it and the listener hears the running total. Each writeTo call gets a new
 * counter, so writing the entity a second time starts again from zero.
 */
package com.obmenia.lenzofleet.widget;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Multipart body that reports to its listener how many bytes have been written so far.
 */
public class ProgressMultiPartEntity extends MultipartEntity {

    private final ProgressListener listener;

    public ProgressMultiPartEntity(ProgressListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new CountingOutputStream(outstream, listener));
    }

    public interface ProgressListener {
        void transferred(long num);
    }

    private static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        /**
         * A cumulative count, not a per-chunk one: writes of 4096 and then 1000 bytes report 4096
         * and then 5096.
         */
        private long transferred = 0;

        CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Forwards the whole block in one call; FilterOutputStream's inherited version would
            // push it byte by byte through write(int).
            out.write(b, off, len);
            transferred += len;
            // Called once per write, on whichever thread writes the entity, and without a null
            // check, so a listener must be given.
            listener.transferred(transferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            transferred++;
            listener.transferred(transferred);
        }
    }
}
