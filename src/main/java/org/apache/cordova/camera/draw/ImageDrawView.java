/*
 * An image view that records finger strokes as paths and draws them over its image in one fixed
 * green. Touch down starts a path, moves extend it with quadratic curves once the finger passes a
 * small tolerance, and touch up commits it to the finished-path list and an offscreen canvas.
 * onDraw paints the image, then the finished paths in order, then the stroke in progress. In erase
 * mode a touch removes the first path whose bounds contain the point instead of drawing. getBitmap
 * snapshots the rendered view for saving.
 */
package org.apache.cordova.camera.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;

public class ImageDrawView extends AppCompatImageView {
    /**
     * Minimum movement in pixels on either axis before a new curve segment is added, which filters
     * out jitter.
     */
    private static final float TOUCH_TOLERANCE = 4;

    /**
     * Last accepted touch point; each curve segment uses it as its control point.
     */
    private float mX, mY;
    private Path mPath;
    /**
     * When true, touches remove whole paths instead of drawing.
     */
    private boolean isErasemode = false;
    private Paint mPaint;


    /**
     * Offscreen bitmap recreated at the view's size in onSizeChanged; touch_up also paints each
     * finished stroke into it through mCanvas.
     */
    public Bitmap mBitmap;
    public Canvas mCanvas;
    /**
     * Cleared whenever a new stroke starts.
     */
    private ArrayList<Path> undonePaths = new ArrayList<>();
    /**
     * Finished strokes in the order they were drawn; onDraw replays them all.
     */
    private ArrayList<Path> paths = new ArrayList<>();

    public ImageDrawView(Context c, AttributeSet attrs) {
        super(c, attrs);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(20); //pen size

        mPath = new Path();
    }

    private void remove(int position) {
        paths.remove(position);
        this.invalidate();
    }

    /**
     * Smooths the stroke by curving toward the midpoint of the old and new points. Example: moving
     * from (100,100) to (110,100) gives dx = 10, which is at least 4, so it adds
     * quadTo(100,100,105,100).
     */
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);

        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    private void touch_start(float x, float y) {
        undonePaths.clear();
        // Resetting mPath is safe because touch_up replaced it with a fresh Path, so committed
        // strokes are untouched.
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private void touch_up() {
        // Ends the stroke at the last accepted point, since each curve stops at a midpoint.
        mPath.lineTo(mX, mY);
        // commit the path to our offscreen
        mCanvas.drawPath(mPath, mPaint);
        // kill this so we don't double draw
        paths.add(mPath);
        // A fresh path keeps the committed one from being reset by the next touch_start.
        mPath = new Path();
    }

    /**
     * Removes paths from the end until the list is empty; mBitmap is not touched.
     */
    public void clearDraw() {
        while (this.paths.size() > 0) {
            try {
                this.paths.remove(this.paths.size()-1);
                this.invalidate();
            } catch (Exception ignored) {
            }
        }
    }

    public Bitmap getBitmap() {
        this.setDrawingCacheEnabled(true);
        this.buildDrawingCache(true);
        // Copies the drawing cache so the returned bitmap stays usable after the cache is
        // disabled.
        Bitmap bmp = Bitmap.createBitmap(this.getDrawingCache(true));
        this.setDrawingCacheEnabled(false);
        return bmp;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < paths.size(); i++) {
            mPaint.setColor(Color.parseColor("#7dba45"));
            canvas.drawPath(paths.get(i), mPaint);
        }

        mPaint.setColor(Color.parseColor("#7dba45"));
        canvas.drawPath(mPath, mPaint);
    }

    /**
     * When one spec size is 0, the other dimension comes from the drawable's aspect ratio.
     * Example: width 1080, height 0 and a 4000x3000 drawable measure 1080x810. Any exception falls
     * back to the default measuring.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            Drawable d = getDrawable();

            // No image loaded yet, no size.
            if (null == d) {
                setMeasuredDimension(0, 0);
            } else { // We have an image
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);

                if ((0 == heightSize) && (0 == widthSize)) {
                    setMeasuredDimension(widthSize, heightSize);
                } else if (0 == heightSize) {
                    setMeasuredDimension(widthSize, widthSize * d.getIntrinsicHeight() / d.getIntrinsicWidth());
                } else if (0 == widthSize) {
                    setMeasuredDimension(heightSize * d.getIntrinsicWidth() / d.getIntrinsicHeight(), heightSize);
                } else {
                    setMeasuredDimension(widthSize, heightSize);
                }
            }
        } catch (Exception ef) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The offscreen bitmap and canvas are replaced on every size change, so earlier content in
        // them is dropped.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        mPaint.setColor(Color.parseColor("#7dba45"));

        if (isErasemode) {
            // The hit test uses each path's bounding rectangle, not the stroke itself, and only
            // the first match is removed.
            for (int i = 0; i < paths.size(); i++) {
                RectF rectF = new RectF();
                Point point = new Point((int) event.getX(), (int) event.getY());
                paths.get(i).computeBounds(rectF, true);
                if (rectF.contains(point.x, point.y)) {
                    remove(i);
                    break;
                }
            }
            // Returning false in erase mode means later events of that gesture are not delivered
            // to this view.
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                touch_up();
                invalidate();
                break;
        }
        // Consuming the event keeps the move and up events of the gesture coming here.
        return true;
    }
}
