/*
 * A frameless dialog whose content is a VoiceCaptureView. It forwards record, cancel and release
 * calls to that view and installs a default result handler. The default handler reads the first
 * word of the first group of the first sentence, passes it to startSearch and dismisses the
 * dialog. When a Display is set, show moves the window vertically once, based on the screen height
 * and topOffset.
 */
package com.qq.buy.voice;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.qq.buy.R;
import com.tencent.qqpinyin.voicerecoapi.VoiceRecoResult;

/**
 * 语音录制对话框
 * 
 */
public class VoiceCaptureDialog extends Dialog {
    /** 语音录制界面 */
    private VoiceCaptureView voiceCaptureView;
    private Display display;
    private int topOffset = 110;
    /** 是否已经设置过顶部位置 */
    private boolean topOffsetApplied = false;

    /** 识别结果处理句柄 */
    private VoiceCaptureView.RecognizeResultHandler recognizeResultHandler;

    /**
     * 语音录制对话框
     * 
     * @param context
     */
    public VoiceCaptureDialog(Context context) {
        super(context, R.style.NoFrameDialog);
        init(context, 0, null);
    }

    /**
     * 语音录制对话框
     * 
     * @param context
     * @param theme
     */
    public VoiceCaptureDialog(Context context, int theme) {
        super(context, theme);
        init(context, theme, null);
    }

    /**
     * 语音录制对话框
     * 
     * @param context
     * @param display
     */
    public VoiceCaptureDialog(Context context, Display display) {
        super(context, R.style.NoFrameDialog);
        init(context, 0, display);
    }

    /**
     * 初始化组件
     * 
     * @param context
     * @param theme
     * @param display
     */
    private void init(Context context, int theme, Display display) {
        voiceCaptureView = new VoiceCaptureView(context);
        setContentView(voiceCaptureView);
        // init runs only from the constructors, before any setter can run, so the default handler
        // is installed every time.
        if (recognizeResultHandler == null) {
            recognizeResultHandler = new VoiceCaptureView.RecognizeResultHandler() {
                @Override
                public void handleRecognizeResult(VoiceRecoResult voiceRecoResult) {
                    if (voiceRecoResult.sentences != null) {
                        VoiceRecoResult.Sentence sen = voiceRecoResult.sentences.get(0);
                        if (sen != null && sen.groups != null) {
                            VoiceRecoResult.WordGroup group = sen.groups.get(0);
                            if (group != null && group.words != null) {
                                VoiceRecoResult.Word word = group.words.get(0);
                                Log.d("test", "new words = " + word.text);
                                startSearch(word.text);
                            }
                            // Dismisses whenever the sentence and its group list exist, even if
                            // the first group has no words.
                            dismiss();
                        }
                    }
                }
            };
        }
        voiceCaptureView.setRecognizeResultHandler(recognizeResultHandler);

        this.display = display;
    }

    /**
     * 显示对话框
     */
    @Override
    public void show() {
        // Applied only on the first show that has a display. Later setTopOffset or setDisplay
        // calls do not move the window again.
        if (display != null && !topOffsetApplied) {
            final int maxSize = display.getHeight();
            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // 动画框底的位置
            int y = (maxSize - 420) / 2;
            // For example, a screen 800 high gives y = (800 - 420) / 2 = 190, so params.y = 110 -
            // 190 = -80.
            params.y = topOffset - y;
            topOffsetApplied = true;
        }

        super.show();
    }

    /**
     * 设置顶部偏移量
     * 
     * @param offset
     */
    public void setTopOffset(int offset) {
        this.topOffset = offset;
    }

    /**
     * 开始录音
     */
    public void startVoiceRecord() {
        voiceCaptureView.startVoiceRecord();
    }

    /**
     * 结束录音
     */
    public void stopVoiceRecord() {
        if (voiceCaptureView != null) {
            // Goes through the view's cancel path: the recording thread stops at its next pass and
            // posts no completion message unless the end was already flagged.
            voiceCaptureView.cancelVoiceRecord();
        }
    }

    /**
     * 取消语音识别
     */
    public void cancelVoiceRecognize() {
        if (voiceCaptureView != null) {
            voiceCaptureView.cancelVoiceRecognize();
        }
    }

    /**
     * 释放语音录制组件
     */
    public void releaseVoiceComponent() {
        voiceCaptureView.releaseVoiceComponent();
    }

    /*
     * （非 Javadoc）
     * @see android.app.Dialog#cancel()
     */
    @Override
    public void cancel() {
        // Stops the recording thread before Dialog.cancel dismisses the dialog.
        voiceCaptureView.cancelVoiceRecord();
        super.cancel();
    }

    /**
     * 设置Display
     * 
     * @param display
     */
    public void setDisplay(Display display) {
        this.display = display;
    }

    /**
     * 设置取消按钮的点击监听
     * 
     * @param cancelBtnListener
     */
    public void setCancelBtnListener(View.OnClickListener cancelBtnListener) {
        voiceCaptureView.setCancelBtnListener(cancelBtnListener);
    }

    /**
     * 设置识别结果处理句柄
     * 
     * @param recognizeResultHandler
     */
    public void setRecognizeResultHandler(VoiceCaptureView.RecognizeResultHandler recognizeResultHandler) {
        // A null handler is ignored, so the default one stays in place.
        if (recognizeResultHandler != null) {
            this.recognizeResultHandler = recognizeResultHandler;
            voiceCaptureView.setRecognizeResultHandler(recognizeResultHandler);
        }
    }
    
    private void startSearch(String words) {
    }
}
