/*
 * Binds each cell of a book grid or list to a BookInfoEntry, setting its caption, a selection
 * checkmark and a cover image. The caption prefers the series title, then the book title or
 * subtitle depending on the flag set through SetDisplaySubtitle, then a default string. The cover
 * depends on the entry type: local series and local book covers are decoded from files, and any
 * other type loads a thumbnail URL through the shared Volley ImageLoader.
 */
package com.pritafen.android.icomiks.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.pritafen.android.icomiks.R;
import com.pritafen.android.icomiks.Utility;
import com.pritafen.android.icomiks.widget.CustomNetworkImageView;

import java.util.List;

public class ListViewBookInfoAdapter extends ArrayAdapter<BookInfoEntry> {
    /**
     * Read on every getView call, so a change only shows in cells bound after it is set.
     */
    private boolean mDisplaySubtitle = false;
    /**
     * Passed to setImageUrl for entries whose cover comes from a remote thumbnail URL.
     */
    private ImageLoader mImageLoader;

    private Context mContext;

    public ListViewBookInfoAdapter(Context context, int textViewResourceId,
                             List<BookInfoEntry> objects, ImageLoader imgLoader) {
        super(context, textViewResourceId, objects);
        mImageLoader = imgLoader;

        mContext = context;
    }

    public void SetDisplaySubtitle(boolean showSubtitle) {
        mDisplaySubtitle = showSubtitle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A recycled view is reused as is, so every widget below is set again for the new entry.
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.gridview_cover_cell, parent, false);
        }

        CustomNetworkImageView image = (CustomNetworkImageView)v.findViewById(R.id.cover_image);
        TextView title = (TextView)v.findViewById(R.id.cover_title);
        ImageView checkmarkImg = (ImageView)v.findViewById(R.id.cover_checkmark);

        BookInfoEntry entry = getItem(position);
        // The series title wins. For example, an entry with both a series title and a book title
        // shows the series title, and the subtitle flag is only consulted when the series title is
        // null and the book title is not.
        if (entry.GetSeriesTitle() != null) {
            title.setText(entry.GetSeriesTitle());
        } else if (entry.getBookTitle() != null) {
            if(mDisplaySubtitle)
                title.setText( entry.getBookSubtitle() );
            else
                title.setText(entry.getBookTitle());
        } else {
            title.setText(mContext.getResources().getString(R.string.str_title));
        }

        // INVISIBLE rather than GONE keeps the checkmark's space in the layout.
        if ( entry.IsSelectedForAction() ) {
            checkmarkImg.setVisibility(ImageView.VISIBLE);
        } else {
            checkmarkImg.setVisibility(ImageView.INVISIBLE);
        }

        // Set before the type branches so a cell that gets no cover shows the default drawable.
        image.setDefaultImageResId(R.drawable.ic_default_cover);
        if ( entry.GetEntryInfoType() == BookInfoEntry.InfoType.LOCAL_SERIES ) {
            if(!Utility.isStringEmpty(entry.GetSeriesLocalCoverFileName())) {
                // Any exception from building the path or decoding is printed and swallowed, so
                // the row is still returned.
                try {
                    // decode the locally stored cover file
                    String coverAbsPathStr = entry.GetSeriesLocalCoverPath( mContext );
                    Bitmap bitmap = BitmapFactory.decodeFile(coverAbsPathStr);

                    image.setLocalImageBitmap(bitmap);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if ( entry.GetEntryInfoType() == BookInfoEntry.InfoType.LOCAL_BOOK ) {
            if(!Utility.isStringEmpty(entry.GetBookLocalCoverFilePath())) {
                try {
                    // decode the locally stored cover file
                    String coverAbsPathStr = Utility.GetCoverDirectory(mContext) + "/" + entry.GetBookLocalCoverFilePath();
                    Bitmap bitmap = BitmapFactory.decodeFile(coverAbsPathStr);

                    image.setLocalImageBitmap(bitmap);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The series thumbnail is preferred. If both URLs are null, no URL is set on the
            // image.
            if(entry.getSeriesThumbnailUrl()!=null){
                image.setImageUrl(entry.getSeriesThumbnailUrl(), mImageLoader);
            } else if(entry.getBookThumbnailUrl() != null) {
                image.setImageUrl(entry.getBookThumbnailUrl(), mImageLoader);
            }
        }

        return v;
    }

}
