package com.elrovo.lectio;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrovo.lectio.res.Colors;
import com.elrovo.lectio.res.Dato;

/**
 * The days of the shown page's week, Monday first. The page's own day is marked in the theme
 * colour.
 */
public class PagerWeekStrip extends LinearLayout {

	private TextView[] days = new TextView[7];
	private int themeColor;
	private int marked = -1;
	private String shownWeek;

	public PagerWeekStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		themeColor = Colors.getThemeColor(context);
		for (int i = 0; i < days.length; i++) {
			days[i] = new TextView(context);
			days[i].setGravity(Gravity.CENTER);
			addView(days[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}

	public void setViewPager(final ViewPager pager) {
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				update(position, (LectioActivity.SkemaDagAdapter) pager.getAdapter(), false);
			}
		});
	}

	/**
	 * Marks the day of the page at position. The labels are written again when the week changes,
	 * or always when force is set.
	 */
	public void update(int position, LectioActivity.SkemaDagAdapter adapter, boolean force) {
		long ms = adapter.getMs(position);
		String week = Dato.getWeekCode(ms);
		marked = Dato.getDayInt(ms);
		if (force || !week.equals(shownWeek)) {
			shownWeek = week;
			for (int i = 0; i < days.length; i++) {
				long day = adapter.getMs(position - marked + i);
				days[i].setText(Dato.getDay(day).substring(0, 3) + "\n" + Dato.getShortDate(day));
			}
		}
		mark();
	}

	public void setThemeColor(int color) {
		themeColor = color;
		mark();
	}

	private void mark() {
		for (int i = 0; i < days.length; i++) {
			days[i].setBackgroundColor(i == marked ? Color.WHITE : Color.TRANSPARENT);
			days[i].setTextColor(i == marked ? themeColor : Color.WHITE);
		}
	}
}
