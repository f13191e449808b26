package com.oracle.ofsc.barcodescanner;

import android.content.Context;
import android.util.AttributeSet;

import unnamed.OverlayTextView;

/**
 * Places the status text below a frame-sized square centred on viewWidth, keeping the lines that
 * fit beneath it.
 */
public class CustomStatusView extends OverlayTextView {

  public CustomStatusView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void readDisplayMetrics(Context mContext) {
    super.readDisplayMetrics(mContext);
  }

  @Override
  public void placeText() {

    int gap = (int) (16f * density);
    int margin = (int) (8f * density);

    int side = (int) ((viewWidth > viewHeight) ? 0.6666667f * viewHeight : 0.6f * viewWidth);
    this.setWidth(side);

    // Example at density 3, viewWidth 1080, viewHeight 2000: side 648, gap 48, margin 24,
    // freeSpace 1080 - 864 - 72 = 144. A 57-pixel line gives 2 lines, and paddingTop is 540 + 324
    // + 48 = 912.
    int freeSpace = viewWidth - (viewWidth / 2 + side / 2) - margin - gap;
    int maxLines = (int) (Math.floor(freeSpace / getLineHeight()));
    maxLines = (maxLines == 0) ? 1 : maxLines;
    this.setMaxLines(maxLines);

    int paddingTop = viewWidth / 2 + side / 2 + gap;

    this.setPadding(0, paddingTop, 0, margin);
  }

}
