package com.pritafen.android.icomiks.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A grid with an optional header that fills its whole first row. With a header, the grid's
 * adapter holds the header at position 0 and empty cells for the rest of that row, so entry i
 * of the adapter given to setAdapter sits at position i + number of columns. Without a header,
 * positions are the entries' own.
 */
public class HeaderGridView extends GridView {

	// Set by setNumColumns, which GridView's constructor calls with the layout's value before
	// this class's field initializers run, so this field must have none.
	private int mNumColumns;

	private FrameLayout mHeaderContainer;

	// The empty cells of the header row last made; they take the header's height anew with it
	private View[] mFillers = new View[0];

	// The width this grid is measured to; the header takes it, less the padding
	private int mGridWidth;

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the view shown across the first row. Call it before setAdapter.
	 */
	public void addHeaderView(View v) {
		mHeaderContainer = new FrameLayout(getContext()) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				int width = mGridWidth - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
				super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
				for (View filler : mFillers) {
					if (filler != null) filler.forceLayout();
				}
			}
		};
		mHeaderContainer.addView(v, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mHeaderContainer != null && adapter != null) {
			super.setAdapter(new HeaderAdapter(adapter));
		} else {
			super.setAdapter(adapter);
		}
	}

	@Override
	public void setNumColumns(int numColumns) {
		mNumColumns = numColumns;
		super.setNumColumns(numColumns);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mGridWidth = MeasureSpec.getSize(widthMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * The header, then empty cells of the header's height to the end of its row, then the
	 * wrapped adapter's items.
	 */
	private class HeaderAdapter extends BaseAdapter {

		private final ListAdapter mAdapter;

		HeaderAdapter(ListAdapter adapter) {
			mAdapter = adapter;
			mAdapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		// Cells of the header row; an auto-fit grid counts as one column
		private int HeaderCells() {
			return mNumColumns > 0 ? mNumColumns : 1;
		}

		@Override
		public int getCount() {
			return HeaderCells() + mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return position < HeaderCells() ? null : mAdapter.getItem(position - HeaderCells());
		}

		@Override
		public long getItemId(int position) {
			return position < HeaderCells() ? -1 : mAdapter.getItemId(position - HeaderCells());
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return position >= HeaderCells() && mAdapter.isEnabled(position - HeaderCells());
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		// The header row's views are never recycled into item cells
		@Override
		public int getItemViewType(int position) {
			return position < HeaderCells() ? ITEM_VIEW_TYPE_IGNORE : mAdapter.getItemViewType(position - HeaderCells());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == 0) {
				return mHeaderContainer;
			}
			if (position < HeaderCells()) {
				View filler = new View(getContext()) {
					@Override
					protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
						setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeaderContainer.getMeasuredHeight());
					}
				};
				filler.setVisibility(View.INVISIBLE);
				if (mFillers.length < HeaderCells()) mFillers = new View[HeaderCells()];
				mFillers[position] = filler;
				return filler;
			}
			return mAdapter.getView(position - HeaderCells(), convertView, parent);
		}
	}
}
