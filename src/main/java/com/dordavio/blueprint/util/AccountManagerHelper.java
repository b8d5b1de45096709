package com.dordavio.blueprint.util;

import android.accounts.AccountManager;
import android.content.Context;

/** The app's accounts in the system AccountManager. */
public class AccountManagerHelper {

    private static AccountManager accountManager;

    public static void init(Context context) {
        accountManager = AccountManager.get(context.getApplicationContext());
    }
}
