/*
 * Holds a single compile-time flag, DEBUG, set to true.
 */
package com.obmenia.lenzofleet.widget.imagechooser.api.config;

public interface Config {

    public final static boolean DEBUG = true;
}
