package com.oracle.ofsc.barcodescanner;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.BarcodeView;

import com.journeyapps.barcodescanner.Size;

/**
 * Fixes the scanner's framing rectangle to a square sized from the screen when the view reads its
 * attributes.
 */
public class CustomBarcodeView extends BarcodeView {

  public CustomBarcodeView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

    @Override
    public void initializeAttributes(AttributeSet attrs) {
        super.initializeAttributes(attrs);
        int side = getFrameSideLength();
        Size frameSize = new Size(side, side);
        setFramingRectSize(frameSize);
    }

    /**
     * Uses whole-screen metrics, not the view's size: portrait 1080x2340 gives 0.6666667 * 1080 =
     * 720, and landscape 2340x1080 gives 0.6 * 1080 = 648.
     */
    public int getFrameSideLength() {
      int width = Resources.getSystem().getDisplayMetrics().widthPixels;
      int height = Resources.getSystem().getDisplayMetrics().heightPixels;
      return (int) ((height > width) ? 0.6666667f * width : 0.6f * height);
    }
}
