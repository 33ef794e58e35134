/*
 * Stand-in for the FFmpeg wrapper library (com.github.hiteshsondhi88.libffmpeg): the exception
 * FFmpeg.loadBinary declares.
 */
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
}
