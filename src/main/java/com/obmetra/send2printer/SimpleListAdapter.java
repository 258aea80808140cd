package com.obmetra.send2printer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each item of the given list as one checkable row (R.layout.checkedtextview_row) with the
 * text from getDisplayName. The list is read live, so call notifyDataSetChanged after changing it.
 */
public abstract class SimpleListAdapter<T> extends BaseAdapter {
	Context _context;
	List<T> _items;

	public SimpleListAdapter(Context context, List<T> items) {
		_context = context;
		_items = items;
	}

	public abstract String getDisplayName(T item);

	@Override
	public int getCount() {
		return _items.size();
	}

	@Override
	public Object getItem(int position) {
		return _items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null)
			v = LayoutInflater.from(_context).inflate(R.layout.checkedtextview_row, parent, false);
		((TextView)v).setText(getDisplayName(_items.get(position)));
		return v;
	}
}
