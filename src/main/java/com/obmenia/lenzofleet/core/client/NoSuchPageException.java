package com.obmenia.lenzofleet.core.client;

/**
 * Unchecked wrapper for the failure to fetch a page; the pager rethrows its cause.
 */
public class NoSuchPageException extends RuntimeException {
}
