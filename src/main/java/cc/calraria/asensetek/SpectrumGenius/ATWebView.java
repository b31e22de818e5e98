/*
 * WebView subclass that exposes its vertical scroll range and renders the page into one bitmap by
 * scrolling in view-height steps and stacking each drawing cache with
 * Util.combineImagesVertically.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

public class ATWebView extends WebView {
	public ATWebView(Context context) {		
		super(context);
	}

	public ATWebView(Context context, AttributeSet attrs) {		
		super(context, attrs);
	}

	public ATWebView(Context context, AttributeSet attrs, int defStyle) {		
		super(context, attrs, defStyle);
	}

	public int getScrollContentRange(){
		return computeVerticalScrollRange();
	}

	// stitches the page into one bitmap by scrolling and combining drawing caches
	public Bitmap getContentImage(){
		Log.d("ATWebView", "range: " + getScrollContentRange());
		Log.d("ATWebView", "contentHeight: " + getHeight());
		int offset =  getScrollContentRange() % getHeight();
		Log.d("ATWebView", "offset: " +  offset);
		
		scrollTo(0,0);
		Bitmap bm = getDrawingCache();
		
		if ( offset > 0) {
			bm = Bitmap.createBitmap(bm, 0,0, bm.getWidth(),offset );
		} else {
			// a copy, as the cache bitmap is drawn over again after each scroll
			bm = bm.copy(bm.getConfig(), false);
			offset = getHeight();
		}
		
		// Stops at the content end or once offset reaches 4096 pixels; e.g. height 1000 and range
		// 10000 give offset 1000 first, then captures at 1000, 2000, 3000 and 4000, five views in
		// all.
		while(offset < getScrollContentRange() && offset < 4096) {
			scrollTo(0,offset);
			Bitmap curr = getDrawingCache();
			bm = Util.combineImagesVertically(bm, curr);
			offset +=getHeight();
			Log.d("ATWebView", "offset: " +  offset);
		}
		
		return bm;
	}
}
