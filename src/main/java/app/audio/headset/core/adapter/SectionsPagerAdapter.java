/*
 * Keeps the main screen's pages in two parallel lists that addFragment always grows together, so
 * position i gives the same page in getItem and getPageTitle. getCount is the list size, so a page
 * added after the pager has read the count needs notifyDataSetChanged before it shows.
 */
package app.audio.headset.core.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the main screen, in the order they are added; the titles feed the tabs. The pages are
 * not kept by tag, so an adapter built with fresh fragments shows those fragments.
 */
public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

    public final List<Fragment> fragments = new ArrayList<>();
    public final List<String> titles = new ArrayList<>();

    public SectionsPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
