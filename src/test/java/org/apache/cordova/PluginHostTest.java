/*
 * Drives the plugin end to end under Robolectric: each test fills emulated storage or a temporary
 * folder with files, calls exec with a service name and a JSON argument array, and checks the one
 * PluginResult the webview proxy caught. Answers travel from the plugin through sendPluginResult
 * into a blocking queue, which exec drains with a timeout, so an answer sent later or from another
 * thread is still collected. JUnit builds a fresh instance, host and queue for every test.
 */
package org.apache.cordova;

import static org.junit.Assert.assertEquals;

import android.content.ContextWrapper;
import android.os.Environment;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.oshash.OSHash;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

/**
 * Plays the host as a Cordova app does: an AppCompatActivity, CordovaInterfaceImpl around it, the
 * features of plugin.xml read by ConfigXmlParser into a PluginManager, and exec as the bridge calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHostTest {

	/**
	 * Created before and deleted after each test; it holds the OSHash inputs.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Filled only by the proxy's sendPluginResult; each test expects exactly one answer in it.
	 */
	private final BlockingQueue<PluginResult> answers = new LinkedBlockingQueue<PluginResult>();
	private PluginManager pluginManager;

	@Before
	public void startHost() throws Exception {
		// The base context is the application, as the app's launch attaches it.
		AppCompatActivity activity = new AppCompatActivity();
		// An activity that was never launched has no base context; setting mBase makes context
		// calls made through the activity resolve against the Robolectric application.
		ReflectionHelpers.setField(ContextWrapper.class, activity, "mBase", RuntimeEnvironment.getApplication());
		// Only sendPluginResult is recorded; every other CordovaWebView call is ignored and
		// returns null.
		CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { CordovaWebView.class },
				(proxy, method, args) -> {
					if (method.getName().equals("sendPluginResult")) {
						answers.add((PluginResult) args[0]);
					}
					return null;
				});
		XmlPullParser xml = Xml.newPullParser();
		// Opened relative to the working directory of the test run, so plugin.xml must be found
		// there.
		xml.setInput(new FileReader("plugin.xml"));
		ConfigXmlParser parser = new ConfigXmlParser();
		parser.parse(xml);
		pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), parser.getPluginEntries());
	}

	private PluginResult exec(String service, String rawArgs) throws InterruptedException {
		// The action is empty and the callback id is fixed because answers are matched through the
		// queue, not by callback.
		pluginManager.exec(service, "", "callback", rawArgs);
		// poll returns null when no answer arrives within 60 seconds, and the test then fails as
		// soon as that result is read.
		return answers.poll(60, TimeUnit.SECONDS);
	}

	// A sparse file of the given size with the given byte at each given offset.
	private static File makeFile(File file, long size, long... offsetsAndBytes) throws Exception {
		// Parent directories such as Movies/trip must exist first, because RandomAccessFile does
		// not create them.
		file.getParentFile().mkdirs();
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.setLength(size);
			// The varargs are read in pairs, offset then byte; write keeps only the low 8 bits of
			// each value.
			for (int i = 0; i < offsetsAndBytes.length; i += 2) {
				raf.seek(offsetsAndBytes[i]);
				raf.write((int) offsetsAndBytes[i + 1]);
			}
		}
		return file;
	}

	private static JSONArray answerArray(PluginResult result, String name) throws Exception {
		// getStatus returns an int code, so the status is compared through the enum ordinal.
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		// The message is a JSON object whose named key holds the answer array.
		return new JSONObject(result.getMessage()).getJSONArray(name);
	}

	@Test
	public void oshashAnswersHashAndSize() throws Exception {
		// Under 64 KiB head and tail are the whole file: 10000 + 2 * 0x100 (byte 1 at offset 1, little-endian).
		File file = makeFile(tmp.newFile("small.avi"), 10000, 1, 1);
		JSONArray filedata = answerArray(exec("OSHash", "[\"" + file + "\"]"), "filedata");
		assertEquals("[\"0000000000002910\",\"10000\"]", filedata.toString());
	}

	@Test
	public void oshashCountsHeadAndTailOfALargeFileOnly() throws Exception {
		// 200000 + 5 (head) + 9 (last word of the tail); the 0x7f in the middle is outside both chunks.
		File file = makeFile(tmp.newFile("large.mkv"), 200000, 0, 5, 100000, 0x7f, 199992, 9);
		JSONArray filedata = answerArray(exec("OSHash", "[\"" + file + "\"]"), "filedata");
		assertEquals("[\"0000000000030d4e\",\"200000\"]", filedata.toString());
		try (FileInputStream in = new FileInputStream(file)) {
			assertEquals("0000000000030d4e", new OSHash().new OpenSubtitlesHasher().computeHash(in, file.length()));
		}
	}

	@Test
	public void oshashOnAMissingFileIsAnInvalidAction() throws Exception {
		// This path names a file that is never created in the temporary folder.
		PluginResult result = exec("OSHash", "[\"" + new File(tmp.getRoot(), "missing.mp4") + "\"]");
		assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), result.getStatus());
	}

	@Test
	public void getDownloadFolderAnswersThePublicDownloadsPath() throws Exception {
		JSONArray folder = answerArray(exec("GetDownloadFolder", "[]"), "downloadFolder");
		// Element 0 repeats the key name and element 1 holds the path.
		assertEquals("downloadFolder", folder.getString(0));
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString(), folder.getString(1));
	}

	@Test
	public void getVideoFilesListsLargeVideosOnEveryRootOnce() throws Exception {
		// The primary root, and Downloads under the root that getExternalFilesDirs reaches.
		File primary = Environment.getExternalStorageDirectory();
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		String nested = makeFile(new File(primary, "Movies/trip/nested.mp4"), 50000001).toString();
		String other = makeFile(new File(downloads, "other.avi"), 50000001).toString();
		// Each of the next four files breaks one condition that the assertions require: exact.mkv
		// has exactly 50000000 bytes, upper.MP4 has an upper-case extension, hidden.mp4 sits in a
		// dot directory, and large.bin has no video extension.
		makeFile(new File(primary, "exact.mkv"), 50000000);
		makeFile(new File(downloads, "upper.MP4"), 50000001);
		makeFile(new File(primary, ".hidden/hidden.mp4"), 50000001);
		makeFile(new File(downloads, "large.bin"), 50000001);
		JSONArray files = answerArray(exec("GetVideoFiles", "[]"), "files");
		// Exactly two answers, with the nested one among them, shows that the scan descends into
		// subdirectories and lists no file twice.
		assertEquals(2, files.length());
		// The files are compared as sets because the test does not fix their order.
		assertEquals(new HashSet<Object>(Arrays.asList(nested, other)), new HashSet<Object>(Arrays.asList(files.get(0), files.get(1))));
	}
}
