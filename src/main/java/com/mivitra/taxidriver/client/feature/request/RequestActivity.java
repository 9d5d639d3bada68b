/*
 * Displays one booking and takes it out of the service's queue when the driver leaves. onCreate
 * reads the booking and fills four text views from it. Back, whether the key or the up arrow
 * (DriverActivity routes up to onBackPressed), sends a removeQueue request for that booking and
 * closes the screen without waiting for an answer. Socket answers are ignored.
 */
package com.mivitra.taxidriver.client.feature.request;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.mivitra.avedriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;

import unnamed.Booking;
import unnamed.SocketRequest;
import unnamed.SocketResponse;

/**
 * Shows a job offer from dispatch, the booking under the "rq" extra. Leaving the screen takes the
 * offer out of the service's queue, which then shows the next one.
 */
public class RequestActivity extends DriverActivity
{
    private Booking booking;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initActionBar();
        setTitle(R.string.job_request);

        // The screen requires the "rq" extra; without it, the next line fails on a null booking.
        booking = (Booking) getIntent().getSerializableExtra("rq");
        // A booking with no pickup shows an empty address.
        String address = booking.getPickup() != null ? booking.getPickup().getAddress() : "";
        // A null or empty pickup time is shown as the "now" text.
        String time = TextUtils.isEmpty(booking.getPickUpTime()) ? getString(R.string.request_now) : booking.getPickUpTime();
        ((TextView) findViewById(R.id.tvPickup)).setText(getString(R.string.request_pickup, address));
        ((TextView) findViewById(R.id.tvTime)).setText(getString(R.string.request_time, time));
        ((TextView) findViewById(R.id.tvVehicleType)).setText(getString(R.string.request_vehicle_type, booking.getVehicleType()));
        ((TextView) findViewById(R.id.tvNote)).setText(getString(R.string.request_note, booking.getNote()));
    }

    @Override
    public void onBackPressed()
    {
        // Mode 12 hands the booking to QUPService.callRemoveQueue.
        SocketRequest request = new SocketRequest(booking, "removeQueue", this);
        request.setMode(12);
        callSocket(request);
        // finish() replaces super.onBackPressed(), so the screen closes right after the request is
        // sent.
        finish();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.request_activity;
    }

    @Override
    protected void onSocketResponse(String action, SocketResponse response)
    {
    }
}
