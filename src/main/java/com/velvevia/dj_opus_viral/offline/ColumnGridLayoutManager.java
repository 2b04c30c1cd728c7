package com.velvevia.dj_opus_viral.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Variant of the GridLayoutManager that, on devices where DeviceUtils.isTablet() holds,
 * computes the number of spans (columns) from the span count given as a base value.
 * The target column width is the display width divided by that base value; span counts
 * from the base value up to eight more are tried, and the one whose column width in the
 * RecyclerView comes closest to the target is used.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Weak, so the layout manager does not keep a detached RecyclerView alive.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

	/**
	 * Holds the last value passed to setSpanCount(), which is the base for the next recomputation.
	 * It has no initializer because the base constructor stores the value through the overridden
	 * setSpanCount(), and an initializer would overwrite it.
	 */
	protected int spanCount;
	
	public ColumnGridLayoutManager (Context context, int spanCount) {
		super(context, spanCount);
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerRef = new WeakReference<RecyclerView>(view);
		// The computed count goes through setSpanCount(), so it becomes the base for the next
		// attach.
		setSpanCount(computeSpanCount(spanCount));
	}
	
	@Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }
  
	/**
	 * Returns the base count unchanged when there is no view, when the width is still 0, or when
	 * the device is not a tablet.
	 */
	protected final int computeSpanCount(int currentSpanCount){
        int widthElementCount = currentSpanCount;
        int deltaMin = Integer.MAX_VALUE;
        int lastDelta = deltaMin;
        RecyclerView recyclerView = recyclerRef.get();
        if(recyclerView == null){
            return widthElementCount;
        } else if(recyclerView.getWidth() == 0) {
        	// Recycler does not know its own size yet, listen for the layout pass so we know how wide
        	// the columns are
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
                return widthElementCount;
        } else {
        	Context context = recyclerView.getContext();
        	if (DeviceUtils.isTablet(context)) {
	            int recyclerWidth = recyclerView.getWidth();
	            //  Get the display width
	            int displayWidth = DeviceUtils.getDisplayWidth(context);
	            // Column width to shoot for when sizing columns
	            int targetColumnWidth = displayWidth / (currentSpanCount);
	            // Stop once the difference starts growing again
	            for (int i = 0, deltaAbs; i < 9; i++){
	                deltaAbs = Math.abs(recyclerWidth / (i + currentSpanCount) - targetColumnWidth);
	                if(deltaAbs < deltaMin){
	                    widthElementCount = (i + currentSpanCount);
	                    deltaMin = deltaAbs;
	                } else if (deltaAbs > lastDelta) {
	                    break;
	                }
	                lastDelta = deltaAbs;
	            }
	            currentSpanCount = widthElementCount;
        	}
        	
        }
        return currentSpanCount;
	}
	
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    	private RecyclerView recyclerView;
    	
    	public GlobalLayoutListener(RecyclerView recyclerView) {
    		this.recyclerView = recyclerView;
    	}
    	
        /**
         * Removes itself first so it fires only once. The older removal method is used below API
         * 16.
         */
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    };

    @Override
    public void setSpanCount(int spanCount) {
    	super.setSpanCount(spanCount);
    	this.spanCount = spanCount;
    }
}
