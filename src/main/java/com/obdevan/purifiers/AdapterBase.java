package com.obdevan.purifiers;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter over the list it is given; getList returns that same list.
 */
public abstract class AdapterBase<T> extends BaseAdapter {
	private List<T> mList;

	public AdapterBase(Context pContext, List<T> pList) {
		mList = pList;
	}

	public List<T> getList() {
		return mList;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public T getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
