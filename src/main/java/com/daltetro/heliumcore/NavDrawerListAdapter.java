/*
 * Adapts a list of NavDrawerItem values for a list view: the count and items come straight from
 * the list, a row's id is its position, and getView fills a recycled or newly inflated row with
 * the item's icon and title. The constructor keeps the caller's list itself, so changes to it
 * appear once the adapter is told its data changed.
 */
package com.daltetro.heliumcore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the navigation drawer: an icon and a title each.
 */
public class NavDrawerListAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<NavDrawerItem> navDrawerItems;

    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
        this.context = context;
        this.navDrawerItems = navDrawerItems;
    }

    @Override
    public int getCount() {
        return navDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return navDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so a row's id shifts when rows before it are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is a row the list recycles; inflating only when it is null avoids a new view
        // per row, and attachToRoot false leaves attaching the row to the list.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.nav_drawer_list_item, parent, false);
        }
        NavDrawerItem item = navDrawerItems.get(position);
        ((ImageView) convertView.findViewById(R.id.nav_drawer_icon)).setImageResource(item.iconResId);
        ((TextView) convertView.findViewById(R.id.nav_drawer_title)).setText(item.title);
        return convertView;
    }

    /**
     * getView reads the private fields of this nested class directly, which Java allows from the
     * enclosing class.
     */
    public static class NavDrawerItem {
        private final String title;
        private final int iconResId;

        public NavDrawerItem(String title, int iconResId) {
            this.title = title;
            this.iconResId = iconResId;
        }
    }
}
