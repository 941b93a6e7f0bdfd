/*
 * Runs on its own thread to capture 16 kHz 16-bit microphone audio. Each chunk goes to the voice
 * detector and the recognizer, and progress is reported to a UI Handler using VoiceCaptureView's
 * event codes. run first sets up AudioRecord and the detector; if either fails, it frees what was
 * made, posts an init error and returns. Otherwise it loops until recording is cleared, which
 * happens when the detector flags the end of speech, when endRecording is called, or when
 * recording is cleared from outside; the finally block then stops and releases the recorder and
 * detector. The flags written from other threads are volatile.
 */
package com.qq.buy.voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import com.tencent.qqpinyin.voicerecoapi.VoiceDetectAPI;
import com.tencent.qqpinyin.voicerecoapi.VoiceRecognizer;

/**
 * 线程 录音，并将录音内容发送给语音识别的API
 * 
 */
public class RecordingRunnable implements Runnable {
    private AudioRecord recordInstance = null;

    /**
     * Once set, START, progress and completion messages are no longer posted, but the error
     * message from the catch block still is. Setting it does not stop the loop by itself.
     */
    private volatile boolean isCancel = false;

    /**
     * Set by the detector's end flag or by endRecording. The loop then sends the current chunk
     * marked as last and stops.
     */
    private volatile boolean isEnd = false;

    private VoiceRecognizer voiceRecognizer;

    private Handler uiThreadHandler;

    // 采样率
    int frequency = 16000;

    // 默认声道
    int channelConfiguration = 1;

    // 16bit
    int audioEncodingBits = AudioFormat.ENCODING_PCM_16BIT;

    // 缓冲区大小
    int recordBufferSize = 0;

    boolean isInitSuccess = true;

    /**
     * Cleared by the loop at the end of speech or directly by VoiceCaptureView.cancelVoiceRecord.
     * It is checked only between chunks.
     */
    volatile boolean recording = true;

    private VoiceDetectAPI voiceDetectAPI = new VoiceDetectAPI();

