package com.obmenia.lenzofleet.core.domain;

/**
 * One row of an error list: a header naming the field at fault, or one error under it.
 */
public class ErrorItem {
    private String message;
    private boolean header;

    public ErrorItem(String message, boolean header) {
        this.message = message;
        this.header = header;
    }

    public String getMessage() {
        return message;
    }

    public boolean isHeader() {
        return header;
    }
}
