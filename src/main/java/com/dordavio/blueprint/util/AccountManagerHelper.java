/*
 * Wraps the system AccountManager for the app's single account type and keeps at most one account
 * of that type. init must run before any other method, because they all use the stored manager.
 */
package com.dordavio.blueprint.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/** The app's accounts in the system AccountManager: the signed-in user's is the selected one. */
public class AccountManagerHelper {

    private static final String ACCOUNT_TYPE = "com.dordavio.aepohio";

    private static AccountManager accountManager;

    public static void init(Context context) {
        accountManager = AccountManager.get(context.getApplicationContext());
    }

    public static Account getSelectedAccount(Context context) {
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        // Returns the first account of the type, or null when there is none.
        return accounts.length > 0 ? accounts[0] : null;
    }

    /** Keeps the signed-in user's account, replacing any earlier one. */
    public static void setSelectedAccount(Context context, String name) {
        // Removing the old accounts first leaves a single account, so getSelectedAccount's first
        // match is always the new one.
        removeAccounts(context);
        accountManager.addAccountExplicitly(new Account(name, ACCOUNT_TYPE), null, null);
    }

    public static void removeAccounts(Context context) {
        for (Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
            accountManager.removeAccountExplicitly(account);
        }
    }
}
