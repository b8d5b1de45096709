/*
 * Collects name and value lines through a builder into a single text. That text is then either
 * written to a file under the chosen name or sent through a share chooser. The builder appends
 * lines in the order its setters are called, and build fixes the file name and the text at that
 * moment.
 */
package com.dordavio.blueprint.tools.help;

import android.content.Context;
import android.content.Intent;

import com.dordavio.blueprint.files.FileWriter;

import java.io.IOException;

/** A text attachment of app, platform and device details, written to a file and shared. */
public class HelpCenterAttachment {

    private final String fileName;
    private final String text;

    private HelpCenterAttachment(String fileName, String text) {
        this.fileName = fileName;
        this.text = text;
    }

    public void saveToDisk() {
        try {
            // A write failure only prints its stack trace, so the caller never learns that nothing
            // was saved.
            FileWriter.write(fileName, text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void share(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, fileName)
                .putExtra(Intent.EXTRA_TEXT, text);
        // Shares the text itself rather than the saved file, using the file name as both the
        // subject and the chooser title.
        context.startActivity(Intent.createChooser(send, fileName));
    }

    public static class Builder {
        private final StringBuilder text = new StringBuilder();
        private String fileName;

        /**
         * Each line is the name, a colon and a space, the value, then a newline.
         * setServiceNetwork(3) adds Service network: 3, and a null value is printed as null.
         */
        private Builder line(String name, Object value) {
            text.append(name).append(": ").append(value).append('\n');
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setServiceNetwork(int serviceNetworkId) {
            return line("Service network", serviceNetworkId);
        }

        public Builder setAppVersion(String appVersion) {
            return line("App version", appVersion);
        }

        public Builder setPlatformVersion(String platformVersion) {
            return line("Platform version", platformVersion);
        }

        public Builder setBuildDisplayId(String buildDisplayId) {
            return line("Build", buildDisplayId);
        }

        public Builder setDeviceModel(String deviceModel) {
            return line("Device model", deviceModel);
        }

        /**
         * These four setters return nothing, so each one ends a builder chain and must be called
         * as a separate statement.
         */
        public void setNucleusVersion(String nucleusVersion) {
            line("Nucleus version", nucleusVersion);
        }

        public void setEbOsVersion(String ebOsVersion) {
            line("EbOS version", ebOsVersion);
        }

        public void setSerialNumber(String serialNumber) {
            line("Serial number", serialNumber);
        }

        public void setUuid(String uuid) {
            line("UUID", uuid);
        }

        /**
         * If setFileName was never called, the file name is null.
         */
        public HelpCenterAttachment build() {
            return new HelpCenterAttachment(fileName, text.toString());
        }
    }
}
