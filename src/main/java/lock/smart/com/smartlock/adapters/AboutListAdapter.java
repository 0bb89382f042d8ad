/*
 * Binds each string of the given list to the about_item_text view inside an about_list_item row;
 * ArrayAdapter keeps and shows that list.
 */
package lock.smart.com.smartlock.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import lock.smart.com.smartlock.R;

/**
 * One text row per entry of the About screen's list.
 */
public class AboutListAdapter extends ArrayAdapter<String> {

    public AboutListAdapter(Context context, ArrayList<String> items) {
        super(context, R.layout.about_list_item, R.id.about_item_text, items);
    }
}
