package com.obmenia.lenzofleet.util;

/**
 * Keys shared between the app's components.
 */
public class Constants {

    /**
     * Intent extra keys
     */
    public static class Extra {
        /**
         * Time a new message was received, in milliseconds
         */
        public static final String CONVERSATION_DATE = "conversation_date";
    }
}
