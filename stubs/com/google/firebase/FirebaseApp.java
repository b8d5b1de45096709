// Stand-in for Firebase's FirebaseApp (not served here): only the members the app calls.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    public static FirebaseApp initializeApp(Context context) {
        // Never null here, unlike the library without resource options.
        if (instance == null) instance = new FirebaseApp();
        return instance;
    }
}
