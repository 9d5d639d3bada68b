package com.mivitra.taxidriver.client.feature.splash;

import android.content.Intent;
import android.os.Bundle;

import com.mivitra.avedriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.feature.signin.FleetCodeActivity;

import org.json.JSONObject;

import unnamed.SocketResponse;

/**
 * The launcher: starts the dispatch service and, on its answer, opens the main screen for a
 * signed-in driver or the fleet-code screen for anyone else.
 */
public class SplashActivity extends DriverActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, QUPService.class);
        intent.putExtra("startByUser", true);
        startService(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.splash_activity;
    }

    /**
     * returnCode 1: the stored driver registered again. Any other answer (2: no stored driver, a
     * refusal or no connection) starts sign-in from the fleet code.
     */
    @Override
    protected void onSocketResponse(String action, SocketResponse response) {
        int returnCode = -1;
        if (response.isSuccess() && response.getModel() instanceof JSONObject) {
            returnCode = ((JSONObject) response.getModel()).optInt("returnCode", -1);
        }
        if (returnCode == 1) {
            openActivity(QUpMainActivity.class);
        } else {
            openActivity(FleetCodeActivity.class);
        }
        finish();
    }
}
