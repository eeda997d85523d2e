/*
 * Draws a circular progress ring. First it draws a grey background arc of sweep degrees from
 * start. Then it draws one 1-degree arc for each filled degree, with the color stepping from red
 * through yellow to green. Last it draws centered text. The text is either the percentage or, once
 * setText has been called, a two-line message with a smaller suffix. setProgress redraws from the
 * UI thread, and setProgressNotInUiThread posts the redraw from any other thread.
 */
package com.valtalix.scotti.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {

    private String message = "0 %"; //Progress Message
    private String message2 = "B"; //Progress Message Suffix
    private int maxProgress = 100; //Max Progress
    private int progress = 0; //Update Progress
    private int progressStrokeWidth = 8; //Stroke width of bar
    private int start = 110; //Start position
    private int sweep = 320; //sweep
    /**
     * Divisor applied to the canvas width when computing the horizontal margin; it is 3 on API 10
     * and below, and 1 otherwise.
     */
    private int range = 1;
    private RectF oval = new RectF();
    private boolean isSize = false;

    Paint paint = new Paint();

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            range = 3;
        } else {
            range = 1;
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        int margin = 0;

        // A non-square view is drawn as a square of the smaller side, shifted right to center it;
        // for example, a 300-wide canvas on a 300 by 200 view with range 1 gives a side of 200 and
        // a margin of (300 - 200) / 2 = 50.
        if (width != height) {
            int min = Math.min(width, height);
            width = min;
            height = min;
            margin = (canvas.getWidth() / range - min) / 2;
        }
        paint.setAntiAlias(true); // 設定畫筆為抗鋸齒
        paint.setColor(Color.rgb(73, 73, 73)); // 設定畫筆顏色
        canvas.drawColor(Color.TRANSPARENT);// 透明背景

        paint.setStrokeWidth(progressStrokeWidth); // 線寬
        paint.setStyle(Paint.Style.STROKE);

        // The oval is inset by half the stroke width, 4 pixels for a stroke of 8, so the stroke
        // stays inside the view.
        oval.left = progressStrokeWidth / 2 + margin; // 左上角x
        oval.top = progressStrokeWidth / 2; // 左上角y
        oval.right = width - progressStrokeWidth / 2 + margin; // 右下角x
        oval.bottom = height - progressStrokeWidth / 2; // 右下角y

        canvas.drawArc(oval, start, sweep, false, paint); // 繪製灰色圓圈，即進度條背景

        //first 30% - red to yellow
        int r = 148;
        int g = 10;
        int b = 10;
        int rP = 3;
        int gP = 7;
        int bP = 1;

        //second 30% - yellow to light green
        int s1 = sweep * 30 / 100;
        int rP2 = 4;
        int gP2 = 1;
        int bP2 = 0;

        //third 30% - light green to green
        int s2 = sweep * 60 / 100;
        int rP3 = 3;
        int gP3 = 1;
        int bP3 = 0;

        int s3 = sweep * 90 / 100;

        // Filled degrees scale with progress; for example, progress 50 of 100 gives 50 * 320 / 100
        // = 160 degrees.
        int s = (progress * sweep) / maxProgress;

        for (int i = 0; i < s; i++) {
            // The color is applied before it is stepped, so the first degree is always 148, 10,
            // 10.
            paint.setColor(Color.rgb(r, g, b));

            if (i < s1) {
                // Each channel is clamped at its band's target; red reaches 255 after about 36
                // steps of 3, and green reaches 238 after about 33 steps of 7.
                r += rP;
                if (r > 255)
                    r = 255;
                g += gP;
                if (g > 238)
                    g = 238;
                b += bP;
                if (b > 68)
                    b = 68;
            } else if (i >= s1 && i < s2) {
                r -= rP2;
                if (r < 107)
                    r = 107;
                g -= gP2;
                if (g < 185)
                    g = 185;
                b += bP2;
                if (b > 68)
                    b = 68;
            } else if (i >= s2 && i < s3) {
                r -= rP3;
                if (r < 10)
                    r = 10;
                g -= gP3;
                if (g < 148)
                    g = 148;
                b += bP3;
                if (b > 68)
                    b = 68;
            } else
            //last 10% - 10 148 68
            {
                // The last tenth of the sweep is a fixed green, so no further stepping happens
                // there.
                r = 10;
                g = 148;
                b = 68;
            }

            // Each degree is drawn as its own 1-degree arc at start + i, which lets the color
            // change along the ring.
            canvas.drawArc(oval, start + i, 1, false, paint);

        }
        paint.setStrokeWidth(1);
        paint.setColor(Color.WHITE);
        int textHeight = height / 3;
        paint.setTextSize(textHeight); // 設定字型大小
        paint.setStyle(Paint.Style.FILL);

        // isSize is set by setText and never cleared, so after the first setText call the
        // percentage text is no longer drawn.
        if (isSize) {
            int textWidth;
            textWidth = (int) paint.measureText(message, 0, message.length());
            canvas.drawText(message, ((width - textWidth) / 2 + margin), height / 2 - textHeight / 6 + progressStrokeWidth,
                    paint);
            paint.setTextSize(textHeight / 2); // 設定字型大小
            textWidth = (int) paint.measureText(message2, 0, message2.length());
            canvas.drawText(message2, ((width - textWidth) / 2 + margin),
                    height / 2 + textHeight / 3 + progressStrokeWidth * 2, paint);
        } else {
            // The percentage text is rebuilt from progress on every draw, which replaces any
            // earlier message.
            message = progress + "%";
            int textWidth = (int) paint.measureText(message, 0, message.length());
            canvas.drawText(message, ((width - textWidth) / 2 + margin),
                    (height + textHeight - progressStrokeWidth) / 2, paint);
        }
    }

    /**
     * Set up the process update, and can be used in the UI thread settings.
     */
    public void setProgress(int progress) {
        this.progress = progress; // set update progress
        invalidate();
    }

    public void setText(String msg, String msg2) {
        isSize = true;
        message = msg;
        message2 = msg2;
        invalidate();
    }

    /**
     * Set the update process, using a non-UI thread.
     */
    public void setProgressNotInUiThread(int progress) {
        this.progress = progress; // set update progress
        this.postInvalidate();
    }
}
