/*
 * Backs a publisher list view with a fixed set of publishers that the constructor builds from
 * string and drawable resources, so the context must be usable at construction. Each row shows the
 * publisher's icon and name. PublisherInfo also carries an ID and a banner resource that this
 * adapter never displays. getItem returns null out of range, and item IDs are just positions.
 */
package com.pritafen.android.icomiks.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritafen.android.icomiks.R;

import java.util.ArrayList;

public class PublisherListAdapter extends BaseAdapter {

    /**
     * Created by the field initializer, then filled once in the constructor. No other method here
     * changes it.
     */
    private ArrayList<PublisherInfo> mPublisherList = new ArrayList<PublisherInfo>();

    /**
     * A non-static inner class, so each instance is tied to an enclosing adapter.
     */
    public class PublisherInfo {
        private String mPublisherName;
        private String mPublisherID;
        /**
         * Android drawable resource IDs, passed straight to setImageResource or held for callers.
         */
        private int mPublisherIconResID;
        private int mPublisherBannerResID;

        public void SetPublisherID(String pubId) {
            mPublisherID = pubId;
        }
        public String GetPublisherID() {
            return mPublisherID;
        }


        public void SetPublisherName(String pubName) {
            mPublisherName = pubName;
        }
        public String GetPublisherName() {
            return mPublisherName;
        }

        public int GetPublisherBannerImageResID() {
            return mPublisherBannerResID;
        }

        public int GetPublisherIconImageResID() {
            return mPublisherIconResID;
        }

        public PublisherInfo(String pubId, String pubName, int pubIconResId, int pubBannerResId) {
            SetPublisherID(pubId);
            SetPublisherName(pubName);
            mPublisherIconResID = pubIconResId;
            mPublisherBannerResID = pubBannerResId;
        }
    }

    private Context mContext;


    public PublisherListAdapter(Context cxt) {
        super();

        mContext = cxt;

        // Only checked when assertions are enabled. The field initializer already guarantees a
        // non-null list.
        assert mPublisherList != null:"FATAL ERROR: publisher list is null";

        // Clearing first leaves exactly the four entries added below.
        mPublisherList.clear();
        // Insertion order fixes list positions: this entry is position 0, and the next three are
        // positions 1 to 3.
        mPublisherList.add( new PublisherInfo("3", mContext.getString(R.string.str_pub_arcana), R.drawable.ic_pub_arcana, R.drawable.ic_pub_banner_arcana) );
        mPublisherList.add( new PublisherInfo("4", mContext.getString(R.string.str_pub_valiant), R.drawable.ic_pub_valiant, R.drawable.ic_pub_banner_valiant) );
        mPublisherList.add( new PublisherInfo("6", mContext.getString(R.string.str_pub_zenescope), R.drawable.ic_pub_zenescope, R.drawable.ic_pub_banner_zenescope) );
        mPublisherList.add( new PublisherInfo("7", mContext.getString(R.string.str_pub_paperfilms), R.drawable.ic_pub_paperfilm, R.drawable.ic_pub_banner_paperfilms) );

    }

    @Override
    public int getCount() {
        return mPublisherList.size();
    }

    @Override
    public Object getItem(int i) {
        // Out of range gives null instead of throwing. With four entries, getItem(4) and
        // getItem(-1) both return null.
        if ( i >= 0 && i < mPublisherList.size() ) {
            return mPublisherList.get(i);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        // The ID is the position itself, so IDs are not stable if the list order changes.
        return i;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {

        View v = convertView;

        if(v == null)
            v = LayoutInflater.from(mContext).inflate(R.layout.layout_listview_publisher_row, parent, false);

        // Unlike getItem, this has no bounds check and relies on the list view passing only
        // positions below getCount.
        PublisherInfo pubInfo = mPublisherList.get(index);

        ImageView pubIcon = (ImageView)v.findViewById(R.id.imageview_publisher_icon);
        // Only the icon is shown here. The banner resource stays unused in this row.
        pubIcon.setImageResource( pubInfo.GetPublisherIconImageResID() );

        TextView pubName = (TextView)v.findViewById(R.id.text_publisher_name);
        pubName.setText( pubInfo.GetPublisherName() );

        return v;
    }

}
