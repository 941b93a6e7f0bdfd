/*
 * Draws a microphone level meter. The background bitmap is drawn at full size, and the foreground
 * bitmap is drawn over it, clipped to a bottom band whose height grows with the last volume given.
 * Bitmaps come from init, or from default drawables on the first draw if they are still null.
 * updateVolume stores a level from 0 to 100 and requests a redraw, and onSizeChanged supplies the
 * size used for the band.
 */
package com.qq.buy.voice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.qq.buy.R;

/**
 * 会有变换音量大小显示的麦克风
 * 
 */
public class AnimatedMicView extends View {
    private Bitmap whiteMic;
    private Bitmap greenMic;
    private int volume = 0;
    private int width;
    private int height;

    public AnimatedMicView(Context context) {
        super(context);
    }

    public AnimatedMicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedMicView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * An id of zero or below leaves that bitmap unset, so onDraw falls back to its default
     * drawable.
     */
    public void init(int backgroundId, int foregroundId) {
        if (backgroundId > 0) {
            whiteMic = ((BitmapDrawable)getResources().getDrawable(
                    backgroundId)).getBitmap();
        }

        if (foregroundId > 0) {
            greenMic = ((BitmapDrawable)getResources().getDrawable(
                    foregroundId)).getBitmap();
        }
    }

    /**
     * Values outside 0 to 100 are ignored rather than clamped, and the previous level stays on
     * screen.
     */
    public void updateVolume(int volume) {
        if (volume >= 0 && volume <= 100) {
            this.volume = volume;
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (greenMic == null) {
            greenMic = ((BitmapDrawable)getResources().getDrawable(
                    R.drawable.mic_green)).getBitmap();
        }
        if (whiteMic == null) {
            whiteMic = ((BitmapDrawable)getResources().getDrawable(
                    R.drawable.search_voice_mic)).getBitmap();
        }

        // For example, height 200 and volume 30 give 60, so the clip below covers y 140 to 200.
        // Before onSizeChanged runs, height is 0 and no foreground shows.
        float about = volume * height * 1.0f / 100;
        canvas.drawBitmap(whiteMic, 0, 0, null);

        RectF mask = new RectF(0, height - about, width, height);

        // Save and restore keep the clip from affecting the super call and any later drawing on
        // this canvas.
        canvas.save();
        canvas.clipRect(mask);
        canvas.drawBitmap(greenMic, 0, 0, null);
        canvas.restore();

        super.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
    }
}
