/*
 * Cordova plugin action that ignores its action name and arguments and replies through success
 * with a JSON object whose "downloadFolder" key holds two strings: the literal "downloadFolder"
 * and the public Downloads directory path.
 */
package org.apache.cordova.getdownloadfolder;

import android.os.Environment;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDownloadFolder extends CordovaPlugin {
	
	private JSONObject makJsonObject(String destination, String[] listOfFiles) throws JSONException{
		JSONArray jsArray = new JSONArray();
		for(int i = 0; i < listOfFiles.length; i++){
			jsArray.put(listOfFiles[i]);
		}
		JSONObject mainData = new JSONObject();
		mainData.put(destination, jsArray);
		return mainData;
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
	{	
		// The reply is sent synchronously before returning true, so no background work or later
		// callback follows.
		callbackContext.success(makJsonObject("downloadFolder", new String[]{"downloadFolder", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()}));
		return true;
	}
}
