/*
 * A screen with just its layout and the app name as title that ignores socket answers;
 * SplashActivity and SignInActivity open it on returnCode 1.
 */
package com.mivitra.taxidriver.client.core.app;

import android.os.Bundle;

import com.mivitra.avedriver.R;

import unnamed.SocketResponse;

/**
 * The main screen the app returns to.
 */
public class QUpMainActivity extends DriverActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.main_activity;
    }

    @Override
    protected void onSocketResponse(String action, SocketResponse response) {
    }
}
