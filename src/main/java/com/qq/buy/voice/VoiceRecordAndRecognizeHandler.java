/*
 * Turns VoiceCaptureView's message codes into calls to separate hook methods, so a subclass
 * overrides only the events it needs. handleMessage is final. Every hook except
 * handleRecognizeResult is empty by default, and any other code goes to handleMessageInternal,
 * which falls back to Handler's own handling. As with any Handler, hooks run on the thread whose
 * Looper it was created with.
 */
package com.qq.buy.voice;

import android.os.Handler;
import android.os.Message;

import com.tencent.qqpinyin.voicerecoapi.VoiceDetectAPI;
import com.tencent.qqpinyin.voicerecoapi.VoiceRecoResult;

public abstract class VoiceRecordAndRecognizeHandler extends Handler {
    /*
     * （非 Javadoc）
     * @see android.os.Handler#handleMessage(android.os.Message)
     */
    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case VoiceCaptureView.RECORD_EVENT_INIT_ERROR:
                // 录音初始化错误
                handleRecordInitError();
                break;
            case VoiceCaptureView.RECORD_EVENT_START:
                // 录音启动
                handleRecordStart();
                break;
            case VoiceCaptureView.RECORD_EVENT_COMPLETE:
                // 录音完成
                handleRecordComplete();
                break;
            case VoiceCaptureView.RECORD_EVENT_IN_PROCESS:
                // obj must be the VoiceDetectAPI.ProcessorResult that RecordingRunnable posts with
                // each chunk.
                handleRecordInProcess((VoiceDetectAPI.ProcessorResult)msg.obj);
                break;
            case VoiceCaptureView.RECOGNIZE_EVENT_ERROR:
                // obj must be non-null and have an integer as its text, as with the boxed error
                // code that onRecoError posts.
                handleRecognizeError(Integer.valueOf(msg.obj.toString()));
                break;
            case VoiceCaptureView.RECOGNIZE_EVENT_COMPLETE:
                handleRecognizeResult((VoiceRecoResult)msg.obj);
                break;
            case VoiceCaptureView.RECORD_EVENT_ERROR:
                handleRecordError();
                break;
            default:
                handleMessageInternal(msg);
                break;
        }
    }

    /**
     * Subclasses can override this to handle message codes not listed above.
     */
    protected void handleMessageInternal(Message msg) {
        super.handleMessage(msg);
    }

    /**
     * 处理录音初始化错误
     */
    protected void handleRecordInitError() {
    }

    /**
     * 处理录音启动
     */
    protected void handleRecordStart() {
    }

    /**
     * 处理录音完成
     */
    protected void handleRecordComplete() {
    }

    /**
     * 处理录音过程中
     */
    protected void handleRecordInProcess(VoiceDetectAPI.ProcessorResult result) {
    }

    /**
     * 处理录音出错
     */
    protected void handleRecordError() {
    }

    /**
     * 处理识别出错
     */
    protected void handleRecognizeError(int error) {
    }

    /**
     * 处理识别结果
     */
    protected abstract void handleRecognizeResult(VoiceRecoResult recoResult);
}
