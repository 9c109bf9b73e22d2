package com.tordatia.fastaxidriver.adapter;

import android.support.v4.b.p;
import android.support.v4.b.u;
import android.support.v4.b.z;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends z {

    private final List<p> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public TabPagerAdapter(u fm) {
        super(fm);
    }

    public void addFragment(p fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public p a(int position) {
        return fragments.get(position);
    }

    @Override
    public int b() {
        return fragments.size();
    }

    @Override
    public CharSequence b(int position) {
        return titles.get(position);
    }

}
