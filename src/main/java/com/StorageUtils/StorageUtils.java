/*
 * Finds the root directory of each shared-storage volume from the platform's primary storage path
 * and the app's per-volume files directories. The class holds no state, so one instance may serve
 * any number of calls.
 */
package com.StorageUtils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {

	// Root path of each shared-storage volume, each once: the primary one first when includePrimary
	// is true, then each mounted volume that getExternalFilesDirs reaches, cut back to its root.
	public List<String> getStorageList(Context context, boolean includePrimary) {
		List<String> storageList = new ArrayList<String>();
		String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (includePrimary) {
			storageList.add(primary);
		}
		for (File dir : context.getExternalFilesDirs(null)) {
			if (dir == null) {
				continue;
			}
			String path = dir.getAbsolutePath();
			// Cuts an app-specific path back to its volume, e.g. /storage/X/Android/data/pkg/files
			// becomes /storage/X; a path without that segment is kept whole.
			int index = path.indexOf("/Android/data/");
			String root = index < 0 ? path : path.substring(0, index);
			// Primary is skipped here even when includePrimary is false, so it then never appears.
			if (!root.equals(primary) && !storageList.contains(root)) {
				storageList.add(root);
			}
		}
		return storageList;
	}
}
