// Stand-in for the speech-recognition SDK (com.tencent.qqpinyin.voicerecoapi), which can't be had
// here, nor can its server. Written from its callers (voice.VoiceCaptureView,
// voice.RecordingRunnable, snap_up.VoiceSnapUpBaseActivity).
// In place of the microphone it "hears" the phrase in the Java system property
// PHRASE_PROPERTY (qqbuy.voice.phrase), which a test or the command line sets. When the last
// chunk of a recording comes in (recoData with isEnd true) it calls onRecoResult with that
// phrase, or onRecoError(ERROR_NOTHING_HEARD, ...) when the property is unset or blank. The
// callback runs on the thread that fed the data. cancelReco() and release() drop the recording
// under way. The sizes are the bytes fed (upload) and the UTF-8 bytes of the phrase (download).
package com.tencent.qqpinyin.voicerecoapi;

import android.content.Context;

import java.nio.charset.StandardCharsets;

public class VoiceRecognizer {

	public static final String PHRASE_PROPERTY = "qqbuy.voice.phrase";

	/** Nothing was heard; the callers show "could not recognise". */
	public static final int ERROR_NOTHING_HEARD = -1;

	private String source;
	private String secret;
	private String url;
	private VoiceRecoCallback callback;

	private volatile boolean active = false;

	private long lastUploadSize;
	private long lastDownloadSize;
	private long totalUploadSize;
	private long totalDownloadSize;

	public VoiceRecognizer(Context ctx) {
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public void setOnRecognizerListener(VoiceRecoCallback callback) {
		this.callback = callback;
	}

	public int start() {
		lastUploadSize = 0;
		lastDownloadSize = 0;
		active = true;
		return 0;
	}

	public int recoData(byte[] data, int offset, int length, boolean isEnd) {
		if (!active) {
			return -1;
		}
		lastUploadSize += length;
		totalUploadSize += length;
		if (isEnd) {
			active = false;
			String phrase = System.getProperty(PHRASE_PROPERTY);
			if (callback == null) {
				return 0;
			}
			if (phrase == null || phrase.trim().length() == 0) {
				callback.onRecoError(ERROR_NOTHING_HEARD, "nothing heard");
			} else {
				lastDownloadSize = phrase.getBytes(StandardCharsets.UTF_8).length;
				totalDownloadSize += lastDownloadSize;
				callback.onRecoResult(VoiceRecoResult.of(phrase));
			}
		}
		return 0;
	}

	public void cancelReco() {
		active = false;
	}

	public void release() {
		active = false;
	}

	public long getLastestUploadSize() {
		return lastUploadSize;
	}

	public long getLastestDownloadSize() {
		return lastDownloadSize;
	}

	public long getTotalUploadSize() {
		return totalUploadSize;
	}

	public long getTotalDownloadSize() {
		return totalDownloadSize;
	}
}
