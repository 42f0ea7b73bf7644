/*
 * Shows a list of ids as rows, with an optional header row before them and an optional footer row
 * after them. Subclasses draw each id's row through getItemView and may supply the header and
 * footer by overriding the two hooks, which are fetched lazily and cached. Rows use view type 0,
 * the header 1 and the footer 2.
 */
package com.brisalio.guggenheim.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class IdListAdapter extends BaseAdapter {
	private final List<Long> ids;
	private View headerView;
	private View footerView;

	public IdListAdapter(List<Long> ids) {
		this.ids = ids;
	}

	@Override
	public boolean isEmpty() {
		return ids.isEmpty();
	}

	@Override
	public int getCount() {
		return ids.size() + (getOrLoadHeaderView() == null ? 0 : 1) + (getOrLoadFooterView() == null ? 0 : 1);
	}

	@Override
	public Object getItem(int i) {
		return i;
	}

	@Override
	public long getItemId(int i) {
		// With a header, position 0 is the header (-1) and position 1 maps to ids[0]; any position
		// past the list returns -2.
		if(getOrLoadHeaderView() != null && --i < 0) return -1;

		if(i >= ids.size()) return -2;

		return ids.get(i);
	}

	@Override
	public int getItemViewType(int i) {
		if(getOrLoadHeaderView() != null && --i < 0) return 1;

		if(getOrLoadFooterView() != null && i >= ids.size()) return 2;

		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public final View getView(int i, View view, ViewGroup viewGroup) {
		if(getOrLoadHeaderView() != null && --i < 0)
			return getOrLoadHeaderView();
		
		if(i >= ids.size())
			return getOrLoadFooterView();

        return getItemView(ids.get(i), view, viewGroup);
	}

    public abstract View getItemView(long id, View view, ViewGroup parent);

	/**
	 * Caches the hook's view on first use; a hook returning null is called again on every later
	 * lookup.
	 */
	private View getOrLoadHeaderView()
	{
		if(headerView == null)
			headerView = getHeaderView();

		return headerView;
	}

	protected View getHeaderView() {
		return null;
	}

	private View getOrLoadFooterView()
	{
		if(footerView == null)
			footerView = getFooterView();

		return footerView;
	}

	protected View getFooterView() {
		return null;
	}
}