    public RecordingRunnable(VoiceRecognizer voiceRecognizer, Handler uiThreadHandler){
        this.voiceRecognizer = voiceRecognizer;
        this.uiThreadHandler = uiThreadHandler;
    }
    
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        // 录音初始化
        try {
            recordBufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration,
                    audioEncodingBits);
            // getMinBufferSize returns a negative error code when the parameters are not
            // supported, and no recorder is created then.
            if (recordBufferSize < 0) {
                isInitSuccess = false;
            } else {
                recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency,
                        channelConfiguration, audioEncodingBits, recordBufferSize);
            }
            if (recordInstance == null || recordInstance.getState() != AudioRecord.STATE_INITIALIZED) {
                isInitSuccess = false;
            }
        } catch (Exception e) {
            isInitSuccess = false;
            Log.e("录音", "录音初始化失败，缓存大小：" + recordBufferSize, e);
        }

        // 语音检测初始化
        int x = voiceDetectAPI.start(true);
        // A non-zero return marks a failed detector start. stop is called here, so the cleanup
        // below stops the detector only when start returned 0, giving one stop call either way.
        if (x != 0) {
            Log.e("错误", "voiceDetectAPI.start()" + x);
            voiceDetectAPI.stop();
            isInitSuccess = false;
        }

        // 初始化失败 结束线程
        if (!isInitSuccess) {
            // This return happens before the try, so the finally cleanup does not run and the
            // recorder must be released here.
            if (recordInstance != null) {
                recordInstance.release();
                recordInstance = null;
            }
            if (x == 0) {
                voiceDetectAPI.stop();
            }
            if (uiThreadHandler != null)
                uiThreadHandler.sendMessage(uiThreadHandler
                        .obtainMessage(VoiceCaptureView.RECORD_EVENT_INIT_ERROR));
            return;
        }
        try {
            // 开始录音
            voiceRecognizer.start();
            recordInstance.startRecording();

            // 如果不是取消 通知UI线程开始录音
            if (!isCancel) {
                uiThreadHandler.sendMessage(uiThreadHandler
                        .obtainMessage(VoiceCaptureView.RECORD_EVENT_START));

                // 开始处理录音数据
                short[] tempBuffer = new short[recordBufferSize];
                // Two bytes per sample hold the little-endian copy that is sent to the recognizer.
                byte[] tBuffer = new byte[recordBufferSize * 2];
                // One result object is reused for every chunk and is posted by reference with each
                // progress message.
                VoiceDetectAPI.ProcessorResult pResult = new VoiceDetectAPI.ProcessorResult();

                while (recording && recordInstance != null) {
                    // At most 256 samples are read per pass. The returned count, not the array
                    // size, bounds detection and conversion.
                    int readLength = recordInstance.read(tempBuffer, 0, 256);
                    // These error codes become exceptions, so the catch posts RECORD_EVENT_ERROR
                    // and the finally block still releases the recorder.
                    if (readLength == AudioRecord.ERROR_INVALID_OPERATION) {
                        throw new IllegalStateException(
                                "read() returned AudioRecord.ERROR_INVALID_OPERATION");
                    } else if (readLength == AudioRecord.ERROR_BAD_VALUE) {
                        throw new IllegalStateException(
                                "read() returned AudioRecord.ERROR_BAD_VALUE");
                    }

                    // 发送录音数据给检测模块 分析录音数据
                    voiceDetectAPI.detectData(tempBuffer, readLength, pResult);
                    if (!isCancel) {
                        uiThreadHandler.sendMessage(uiThreadHandler.obtainMessage(
                                VoiceCaptureView.RECORD_EVENT_IN_PROCESS, pResult));
                    }
                    // VAD检测到语音结束
                    if (pResult.vad_flag == 2
                            || pResult.vad_flag == 3) {
                        isEnd = true;
                    }

                    // 将short类型录音数据转byte
                    int bufIndex = 0;
                    // The low byte goes first: a sample of 0x1234 becomes 0x34, 0x12, and -2
                    // (0xFFFE) becomes 0xFE, 0xFF.
                    for (int i = 0; i < readLength; i++, bufIndex += 2) {
                        tBuffer[bufIndex] = (byte)(tempBuffer[i] & 0xFF);
                        tBuffer[bufIndex + 1] = (byte)((tempBuffer[i] >> 8) & 0xFF);
                    }

                    // 是否需要结束录音与识别
                    if (isEnd) {
                        // The loop exits after this pass, so the chunk just read is the one sent
                        // with the last flag.
                        recording = false;
                        if (!isCancel) {
                            // 通知UI线程录音完成
                            uiThreadHandler.sendMessage(uiThreadHandler
                                    .obtainMessage(VoiceCaptureView.RECORD_EVENT_COMPLETE));
                        }
                        // 通知识别API 录音结束 并发送录音数据
                        if (voiceRecognizer != null) {
                            // readLength * 2 is exactly the number of bytes filled above; the rest
                            // of tBuffer still holds earlier data and is not sent.
                            voiceRecognizer.recoData(tBuffer, 0, readLength * 2, true);
                        }
                    } else {
                        if (voiceRecognizer != null) {
                            // 通知识别API 发送录音数据
                            voiceRecognizer.recoData(tBuffer, 0, readLength * 2, false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // 录音或识别出错
            Log.e("识别", "语音识别失败", e);
            uiThreadHandler.sendMessage(uiThreadHandler
                    .obtainMessage(VoiceCaptureView.RECORD_EVENT_ERROR));
        } finally {
            stopVoiceRecord();
        }
    }

    /**
     * Also called from run's finally block. stop and release run only for an initialized recorder,
     * but the reference is cleared either way, and errors are logged rather than thrown.
     */
    public void stopVoiceRecord() {
        try {
            if (recordInstance != null) {
                if (recordInstance.getState() == AudioRecord.STATE_INITIALIZED) {
                    recordInstance.stop();
                    recordInstance.release();
                }
                recordInstance = null;
            }

            voiceDetectAPI.stop();
        } catch (Exception e) {
            Log.w("RecordingRunnable", "关闭录音错误", e);
        }
    }

    /**
     * Only suppresses UI messages; the loop keeps running until recording is cleared or the end is
     * reached.
     */
    public void cancel() {
        this.isCancel = true;
    }

    /**
     * Takes effect at the next loop pass, which sends its chunk as the final one.
     */
    public void endRecording() {
        this.isEnd = true;
    }

    public boolean isEnd() {
        return isEnd;
    }
}
