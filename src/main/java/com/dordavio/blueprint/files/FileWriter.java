/*
 * Writes text files into the app's private files folder. init must set that folder from a Context
 * before the first write.
 */
package com.dordavio.blueprint.files;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Writes the app's files into its private files folder. */
public class FileWriter {

    /**
     * Set once by init, from the context's files directory.
     */
    private static File directory;

    public static void init(Context context) {
        directory = context.getFilesDir();
    }

    /** Writes the text to the named file, replacing it, and returns the file. */
    public static File write(String fileName, String text) throws IOException {
        File file = new File(directory, fileName);
        // The Charset overload writes UTF-8 and truncates any existing file. Try-with-resources
        // closes the writer even when write throws.
        try (java.io.FileWriter writer = new java.io.FileWriter(file, StandardCharsets.UTF_8)) {
            writer.write(text);
        }
        return file;
    }
}
