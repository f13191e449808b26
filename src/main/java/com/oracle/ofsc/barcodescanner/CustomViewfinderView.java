/*
 * Draws the scanner overlay: a mask around the framing rectangle, a yellow line across its middle
 * and a white outline. Nothing is drawn until both the frame and the preview size are known.
 */
package com.oracle.ofsc.barcodescanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.ViewfinderView;

public class CustomViewfinderView extends ViewfinderView {

    public CustomViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {

        refreshSizes();

        Rect frame = framingRect;
        if (frame == null || previewSize == null) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);

        paint.setColor(maskColor);
        // Four bands cover everything outside the frame: the top one above frame.top, the left and
        // right ones from frame.top to frame.bottom + 1, and the bottom one from frame.bottom + 1,
        // so the bands meet without overlapping.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        // draw a line across the middle of the frame
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(0xFFFCEE21);
        // Vertical midpoint of the frame: a top of 600 and a height of 648 give y = 924.
        int horizDivider = frame.top + (frame.height() / 2);
        canvas.drawLine(frame.left, horizDivider, frame.left + frame.width(), horizDivider, paint);

        //draw the viewfinder rectangle
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(Color.WHITE);
        canvas.drawRect(frame, paint);

    }

}
