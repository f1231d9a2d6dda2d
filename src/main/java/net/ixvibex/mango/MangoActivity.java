/*
 * Gives the app's screens shared helpers: a layout setter, a window background that can start
 * below a chosen view, an ad container kept empty, and events written to the log. setJpBackground
 * must run before the listener from setJpVerticalOffsetView fires, because the listener layers the
 * drawable that setJpBackground stored.
 */
package net.ixvibex.mango;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

import java.util.Map;

import net.ixvibex.mango.ui.MangoAdWrapperView;

/**
 * The base of the app's screens: layout, background, ads and analytics.
 */
public class MangoActivity extends Activity {
  /** Set by a screen that chooses its own title. */
  protected boolean mTitleOverride;
  private int mJpBackground;
  private int mJpOffset;

  public void inflateLayoutManager(final Activity activity, final int layoutId) {
    // Sets the layout on the activity passed in, which may differ from this one.
    activity.setContentView(layoutId);
  }

  public void setJpBackground(final int drawableId) {
    // Kept so the offset listener can rebuild the layered background later.
    mJpBackground = drawableId;
    getWindow().setBackgroundDrawableResource(drawableId);
  }

  /** The background starts below the view, and follows it when the layout moves it. */
  public void setJpVerticalOffsetView(final View view) {
    view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom,
        final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
        final int[] location = new int[2];
        v.getLocationInWindow(location);
        // The offset is the view's bottom edge in window coordinates, e.g. top at 75 and height 56
        // give 131.
        final int offset = location[1] + v.getHeight();

        // Rebuilding only on a change avoids replacing the background on every layout pass.
        if (offset != mJpOffset) {
          mJpOffset = offset;
          // Layer insets, unlike an InsetDrawable's, add no padding to the window. Above the view
          // the window stays plain white.
          final LayerDrawable background = new LayerDrawable(new Drawable[] { new ColorDrawable(Color.WHITE),
            getResources().getDrawable(mJpBackground, getTheme()) });
          // Only layer 1, the image, is inset, and only from the top, so it still reaches the
          // window's bottom and sides.
          background.setLayerInset(1, 0, offset, 0, 0);
          getWindow().setBackgroundDrawable(background);
        }
      }
    });
  }

  /** The ad network is not in this program: the wrapper stays empty. */
  public void setAdView(final MangoAdWrapperView adView) {
    // Removes any child views, so the wrapper is left empty.
    adView.removeAllViews();
  }

  /** The analytics service is not in this program: the event goes to the log. */
  public void logEvent(final String name, final Map<String, String> parameters) {
    // With null parameters only the name is logged; otherwise the map's text follows, e.g. Event:
    // open {site=2}.
    Mango.Log("Event: " + name + (parameters == null ? "" : " " + parameters));
  }
}
