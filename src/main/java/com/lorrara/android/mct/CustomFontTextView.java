/*
 * A text view that applies a font loaded from an asset path given in XML. Each loaded typeface is
 * shared across all instances through a static map keyed by path.
 */
package com.lorrara.android.mct;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.util.Map;

public class CustomFontTextView extends AppCompatTextView{
  private static final Map<String, Typeface> TYPEFACE_CACHE = new ArrayMap<>();

  /**
   * Created from code with no attributes, so no custom font is applied.
   */
  public CustomFontTextView(Context context) {
    super(context);
  }

  public CustomFontTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs);
  }

  public CustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(attrs);
  }

  private void init(AttributeSet attrs){
    if (attrs == null) return;
    TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
    String fontPath = ta.getString(R.styleable.CustomFontTextView_font_path);
    if (fontPath != null) {
      // The first view with a given path loads the asset, and later views reuse the cached
      // typeface.
      Typeface typeface = TYPEFACE_CACHE.get(fontPath);
      if (typeface == null) {
        typeface = Typeface.createFromAsset(getContext().getAssets(), fontPath);
        TYPEFACE_CACHE.put(fontPath, typeface);
      }
      if (typeface != null) {
        setTypeface(typeface);
      }
    }
    // The TypedArray must go back to the pool once the font attribute has been read.
    ta.recycle();
  }
}
