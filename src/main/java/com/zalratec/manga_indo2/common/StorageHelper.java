/*
 * Turns the app's external files folders into storage roots for the settings spinner.
 * getExternalFilesDirs puts the primary storage at index 0, so that entry gets the internal name
 * and the others are named SD card plus their index. Entries that are null or not mounted are
 * skipped without renumbering, so a list can hold SD card 2 without SD card 1.
 */
package com.zalratec.manga_indo2.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the mounted storages: the device's own first, then each removable card.
 */
public class StorageHelper {

    public static class StorageInfo {
        public String path;
        public String name;

        public StorageInfo(String path, String name) {
            this.path = path;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static List<StorageInfo> getStorageList(Context context) {
        List<StorageInfo> storages = new ArrayList<StorageInfo>();
        File[] folders = context.getExternalFilesDirs(null);
        for (int i = 0; i < folders.length; i++) {
            if (folders[i] == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(folders[i]))) {
                continue;
            }
            // The storage root is the part before the app's own "Android/data/..." folder.
            String path = folders[i].getAbsolutePath();
            // E.g. /storage/1234-ABCD/Android/data/pkg/files gives /storage/1234-ABCD; a path
            // without that part is kept whole.
            int end = path.indexOf("/Android/");
            storages.add(new StorageInfo(end > 0 ? path.substring(0, end) : path,
                    i == 0 ? "Internal storage" : "SD card " + i));
        }
        return storages;
    }
}
