/*
 * Shows one comic page as a stack of image views, each drawn through a matrix built from a source
 * rect of its bitmap and a destination rect in the frame. In reader mode 1, four solid mask views
 * also cover everything outside the current panel's visible rect. The reader data object supplies
 * the image files, the rects, the visible panel rect and a transform matrix. After any change of
 * size, page or panel, the layout passes its frame to that object, re-reads the rect lists and
 * repositions everything. Panel changes animate; taps and flings go to the parent pager.
 */
package com.pritafen.android.icomiks.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pritafen.android.icomiks.Utility;
import com.pritafen.android.icomiks.data.ReaderV1Data;

import java.util.ArrayList;

public class ReaderPageRelativeLayout extends RelativeLayout {

	private ReaderV1Data mData;
	private int mPageIndex;
	private int mPanelIndex;
	/**
	 * The layout's own bounds, starting at the origin. It is the display frame given to the data
	 * object, the size of each mask and the basis of the tap zones.
	 */
	private RectF mFrameRect = new RectF();
	/**
	 * One view per page image file, in the same order as the rect lists, so entry i of each list
	 * belongs to the same image.
	 */
	private ArrayList<ImageView> mImageViewList = new ArrayList<ImageView>();
	private ArrayList<RectF>  mImageViewDstRectList;
	private ArrayList<Rect>  mImageViewSrcRectList;
	private CustomViewPager mParentViewPager;
	GestureDetector mGestureDetector;
	/**
	 * Area of the frame left uncovered for the current panel; the four masks meet its edges.
	 */
	private RectF mPanelVisibleRect;
	private View mTopMaskView;
	private View mBottomMaskView;
	private View mLeftMaskView;
	private View mRightMaskView;
	/**
	 * Target matrix for the panel animation, read from the data object just before each animated
	 * panel change.
	 */
	private Matrix mLastTransformationMatrix;
	/**
	 * Duration in milliseconds of the image and mask animations.
	 */
	private int mAnimationInterval = 1000;
	private Context mContext;
	private int mMaskColor = Color.BLACK;
	
	public ReaderPageRelativeLayout(Context context) {
		super(context);
		mContext = context;
		mGestureDetector = new GestureDetector(context, new GestureListener());
	}

	public ReaderPageRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mGestureDetector = new GestureDetector(context, new GestureListener());
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		mFrameRect.top = 0;
		mFrameRect.left = 0;
		mFrameRect.right = w;
		mFrameRect.bottom = h;
		
		// Each mask is as large as the whole frame, so once shifted by its margin it can cover any
		// strip from a panel edge out to the frame edge.
		if (mTopMaskView != null) {
			mTopMaskView.getLayoutParams().width = (int) mFrameRect.width();
			mTopMaskView.getLayoutParams().height = (int) mFrameRect.height();
		}
		if (mBottomMaskView != null) {
			mBottomMaskView.getLayoutParams().width = (int) mFrameRect.width();
			mBottomMaskView.getLayoutParams().height = (int) mFrameRect.height();
		}
		if (mLeftMaskView != null) {
			mLeftMaskView.getLayoutParams().width = (int) mFrameRect.width();
			mLeftMaskView.getLayoutParams().height = (int) mFrameRect.height();
		}
		if (mRightMaskView != null) {
			mRightMaskView.getLayoutParams().width = (int) mFrameRect.width();
			mRightMaskView.getLayoutParams().height = (int) mFrameRect.height();
		}
		
