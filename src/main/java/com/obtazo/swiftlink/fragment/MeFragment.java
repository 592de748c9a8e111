package com.obtazo.swiftlink.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.swiftlink.R;

/**
 * The Me tab: the account, the paired computer's status and the settings. For now it shows only
 * its title; the account and settings rows come with the Me page's own issue.
 */
public class MeFragment extends Fragment {

    public static MeFragment newInstance() {
        return new MeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_me, container, false);
    }

    /**
     * Listens to the connection status to show it on this page. Placeholder: the page shows no
     * status yet.
     */
    public void registerStatusListener() {
    }
}
