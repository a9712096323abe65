package c.a.a.a.tint;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

/**
 * A class with utility methods to deal with specific tinting on drawables.
 */
public final class TintUtils {

  /**
   * Returns the tint filter to be used by a drawable. Return's the tint filter only if it's valid for
   * the given {@link ColorStateList} and {@link PorterDuff.Mode}. Otherwise, it returns {@code null}.
   *
   * @param drawable The drawable this filter will be created for.
   * @param tint The {@link ColorStateList} that will be used for the drawable tint.
   * @param tintMode The {@link PorterDuff.Mode} that will be used for the drawable tint.
   * @return The tint filter, or {@code null} if the tint or the tint mode is missing.
   */
  public static PorterDuffColorFilter createTintFilter(
      Drawable drawable, ColorStateList tint, PorterDuff.Mode tintMode) {
    if (tint == null || tintMode == null) {
      return null;
    }

    // Uses the color for the drawable's current state, or transparent when the list has none for
    // it, so a filter is returned whenever both tint and mode are set.
    int color = tint.getColorForState(drawable.getState(), Color.TRANSPARENT);
    return new PorterDuffColorFilter(color, tintMode);
  }

}