		// SetReaderData must have been called before the first size change, because mData is used
		// here directly. The rect lists are re-read only after the frame update, so they match the
		// new size.
		mData.UpdateDisplayFrame(mFrameRect, mPageIndex, mPanelIndex);
		mImageViewDstRectList = mData.GetPageResourceImageDestinationRects(mPageIndex, mPanelIndex);
		mImageViewSrcRectList = mData.GetPageResourceImageSourceRects(mPageIndex, mPanelIndex);
		mPanelVisibleRect = mData.GetPanelVisibleRect(mPanelIndex);
		UpdatePageLayout();
	}
	@Override
	protected void onDetachedFromWindow()
	{
		// Drops the page image views; a later LoadPageResources builds them again.
		super.onDetachedFromWindow();
		
		if(mImageViewList.size() > 0) {
			for(int i = 0; i < mImageViewList.size(); i++) {
				removeView(mImageViewList.get(i));
			}
			mImageViewList.clear();
		}
		
		mTopMaskView = null;
	}
	public void SetReaderData(ReaderV1Data data) {
		mData = data;
	}
	public void SetParentViewPager(CustomViewPager vp) {
		mParentViewPager = vp;
	}
	public void SetPanelIndex(int panelIndex) {
		// The page and frame stay the same; only the panel's rects are recomputed, and the move to
		// them is animated rather than applied at once.
		mPanelIndex = panelIndex;
		mData.UpdateDisplayFrame(mFrameRect, mPageIndex, mPanelIndex);
		mImageViewSrcRectList = mData.GetPageResourceImageSourceRects(mPageIndex, mPanelIndex);
		mImageViewDstRectList = mData.GetPageResourceImageDestinationRects(mPageIndex, mPanelIndex);
		mPanelVisibleRect = mData.GetPanelVisibleRect(mPanelIndex);
		UpdatePageLayoutAnimate();
	}
	public void LoadPageResources(int pageIndex) {
		// The index is stored even when no data is set yet, so a later size change still lays out
		// this page.
		mPageIndex = pageIndex;
		
		if(mData == null) return;
		
		// Old views are removed so the list holds only this page's images, keeping index i aligned
		// with the rect lists.
		if(mImageViewList.size() > 0) {
			for(int i = 0; i < mImageViewList.size(); i++) {
				removeView(mImageViewList.get(i));
			}
			mImageViewList.clear();
		}
		
		ArrayList<String> files = mData.GetPageResourceImageList(pageIndex);
		for(int i = 0; i < files.size(); i++) {
			
			// BitmapFactory returns null for a file it cannot decode, and the view then shows no
			// image.
			Bitmap bmp = BitmapFactory.decodeFile(files.get(i));
			ImageView imgV = new ImageView(mContext);
			imgV.setImageBitmap(bmp);
			// MATRIX scaling makes the view draw its bitmap through the image matrix set in
			// UpdatePageLayout instead of fitting the bitmap itself.
			imgV.setScaleType(ImageView.ScaleType.MATRIX);
			mImageViewList.add(imgV);
			
			// Image views are added before the masks so that the masks, added later, draw over the
			// page images. Each fills the page, and its matrix places the image in it.
			addView(imgV, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		
		// create mask view; an earlier load's masks are removed first
		removeView(mTopMaskView);
		removeView(mBottomMaskView);
		removeView(mLeftMaskView);
		removeView(mRightMaskView);
		mTopMaskView = null;
		// The masks frame a panel; page mode has none, so it gets no masks.
		if (mData.GetReaderMode() == 1) {
		mTopMaskView = new View(mContext);
		mTopMaskView.setBackgroundColor(mMaskColor);
		addView(mTopMaskView);
		
		mBottomMaskView = null;
		mBottomMaskView = new View(mContext);
		mBottomMaskView.setBackgroundColor(mMaskColor);
		addView(mBottomMaskView);
		
		mLeftMaskView = null;
		mLeftMaskView = new View(mContext);
		mLeftMaskView.setBackgroundColor(mMaskColor);
		addView(mLeftMaskView);
		
		mRightMaskView = null;
		mRightMaskView = new View(mContext);
		mRightMaskView.setBackgroundColor(mMaskColor);
		addView(mRightMaskView);
		}
		
		// Before the first layout, getWidth and getHeight are zero; onSizeChanged later repeats
		// this work with the real size.
		mFrameRect.left = 0;
		mFrameRect.top = 0;
		mFrameRect.right = getWidth();
		mFrameRect.bottom = getHeight();
		mData.UpdateDisplayFrame(mFrameRect, mPageIndex, mPanelIndex);
		
		mImageViewSrcRectList = mData.GetPageResourceImageSourceRects(mPageIndex, mPanelIndex);
		mImageViewDstRectList = mData.GetPageResourceImageDestinationRects(mPageIndex, mPanelIndex);
		mPanelVisibleRect = mData.GetPanelVisibleRect(mPanelIndex);
		UpdatePageLayout();
	}
    private void UpdatePageLayout() {
    	
    	// Each rect list must have at least as many entries as there are image views, because
    	// entry i is read for view i.
    	if(mData != null && mImageViewList != null && mImageViewDstRectList != null && mImageViewSrcRectList != null) {
			for(int i = 0; i < mImageViewList.size(); i++) {
				
				ImageView imgV = mImageViewList.get(i);
				RectF dstRect = mImageViewDstRectList.get(i);
				// The integer source rect is widened to floats to go with the float destination
				// rect.
				RectF src = new RectF(mImageViewSrcRectList.get(i));
				
				// Utility builds the matrix from the two rects; with MATRIX scaling it decides
				// where the bitmap appears in the full-size view.
				Matrix mm = Utility.GetAffineTransformMatrix(src, dstRect);
				imgV.setImageMatrix(mm);
			}
    	}
		
		// Each mask keeps the frame's size and is moved only by a margin. With a 1080x1920 frame
		// and a panel top of 400, the top margin is 400-1920 = -1520, so the top mask spans -1520
		// to 400 and covers everything above the panel.
		if (mTopMaskView != null) {
			LayoutParams pos = new LayoutParams((int)mFrameRect.width(), (int)mFrameRect.height());
			pos.setMargins(0, (int) (mPanelVisibleRect.top - mFrameRect.height()),
					0, 0);
			mTopMaskView.setLayoutParams(pos);
		}
		
		if (mBottomMaskView != null) {
			LayoutParams pos = new LayoutParams((int)mFrameRect.width(), (int)mFrameRect.height());
			// With a panel bottom of 1500, the mask spans 1500 to 3420 and covers everything below
			// the panel.
			pos.setMargins(0, (int) mPanelVisibleRect.bottom, 0, 0);
			mBottomMaskView.setLayoutParams(pos);
		}
		
		if (mLeftMaskView != null) {
			LayoutParams pos = new LayoutParams((int)mFrameRect.width(), (int)mFrameRect.height());
			// With a panel left of 100 and a width of 1080, the margin is -980, so the mask spans
			// -980 to 100.
			pos.setMargins((int)(mPanelVisibleRect.left - mFrameRect.width()),
							0, 0, 0);
			mLeftMaskView.setLayoutParams(pos);
		}
		
		if (mRightMaskView != null) {
			LayoutParams pos = new LayoutParams((int)mFrameRect.width(), (int)mFrameRect.height());
			pos.setMargins((int) mPanelVisibleRect.right, 0, 0, 0);
			mRightMaskView.setLayoutParams(pos);
		}
    	
    }
    /**
     * Blends each of the nine matrix values linearly from startMatrix, a new and so identity
     * Matrix, to mLastTransformationMatrix. The views therefore start as currently drawn and end
     * transformed by the target matrix.
     */
    public class myAnimation extends Animation {
    	private Matrix startMatrix = new Matrix();

    	@Override
    	public boolean willChangeTransformationMatrix() {
        	return true;
    	}

    	@Override
    	public void applyTransformation(float interpolatedTime, Transformation t) {
    	   Matrix m = t.getMatrix();
    	   
    	   float s1[] = new float[9];
    	   float s2[] = new float[9];
    	   float s3[] = new float[9];
    	   
    	   startMatrix.getValues(s1);
    	   mLastTransformationMatrix.getValues(s2);
    	   for(int i = 0; i < 9; i++) {
    		   // At interpolated time 0.5, a start value of 1 and a target of 2 give 1*0.5 + 2*0.5
    		   // = 1.5.
    		   s3[i] = s1[i] * (1 - interpolatedTime) + s2[i]*interpolatedTime;
    	   }
    	   
    	   m.setValues(s3);
    	}
    }
    /**
     * The images and masks animate side by side for mAnimationInterval ms. When the image
     * animation ends, UpdatePageLayout applies the final matrices and mask margins.
     */
    private void UpdatePageLayoutAnimate() {
    	if(mData == null) return;
    	if(mImageViewList == null) return;
    	if(mImageViewDstRectList == null) return;
    	if(mImageViewSrcRectList == null) return;
    	
    	// This is read after SetPanelIndex has updated the data object's frame for the new panel.
    	mLastTransformationMatrix = mData.GetTransformMatrix();
    	Animation anim = new myAnimation();
    	anim.setDuration(mAnimationInterval);
    	anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				for(int i = 0; i < mImageViewList.size(); i++) {
					RectF rect = mImageViewDstRectList.get(i);
					ImageView imgV = mImageViewList.get(i);
					
					// During the animation, each image view is sized to its destination rect, with
					// zero margins.
					LayoutParams ll = new RelativeLayout.LayoutParams((int)rect.width(), (int)rect.height());	
					ll.setMargins(0, 0, 0, 0);
					imgV.setLayoutParams(ll);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// A 1 ms identity translation replaces the ended matrix animation on each view
				// before the final layout is set.
				Animation a2 = new TranslateAnimation(0, 0, 0, 0);
				a2.setDuration(1);
				for(int i = 0; i < mImageViewList.size(); i++) {
					
					ImageView imgV = mImageViewList.get(i);
					imgV.startAnimation(a2);
				}
				UpdatePageLayout();
			}
		});
		// The same Animation object runs on every image view, so all images share one timeline.
		for(int i = 0; i < mImageViewList.size(); i++) {
			ImageView imgV = mImageViewList.get(i);
			imgV.startAnimation(anim);
		}
		
		if (mTopMaskView != null) {
			LayoutParams lp = (LayoutParams) mTopMaskView.getLayoutParams();
			int currentMarginY = lp.topMargin;

			// If the top mask margin is now -1520 for a panel top of 400 and the new panel top is
			// 600, the new margin is -1320, and the mask slides 200 pixels down.
			int newMarginY = (int) (mPanelVisibleRect.top - mFrameRect.height());

			TranslateAnimation topAnim = new TranslateAnimation(0, 0, 0,
					newMarginY - currentMarginY);
			topAnim.setDuration(mAnimationInterval);
			topAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					Animation a2 = new TranslateAnimation(0, 0, 0, 0);
					a2.setDuration(1);
					// The 1 ms identity translation replaces the finished slide on the mask.
					mTopMaskView.startAnimation(a2);
				}
			});
			mTopMaskView.startAnimation(topAnim);
		}
		if (mBottomMaskView != null) {
			LayoutParams lp = (LayoutParams) mBottomMaskView.getLayoutParams();
			int currentMarginY = lp.topMargin;

			// The slide distance is the difference between the new panel bottom and the current
			// top margin.
			int newMarginY = (int) mPanelVisibleRect.bottom;

			TranslateAnimation botAnim = new TranslateAnimation(0, 0, 0,
					newMarginY - currentMarginY);
			botAnim.setDuration(mAnimationInterval);
			botAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					Animation a2 = new TranslateAnimation(0, 0, 0, 0);
					a2.setDuration(1);
					mBottomMaskView.startAnimation(a2);
				}
			});
			mBottomMaskView.startAnimation(botAnim);
		}
		
		if (mLeftMaskView != null) {
			LayoutParams lp = (LayoutParams) mLeftMaskView.getLayoutParams();
			int currentMarginX = lp.leftMargin;

			// Uses the same rule as the static layout: the left edge of the panel minus the frame
			// width.
			int newMarginX = (int) (mPanelVisibleRect.left - mFrameRect.width());

			TranslateAnimation leftAnim = new TranslateAnimation(
					0, newMarginX - currentMarginX, 0, 0);
			leftAnim.setDuration(mAnimationInterval);
			leftAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					Animation a2 = new TranslateAnimation(0, 0, 0, 0);
					a2.setDuration(1);
					mLeftMaskView.startAnimation(a2);
				}
			});
			mLeftMaskView.startAnimation(leftAnim);
		}
		
		if (mRightMaskView != null) {
			LayoutParams lp = (LayoutParams) mRightMaskView.getLayoutParams();
			int currentMarginX = lp.leftMargin;

			// The right mask's left margin moves to the panel's right edge.
			int newMarginX = (int) mPanelVisibleRect.right;

			TranslateAnimation rightAnim = new TranslateAnimation(
					0, newMarginX - currentMarginX, 0, 0);
			rightAnim.setDuration(mAnimationInterval);
			rightAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					Animation a2 = new TranslateAnimation(0, 0, 0, 0);
					a2.setDuration(1);
					mRightMaskView.startAnimation(a2);
				}
			});
			mRightMaskView.startAnimation(rightAnim);
		}
    	
    }
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes to the gesture detector; its result decides whether the event is
		// consumed.
		return mGestureDetector.onTouchEvent(event);
	}
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		
		private float mThresholdX = 50;
		
        /**
         * Returning true on down lets the detector receive the rest of the gesture, which single
         * taps and flings need.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
        	float touchX = event.getX();
        	
        	// left third goes back, right third goes forward, middle opens the dialog
        	if(touchX < mFrameRect.width()*0.33) {
        		if(mParentViewPager != null) { mParentViewPager.Previous();}
        	}
        	else if(touchX > mFrameRect.width()*0.67) {
        		if(mParentViewPager != null) {mParentViewPager.Next();}
        	}
        	else {
        		ShowReaderOperationDialog();
        	}
        	
            return true;
        }
        @Override
        public boolean onDoubleTap(MotionEvent e) {
        	
        	float touchX = e.getX();
        	float touchY = e.getY();
        	
        	return true;
        }
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A negative x velocity is a leftward fling, which moves to the next page. Zero or
			// positive velocity moves to the previous page.
			if(velocityX < 0) {
				if(mParentViewPager != null) mParentViewPager.Next();
			}
			else
			{
				if(mParentViewPager != null) mParentViewPager.Previous();
			}

			return true;
		}

		/**
		 * Scrolls are consumed without effect, so dragging does not move the page.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return true;
		}
	}
	/**
	 * Used by middle-zone taps; it does nothing until a parent pager is set.
	 */
	private void ShowReaderOperationDialog() {
    	if(mParentViewPager != null) {
    		mParentViewPager.ShowReaderOperationDialog();
    	}
	}
}
