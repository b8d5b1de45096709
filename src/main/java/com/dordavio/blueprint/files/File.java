/*
 * Names each file the app writes, together with the file name it gets on disk.
 */
package com.dordavio.blueprint.files;

/** The files the app writes. */
public enum File {
    QA_DUMP_FILE("qa_info.txt");

    private final String name;

    File(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
