/*
 * Search bar combining a SmartInput field, a search button and voice capture. Tapping the field
 * enters keyword typing, which creates a SimpleMask under the bar on first use and slides it in.
 * When the mask goes off, either by a tap on it or through cancelKeywordInput, its state listener
 * notifies InputStateChangeListeners and cancels input. As text changes, a throttled watcher
 * filters a static hot-word list by prefix and hands the matches to the input as suggestions; the
 * list comes from a comma-separated raw resource. The IME search action and Enter key press the
 * search button, and voice capture runs through one reused VoiceCaptureDialog.
 */
package com.qq.buy.common.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.common.ui.adapter.TextWatcherAdapter;
import com.qq.buy.util.IOUtils;
import com.qq.buy.voice.VoiceCaptureDialog;
import com.qq.buy.voice.VoiceCaptureView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SearchBar extends RelativeLayout {
    /**
     * Shared by every SearchBar; loadHotWords only appends to it and keeps it free of duplicates.
     */
    private static List<String> hotWords = new ArrayList<String>();
    private static boolean wordsLoadedFlag = false;

    private boolean hideVoiceBtnFlag = true;
    private ImageView textBtn;
    private SmartInput input;
    private View textOrVoiceLayout;

    private VoiceCaptureDialog voiceCaptureDialog;

    private List<InputStateChangeListener> inputStateChangeListeners = new ArrayList<InputStateChangeListener>();

    private SimpleMask keywordInputMask;

    private boolean isInVoiceCapturing = false;

    private Display display;

    private VoiceCaptureView.RecognizeResultHandler recognizeResultHandler;

    private boolean withMask = true;

    public SearchBar(Context context) {
        this(context, null);
    }

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.searchbar_layout, this);

        textBtn = (ImageView) findViewById(R.id.search_btn);
        input = (SmartInput) findViewById(R.id.search_input);
        input.setOnIconBtnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v instanceof ImageView) {
                    SearchBar.this.input.clearKeyword();
                }
            }

        });
        input.setOnInputClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A second tap while already typing neither restarts input nor slides the mask in
                // again.
                if (!isInKeywordTyping()) {
                    startKeywordInput();
                }
            }
        });
        input.addTextChangedListener(new HotWordFilterWatcher());
        input.setOnEditorListener(new IMEListener());

        input.clearFocus();

        loadHotWords(context);
    }

    private boolean isHideVoiceBtn() {
        return hideVoiceBtnFlag;
    }

    public void setCompleteDropDownAnchor(int anchorViewId) {
        input.setCompleteDropDownAnchor(anchorViewId);
    }

    public void setOnTextBtnClick(OnClickListener onTextBtnClick) {
        textBtn.setOnClickListener(onTextBtnClick);
    }

    public void setRecognizeResultHandler(
            VoiceCaptureView.RecognizeResultHandler recognizeResultHandler) {
        this.recognizeResultHandler = recognizeResultHandler;
    }

    public boolean isInKeywordTyping() {
        // False when the mask was never created, for example when setWithMask(false) was called
        // before any typing.
        return keywordInputMask != null && keywordInputMask.isOn();
    }

    public boolean isInVoiceCapturing() {
        return isInVoiceCapturing;
    }

    public void startKeywordInput() {
        hideVoiceBtnFlag = true;

        // With the mask disabled only the input itself is started, and isInKeywordTyping stays
        // false.
        if (isWithMask()) {
            if (keywordInputMask == null) {
                initKeywordInputMask();
            }

            keywordInputMask.slideIn();
        }
        input.startInput(2);
    }

    public void startVoiceCapturing() {
        // The dialog is built once and reused; its cancel button resets the capture flag and
        // notifies listeners with false, which stopVoiceCapturing does not do.
        if (voiceCaptureDialog == null) {
            voiceCaptureDialog = new VoiceCaptureDialog(getContext());
            voiceCaptureDialog
                    .setCancelBtnListener(new android.view.View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            isInVoiceCapturing = false;
                            for (InputStateChangeListener listener : inputStateChangeListeners) {
                                listener.onInputStateChange(false);
                            }
                            voiceCaptureDialog.cancelVoiceRecognize();
                            voiceCaptureDialog.stopVoiceRecord();
                            voiceCaptureDialog.dismiss();
                        }
                    });
        }

        // Display and result handler are reapplied on every start, so values set after the first
        // start still reach the dialog; null values leave the earlier ones in place.
        if (display != null) {
            voiceCaptureDialog.setDisplay(display);
        }

        if (recognizeResultHandler != null) {
            voiceCaptureDialog.setRecognizeResultHandler(recognizeResultHandler);
        }

        voiceCaptureDialog.show();
        voiceCaptureDialog.startVoiceRecord();

        // Listeners are not told that capture started; only the dialog's cancel button reports its
        // end.
        isInVoiceCapturing = true;
    }

    public void stopVoiceCapturing() {
        if (voiceCaptureDialog != null) {
            voiceCaptureDialog.dismiss();
        }

        if (voiceCaptureDialog != null) {
            voiceCaptureDialog.stopVoiceRecord();
        }

        isInVoiceCapturing = false;
    }

    /**
     * 释放录音相关的资源占用
     */
    public void releaseVoiceComponent() {
        if (voiceCaptureDialog != null) {
            voiceCaptureDialog.releaseVoiceComponent();
        }
    }

    public void cancelKeywordInput(boolean withSearch) {
        hideVoiceBtnFlag = false;

        // The isOn guard stops the mask listener's call back into this method from sliding out
        // again, since by then the state is SLIDED_OUT. Called while the mask is on, the slide-out
        // end triggers a second cancelKeywordInput(false), so the input is cancelled again with
        // reason 1.
        if (keywordInputMask != null && keywordInputMask.isOn()) {
            keywordInputMask.slideOut();
        }
        
        int inputCancelReason = 
                        withSearch ? 3 : 1;
        input.cancelInput(inputCancelReason);
        input.clearFocus();

        // Keyboard hiding is posted 200 ms later on the bar's handler, after focus has been
        // cleared, using the input's window token at that moment.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS); // 隐藏键盘
            }
        }, 200);
    }

    /**
     * Field initializers run before the constructor body, so this Handler already exists when init
     * installs the watcher; it is bound to the Looper of the thread that builds the bar.
     */
    private Handler handler = new Handler();

    /**
     * Created on demand instead of in init because SimpleMask sizes itself from this bar's and its
     * parent's laid-out bounds, which are zero before the first layout; the bar's parent must be a
     * ViewGroup.
     */
    private void initKeywordInputMask() {
        if (keywordInputMask == null) {
            keywordInputMask = new SimpleMask(getContext(), this,
                    SimpleMask.DIRECTION_BELOW, true);
            keywordInputMask
                    .addStateChangeListener(new SimpleMask.StateChangedListener() {

                        // Runs when a slide animation ends and on instant show or hide, reporting
                        // whether the mask is on.
                        @Override
                        public void onStateChange(int state) {
                            for (InputStateChangeListener listener : inputStateChangeListeners) {
                                listener.onInputStateChange(keywordInputMask
                                        .isOn());
                            }

                            if (!keywordInputMask.isOn()) {
                                cancelKeywordInput(false);
                            }
                        }
                    });
        }
    }

    private void loadHotWords(Context context) {
        // The flag is set only after a word is added, so a read that fails before the loop leaves
        // it false and the next SearchBar tries again.
        if (!wordsLoadedFlag) {
            InputStream is = null;
            try {
                is = context.getResources().openRawResource(R.raw.hot_words);
                String readWords = IOUtils.toString(is);
                String[] splitedWords = readWords.split(",");
                for (String word : splitedWords) {
                    // Words are trimmed and kept once: "a, b,a" yields [a, b].
                    if (!hotWords.contains(word.trim())) {
                        hotWords.add(word.trim());
                        wordsLoadedFlag = true;
                    }
                }
            } catch (Exception e) {
                Log.d("Load Hot Words Failed: ", e.getMessage());
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getKeyword() {
        return this.input.getText();
    }

    public void setKeyword(String keyword) {
        this.input.setText(keyword);
    }

    private class HotWordFilterWatcher extends TextWatcherAdapter {
        /**
         * Starts at construction time, so text typed within the first second after the bar is
         * built is deferred rather than filtered at once.
         */
        private long lastInputTime = System.currentTimeMillis();
        private CharSequence pendingText;
        private final Runnable pendingFilter = new Runnable() {
            @Override
            public void run() {
                // Re-enters onTextChanged with the saved text; only the text is read there, so the
                // other arguments have no effect.
                onTextChanged(pendingText, 0, 0, pendingText.length());
            }
        };

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // Any earlier deferred filter is dropped so that only the latest text gets filtered.
            handler.removeCallbacks(pendingFilter);
            if (s == null || "".equals(s.toString().trim())) {
                input.clearItems();
            } else {
                long currentInputTime = System.currentTimeMillis();
                // 两次输入联想词查询时间间隔须大于1000毫秒
                if (currentInputTime - lastInputTime > 1000) {
                    String inputText = s.toString();
                    List<String> items = new ArrayList<String>();
                    for (String word : hotWords) {
                        // A word matches if it starts with the text as typed or does so ignoring
                        // case, so input "SHO" matches "Shoes".
                        if (word.startsWith(inputText)
                                || word.toLowerCase().startsWith(
                                        inputText.toLowerCase())) {
                            items.add(word);
                        }
                    }

                    input.setItems(items);
                    lastInputTime = currentInputTime;
                } else {
                    pendingText = s.toString();
                    // The delay lands the retry just past the window: 300 ms after the last filter
                    // it waits 701 ms, 1001 ms in total.
                    handler.postDelayed(pendingFilter,
                            1001 - (currentInputTime - lastInputTime));
                }
            }
        }
    }

    class IMEListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                textBtn.performClick();
            } else if (event != null) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    textBtn.performClick();
                }
            }
            return true;
        }
    }

    public void addInputStateChangeListener(
            InputStateChangeListener inputStateChangeListener) {
        // Listeners are only ever added, never removed, and are notified in insertion order.
        this.inputStateChangeListeners.add(inputStateChangeListener);
    }

    public SimpleMask getKeywordInputMask() {
        return keywordInputMask;
    }

    public void setKeywordInputMask(SimpleMask keywordInputMask) {
        // A mask set here is used by startKeywordInput as it is, without the state listener that
        // initKeywordInputMask attaches, because that method skips a non-null mask.
        this.keywordInputMask = keywordInputMask;
    }

    public static interface InputStateChangeListener {
        public void onInputStateChange(boolean isInputting);
    }

    public void setDisplay(Display display) {
        this.display = display;
    }

    public boolean isWithMask() {
        return withMask;
    }

    public void setWithMask(boolean withMask) {
        this.withMask = withMask;
    }

}
