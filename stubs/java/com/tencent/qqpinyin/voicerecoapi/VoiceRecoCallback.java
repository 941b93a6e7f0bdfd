// Stand-in for the speech-recognition SDK (com.tencent.qqpinyin.voicerecoapi), which can't be had
// here. Written from its callers (voice.VoiceCaptureView, snap_up.VoiceSnapUpBaseActivity): how
// VoiceRecognizer hands back what it heard. Called on the thread that fed the recognizer.
package com.tencent.qqpinyin.voicerecoapi;

public interface VoiceRecoCallback {

	void onRecoError(int errorCode, String msg);

	void onRecoResult(VoiceRecoResult result);
}
