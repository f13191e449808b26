/*
 * Defines four int auto-reset modes, checked by lint through IntDef, and a parser that turns a raw
 * int into one of them.
 */
package org.apache.cordova.camera.preview;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef({AutoResetMode.UNDER, AutoResetMode.OVER, AutoResetMode.ALWAYS, AutoResetMode.NEVER})
@Retention(RetentionPolicy.SOURCE)
public @interface AutoResetMode {
  int UNDER = 0;
  int OVER = 1;
  int ALWAYS = 2;
  int NEVER = 3;

  class Parser {
    /** Maps a raw value to a mode; unknown values fall back to UNDER */
    public static @AutoResetMode int fromInt(int value) {
      // The values 0 to 3 map to themselves, so the switch only replaces out-of-range input.
      switch (value) {
        case 0: return UNDER;
        case 1: return OVER;
        case 2: return ALWAYS;
        case 3: return NEVER;
        default: return UNDER;
      }
    }
  }
}
