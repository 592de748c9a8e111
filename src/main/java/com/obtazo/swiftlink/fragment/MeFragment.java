package com.obtazo.swiftlink.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.swiftlink.APShareApplication;
import com.obtazo.swiftlink.MainActivity;
import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.account.AccountManager;
import com.obtazo.swiftlink.pair.PairManager;
import com.obtazo.swiftlink.server.APShareWebServer;

/**
 * The Me tab: the account, the paired computer's status and the settings. For now it shows its
 * title and the sign-out button; the other rows come with the Me page's own issue.
 */
public class MeFragment extends Fragment {

    public static MeFragment newInstance() {
        return new MeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me, container, false);
        view.findViewById(R.id.btnSignOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signOut();
            }
        });
        return view;
    }

    /**
     * Tells the web API, forgets the account and the paired computer, then asks the main screen
     * for the sign-in screen.
     */
    private void signOut() {
        APShareWebServer.logout("{}", null);
        AccountManager.getInstance().clear();
        PairManager.getInstance().clear();
        APShareApplication.getInstance().setIsLogin(false);
        startActivity(new Intent(getActivity(), MainActivity.class).putExtra(MainActivity.ACTION_TO_LOGIN, true));
    }

    /**
     * Listens to the connection status to show it on this page. Placeholder: the page shows no
     * status yet.
     */
    public void registerStatusListener() {
    }
}
