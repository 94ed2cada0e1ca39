/*
 * Sizes an ImageView from its drawable's aspect ratio. The constructor reads an aspect-mode bit
 * field, an optional ancestor id and two scale factors from XML attributes. onMeasure turns the
 * parent's measure specs into EXACTLY specs before handing them to ImageView. The room it works
 * with is the spec size minus padding, which can be shrunk further to a scaled size of the named
 * ancestor. It then either fits both axes with one uniform scale or derives one axis from the
 * other.
 */
package com.ixlelix.lagusaleemiklimoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView
  extends ImageView
{
  private final boolean useHeightRatio;
  private final boolean useWidthRatio;
  private final double widthRatio;
  private final double heightRatio;
  private final int ratioViewId;
  
  public AspectRatioImageView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }
  
  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // Bit 0 of aspectMode derives height from width and bit 1 derives width from height. A value
    // of 3 sets both, and the image is then fitted inside both limits.
    useWidthRatio = ((a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x1) == 1);
    useHeightRatio = ((a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x2) == 2);
    // NO_ID means no ancestor cap; onMeasure skips the ancestor walk then, and also when
    // both ratios are 1.
    ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioView, View.NO_ID);
    // Each ratio multiplies the matching dimension of the ratioView ancestor. Both default to 1.0,
    // and at 1.0 the ancestor cap is skipped.
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
    a.recycle();
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    
    int totalPaddingW = getPaddingLeft() + getPaddingRight();
    int totalPaddingH = getPaddingTop() + getPaddingBottom();
    
    // For example, a width size of 400 with 16 px padding on each side leaves a maxWidth of 368.
    // The value can go negative when the padding is larger than the spec size.
    double maxWidth = widthSize - totalPaddingW;
    double maxHeight = heightSize - totalPaddingH;
    
    // limit the available size by a scaled size of the ancestor with the given id
    if ((ratioViewId != View.NO_ID) && ((widthRatio != 1.0D) || (heightRatio != 1.0D)))
    {
      // Walks up the parents, and only the first ancestor whose id matches is used.
      View v = (View)getParent();
      for (;;) {
        if (v == null) {
          break;
        }
        if (v.getId() == ratioViewId)
        {
          double maxw = -1.0D;double maxh = -1.0D;
          ViewGroup.LayoutParams p = v.getLayoutParams();
          if (p != null)
          {
            // A fixed layout size (> 0) takes priority because MATCH_PARENT and WRAP_CONTENT are
            // negative constants. Otherwise the ancestor's last measured size is used. Example: a
            // width of 600, a widthRatio of 0.5 and 32 px padding give maxw = 268.
            maxw = (p.width > 0 ? p.width : v.getMeasuredWidth()) * widthRatio - totalPaddingW;
            
            maxh = (p.height > 0 ? p.height : v.getMeasuredHeight()) * heightRatio - totalPaddingH;
            // The cap can only lower a limit, never raise it. A non-positive result, such as from
            // an ancestor not yet measured, leaves the limit unchanged.
            if (maxw > 0.0D) {
              if (maxWidth > maxw) {
                maxWidth = maxw;
              }
            }
            if (maxh > 0.0D) {
              if (maxHeight > maxh) {
                maxHeight = maxh;
              }
            }
          }
          break;
        }
        v = (View)v.getParent();
      }
    }
    Drawable d = getDrawable();
    if (d != null)
    {
      if ((useWidthRatio) && (useHeightRatio))
      {
        double wi = d.getIntrinsicWidth();
        double hi = d.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1, so such a drawable falls back to
        // ImageView's own measurement.
        if ((wi > 0.0D) && (hi > 0.0D))
        {
          // Example: maxWidth 368, maxHeight 500 and a 200x100 drawable give scaleX 1.84 and
          // scaleY 5. The smaller value, 1.84, is used, so w = 368 + padding and h = 184 +
          // padding.
          double scaleX = Math.abs(maxWidth / wi);
          double scaleY = Math.abs(maxHeight / hi);
          // An unspecified axis (a scrolling container) sets no limit.
          double scale = heightMode == MeasureSpec.UNSPECIFIED ? scaleX : (widthMode == MeasureSpec.UNSPECIFIED ? scaleY : Math.min(scaleX, scaleY));
          

          // Adding 0.5 rounds to nearest before truncation.
          int w = (int)(scale * wi + 0.5D) + totalPaddingW;
          int h = (int)(scale * hi + 0.5D) + totalPaddingH;
          
          // Both specs are EXACTLY, so ImageView takes the computed size whatever mode the parent
          // asked for.
          super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
        else
        {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (useWidthRatio)
      {
        double wi = d.getIntrinsicWidth();
        double hi = d.getIntrinsicHeight();
        if (wi > 0.0D)
        {
          // The width spec is passed through unchanged. Example: maxWidth 368 with a 200x100
          // drawable gives h = (int)(0.5 + 184) = 184, plus vertical padding.
          int h = (int)(0.5D + maxWidth * hi / wi) + totalPaddingH;
          
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
        else
        {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (useHeightRatio)
      {
        double wi = d.getIntrinsicWidth();
        double hi = d.getIntrinsicHeight();
        if (hi > 0.0D)
        {
          // Mirrors the width case: a maxHeight of 100 with a 200x100 drawable gives w = 200, plus
          // horizontal padding.
          int w = (int)(0.5D + maxHeight * wi / hi) + totalPaddingW;
          

          super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
        else
        {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else
      {
        // An aspectMode of 0 applies no ratio.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    }
    else
    {
      // Without a drawable there is no ratio to keep.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
