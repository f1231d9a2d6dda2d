/*
 * A LinearLayout that adds no behaviour of its own; the two-argument constructor lets a layout
 * inflate it from XML.
 */
package net.ixvibex.mango.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's view, which is not in this program: a plain layout that shows no ad.
 */
public class MangoAdWrapperView extends LinearLayout {
  public MangoAdWrapperView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }
}
