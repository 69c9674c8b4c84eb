/*
 * Downloads a URL into a local file, resuming from the file's current length with an HTTP Range
 * request. runDownload locks the file, asks for the bytes from the local size onward, reconciles
 * the reply's Content-Range with what is already on disk, then copies the body in buffer-sized
 * chunks while reporting progress to a Listener. Another thread may call stop, which closes the
 * shared stream and sets a volatile flag so the copy loop ends. Whatever the outcome, threadProc
 * passes the result to the listener's onDownloadComplete once the attempt ends.
 */
package com.quabelia.psgn.expansion;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileLock;

public class URLDownloader implements Runnable
{
	/**
	 * Set by stop from another thread; it is volatile so the copy loop sees the change.
	 */
	private volatile boolean exit = false;
	private final String TAG;
	private URL url;
	private String filename, shortFileName;
	private long totalFileSize;
	/**
	 * leftToDownload starts at -1, meaning the remaining size is not yet known; runDownload takes
	 * it from the content length only while it is still -1.
	 */
	private long alreadyDownloaded, leftToDownload;
    private String stopReason;
	protected Listener listener;
	/**
	 * Holds the open response stream so that stop can close it from another thread.
	 */
	volatile private InputStream inputStream;
	private boolean markAsReadOnlyOnSuccess;
    private boolean slowDown;
	private final int MAX_BUFFER_SIZE;
	
	URLDownloader(String logTag, URL url, String filename, Listener listener, int maxBufferSize) {
		if (logTag == null)
			logTag = URLDownloader.class.getSimpleName();
		TAG = logTag;
		this.url = url;
		this.filename = filename;

		// Keeps the part after the last separator, so "a/b.bin" gives "b.bin"; with no separator,
		// lastIndexOf gives -1 and the whole name is kept.
		int i = filename.lastIndexOf(File.separatorChar);
		shortFileName = filename.substring(i + 1);

		this.MAX_BUFFER_SIZE = maxBufferSize;
		this.listener = listener;
		this.leftToDownload = -1;
	}
	public URLDownloader(String logTag, URL url, String filename, Listener listener) {
		this(logTag, url, filename, listener, 16*1024);
	}
	public String getUrl() {
		return url.toString();
	}
	public long getBytesLeftToDownload() {
		return leftToDownload;
	}
	public long getBytesAlreadyDownloaded(){
		return alreadyDownloaded;
	}
	public float getProgress(){
		// Gives a percentage of the whole file: 300 bytes done and 700 left gives 30.0.
		return 100f*alreadyDownloaded/(leftToDownload+alreadyDownloaded);
	}
	
