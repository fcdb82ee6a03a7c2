/*
 * Stand-in for the platform's sign-in service (its maker's, not served): it keeps the signed-in
 * account on the device. Returns the device's account of the given type, or null.
 */
package com.jalberix.internal.oauth_android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class WialonAccountGeneral {
    public static Account getAppActiveAccount(Context context, String accountType) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(accountType);
        return accounts.length > 0 ? accounts[0] : null;
    }
}
