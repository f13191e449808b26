/*
 * Immutable left, top, right and bottom inset values with value equality, convertible to the
 * platform Insets type. The factory of returns the shared NONE instance for four zeros, but the
 * public constructor can still build other all-zero instances, so compare them with equals, not
 * identity.
 */
package unnamed;

import android.graphics.Insets;

public final class ScreenInsets {
   public static final class InsetsApi {
      public static Insets create(final int left,
                                  final int top,
                                  final int right,
                                  final int bottom) {
         return Insets.of(left, top, right, bottom);
      }
   }

   public static final ScreenInsets NONE = new ScreenInsets(0, 0, 0, 0);

   public final int left;
   public final int top;
   public final int right;
   public final int bottom;

   /**
    * Returns {@link #NONE} when all insets are zero, otherwise a new instance.
    */
   public static ScreenInsets of(final int left,
                                 final int top,
                                 final int right,
                                 final int bottom) {
      if (left == 0 && top == 0 && right == 0 && bottom == 0) {
         return NONE;
      }
      return new ScreenInsets(left, top, right, bottom);
   }

   @Override
   public final boolean equals(final Object object) {
      if (this == object) {
         return true;
      }

      // Requires the exact class rather than instanceof, so an object of any other type is never
      // equal.
      if (null == object || ScreenInsets.class != object.getClass()) {
         return false;
      }

      final ScreenInsets insets = (ScreenInsets) object;
      // Fields are compared in bottom, left, right, top order, and the order does not change the
      // result.
      if (this.bottom != insets.bottom) {
         return false;
      }
      if (this.left != insets.left) {
         return false;
      }
      if (this.right != insets.right) {
         return false;
      }
      return this.top == insets.top;
   }

   @Override
   public final int hashCode() {
      // Folds the fields with multiplier 31 in left, top, right, bottom order: (1, 2, 3, 4) gives
      // ((1*31+2)*31+3)*31+4 = 31810.
      int result = this.left;
      result = 31 * result + this.top;
      result = 31 * result + this.right;
      result = 31 * result + this.bottom;
      return result;
   }

   public final Insets toInsets() {
      // Goes through InsetsApi.create, which calls Insets.of with the same four values.
      return InsetsApi.create(this.left, this.top, this.right, this.bottom);
   }

   @Override
   public final String toString() {
      // The label printed is "Insets", not the class name.
      return "Insets{" + "left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + '}';
   }

   public ScreenInsets(final int left, final int top, final int right, final int bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
   }
}
