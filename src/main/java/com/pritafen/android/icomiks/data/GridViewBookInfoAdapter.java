package com.pritafen.android.icomiks.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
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

/** GridViewBookInfoAdapter is an array adapter that populates a GridView
 *  with book and series covers
 */
public class GridViewBookInfoAdapter extends ArrayAdapter<BookInfoEntry> {

    private ImageLoader mImageLoader;

    private boolean mDisplaySubtitle = false;

    private Context mContext;

    /** Constructor of GridViewBookInfoAdapter
     * @param context               context
     * @param textViewResourceId    layout file
     * @param objects               list of BookInfo objects
     * @param imageLoader           image loader
     */
    public GridViewBookInfoAdapter(Context context, int textViewResourceId, List<BookInfoEntry> objects, ImageLoader imageLoader) {
        super(context, textViewResourceId, objects);

        mImageLoader = imageLoader;

        mContext = context;
    }

    public void SetDisplaySubtitle(boolean showSubtitle) {
        mDisplaySubtitle = showSubtitle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell keeps its previous title, checkmark, image and filter, so each of them
        // is set again on every call.
        View v = convertView;

        // Create a cell view if we don't have one
        if (v==null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // Same resource for series and regular book view
            v = inflater.inflate(R.layout.gridview_cover_cell, parent, false);
        }

        // Find components
        CustomNetworkImageView image = (CustomNetworkImageView)v.findViewById(R.id.cover_image);
        TextView title = (TextView)v.findViewById(R.id.cover_title);
        ImageView checkmarkImg = (ImageView)v.findViewById(R.id.cover_checkmark);

        // Get book object
        BookInfoEntry entry = getItem(position);

        // Fill components with title and cover url
        if (entry.GetSeriesTitle()!=null) {
            // series
            title.setText(entry.GetSeriesTitle());
        } else if(entry.getBookTitle()!=null) {
            // single book, title or subtitle
            if(mDisplaySubtitle)
                title.setText(entry.getBookSubtitle());
            else
                title.setText(entry.getBookTitle());
        } else {
            // placeholder title
            title.setText("Title");
        }

        boolean isEntrySelected = entry.IsSelectedForAction();

        if (isEntrySelected) {
            checkmarkImg.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the checkmark's space, so cell layout does not
            // shift with selection.
            checkmarkImg.setVisibility(View.INVISIBLE);
        }

        // Default cover resource
        image.setDefaultImageResId(R.drawable.ic_default_cover);

        if (entry.GetEntryInfoType()==BookInfoEntry.InfoType.LOCAL_SERIES) {
            // local series cover
            if(!Utility.isStringEmpty(entry.GetSeriesLocalCoverFileName())) {
                try {
                    String coverAbsPathStr = entry.GetSeriesLocalCoverPath(mContext);

                    // decodeFile returns null for a missing or undecodable file rather than
                    // throwing.
                    Bitmap bitmap = BitmapFactory.decodeFile(coverAbsPathStr);

                    // set local cover image
                    image.setLocalImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (entry.GetEntryInfoType()==BookInfoEntry.InfoType.LOCAL_BOOK) {
            // local book cover
            if(!Utility.isStringEmpty(entry.GetBookLocalCoverFilePath())) {
                try {
                    // Book cover paths are stored relative to the cover directory.
                    String coverAbsPathStr = Utility.GetCoverDirectory(mContext)
                            + "/" + entry.GetBookLocalCoverFilePath();

                    Bitmap bitmap = BitmapFactory.decodeFile(coverAbsPathStr);

                    // set local cover image
                    image.setLocalImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Default case: remote cover
            if(entry.getSeriesThumbnailUrl()!=null) {
                image.setImageUrl(entry.getSeriesThumbnailUrl(), mImageLoader);
            } else if(entry.getBookThumbnailUrl()!=null) {
                image.setImageUrl(entry.getBookThumbnailUrl(), mImageLoader);
            }
        }

        if (isEntrySelected && image!=null) {
            // MULTIPLY by gray 123 scales each channel to about 48% (123/255), darkening selected
            // covers.
            image.setColorFilter(Color.rgb(123, 123, 123),
                    PorterDuff.Mode.MULTIPLY);
        } else {
            // Cleared explicitly so a recycled cell does not keep a previous selection's tint.
            image.setColorFilter(null);
        }

        return v;
    }
}
