/*
 * Cordova plugin that takes a file path in args[0] and replies under "filedata" with a two-string
 * array: a 16-hex-digit hash and the file size. OpenSubtitlesHasher computes the hash as the file
 * size plus the little-endian 64-bit word sums of the first and last 64 KiB. If reading the file
 * throws IOException, execute returns false and sends no reply.
 */
package org.apache.cordova.oshash;

import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.nio.channels.FileChannel;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OSHash extends CordovaPlugin {
	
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
		Log.d("Args", args.getString(0));
		File myFile = new File(args.getString(0));
		
		OpenSubtitlesHasher hasher = new OpenSubtitlesHasher();
		String hash = null;
		Long file_size = null;
		try {
			hash = hasher.computeHash(myFile);
			// The size is read after hashing succeeds and sent as the second element of the reply.
			file_size = myFile.length();
			Log.d("OSHash", hash);

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		callbackContext.success(makJsonObject("filedata", new String[]{hash, file_size.toString()}));
		return true;
	}
	
	public class OpenSubtitlesHasher {
		private static final int HASH_CHUNK_SIZE = 64 * 1024;

		/**
		 * asLongBuffer drops trailing bytes that do not fill a whole 8-byte word, and the sum
		 * wraps silently on overflow.
		 */
		private long computeHashForChunk(ByteBuffer buf) {
			LongBuffer longBuf = buf.order(ByteOrder.LITTLE_ENDIAN)
					.asLongBuffer();
			long hash = 0;
			while (longBuf.hasRemaining()) {
				hash += longBuf.get();
			}
			return hash;
		}
		
		public String computeHash(File file) throws IOException {
			long size = file.length();
			// For a file under 64 KiB, both mappings cover the whole file, so it is summed twice;
			// for example, a 1,000-byte file maps offsets 0 to 1,000 for both head and tail.
			long chunkSizeForFile = Math.min(HASH_CHUNK_SIZE, size);

			FileChannel fileChannel = new FileInputStream(file).getChannel();
			try {
				long head = computeHashForChunk(fileChannel.map(
						FileChannel.MapMode.READ_ONLY, 0, chunkSizeForFile));
				long tail = computeHashForChunk(fileChannel.map(
						FileChannel.MapMode.READ_ONLY,
						Math.max(size - HASH_CHUNK_SIZE, 0), chunkSizeForFile));

				// The sum wraps as a long, and %016x prints a negative result as its unsigned
				// 64-bit hex form.
				return String.format("%016x", size + head + tail);
			} finally {
				fileChannel.close();
			}
		}
		
		public String computeHash(InputStream in, long size) throws IOException {
			long chunkSizeForFile = Math.min(HASH_CHUNK_SIZE, size);
			// The buffer holds the head chunk followed by the tail bytes, capped at 128 KiB or the
			// whole stream if shorter.
			byte[] dataBuffer = new byte[(int)Math.min(2*HASH_CHUNK_SIZE, size)];
			int chunkSizeForFileRead = (int) chunkSizeForFile;
			DataInputStream inp = new DataInputStream(in);
			inp.readFully(dataBuffer, 0, chunkSizeForFileRead);
			// skip ahead to where the tail chunk starts
			long position = chunkSizeForFileRead;
			// With size 100,000, the head is 65,536 bytes and tailPosition is 34,464, so no skip
			// happens; the remaining 34,464 bytes are read, the buffer holds the whole stream, and
			// the tail is the last 65,536 bytes, matching the File version.
			long tailPosition = size - position;
			while (position < tailPosition) {
				position += inp.skip(tailPosition - position);
				if (position < 0) {
					break;
				}
			}
			inp.readFully(dataBuffer, chunkSizeForFileRead, dataBuffer.length
					- chunkSizeForFileRead);

			long head = computeHashForChunk(ByteBuffer.wrap(dataBuffer, 0,
					chunkSizeForFileRead));
			// The tail is the last chunkSizeForFileRead bytes of the buffer, which can overlap the
			// head when size is under 128 KiB.
			long tail = computeHashForChunk(ByteBuffer.wrap(dataBuffer, dataBuffer.length
					- chunkSizeForFileRead, chunkSizeForFileRead));

			return String.format("%016x", size + head + tail);
		}
	}
}
