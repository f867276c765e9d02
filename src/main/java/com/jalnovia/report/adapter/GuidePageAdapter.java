/*
 * Pages are the prebuilt views themselves: instantiateItem adds the view at that position to the
 * pager and returns it as the page key. This is why isViewFromObject compares by identity and
 * destroyItem only removes the view, keeping it for reuse.
 */
package com.jalnovia.report.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * The guide's pages, one view each.
 */
public class GuidePageAdapter extends PagerAdapter {

	private final ArrayList<View> pageViews;

	public GuidePageAdapter(ArrayList<View> pageViews) {
		this.pageViews = pageViews;
	}

	@Override
	public int getCount() {
		return pageViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(pageViews.get(position));
		return pageViews.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(pageViews.get(position));
	}
}
