package lock.smart.com.smartlock.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import lock.smart.com.smartlock.R;

/**
 * One text row per entry of the About screen's list.
 */
public class AboutListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<String> mItems;

    public AboutListAdapter(Context context, ArrayList<String> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.about_list_item, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(R.id.about_item_text);
        text.setText(mItems.get(position));
        return convertView;
    }
}
