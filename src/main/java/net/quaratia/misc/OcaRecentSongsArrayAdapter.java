/*
 * Adapts a list of RecentSongStruct to rows built from aoc_list_item, each showing a title and an
 * artist. A row is inflated only when the list offers no view to recycle. Its text views are then
 * cached in a ViewHolder set as the view's tag, and every later call just rebinds them.
 */
package net.quaratia.misc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.quaratia.R;
import net.quaratia.data.RecentSongStruct;

public class OcaRecentSongsArrayAdapter extends ArrayAdapter<RecentSongStruct> {
    private LayoutInflater layoutInflater;


    /* Constructors */

    public OcaRecentSongsArrayAdapter(Context context, ArrayList<RecentSongStruct> objects) {
        super(context, R.layout.aoc_list_item, objects);

        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /* Overridden methods */

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            /* Inflate layout and create viewHolder */
            rowView = layoutInflater.inflate(R.layout.aoc_list_item, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.textViewTitle = rowView.findViewById(R.id.aocListItem_textViewTitle);
            viewHolder.textViewArtist = rowView.findViewById(R.id.aocListItem_textViewArtist);
            rowView.setTag(viewHolder);
        }

        // The tag holds the ViewHolder set when this row was inflated, whether the row is new or
        // recycled.
        ViewHolder viewHolder = (ViewHolder)rowView.getTag();
        RecentSongStruct itemStruct = getItem(position);

        viewHolder.textViewTitle.setText(itemStruct.title);
        // Songs whose text had no " - " carry an empty artist string, not null, so the view is
        // simply set to empty text.
        viewHolder.textViewArtist.setText(itemStruct.artist);

        return rowView;
    }


    /* Nested types */

    private class ViewHolder {
        private TextView textViewTitle;
        private TextView textViewArtist;
    }
}
