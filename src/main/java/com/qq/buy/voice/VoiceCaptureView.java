/*
 * A capture panel that ties together the title, the animated microphone, the finish, retry and
 * cancel buttons, and the recognizer. Each call to startVoiceRecord runs a new RecordingRunnable
 * thread. Messages from that thread and from the recognizer callbacks reach one shared handler,
 * created on the first start, which updates the meter, the title and which parts are shown. The
 * finish button ends recording early, and a failed or empty recognition shows the retry button,
 * which starts recording again. Results whose first word is not blank go to the
 * RecognizeResultHandler.
 */
package com.qq.buy.voice;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.common.ui.ImageButton;
import com.qq.buy.util.StringUtils;
import com.tencent.qqpinyin.voicerecoapi.VoiceDetectAPI;
import com.tencent.qqpinyin.voicerecoapi.VoiceRecoCallback;
import com.tencent.qqpinyin.voicerecoapi.VoiceRecoResult;
import com.tencent.qqpinyin.voicerecoapi.VoiceRecognizer;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * 语音录制界面
 * 
 * 
 */
public class VoiceCaptureView extends RelativeLayout implements VoiceRecoCallback {
    public static final String TAG = "VoiceCaptureView";

    /**
     * Codes 100 to 104 are posted by RecordingRunnable and 201 to 202 by the recognizer callbacks
     * below. VoiceRecordAndRecognizeHandler dispatches on them.
     */
    public static final int RECORD_EVENT_START = 100;

    public static final int RECORD_EVENT_INIT_ERROR = 101;

    public static final int RECORD_EVENT_COMPLETE = 102;

    public static final int RECORD_EVENT_IN_PROCESS = 103;

    public static final int RECORD_EVENT_ERROR = 104;

    public static final int RECOGNIZE_EVENT_ERROR = 201;

    public static final int RECOGNIZE_EVENT_COMPLETE = 202;

    private static final String SERVER_URL = "http://voice.example/cloud/speech_stream";

    private static final String APP_SECRET = "YOUR_APP_SECRET";

    private static final String APP_SOURCE = "YOUR_APP_SOURCE";

    // 录音和语音识别句柄
    private VoiceRecognizer voiceRecognizer;

    // 标题
    private TextView titleView;

    // 麦克风
    private AnimatedMicView micView;

    // 取消按钮
    private ImageButton cancelBtn;

    // 再来一次按钮
    private ImageButton onceAgainBtn;

    // 完成录音按钮
    private ImageButton finishBtn;

    // 结果处理句柄
    private RecognizeResultHandler recognizeResultHandler;

    // 当前UI状态
    private int state = 1;

    // 录音布局
    private FrameLayout recordLayout;

    // 识别加载进度
    private ProgressBar recognizeProgressBar;

    private Context context;

    private static final int K = 1024;
    private static final int M = K * K;
    /**
     * Groups thousands and keeps at most two decimals, so 1536.5 formats as 1,536.5.
     */
    private static NumberFormat mNumFormat = new DecimalFormat("##,###.##");

    private boolean recognizeError = false;

    private boolean mDetectInitSuccess = true;

    public VoiceCaptureView(Context context) {
        this(context, null);
    }

    public VoiceCaptureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoiceCaptureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Inflating into this view must come before the findViewById calls below, which look up
        // children of the inflated layout.
        LayoutInflater.from(context).inflate(R.layout.search_voice_capture_layout, this);
        this.context = context;

        // 标题
        titleView = (TextView)this.findViewById(R.id.search_voice_capture_title);

        // 麦克风
        micView = (AnimatedMicView)this.findViewById(R.id.search_voice_capture_mic);

        // 取消按钮
        cancelBtn = (ImageButton)this.findViewById(R.id.search_voice_capture_cancel_btn);

