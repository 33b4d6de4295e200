// Stand-in for the outside library's storage helper, which no registry serves: it lists the
// shared storage volume when it is mounted and writable.
package com.sisfun.util.storage;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {

    public static class StorageInfo {
        public final String path;

        StorageInfo(String path) {
            this.path = path;
        }
    }

    /** The storage volumes that are mounted and writable; none when there is none. */
    public static List<StorageInfo> getStorageList() {
        List<StorageInfo> list = new ArrayList<StorageInfo>();
        File primary = Environment.getExternalStorageDirectory();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && primary.canWrite()) {
            list.add(new StorageInfo(primary.getPath()));
        }
        return list;
    }
}
