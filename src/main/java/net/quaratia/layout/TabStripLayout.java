/*
 * Drives a two-tab strip: it finds two title views and two marker views in the given layout,
 * listens for taps on the titles and shows the marker of the selected tab. A tap updates
 * selectedPosition, redraws through selectHelper and then notifies the listener.
 * setSelectedPosition redraws without notifying anyone.
 */
package net.quaratia.layout;

import android.content.res.Resources;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.quaratia.R;

public class TabStripLayout implements View.OnClickListener {
    private Resources resources;
    private final OnTabClickListener otcListener;

    private TextView textViewTitle1;
    private TextView textViewTitle2;
    private View viewMarker1;
    private View viewMarker2;

    /**
     * -1 means no tab has been chosen yet, so no marker changes until a tab is clicked or set.
     */
    private int selectedPosition = -1;


    public TabStripLayout(Resources resources, RelativeLayout rootView, OnTabClickListener otcListener) {
        this.resources = resources;
        this.otcListener = otcListener;

        textViewTitle1 = rootView.findViewById(R.id.tabStrip_textViewTitle1);
        textViewTitle2 = rootView.findViewById(R.id.tabStrip_textViewTitle2);
        viewMarker1 = rootView.findViewById(R.id.tabStrip_viewMarker1);
        viewMarker2 = rootView.findViewById(R.id.tabStrip_viewMarker2);

        textViewTitle1.setOnClickListener(this);
        textViewTitle2.setOnClickListener(this);
    }


    /* Overridden methods */

    @Override
    public void onClick(View view) {
        // Only the two title views register this listener. Any other view leaves selectedPosition
        // as it was, but it is still redrawn and still reported.
        if(view == textViewTitle1)
            selectedPosition = 0;
        else if(view == textViewTitle2)
            selectedPosition = 1;

        selectHelper();

        if(otcListener != null)
            otcListener.onTabClick(selectedPosition);
    }


    /* Public methods */

    public void setTabTexts(String text1, String text2) {
        textViewTitle1.setText(text1);
        textViewTitle2.setText(text2);
    }


    /* Setters */

    public void setSelectedPosition(int position) {
        // Positions other than 0 and 1 are ignored, as is the current position, and the listener
        // is never called from here.
        if(position != selectedPosition) {
            if(position == 0 || position == 1) {
                selectedPosition = position;
                selectHelper();
            }
        }
    }


    /* Private methods */

    private void selectHelper() {
        // Both titles get a transparent background in either branch, so only marker visibility
        // tells the tabs apart. INVISIBLE keeps the hidden marker's space in the layout.
        if(selectedPosition == 0) {
            textViewTitle1.setBackgroundColor(resources.getColor(android.R.color.transparent));
            textViewTitle2.setBackgroundColor(resources.getColor(android.R.color.transparent));
            viewMarker1.setVisibility(View.VISIBLE);
            viewMarker2.setVisibility(View.INVISIBLE);
        }
        else if(selectedPosition == 1) {
            textViewTitle1.setBackgroundColor(resources.getColor(android.R.color.transparent));
            textViewTitle2.setBackgroundColor(resources.getColor(android.R.color.transparent));
            viewMarker1.setVisibility(View.INVISIBLE);
            viewMarker2.setVisibility(View.VISIBLE);
        }
    }


    /* Nested types */

    public interface OnTabClickListener {
        void onTabClick(int position);
    }
}
