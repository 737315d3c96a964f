/*
 * Builds a swipeable tab strip with one TabZone page per zone loaded from the database, or a
 * single page for open orders when no zones come back. createZones fills two parallel arrays of
 * prebuilt fragments and titles, and the inner pager adapter serves them by index rather than
 * creating pages on demand. While pages scroll, the index of the current page is tracked so that
 * the previous page's menu buttons are hidden, the new page's buttons are shown, and a zone page
 * reloads its orders. An order chosen in any zone page is forwarded to the activity through
 * finishFragment.
 */
package ua.com.telvolio.gscafe.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.R;
import ua.com.telvolio.gscafe.obj.Zone;

public class FragmentHome extends FragmentGSCafe implements ViewPager.OnPageChangeListener, TabZone.OnOrderSelectListener {
	private final String LOG_TAG = "dLog-FH";

	/**
	 * Index of the page whose menu buttons are shown. It starts at -1 so the first scroll callback
	 * treats page 0 as new, and getZone(-1) yields null for the old page.
	 */
	private int currentFragmentId = -1;

	private Zone[] zones;

	private Fragment[] tabFragments;
	private String[] titles;

	private ViewPager tab;
	private TabPagerAdapter tabAdapter;

	public FragmentHome(){
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);

		// сохранённое значение читается, но не применяется
		Bundle state = getArguments();
		if(state != null && state.containsKey("currentFragmentId")) {
			try {
				state.getInt("currentFragmentId");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Must run before the adapter is created, because getCount and getPageTitle read the
		// arrays it fills.
		createZones();

		tabAdapter = new TabPagerAdapter(getChildFragmentManager());
		tab = view.findViewById(R.id.pager);
		tab.setAdapter(tabAdapter);
		tab.addOnPageChangeListener(this);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(LOG_TAG, "onPause");

		// сохранием состояние (вдруг фрагмент пересоздается)
		Bundle state = new Bundle();
		// Stored under the same key that onCreateView looks for in its arguments.
		state.putInt("currentFragmentId", currentFragmentId);
		setStateArgs(state);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Reacts whenever the reported page differs during scrolling, not only to a settled
		// selection, since onPageSelected is left empty. Example: on the first callback, with the
		// current index at -1 and position 0, only page 0 gets VISIBLE buttons, and it becomes
		// current.
		if(position != currentFragmentId) {
			Fragment oldItem = tabAdapter.getItem(currentFragmentId);
			Fragment newItem = tabAdapter.getItem(position);
			// Exact class equality is checked, so a subclass of these fragments would not have its
			// buttons toggled.
			if(oldItem != null && oldItem.getClass().equals(TabZone.class))((TabZone)oldItem).setMenuButtonsVisibility(View.GONE);
			if(oldItem != null && oldItem.getClass().equals(FragmentPayments.class))((FragmentPayments)oldItem).setMenuButtonsVisibility(View.GONE);
			if(oldItem != null && oldItem.getClass().equals(FragmentOrders.class))((FragmentOrders)oldItem).setMenuButtonsVisibility(View.GONE);
			if(newItem != null && newItem.getClass().equals(TabZone.class))((TabZone)newItem).setMenuButtonsVisibility(View.VISIBLE);
			if(newItem != null && newItem.getClass().equals(FragmentPayments.class))((FragmentPayments)newItem).setMenuButtonsVisibility(View.VISIBLE);
			if(newItem != null && newItem.getClass().equals(FragmentOrders.class))((FragmentOrders)newItem).setMenuButtonsVisibility(View.VISIBLE);
			currentFragmentId = position;

			// A zone page reloads its orders each time it becomes current.
			Fragment f = tabAdapter.getItem(position);
			if(f.getClass().equals(TabZone.class)){
				((TabZone)f).refreshOrders(getActivity());
			}
		}
	}


	@Override
	public void onPageSelected(int position) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Адаптер вкладок
	 */
	public class TabPagerAdapter extends FragmentStatePagerAdapter {
		public TabPagerAdapter(FragmentManager fm) {
			// With this behaviour only the current page reaches the resumed state, and the other
			// pages stop at started.
			super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the fragment built once in createZones, so every call for a position gives
			// the same instance.
			return getZone(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			return tabFragments.length;
		}
	}

	/**
	 * Вызов события которое нужно передать в Активи
	 * @param orderId	идентификатор заказа
	 */
	@Override
	public void onOrderSelect(long orderId, Bundle args) {
		// orderId is not read here; the activity receives only the args built by the zone page.
		finishFragment(ActivityMain.FRG_ORDER, args);
	}

	/**
	 * Получение данных по зонам и формирование вкладок
	 */
	private void createZones(){
		zones = Zone.getZones(getActivity(), db);
		// When no zones come back, one fallback zone titled with the open-orders text keeps the
		// pager from being empty.
		if(zones == null) zones = new Zone[]{new Zone(getActivity(), db, getString(R.string.text_opened_orders))};

		// Both arrays have the zone count as their length and share indexes with zones, so
		// position i maps to zone i, its title and its page.
		tabFragments = new Fragment[zones.length];
		titles = new String[zones.length];
		for(int i = 0; i < zones.length; i++){
			TabZone tZone = createZone(zones[i]);
			titles[i] = zones[i].getName();
			tabFragments[i] = tZone;
		}
	}

	/**
	 * Создание вкладки зоны вместе с аргументами
	 * @param zone зона табло
	 * @return фрагмент зоны
	 */
	private TabZone createZone(Zone zone) {
    	Bundle args = new Bundle();
    	// The zone page gets its zone from this argument.
    	args.putLong("zoneId", zone.getZoneId());
		TabZone fZone = new TabZone();
    	fZone.setArguments(args);
    	fZone.setOnOrderSelectListener(this);

    	return fZone;
	}

	/**
	 * Получение фрагмента зоны
	 * @param id индекс вкладки
	 * @return фрагмент зоны или null если индекс вне диапазона
	 */
	private Fragment getZone(int id) {
		// Out-of-range indexes, including the -1 start value of currentFragmentId, give null
		// instead of throwing.
		if(id < 0 || id >= tabFragments.length) return null;
		return tabFragments[id];
	}
}
