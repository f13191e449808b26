package com.oracle.ofsc.barcodescanner;

import android.content.Context;
import android.util.AttributeSet;

import unnamed.OverlayTextView;

/**
 * Sizes and pads the prompt text to a width equal to a frame-sized square side, with as many lines
 * as the free space beside that square allows.
 */
public class CustomPromptView extends OverlayTextView {

  public CustomPromptView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void readDisplayMetrics(Context mContext) {
    super.readDisplayMetrics(mContext);
  }

  @Override
    public void placeText() {

        int gap = (int) (40f * density);
        int margin = (int) (16f * density);

        int side = (int) ((viewWidth > viewHeight) ? 0.6666667f * viewHeight : 0.6f * viewWidth);

        this.setWidth(side);

        // Example at density 3, viewWidth 1080, viewHeight 2000: side 648, gap 120, margin 48,
        // freeSpace 216 - 48 - 120 = 48. A 57-pixel line height gives maxLines 0, raised to 1, and
        // unusedSpace is negative, so paddingTop is just the gap.
        int freeSpace = ((viewWidth - side) / 2) - margin - gap;

        int lineHeight = getLineHeight();
        int maxLines = (int) Math.floor(freeSpace / lineHeight);
        maxLines = (maxLines < 1) ? 1 : maxLines;
        this.setMaxLines(maxLines);

        int occupied = getLineCount() * lineHeight;
        int unusedSpace = freeSpace - occupied;
        int paddingTop = (unusedSpace > 0) ? gap + unusedSpace : gap;

        final int top = this.getTop();
        int adjustedTopPadding = (paddingTop > top) ? paddingTop - top : paddingTop;

        this.setPadding(0, adjustedTopPadding, 0, margin);
    }

}
