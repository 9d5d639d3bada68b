package com.mivitra.taxidriver.client.feature.receipt;

import android.widget.TextView;

import com.mivitra.avedriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;

import unnamed.PaymentEvent;
import unnamed.SocketResponse;

/**
 * The card input screen. It shows the outcome of the payment that dispatch reports.
 */
public class InputCCActivity extends DriverActivity
{
    /**
     * Reached on the bus (completeResult) and called by QUPService from the socket's thread
     * (completedPayInput3DS). A "returnCode" 1 is a completed payment.
     */
    @Subscribe
    public void onPaymentComplete(PaymentEvent event)
    {
        Object model = event.getModel();
        boolean paid = model instanceof JSONObject && ((JSONObject) model).optInt("returnCode") == 1;
        runOnUiThread(() -> ((TextView) findViewById(R.id.tvPaymentResult)).setText(paid ? R.string.payment_completed : R.string.payment_failed));
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.input_cc_activity;
    }

    @Override
    protected void onSocketResponse(String action, SocketResponse response)
    {
    }
}
