// Stand-in for the speech-recognition SDK's voice detector (com.tencent.qqpinyin.voicerecoapi),
// which can't be had here. Written from its caller voice.RecordingRunnable.
// It reads the volume off the samples (0..10 from the peak) and reports the end of speech
// (vad_flag 2) once SPEECH_SAMPLES samples (one second at 16 kHz) have come in since start();
// before that vad_flag is 1.
package com.tencent.qqpinyin.voicerecoapi;

public class VoiceDetectAPI {

	static final int SPEECH_SAMPLES = 16000;

	private int samples;

	public static class ProcessorResult {
		/** 1: speech goes on, 2: speech ended. */
		public int vad_flag;
		/** 0..10 */
		public int volumn;
	}

	public int start(boolean enable) {
		samples = 0;
		return 0;
	}

	public void stop() {
		samples = 0;
	}

	public int detectData(short[] data, int length, ProcessorResult result) {
		int peak = 0;
		for (int i = 0; i < length; i++) {
			peak = Math.max(peak, Math.abs((int) data[i]));
		}
		result.volumn = peak * 10 / 32768;
		samples += Math.max(length, 0);
		result.vad_flag = samples >= SPEECH_SAMPLES ? 2 : 1;
		return 0;
	}
}
