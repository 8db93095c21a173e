/*
 * Cordova plugin that scans storage for large video files and returns their absolute paths.
 * execute schedules a background task that asks StorageUtils for the storage roots and runs walk
 * on each one. walk recurses through directories, skipping paths that contain "/." or "ingtones/",
 * and keeps files that have a listed extension and are larger than minFileSize. Paths from all
 * roots are merged in a HashSet and sent under the "files" key.
 */
package org.apache.cordova.getvideofiles;

import android.content.Context;
import android.util.Log;

import com.StorageUtils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetVideoFiles extends CordovaPlugin {
	
	private Context context;
	private static File innerDir;
	private static boolean innerDirWalked = false;
	/**
	 * Size threshold in bytes (50,000,000); walk keeps only files strictly longer than this.
	 */
	private long minFileSize = 50000000;	
	/**
	 * Matched as case-sensitive path suffixes, so "clip.mp4" qualifies but "clip.MP4" does not.
	 */
	private String[] extensions = new String[] { ".asf", ".asx", ".avi", ".divx", ".dv", ".dvr-ms", ".flv", ".flx", ".h264", ".m2ts", ".m2v", ".m4v", ".mjpeg", ".mjpg", ".mkv", ".mov", ".movie", ".movx", ".mp4", ".mpe", ".mpeg", ".mpg", ".mpv", ".mpv2", ".ogg", ".ogm", ".qt", ".rm", ".rmvb", ".swf", ".video", ".vob", ".vro", ".wm", ".wmv", ".wmx", ".x264",".xvid" };

	private JSONObject makJsonObject(String destination, List<String> filesList) throws JSONException{
		JSONArray jsArray = new JSONArray();
		JSONObject mainData = new JSONObject();
		for(int i = 0; i < filesList.size(); i++){
			jsArray.put(filesList.get(i));
		}
		mainData.put(destination, jsArray);
		return mainData;
	}

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException
	{	
		
		context = cordova.getActivity().getApplicationContext();
		
		final ArrayList<String> videoFiles = new ArrayList<String>();
		final HashSet<String> set = new HashSet<String>();
		
		// The scan runs on Cordova's thread pool, so execute returns true at once and the result
		// arrives later through callbackContext.
		this.cordova.getThreadPool().execute(new Runnable() {

			public void run() {	
				StorageUtils storageUtils = new StorageUtils();
				List<String> storageList = storageUtils.getStorageList(context, true);
				for (int i = 0; i < storageList.size(); i++) {
					Log.d("Storage:", "storage:" + storageList.get(i) );
					// A root that cannot be listed makes walk return null, so it adds nothing to
					// the set.
					List<String> fileList = walk(new File(storageList.get(i)), null);
					if(fileList != null){
						set.addAll(fileList);
					}
					videoFiles.clear();
				}
				
				// Built from the HashSet, so a path found under two overlapping roots appears once
				// and the order is arbitrary.
				List<String> listToreturn = new ArrayList<String>(set);
				
				try {
					// If building the JSON fails, the exception is only printed and the callback
					// is not called.
					callbackContext.success(makJsonObject("files", listToreturn));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
		
		return true;
	}
		
	// Recursively collects large video files into the given list; returns null if the directory can't be listed
	public List<String> walk(File sdDir, List<String> files) {
		
		if (sdDir == null) {
			return null;
		}
		
		if (files == null) {
			files = new ArrayList<String>();
		}
		
		// listFiles returns null for a directory that cannot be read.
		File[] sdDirList = sdDir.listFiles();
		
		if (sdDirList == null) {
			return null;
		}
		
		for (File file : sdDirList) {			
			 // A directory that is unreadable, hidden or under a path containing "ingtones/" is
			 // not descended into; it falls to the else branch and is tested like a file.
			 if (file.isDirectory() && file.canRead() && !file.getAbsoluteFile().toString().contains("/.") && !file.getAbsoluteFile().toString().contains("ingtones/")) {
				// The recursive call adds to the same list, so results build up in place and its
				// return value is not needed.
				this.walk(file, files);
			} else {
				for (int i = 0; i < extensions.length; i++) {
					if (file.getPath().endsWith(extensions[i])) {
						String filePath = file.getAbsoluteFile().toString();
						// For example, "/sdcard/Movies/a.mp4" at 60,000,000 bytes is added, but
						// "/sdcard/.cache/b.mkv" is not, because its path contains "/.".
						if (!file.getPath().contains("/.") && file.length() > minFileSize && !files.contains(filePath)) {
							Log.d("FileStuff","File: " + file.getAbsoluteFile());
							files.add(filePath);
						}
					}
				}
			}
		}
		
		return files;
	}
}
