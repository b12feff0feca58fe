/*
 * Feeds the navigation drawer list, one row per item with an icon, a title and a counter that is
 * shown only for items that ask for it. The list is held by reference, so later changes to it
 * appear once the list view is notified.
 */
package ru.mivavik.agrikhno.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.model.NavigationDrawerItem;

/**
 * Adapter class for the options of the navigation drawer.
 */
public class NavigationDrawerListAdapter extends BaseAdapter {
    private ArrayList<NavigationDrawerItem> navDrawerItems;

    public NavigationDrawerListAdapter(ArrayList<NavigationDrawerItem> navDrawerItems) {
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
        // The position is used as the id, so an item's id changes if items are reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are inflated without a parent, so layout params from the row's root element are not
        // applied.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_list_item, null);
        }

        // Views are looked up on every call, because no holder is cached in the tag.
        ImageView imgIcon = convertView.findViewById(R.id.icon);
        TextView txtTitle = convertView.findViewById(R.id.title);
        TextView txtCount = convertView.findViewById(R.id.counter);

        imgIcon.setImageResource(navDrawerItems.get(position).getIcon());
        txtTitle.setText(navDrawerItems.get(position).getTitle());

        // A recycled row shows the counter again where the item has one.
        if (navDrawerItems.get(position).getCounterVisibility()) {
            txtCount.setText(navDrawerItems.get(position).getCount());
            txtCount.setVisibility(View.VISIBLE);
        } else {
            txtCount.setVisibility(View.GONE);
        }

        return convertView;
    }
}