	private void error(){
		stateChanged();
	}
	@Override
	public void run() {
		threadProc();
	}
	/**
	 * Runs on the calling thread and clears inputStream afterwards, so a later stop has nothing to
	 * close.
	 */
	public boolean threadProc() {
		boolean res = false;
		res = runDownload();
		inputStream = null;
		Log.d(TAG, "Download of "+ filename + (res ? " complete" : " failed" ));
		if(listener != null)
			listener.onDownloadComplete(res);
		return res;
	}
	private boolean runDownload() {
		InputStream input = null;
		RandomAccessFile file = null;
		FileLock fileLock = null;
		HttpURLConnection connection = null;
		File localFile;

		localFile = new File(filename);

		try {
			file = new RandomAccessFile(localFile, "rw");
			String shortFileName = localFile.getName();
			fileLock = file.getChannel().lock();
			
			
			// Any bytes already on disk are taken as a valid prefix of the remote file.
			alreadyDownloaded = localFile.length();
			file.seek(alreadyDownloaded);    //go to the nth element so that we can resume downloading

			connection = (HttpURLConnection) url.openConnection();
			// With 5000 bytes on disk, the header is "bytes=5000-".
			connection.setRequestProperty("Range", "bytes=" + alreadyDownloaded + "-");
			connection.connect();

			// 416 (range not satisfiable) naming the local size as the whole size: the file is already complete
			if (connection.getResponseCode() == 416 && ("bytes */" + alreadyDownloaded).equals(connection.getHeaderField("Content-Range"))) {
				leftToDownload = 0;
				if(markAsReadOnlyOnSuccess)
					localFile.setReadOnly();
				return true;
			}

			// Any other code outside 2xx fails the attempt.
			if (connection.getResponseCode() / 100 != 2)  {
				error();
				return false;
			}

			long contentLength = connection.getContentLength(); //Get the content length
			// A 206 reply is assumed to start at the requested offset and a 200 reply at byte 0; a
			// Content-Range header overrides either.
			long realRangeStart = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL ? alreadyDownloaded : 0;

			String contentRange  = connection.getHeaderField("Content-Range");
			if(contentRange != null) {
				// For "bytes 5000-9999/10000", this sets realRangeStart to 5000 and totalFileSize
				// to 10000.
				String[] loc = contentRange.split("/");
				if(loc[0].startsWith("bytes ")){
					loc[0] = loc[0].substring(6);
				}
				String[] bytes = loc[0].split("-");

				try {
					totalFileSize = Long.parseLong(loc[1]);
					realRangeStart = Long.parseLong(bytes[0]);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					throw new Exception(e);
				}
			}
			Log.d(TAG,"Content length for " + shortFileName+" is "+contentLength);


			if (contentLength < 1){
				error();
				return false;
			}

			// When the reply starts earlier than the local size, the file is cut back to that
			// start. For example, a 200 reply with 5000 bytes on disk resets the count and the
			// file to 0. A reply starting later would leave a gap, so it fails.
			if ((realRangeStart != alreadyDownloaded) && (totalFileSize != alreadyDownloaded)) {
				if (realRangeStart > alreadyDownloaded) {	// the bytes in between would be missing
					error();
					return false;
				}
				alreadyDownloaded = realRangeStart;	// write the answer where it starts
				file.setLength(realRangeStart);	// this also moves the file pointer there
			}

			// A mismatch that survives the block above means the local size already equals the
			// reported total, so nothing is left to fetch.
			if ((realRangeStart != alreadyDownloaded) && (totalFileSize == alreadyDownloaded)){
				leftToDownload = 0;
			} else if (leftToDownload == -1) {
				leftToDownload = contentLength;
				stateChanged();
			}

			if (alreadyDownloaded>0) {
				Log.d(TAG,"Resuming downlodaing of "+shortFileName+", "+alreadyDownloaded+" bytes of "+(leftToDownload + alreadyDownloaded) +" already downloaded");
			} else {
				Log.d(TAG,"Starting download of "+shortFileName);
			}

			long lastProgressNotifyLoadSize = 0;
			// Progress is reported about every 0.1% of the body, but no more often than every 1
			// KiB. For a 10,000,000-byte body, a report follows each gain of more than 10,000
			// bytes.
			long minimumToNotify = Math.max(contentLength/1000, 1024);

			input = connection.getInputStream();
			inputStream = input;

			byte data[] = new byte[MAX_BUFFER_SIZE];
			int count;
			// The loop also stops once leftToDownload reaches zero, even if the stream has more
			// data.
			while(!exit && leftToDownload > 0 && (count = input.read(data)) != -1)	{
				file.write(data, 0, count);
				alreadyDownloaded += count;
				leftToDownload -= count;

				if (listener != null && alreadyDownloaded - lastProgressNotifyLoadSize > minimumToNotify) {
					lastProgressNotifyLoadSize = alreadyDownloaded;
					// The second argument is the remaining byte count, not the total.
					listener.onProgress(alreadyDownloaded, leftToDownload);
				}

				stateChanged();

				if (slowDown)
					Thread.sleep(400);
			}

			// A stop request returns false and keeps the partial file, so a later run resumes from
			// it.
			if (exit) {
				Log.e(TAG, "Requested to exit");
				return false;
			}

			// Success requires the byte counter to match the file size on disk. A file longer than
			// the body's length is deleted, so the next attempt starts from zero.
			if (alreadyDownloaded != localFile.length()) {
				Log.e(TAG, "Content size is not correct");
				if (contentLength < localFile.length()) {
					Log.e(TAG, "Deleting oversized file " + localFile.getName());
					localFile.delete();
				}
				return false;
			}

			if(markAsReadOnlyOnSuccess)
				localFile.setReadOnly();
			return true;
		} catch (Exception e) {
			error();
			e.printStackTrace();
		} finally {
			// The lock, file, stream and connection are released in that order, and a failure
			// while closing any of them is only printed.
			if (fileLock != null) {
				try {
					fileLock.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(file != null) {
				try {
					file.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(input != null) {
				try {
					input.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(connection != null)
				connection.disconnect();
		}
		// Reached only after an exception.
		return false;
	}
	
	private void stateChanged() {}

    public void stop(String reason) {
        this.stopReason = reason;
		// The field is copied to a local first, because threadProc may clear it between the check
		// and the close.
		InputStream is = inputStream;
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		// The flag is checked before each read, so the copy loop ends at its next pass.
		exit = true;
    }

	public URLDownloader.Listener getListener() {
		return listener;
	}

	public void setListener(URLDownloader.Listener listener) {
		this.listener = listener;
	}

	public boolean isMarkAsReadOnlyOnSuccess() {
		return markAsReadOnlyOnSuccess;
	}

	public void setMarkAsReadOnlyOnSuccess(boolean markAsReadOnlyOnSuccess) {
		this.markAsReadOnlyOnSuccess = markAsReadOnlyOnSuccess;
	}

    public boolean isSlowDown() {
        return slowDown;
    }

    public void setSlowDown(boolean slowDown) {
        this.slowDown = slowDown;
    }

    public String getStopReason() {
        return stopReason;
    }

	public String getShortFileName() {
		return shortFileName;
	}

	public interface Listener {
		void onProgress(long fileProgressed, long toLoad);
		void onDownloadComplete(boolean success);
	}
}
