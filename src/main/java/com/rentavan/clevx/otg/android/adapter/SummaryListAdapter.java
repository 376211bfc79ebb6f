/*
 * Feeds a ListView of copy-summary rows. Each string entry is split into a count, shown in one
 * TextView, and an album name, shown in another, with "%20" turned back into spaces. convertView
 * is reused when the list supplies one, so a row is inflated only when there is none to recycle.
 */
package com.rentavan.clevx.otg.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rentavan.clevx.otg.android.R;

import java.util.List;

public class SummaryListAdapter extends ArrayAdapter {

    Context mContext;

    List<String> copiedFileName;



    public SummaryListAdapter(Context context, int layoutResourceId, List<String> entries) {
        // getView inflates its own row layout, so the parent gets 0 as its resource and the
        // layoutResourceId argument takes no part.
        super(context, 0, entries);
        mContext = context;

        this.copiedFileName = entries;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.text_view, parent, false);
        }

        // Each entry holds the count and the album name separated by "/123"
        String[] parts = copiedFileName.get(position).split("/123");

        TextView albumCountTextView = convertView.findViewById(R.id.text_view_album_count_list_view);
        TextView albumNameTextView = convertView.findViewById(R.id.text_view_album_name_list_view);
        // Entries must contain the separator, or parts has one element and parts[1] is out of range.
        albumCountTextView.setText(parts[0]);
        // For the entry "12/123My%20Album", parts is ["12", "My%20Album"]; the count reads "12"
        // and the name reads "My Album", with every "%20" replaced.
        albumNameTextView.setText(parts[1].replace("%20"," "));

        return convertView;
    }

    @Override
    public int getCount() {
        // The count follows copiedFileName, which is the same list object handed to the parent
        // adapter.
        return copiedFileName.size();
    }
}
