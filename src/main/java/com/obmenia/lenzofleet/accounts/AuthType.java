/*
 * Lists the supported authentication methods; email is the only one.
 */
package com.obmenia.lenzofleet.accounts;

public enum AuthType {

    /**
     * Email authentication
     */
    EMAIL
}
