/*
 * Builds the pages of the timetable pager. Each ItemGroup day becomes a scrolling vertical list
 * with one inflated row per ClassSession, showing its colour, start time and name. Pages are built
 * only when the pager asks for them in instantiateItem and removed in destroyItem. The page view
 * itself is the key object the pager tracks.
 */
package app.pager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.psapp_gaia.R;

import java.util.List;

import app.model.ClassSession;
import app.model.ItemGroup;

/**
 * One page per day, listing its classes with start time, name and colour.
 */
public class ClassesPagerAdapter extends PagerAdapter {
	Context context;
	List<ItemGroup> days;

	public ClassesPagerAdapter(Context context, List<ItemGroup> days) {
		this.context = context;
		this.days = days;
	}

	@Override
	public int getCount() {
		return days.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view as the key, so an identity comparison matches each
		// page to its key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ScrollView page = new ScrollView(context);
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		page.addView(list);

		LayoutInflater inflater = LayoutInflater.from(context);
		for (ClassSession session : days.get(position).items) {
			// Passing the list as parent with attachToRoot false gives the row its layout params;
			// addView below attaches it.
			View row = inflater.inflate(R.layout.item_clase_colectiva, list, false);
			row.findViewById(R.id.colorClase).setBackgroundColor(session.color);
			((TextView) row.findViewById(R.id.horaClase)).setText(session.startTime);
			((TextView) row.findViewById(R.id.nombreClase)).setText(session.name);
			list.addView(row);
		}
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The cast holds because instantiateItem returned the ScrollView it added.
		container.removeView((View) object);
	}
}
