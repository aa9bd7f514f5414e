package app.elevation;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

/**
 * Composites an elevation overlay over surface colors when the theme enables it.
 */
public class ElevationOverlay {

  /**
   * Alpha applied to the accent color when it is layered over the overlaid background.
   */
  private static final int overlayAlpha = (int) Math.round(255 * 0.02);

  private final boolean enabled;
  private final int overlayColor;
  private final int accentColor;
  private final int surfaceColor;
  private final float density;

  public ElevationOverlay(
      boolean enabled,
      int overlayColor,
      int accentColor,
      int surfaceColor,
      float density) {
    this.enabled = enabled;
    this.overlayColor = overlayColor;
    this.accentColor = accentColor;
    this.surfaceColor = surfaceColor;
    this.density = density;
  }

  public ElevationOverlay(Context context) {
    this(
        MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false),
        MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0),
        MaterialColors.getColor(context, R.attr.elevationOverlayAccentColor, 0),
        MaterialColors.getColor(context, R.attr.colorSurface, 0),
        context.getResources().getDisplayMetrics().density);
  }

  private boolean isSurfaceColor(int backgroundColor) {
    return ColorUtils.setAlphaComponent(backgroundColor, 255) == surfaceColor;
  }

  /** Calculates the opacity of the overlay based elevation and density. */
  public float calculateOverlayAlpha(float elevation) {
    // A non-positive density or elevation gives no overlay. This also keeps the division and log1p
    // away from zero and negative inputs.
    if (density <= 0 || elevation <= 0) {
      return 0;
    }

    // Elevation is in pixels and is divided by density first. For example, 8 px at density 2 gives
    // log1p(4) ≈ 1.609, so (4.5 × 1.609 + 2) / 100 ≈ 0.092. The result is capped at 1.
    return Math.min(((4.5f * (float) Math.log1p(elevation / density) + 2f) / 100f), 1f);
  }

  /** Composite the elevation overlay over a background */
  public int compositeOverlay(int backgroundColor, float elevation) {
    float overlay = calculateOverlayAlpha(elevation);
    // Read before compositing so the same alpha can be passed back in on return.
    int backgroundAlpha = Color.alpha(backgroundColor);

    int compositeColor =
        MaterialColors.layer(ColorUtils.setAlphaComponent(backgroundColor, 255), overlayColor, overlay);

    // The accent layer is added only when there is some overlay and the accent color is not 0,
    // which is the default when the theme lacks the attribute.
    if (overlay > 0 && accentColor != 0) {
      compositeColor =
          MaterialColors.layer(
              compositeColor, ColorUtils.setAlphaComponent(accentColor, overlayAlpha));
    }

    return ColorUtils.setAlphaComponent(compositeColor, backgroundAlpha);
  }

  /** Composite the elevation overlay over a background if it is enabled and the background is the surface color */
  public int applyOverlay(int backgroundColor, float elevation) {
    // Any color other than the surface color is returned unchanged.
    if (enabled && isSurfaceColor(backgroundColor)) {
      return compositeOverlay(backgroundColor, elevation);
    }
    return backgroundColor;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