        // 再来一次按钮
        onceAgainBtn = (ImageButton)this.findViewById(R.id.search_voice_capture_once_again_btn);
        onceAgainBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides itself, so it reappears only after the next recognition failure.
                v.setVisibility(GONE);
                startVoiceRecord();
            }
        });

        // 完成按钮
        finishBtn = (ImageButton)this.findViewById(R.id.search_voice_capture_finish_btn);
        finishBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the end, so the recording thread sends its final chunk and posts
                // completion.
                completeVoiceRecord();
            }
        });

        // 录音布局
        recordLayout = (FrameLayout)this.findViewById(R.id.search_voice_record_layout);

        // 识别加载进度
        recognizeProgressBar = (ProgressBar)this.findViewById(R.id.search_voice_recognize_loading);

        // 创建识别引擎
        voiceRecognizer = new VoiceRecognizer(context);
        // 设置来源和密钥
        voiceRecognizer.setSource(APP_SOURCE);
        voiceRecognizer.setSecret(APP_SECRET);
        voiceRecognizer.setURL(SERVER_URL);
        // 注册回调接口
        voiceRecognizer.setOnRecognizerListener(this);
    }

    /**
     * 设置标题
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setCancelBtnListener(OnClickListener listener) {
        cancelBtn.setOnClickListener(listener);
    }

    public void setRecognizeResultHandler(RecognizeResultHandler recognizeResultHandler) {
        this.recognizeResultHandler = recognizeResultHandler;
    }

    /**
     * 开始录音
     */
    public void startVoiceRecord() {
        setTitle("请开始说话");
        recognizeError = false;
        // The handler is made once and kept across restarts. Handler's no-argument constructor
        // binds to the calling thread's Looper, so the first call must come from a thread that has
        // one, normally the UI thread.
        if (uiThreadHandler == null) {
            uiThreadHandler = new VoiceRecordAndRecognizeHandler() {

                @Override
                protected void handleRecordStart() {
                    // 准备完毕 显示完成录音按钮
                    finishBtn.setVisibility(View.VISIBLE);
                }

                // Detector volumes of 0 to 10 map to 0 to 100 on the meter. Larger values give
                // more than 100 and are ignored by updateVolume.
                @Override
                protected void handleRecordInProcess(VoiceDetectAPI.ProcessorResult result) {
                    // 录音执行中 显示麦克风音量
                    micView.updateVolume(result.volumn * 10);
                }

                @Override
                protected void handleRecordInitError() {
                    // 录音初始化错误
                    setTitle("初始化错误");
                    finishBtn.setVisibility(View.GONE);
                }

                // recognizeError may already be true if a recognition error was handled first. In
                // that case the record layout stays shown instead of the loader.
                @Override
                protected void handleRecordComplete() {
                    // 录音完成 如果识别没有发生错误 切换为加载反馈信息
                    if (recognizeError)
                        layoutCaptureBodyView(false);
                    else {
                        layoutCaptureBodyView(true);
                        setTitle("正在识别");
                    }
                }

                @Override
                protected void handleRecordError() {
                    setTitle("！！！录音错误！！！");
                }

                @Override
                protected void handleRecognizeResult(final VoiceRecoResult voiceRecoResult) {
                    // 统计流量
                    if (voiceRecognizer != null) {
                        Log.v(TAG, "上次上行流量： "
                                + convertByte(voiceRecognizer.getLastestUploadSize()));
                        Log.v(TAG, "上次下行流量： "
                                + convertByte(voiceRecognizer.getLastestDownloadSize()));
                        Log.v(TAG, "总共上行流量： "
                                + convertByte(voiceRecognizer.getTotalUploadSize()));
                        Log.v(TAG, "总共下行流量： "
                                + convertByte(voiceRecognizer.getTotalDownloadSize()));
                    }

                    // Walks to the first word of the first group of the first sentence. A missing
                    // or empty level, or a blank word, is handled as a recognition error with code
                    // -1984.
                    if (voiceRecoResult.sentences != null && !voiceRecoResult.sentences.isEmpty()) {
                        VoiceRecoResult.Sentence sen = voiceRecoResult.sentences.get(0);
                        if (sen != null && sen.groups != null && !sen.groups.isEmpty()) {
                            VoiceRecoResult.WordGroup group = sen.groups.get(0);
                            if (group != null && group.words != null && !group.words.isEmpty()) {
                                VoiceRecoResult.Word word = group.words.get(0);
                                // 验证识别结果
                                if (StringUtils.isBlank(word.text)) {
                                    // 识别失败 没有获得结果
                                    handleRecognizeError(-1984);
                                } else {
                                    // 结果处理操作
                                    recognizeResultHandler.handleRecognizeResult(voiceRecoResult);
                                }
                            } else {
                                // 识别失败 没有获得结果
                                handleRecognizeError(-1984);
                            }
                        } else {
                            // 识别失败 没有获得结果
                            handleRecognizeError(-1984);
                        }
                    } else {
                        // 识别失败 没有获得结果
                        handleRecognizeError(-1984);
                    }
                }

                @Override
                protected void handleRecognizeError(int i) {
                    recognizeError = true;
                    layoutCaptureBodyView(false);
                    setTitle("无法识别");
                    // Must come after layoutCaptureBodyView(false), which makes the finish button
                    // visible again.
                    finishBtn.setVisibility(View.GONE);
                    onceAgainBtn.setVisibility(View.VISIBLE);
                }
            };
        }

        layoutCaptureBodyView(false);
        // The field is replaced by the new runnable, so cancelVoiceRecord and completeVoiceRecord
        // reach only the newest one.
        mRecodingRunnable = new RecordingRunnable(voiceRecognizer, uiThreadHandler);
        new Thread(mRecodingRunnable).start();
    }

    /**
     * For example, 1,572,864 bytes gives "1.5 M" and 2,048 gives "2 K". Exactly 1,048,576 is not
     * above M, so it gives "1,024 K".
     */
    private String convertByte(long byte1) {
        if (byte1 > M) {
            return mNumFormat.format((double)byte1 / M) + " M";
        } else {
            return mNumFormat.format((double)byte1 / K) + " K";
        }
    }

    /**
     * 布局页面组件
     * 
     * @param displayLoading
     */
    private void layoutCaptureBodyView(boolean displayLoading) {
        // The loading branch hides the record layout with INVISIBLE, so it keeps its space. The
        // other branch also shows the finish button, which callers hide again when needed.
        if (displayLoading) {
            recognizeProgressBar.setVisibility(View.VISIBLE);
            recordLayout.setVisibility(View.INVISIBLE);
        } else {
            recognizeProgressBar.setVisibility(View.GONE);
            recordLayout.setVisibility(View.VISIBLE);
            finishBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 取消录音
     */
    public void cancelVoiceRecord() {
        // Setting recording directly stops the loop at its next pass, since cancel alone only
        // silences UI messages.
        if (mRecodingRunnable != null) {
            mRecodingRunnable.cancel();
            mRecodingRunnable.recording = false;
        }
    }

    RecordingRunnable mRecodingRunnable;

    /**
     * 完成录音
     */
    public void completeVoiceRecord() {
        if (mRecodingRunnable != null) {
            mRecodingRunnable.endRecording();
        }
    }

    private VoiceRecordAndRecognizeHandler uiThreadHandler;

    public void onRecoError(int error, String message) {
        // The error code is boxed into obj, and the handler turns it back into an int through its
        // text.
        uiThreadHandler.sendMessage(uiThreadHandler.obtainMessage(RECOGNIZE_EVENT_ERROR, error));
    }

    public void onRecoResult(VoiceRecoResult result) {
        uiThreadHandler.sendMessage(uiThreadHandler.obtainMessage(RECOGNIZE_EVENT_COMPLETE, result));
    }

    /**
     * 取消语音识别
     */
    public void cancelVoiceRecognize() {
        if (voiceRecognizer != null) {
            voiceRecognizer.cancelReco();
        }
    }

    /**
     * 释放语音录制组件
     */
    public void releaseVoiceComponent() {
        if (voiceRecognizer != null) {
            voiceRecognizer.release();
        }
    }

    /**
     * 语音识别结果处理句柄
     */
    public interface RecognizeResultHandler {
        public void handleRecognizeResult(VoiceRecoResult voiceRecoResult);
    }

}
