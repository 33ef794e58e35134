/*
 * Holds the account type string that identifies this app's accounts.
 */
package com.obmenia.lenzofleet.accounts;

public interface AccountConstants {
    /**
     * Account type
     */
    String ACCOUNT_TYPE = "com.obmenia.lenzofleet";

}
