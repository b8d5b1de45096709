package com.dordavio.blueprint.files;

import android.content.Context;

import java.io.File;

/** Writes the app's files into its private files folder. */
public class FileWriter {

    private static File directory;

    public static void init(Context context) {
        directory = context.getFilesDir();
    }
}
