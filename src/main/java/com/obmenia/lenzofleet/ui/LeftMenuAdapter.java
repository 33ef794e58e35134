/*
 * Adapts a list of menu items to left-menu rows, reusing recycled row views and taking each row's
 * icon, title and id from its entry. The list is kept as the same object, so changes to it appear
 * after notifyDataSetChanged.
 */
package com.obmenia.lenzofleet.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.EntryItem;
import com.obmenia.lenzofleet.core.domain.Item;

import java.util.List;

/**
 * Rows of the left menu: each entry's icon and title.
 */
public class LeftMenuAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final List<Item> items;

	public LeftMenuAdapter(Context context, List<Item> items) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public EntryItem getItem(int position) {
		// Every item must be an EntryItem; any other Item throws ClassCastException here, and so
		// in getItemId and getView too.
		return (EntryItem) items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = inflater.inflate(R.layout.left_menu_item, parent, false);
		EntryItem item = getItem(position);
		((ImageView) view.findViewById(R.id.img_icon)).setImageResource(item.getIconId());
		((TextView) view.findViewById(R.id.tv_title)).setText(item.getTitle());
		return view;
	}
}
