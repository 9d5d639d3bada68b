/*
 * Runs the driver app's background Android service. It keeps one Socket.IO connection to the
 * server, logs in on it, and turns server pushes (offers, cancels, chat, edits, config changes,
 * kick-outs) into BookingStore updates, event-bus posts and notifications. Outgoing calls go
 * through callSocketAbstract, which picks a send path by the request's mode. Requests made while
 * the socket is not connected and authenticated wait in pendingRequests, with retry timers in
 * timeoutSubscriptions, and flushPendingRequests resends them after a login. A ping thread watches
 * liveness and forces a fresh login when answers stop. Location fixes are filtered, sent to the
 * server and recorded per trip, while meter hardware reports through a Handler and local
 * broadcasts, all sharing the service's fields.
 */
package com.mivitra.taxidriver.client.core.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import ca.centrodyne.meter.BtMessageFactory;
import ca.centrodyne.meter.BtMeterApplication;
import ca.centrodyne.meter.enums.MeterState;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivitra.avedriver.R;
import com.mivitra.taxidriver.client.core.app.ActivityModule;
import com.mivitra.taxidriver.client.core.app.BaseModule;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.DriverApplication;
import com.mivitra.taxidriver.client.core.app.LifecycleTracker;
import com.mivitra.taxidriver.client.feature.notification.NetworkChangeReceiver;
import com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager;
import com.mivitra.taxidriver.client.feature.pickup.MessagesActivity;
import com.mivitra.taxidriver.client.feature.receipt.InputCCActivity;
import com.mivitra.taxidriver.client.feature.request.RequestActivity;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.mivitra.taxidriver.client.feature.splash.SplashActivity;
import com.squareup.otto.Bus;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dagger.Module;
import unnamed.ActivityStackEvent;
import unnamed.AppSettings;
import unnamed.Booking;
import unnamed.BookingEvent;
import unnamed.BookingHandler;
import unnamed.BookingStore;
import unnamed.CancelEvent;
import unnamed.CancelResponse;
import unnamed.ChatMessage;
import unnamed.ConfigChangedEvent;
import unnamed.CrashReporter;
import unnamed.DateUtils;
import unnamed.DeviceUtils;
import unnamed.Destination;
import unnamed.DriverInfoResponse;
import unnamed.EmailSender;
import unnamed.FleetInfo;
import unnamed.GeoUtils;
import unnamed.HardwareConnection;
import unnamed.HardwareEvent;
import unnamed.HardwareHandler;
import unnamed.HardwareMessage;
import unnamed.HardwareStatusEvent;
import unnamed.LocationStore;
import unnamed.LogUtils;
import unnamed.LoginResponse;
import unnamed.MeterConnection;
import unnamed.MeterInfo;
import unnamed.MeterListener;
import unnamed.NetworkUtils;
import unnamed.Operation;
import unnamed.PaymentEvent;
import unnamed.RideInfo;
import unnamed.ResponseTransformers;
import unnamed.RvsSetting;
import unnamed.SetPredicates;
import unnamed.SocketEvent;
import unnamed.SocketJsonFactory;
import unnamed.SocketListener;
import unnamed.SocketRequest;
import unnamed.SocketResponse;
import unnamed.TlsSocketFactory;
import unnamed.TrackEntry;
import unnamed.TripEvent;
import unnamed.UserInfo;
import unnamed.VehicleType;
import unnamed.VersionUtils;

public class QUPService extends Service implements MeterListener, LifecycleTracker.Listener, TencentLocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Name of the login event. onStartCommand, reauthenticate and reconnectManually rewrite it to
     * "registerUsername" when AppSettings.getRegBy() is 1 and to "register" otherwise, so it holds
     * whichever choice was made last.
     */
    public static String ACTION_REGISTER = "register";

    /**
     * Set in onCreate, onBind and onRebind; getInstance returns null until one of them has run.
     */
    private static QUPService instance;

    /**
     * Handed out by onBind so clients in this process reach the service object directly.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Location timings in milliseconds: fixes wanted every 1000 ms, accepted as often as every 500
     * ms, and batched for at most 3000 ms.
     */
    private final long requestInterval = 1000;
    private final long fastestInterval = 500;
    private final long maxWaitTime = 3000;
    private final int maxVersionRetries = 3;
    /**
     * Fused request built from the timings above; it also skips fixes less than 3 m from the
     * previous one and asks for high accuracy.
     */
    private final LocationRequest locationRequest = LocationRequest.create().setInterval(requestInterval).setFastestInterval(fastestInterval).setMaxWaitTime(maxWaitTime).setSmallestDisplacement(3).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    /**
     * Tencent request at the same 1000 ms interval, started only from onConnectionFailed.
     */
    private final TencentLocationRequest tencentLocationRequest = TencentLocationRequest.create().setInterval(requestInterval).setRequestLevel(0);
    private final String tag = QUPService.class.getSimpleName();
    /**
     * Scheduled offers (bookings with a pickup time) mapped to the System.currentTimeMillis()
     * value when each was shown; handleRequestJob uses it to work out how long the shown offer
     * still has.
     */
    private final HashMap<Booking, Long> bookOfferTimes = new HashMap<>();

    /**
     * One pending timeout per action name: scheduling another request with the same action
     * disposes the earlier request's timer.
     */
    private final HashMap<String, Disposable> timeoutSubscriptions = new HashMap<>();
    /**
     * Set by a successful first login, by acceptLicence and by any reauthenticate reply; cleared
     * on error, disconnect, reconnecting, duplicate account and a missed ping. The send paths
     * queue requests while it is false.
     */
    public boolean isAuthenticate;
    /**
     * Chat packet id to delivery state: 0 while waiting for the server's ack, 1 once acked, -1
     * once the 8 s timer fired first.
     */
    private final HashMap<String, Integer> chatPacketStatus = new HashMap<>();
    /**
     * Single timer thread that runs every ChatTimeoutTask.
     */
    private final Timer chatTimer = new Timer();
    /**
     * Receives HardwareConnection messages through HardwareHandler. msg.what selects the case, and
     * msg.obj holds a name, a reply string or raw bytes depending on it.
     */
    private Handler hardwareMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 10 is accepted and ignored.
                case 10:
                    break;
                // 11: the unit's name is stored on the connection and posted.
                case 11:
                    hardwareConnection.setName((String) msg.obj);
                    eventBus.post(new HardwareEvent(msg.what, (String) msg.obj));
                    break;
                // 12: marks the hardware as up, tells the server if that changed, stores the
                // address with true as the second argument, and starts the three |CE requests.
                case 12:
                    DriverActivity.currentHWStatus = true;
                    syncHardwareStatus();
                    AppSettings.getInstance(QUPService.this).addHWAddress(hardwareConnection.getAddress(), true);
                    hardwareConnection.setName((String) msg.obj);
                    eventBus.post(new HardwareEvent(msg.what, (String) msg.obj));
                    startHardwarePolling();
                    break;
                // 13: posted with no payload.
                case 13:
                    eventBus.post(new HardwareEvent(msg.what));
                    break;
                // 14: marks the hardware as down and reports that to the server and the bus.
                case 14:
                    DriverActivity.currentHWStatus = false;
                    syncHardwareStatus();
                    eventBus.post(new HardwareStatusEvent(true));
                    break;
                // 21: an ASCII reply. "|AK" while hwPollCount is above zero answers the |CD
                // polling started by stopMeterAndSignOut, so that polling stops and the driver is
                // signed out. Every reply is posted together with the three-character prefix of
                // the last command sent.
                case 21:
                    String r = (String) msg.obj;
                    if (r.equals("|AK") && hwPollCount > 0) {
                        hwPollCount = 0;
                        disableMeter(true);
                        hardwareStatusTimer.cancel();
                        handleKickOut("inActive");
                    }
                    eventBus.post(new HardwareMessage(r, lastHardwareCommand));
                    break;
                // 22: the bytes become a string whose first three characters are posted under |WR;
                // a reply shorter than three characters throws here.
                case 22:
                    String v = new String((byte[]) msg.obj);
                    eventBus.post(new HardwareMessage("|WR", v.substring(0, 3)));
                    break;
                // 23: msg.obj is posted to the bus unchanged.
                case 23:
                    eventBus.post(msg.obj);
                    break;
            }
        }
    };
    /**
     * Immediate offers (no pickup time) that are on screen or waiting behind the one on screen.
     */
    private final Set<Booking> pendingBookings = new HashSet<>();
    /**
     * Requests held until the socket is connected and authenticated. Callers remove before adding
     * so a new instance replaces an equal queued one.
     */
    private final Set<SocketRequest> pendingRequests = new HashSet<>();

    /**
     * Login user from the last successful registration reply; fetchDriverInfo and acceptLicence
     * read it.
     */
    private UserInfo userInfo;
    /**
     * Settings from the latest login reply, compared with the stored copy to decide whether driver
     * info must be fetched again.
     */
    private RvsSetting rvsSetting;
    private String lastHardwareCommand;
    /**
     * Random id of the current connection, included as uuid in every diagnostic report.
     */
    private String connectionId;
    /**
     * Hardware status the server last confirmed. connect() resets it to null so the next
     * syncHardwareStatus always sends.
     */
    private Boolean hwStatusSent;
    /**
     * True while a connection opened at the user's request has not yet logged in. Error and
     * disconnect then report returnCode -1 to the listener and stop the socket instead of letting
     * it retry.
     */
    private boolean startedByUser;
    /**
     * Replaced by the login reply's currentRev and returned to listeners along with returnCode 1.
     */
    private String revision = "4.6.2100";
    /**
     * Set before a disconnect the app expects (logout, kick-out, duplicate account, reauthenticate
     * code 10) so handleSocketDisconnect does not report pending requests as failed; cleared there
     * afterwards.
     */
    private boolean kickedOut;
    /**
     * Ping payload, built on the first ping and reused until logOut clears it.
     */
    private JSONObject deviceInfo;
    /**
     * Forwards meter status broadcasts to onReceivedIntent, which does nothing in this class.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceivedIntent(intent);
        }
    };

    /**
     * Monitor the ping thread waits on; notifyAll wakes it to ping at once or to stop.
     */
    private final Object threadLock = new Object();

    /**
     * Forwards meter state broadcasts; registered in onConnected or connectHardware.
     */
    private final BroadcastReceiver meterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleMeterState(intent);
        }
    };

    private final BroadcastReceiver meterConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleMeterConnectionState(intent);
        }
    };

    /**
     * Book id to the fixes recorded for trips with status 3; onPickUp starts a list and onDropOff
     * reads it for the report.
     */
    private HashMap<String, ArrayList<Location>> trackingLocations = new HashMap<>();
    /**
     * Set at pickup, then overwritten by every fix onLocationChanged accepts, so it holds the last
     * accepted fix that the 3 m and 700 m checks compare against.
     */
    private Location pickUpLocation;
    /**
     * Last Tencent fix converted to a Location; once set, getCurrentLocation returns it before
     * asking the fused provider.
     */
    private Location tencentLocation;
    /**
     * Last fix stored as a trip tracking point; the next point must be over 20 m away.
     */
    private Location trackingLocation;
    /**
     * Last fix sent as f1; the next one is sent only after more than 20 m of movement.
     */
    private Location lastTrackedLocation;

    private MeterConnection meterConnection;
    /**
     * True from connectHardware's Bluetooth branch until the meter reports connected, so a failure
     * state in between posts HardwareEvent 13 instead of a status change.
     */
    private boolean meterConnecting;

    private HardwareConnection hardwareConnection;
    /**
     * Counts |CD requests sent by stopMeterAndSignOut; a value above zero means that polling is
     * running.
     */
    private int hwPollCount;
    /**
     * Counts |CE requests in startHardwarePolling, which stops after three.
     */
    private int hwRequestCount;

    /**
     * Current Socket.IO client; connect() replaces it, dropping the old one's handlers.
     */
    private Socket socket;
    /**
     * Timer of the |CD polling, cancelled when the unit answers |AK.
     */
    private Timer hardwareStatusTimer;
    /**
     * Time of the last handled connect. 0 means the next connect sends a full registration instead
     * of reauthenticate.
     */
    private long lastConnectTime;
    /**
     * Set when the connection is lost or a manual reconnect starts; compared with lastErrorTime to
     * decide whether to notify about reconnecting.
     */
    private long lastReconnectTime;
    /**
     * Time of the last error event handled, used to drop bursts of errors.
     */
    private long lastErrorTime;
    /**
     * Counts accurate fixes more than 700 m from the last accepted one.
     */
    private int offCourseCount;
    /**
     * Ping thread of the current connection, or null when none is running.
     */
    private Thread pingThread;
    /**
     * Time of the last ping sent or answered; 0 until the first ping of a connection.
     */
    private long lastPingTime;
    private GoogleApiClient googleApiClient;
    /**
     * Null until the first accepted fix, then whether the last fix lay inside the GeoUtils region.
     */
    private Boolean inChina;
    /**
     * Tells the ping thread's outer loop to end.
     */
    private boolean stopPing;
    /**
     * Keeps a second onCreate on the same object from injecting again.
     */
    private boolean injected;
    /**
     * Latest argument of the socket's reconnecting event, reported in diagnostics and reset to 0
     * on each connect.
     */
    private int connectedTimes = 0;

    /**
     * Creation and destruction times, reported as create and destroy in every diagnostic report.
     */
    private Date createTime;
    private Date destroyTime;

    @Inject
    protected QUpNotificationManager notificationManager;

    @Inject
    protected Bus eventBus;

    @Inject
    protected LifecycleTracker lifecycleTracker;

    /**
     * Creates a socket for the default server so socket is not null before connect() runs;
     * connect() replaces it with one for the configured server.
     */
    public QUPService() {
        try {
            socket = IO.socket(AppSettings.DEFAULT_SERVER);
        } catch (URISyntaxException e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * Dagger module that onCreate adds to the app graph to inject the fields above.
     */
    @NonNull
    protected Object createAppModule() {
        return new QUpServiceModule();
    }

    /**
     * Static access to the running service, null until created or bound.
     */
    public static QUPService getInstance() {
        return instance;
    }

    /**
     * Resets everything BookingStore holds for the signed-in user; used on logout, kick-out and
     * duplicate account.
     */
    public static void clearAllUserInfo(Context context) {
        BookingStore.getInstance(context).reset(context);
    }

    /**
     * Turns a meter value in hundredths into a decimal: 1234 gives 1234 / 100 = 12 plus 34 × 0.01,
     * so 12.34. The integer division keeps the whole part exact.
     */
    public static double convertDataFromCentrodyneMeter(int code) {
        return code / 100 + code % 100 * 0.01;
    }

    /**
     * Binding exposes the service through LocalBinder and sets the static instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        instance = this;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onRebind(Intent intent) {
        instance = this;
        super.onRebind(intent);
    }

    /**
     * Sends a login request on a connected socket with a one-shot reply handler and a 20 s
     * timeout. Without a connection the listener gets an error at once and nothing is queued.
     */
    public void registration(SocketRequest request) {
        final String action = request.getAction();
        Object object = request.getObject();
        final SocketListener listener = request.getListener();
        if (socket.connected()) {
            // The handler removes itself first, so a repeated reply under the same event name is
            // not handled twice.
            socket.on(action, args -> {
                socket.off(action);
                Object model = null;
                if (args != null && args.length > 0) {
                    model = args[0];
                }
                cancelTimer(action);
                handleLoginResponse(model, action, listener, (JSONObject) object);
            });
            scheduleTimeout(request, 20000);
            // The request itself is passed as the emit acknowledgement.
            socket.emit(action, new Object[]{object}, request);
        } else if (listener != null) {
            listener.onSocketAbstractResponse(action, SocketResponse.error(action, "Socket not connected"));
        }
    }

    /**
     * Processes the first login reply. returnCode 1 stores the user, settings and operation. It
     * then asks for the agreement, fetches driver info, or, when the stored settings are current,
     * replies to the listener directly and reconnects hardware. Any other code goes to the
     * listener unchanged. A JSON error, such as no deviceToken in the sent object, is logged and
     * the listener gets no reply.
     */
    private void handleLoginResponse(Object model, String action, SocketListener listener, JSONObject object) {
        SocketResponse response;
        JSONObject json = (JSONObject) model;
        try {
            if (json.getInt("returnCode") == 1) {
                startedByUser = false;
                LoginResponse loginResponse = LoginResponse.get(model.toString());
                userInfo = loginResponse.getUserInfo();
                // Token, password and username are taken from the sent login object, not from the
                // reply.
                userInfo.setDeviceToken(object.getString("deviceToken"));
                if (object.has("password")) {
                    userInfo.setPassword(object.getString("password"));
                }
                if (object.has("username")) {
                    userInfo.setUserName(object.getString("username"));
                }
                rvsSetting = loginResponse.getRvsSetting();
                revision = loginResponse.getCurrentRev();
                String imagesUrl = loginResponse.getImagesUrl();
                String tokenMapProvider = loginResponse.getTokenMapProvider();
                boolean isDriver = loginResponse.isDriver();

                AppSettings.getInstance(this).addPasswordSettingAndImageUrl(imagesUrl, isDriver, tokenMapProvider);

                Operation operation = loginResponse.getOperation();
                if (operation != null) {
                    BookingStore.getInstance(this).addOperation(operation);
                    // No current booking on the server means any booking and receipt stored
                    // locally are stale.
                    if (operation.getCurrentBook() == null || operation.getCurrentBook().isEmpty()) {
                        BookingStore.getInstance(this).clearBook();
                        BookingStore.getInstance(this).clearReceipt();
                    }
                }
                RvsSetting localRvs = BookingStore.getInstance(this).getRVSSetting();
                boolean isExistAgreement = "partnera".equalsIgnoreCase("partnerb");
                // No stored RvsSetting means no driver info has been saved on this device yet.
                if (localRvs == null) {
                    if (!userInfo.isAgreement() && isExistAgreement) {
                        if (listener != null) {
                            // returnCode 19 tells the listener to show the agreement;
                            // acceptLicence carries the login on once it is accepted.
                            response = SocketResponse.success(new JSONObject().put("returnCode", 19));
                            listener.onSocketAbstractResponse(action, response);
                        }
                    } else {
                        // Marking authenticated before fetchDriverInfo lets its callSocket go out
                        // at once instead of being queued, and flushes whatever was waiting.
                        isAuthenticate = true;
                        flushPendingRequests();
                        fetchDriverInfo(userInfo, rvsSetting, listener);
                    }
                } else {
                    isAuthenticate = true;
                    flushPendingRequests();
                    // Driver info is fetched again when the server's settings differ from the
                    // stored ones or no payment methods are stored.
                    if (rvsSetting.isChanged(localRvs) || BookingStore.getInstance(this).getListPaymentMethod() == null) {
                        fetchDriverInfo(userInfo, rvsSetting, listener);
                    } else {
                        BookingStore.getInstance(this).addRVSSetting(rvsSetting);
                        if (listener != null) {
                            JSONObject result = new JSONObject().put("returnCode", 1).put("currentRev", revision);
                            response = SocketResponse.success(result);
                            listener.onSocketAbstractResponse(action, response);
                        }
                        // Sends the current location as f1 and the hardware status if it changed.
                        syncLocationAndRequests();
                        boolean hardwareMeter = BookingStore.getInstance(this).getHardwareMeter();
                        // A hardware-meter fleet reconnects the polled unit at its stored address,
                        // or enables a Bluetooth meter that is already connected.
                        if (hardwareMeter) {
                            boolean isHWPulsar = AppSettings.getInstance(this).isHWPulsar();
                            if (isHWPulsar) {
                                String mac = AppSettings.getInstance(this).getHWAddress();
                                if (!TextUtils.isEmpty(mac)) {
                                    connectHardware(true, mac);
                                }
                            } else {
                                boolean isMeterConnected = BtMeterApplication.getAppInstance().isMeterConnected();
                                if (isMeterConnected) {
                                    BtMessageFactory.enableMeter();
                                }
                            }
                        }
                    }
                }
                // Trips are loaded after a login from the sign-in screen or when bookings are
                // already stored.
                if ((listener != null && listener instanceof SignInActivity) || BookingStore.getInstance(this).isNotEmpty()) {
                    requestTripList();
                }
            } else {
                if (listener != null) {
                    response = SocketResponse.success(json);
                    listener.onSocketAbstractResponse(action, response);
                }
            }
        } catch (JSONException e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * Asks for getMyTrips with arguments 20 and 0 and adds the returned bookings to BookingStore;
     * a failed reply is ignored.
     */
    private void requestTripList() {
        JSONObject obj = SocketJsonFactory.getJSONGetListTrip(20, 0);
        SocketRequest tripRequest = new SocketRequest(obj, "getMyTrips", (action, response) -> {
            if (response.isSuccess()) {
                List<Booking> trips = Booking.getList(response.getModel());
                BookingStore.getInstance(QUPService.this).addListBooking(trips);
            }
        });
        // Goes through callSocket, so it waits in the queue if the session is not authenticated
        // yet.
        callSocket(tripRequest);
    }

    /**
     * Swiping the app away clears its notifications, reports the lost connection and stops the
     * service.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        onConnectionLost();
        stopSelf();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * Uses the app-wide LocalBroadcastManager, where the meter broadcasts are sent.
     */
    public void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, intentFilter);
    }

    public void unregisterLocalReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
    }

    /**
     * Builds MeterInfo from a meter state broadcast. Amounts are converted from hundredths, and
     * the state maps HIRED to car status 3, TIME_OFF to 4 and VACANT to 5; any other state leaves
     * car status unset.
     */
    private void handleMeterState(Intent intent) {
        int state = intent.getIntExtra("ACTIVE_STATE", 0);
        int totalFare = intent.getIntExtra("TOTAL_FARE", 0);
        int rate = intent.getIntExtra("RATE", 0);
        int travelFare = intent.getIntExtra("FARE", 0);
        int extra = intent.getIntExtra("EXTRAS", 0);
        MeterInfo meterInfo = new MeterInfo();
        meterInfo.setMoney(convertDataFromCentrodyneMeter(totalFare));
        meterInfo.setExtra(convertDataFromCentrodyneMeter(extra));
        if (state == MeterState.HIRED.getValue()) {
            meterInfo.setCarStatus(3);
        } else if (state == MeterState.TIME_OFF.getValue()) {
            meterInfo.setCarStatus(4);
        } else if (state == MeterState.VACANT.getValue()) {
            meterInfo.setCarStatus(5);
        }
        eventBus.post(meterInfo);
    }

    /**
     * Maps the CONNECTION_STATE extra. 2 marks the meter connected and enables it 500 ms later, 1
     * posts HardwareEvent 11, and 0 or 3 either reports a failed attempt while connecting or marks
     * the meter down. Other values, including the default -1, do nothing.
     */
    protected void handleMeterConnectionState(Intent intent) {
        switch (intent.getIntExtra("CONNECTION_STATE", -1)) {
            case 2:
                DriverActivity.currentHWStatus = true;
                syncHardwareStatus();
                meterConnecting = false;
                // Stores the meter address with false as the second argument, where the polled
                // unit's handler stores true.
                AppSettings.getInstance(QUPService.this).addHWAddress(BtMeterApplication.getAppInstance().getStoredMeterAddress(), false);
                eventBus.post(new HardwareEvent(12, getString(R.string.hw_centrodyne)));
                // Enable and status request go out 500 ms after the connected state, on the Looper
                // of the thread running this method.
                new Handler().postDelayed(() -> {
                    BtMessageFactory.enableMeter();
                    BtMessageFactory.getMeterStatus();
                }, 500L);
                return;
            case 1:
                eventBus.post(new HardwareEvent(11, getString(R.string.hw_centrodyne)));
                return;
            case 0:
            case 3:
                // A failure while connectHardware's attempt is still running is reported as
                // HardwareEvent 13 and leaves the hardware status unchanged.
                if (meterConnecting) {
                    eventBus.post(new HardwareEvent(13));
                    return;
                }
                DriverActivity.currentHWStatus = false;
                syncHardwareStatus();
                eventBus.post(new HardwareStatusEvent(false));
                return;
        }
    }

    /**
     * Injects once, registers on the bus and starts connecting the Google API client; onConnected
     * then starts location updates and the meter setup.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        createTime = new Date();
        if (!injected) {
            ((DriverApplication) getApplicationContext()).getAppGraph().plus(createAppModule()).inject(this);
            lifecycleTracker.registerListener(this);
            injected = true;
        }
        eventBus.register(this);
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
        instance = this;
    }

    /**
     * Logs in again with the stored user on every start of the service. With no stored user and
     * the splash screen in front, the splash listener gets returnCode 2 instead. Under
     * START_STICKY a restart after the process is killed brings a null intent, so startedByUser is
     * false then.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        UserInfo userInfo = BookingStore.getInstance(this).getUserInfo();
        Object currentContext = lifecycleTracker.getContext();
        SocketListener listener = null;
        // Only a DriverActivity in front receives the login reply.
        if (currentContext != null && currentContext instanceof DriverActivity) {
            listener = (SocketListener) currentContext;
        }
        if (userInfo != null) {
            int regByLocal = AppSettings.getInstance(this).getRegBy();

            // regBy 1 selects the username login event; any other value selects the default one.
            boolean isUsernameReg = regByLocal == 1;
            ACTION_REGISTER = isUsernameReg ? "registerUsername" : "register";

            JSONObject obj = SocketJsonFactory.getJSONAuthorise(userInfo, isUsernameReg, this);
            try {
                obj.put("verifyCode", "1");
            } catch (Exception e) {
                LogUtils.printStackTrace(e);
            }
            // The caller marks a user-started connection with the startByUser extra; missing means
            // false.
            boolean startedByUser = intent != null && intent.getBooleanExtra("startByUser", false);
            SocketRequest request = new SocketRequest(obj, ACTION_REGISTER,
                    listener);
            // Mode 4 makes a retry from callSocketAbstract open a new connection again.
            request.setMode(4);
            connect(request, startedByUser);
        } else {
            try {
                if (currentContext instanceof SplashActivity) {
                    JSONObject object = new JSONObject().put("returnCode", 2);
                    SocketResponse socketResponse = SocketResponse.success(object);
                    listener.onSocketAbstractResponse(ACTION_REGISTER, socketResponse);
                }
            } catch (Exception ignored) {
            }
        }
        // animation() has an empty body in this class.
        animation();
        return START_STICKY;
    }

    /**
     * Replaces any meter connection with a new one that reports to this service, then starts and
     * resumes it.
     */
    private void restartMeterConnection() {
        try {
            if (meterConnection != null) {
                meterConnection.destroyConnection();
            }
            meterConnection = new MeterConnection(QUPService.this, QUPService.this);
            meterConnection.startConnection();
            meterConnection.resumeConnection();
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * Saves the last location for the next start, tears down the meter connection when the build
     * check passes, and unregisters the three meter receivers.
     */
    @Override
    public void onDestroy() {
        destroyTime = new Date();
        eventBus.unregister(this);
        Location location = getCurrentLocation();
        if (location != null) {
            LocationStore.getInstance(QUPService.this).addLastKnowLocation(location);
        }
        if ("partnera".equalsIgnoreCase("partnerc") || "partnera".equalsIgnoreCase("partnercmobile")) {
            try {
                meterConnection.destroyConnection();
            } catch (Exception e) {
                LogUtils.printStackTrace(e);
            }
        }
        unregisterLocalReceiver(this.statusReceiver);
        unregisterLocalReceiver(this.meterConnectionReceiver);
        unregisterLocalReceiver(this.meterStateReceiver);
        super.onDestroy();
    }

    /**
     * True only with a socket that reports itself connected, whether or not the login finished.
     */
    public boolean isConnectToServer() {
        return socket != null && socket.connected();
    }

    /**
     * Handles socket lifecycle events. connect and reconnect both arrive as connect and run the
     * login, reconnecting may notify, error may end a user-started connection, and disconnect ends
     * the session.
     */
    private void handleSocketEvent(String event, SocketRequest request) {
        Log.d(tag, "action: " + event);
        long now;
        switch (event) {
            case "connect":
                now = System.currentTimeMillis();
                // connect and reconnect can both fire for one connection, so one within 1000 ms of
                // the last is dropped. Example: connect at 10 000 ms and reconnect at 10 400 ms
                // give 400 < 1000, so only the first logs in.
                if (now - lastConnectTime < 1000) {
                    return;
                }
                // The first connect after a user start (lastConnectTime 0) sends the request as a
                // full registration; later ones resend the stored credentials through
                // reauthenticate.
                if (lastConnectTime > 0) {
                    reauthenticate();
                } else {
                    registration(request);
                }
                lastConnectTime = now;
                onConnectionEstablished();
                break;
            case "reconnecting":
                // Notifies only when the last error came more than 45 s after the connection was
                // lost. Example: lost at 0 ms and error at 50 000 ms give 50 000 > 45 000.
                // onConnectionEstablished resets lastErrorTime to 0, so nothing is shown until a
                // new error arrives.
                if (lastErrorTime - lastReconnectTime > 45000) {
                    onReconnecting();
                }
                break;
            case "error":
                now = System.currentTimeMillis();
                // connect_error, error and reconnect_error all arrive here, so one within 1000 ms
                // of the last is dropped.
                if (now - lastErrorTime < 1000) {
                    return;
                }
                lastErrorTime = now;
                onError(request);
                break;
            case "disconnect":
                handleSocketDisconnect(request);
                break;
        }
    }

    /**
     * Drops authentication. For a user-started connection it also stops the socket, cancels the
     * request's timer and gives the listener returnCode -1; otherwise the socket keeps retrying on
     * its own.
     */
    public void onError(SocketRequest request) {
        isAuthenticate = false;
        if (startedByUser) {
            startedByUser = false;
            disconnect();
            String action = request.getAction();
            cancelTimer(action);
            try {
                SocketListener listener = request.getListener();
                if (listener != null) {
                    SocketResponse response = SocketResponse.success(new JSONObject().put("returnCode", -1));
                    listener.onSocketAbstractResponse(action, response);
                }
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
            }
        }
    }

    /**
     * Shows the no-connection notification only while the app is in the background; listeners
     * always get a reconnecting event.
     */
    private void onReconnecting() {
        isAuthenticate = false;
        if (!lifecycleTracker.isAppIsInForeground()) {
            notificationManager.pushNotificationConnection(this.getString(R.string.no_connection));
        }
        eventBus.post(new SocketEvent("reconnecting"));
    }

    /**
     * Unless the disconnect was expected, pending work gets a Socket disconnect error under the
     * request's action. A user-started connection also gets returnCode -1, so its listener can
     * receive both. kickedOut is then cleared and the ping thread stopped.
     */
    private void handleSocketDisconnect(SocketRequest request) {
        isAuthenticate = false;
        SocketListener listener = request.getListener();
        if (!kickedOut) {
            if (!timeoutSubscriptions.isEmpty()) {
                String action = request.getAction();
                cancelTimer(action);
                SocketResponse response = SocketResponse.error(action, "Socket disconnect");
                if (listener != null) {
                    listener.onSocketAbstractResponse(action, response);
                }
            }
        }
        if (startedByUser) {
            startedByUser = false;
            disconnect();

            String action = request.getAction();
            cancelTimer(action);
            try {
                SocketResponse response = SocketResponse.success(new JSONObject().put("returnCode", -1));
                if (listener != null) {
                    listener.onSocketAbstractResponse(action, response);
                }
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
            }
        }
        kickedOut = false;
        onConnectionLost();
    }

    /**
     * Replaces the socket with a new one for the configured server, registers every server event
     * on it and starts connecting. startedByUser true resets lastConnectTime so the first connect
     * sends the request as a full registration.
     */
    public void connect(SocketRequest request, boolean startedByUser) {
        this.startedByUser = startedByUser;
        if (this.startedByUser) {
            lastConnectTime = 0;
        }
        // The old socket is dropped together with its handlers, so every handler is registered
        // again below on the new one. Its disconnect handler, which stopped the ping thread, goes
        // with it, so the thread is stopped here and the new connection starts its own.
        if (socket != null) {
            socket.off();
            stopPingThread();
            socket.disconnect();
            socket = null;
        }
        try {
            // Sets the process-wide default SSL factory for HttpsURLConnection before the socket
            // is created.
            HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
            IO.Options opts = new IO.Options();
            // rememberUpgrade reuses a transport upgrade on later connects; multiplex false makes
            // IO.socket build a new manager instead of sharing one for the same URL.
            opts.rememberUpgrade = true;
            opts.multiplex = false;
            socket = IO.socket(AppSettings.getInstance(this).getServer(), opts);
        } catch (Throwable e) {
            LogUtils.printStackTrace(e);
        }
        // The new connection has confirmed nothing, so the next syncHardwareStatus must send.
        hwStatusSent = null;
        // Pushes that carry an id are acknowledged with sendAck(id); most acknowledge before
        // handling, while complete and incident acknowledge only after their handler returns.
        socket.on("connect", args -> {
            handleSocketEvent("connect", request);
        }).on("reconnect", args -> {
            handleSocketEvent("connect", request);
        }).on("disconnect", args -> {
            handleSocketEvent("disconnect", request);
        }).on("connect_error", args -> {
            handleSocketEvent("error", request);
        }).on("error", args -> {
            handleSocketEvent("error", request);
        }).on("reconnect_error", args -> {
            handleSocketEvent("error", request);
        }).on("reconnecting", args -> {
            handleSocketEvent("reconnecting", request);
            // The first argument of reconnecting is kept as connectedTimes for the diagnostics.
            connectedTimes = (int) args[0];
        }).on("rqJob", args -> {
            handleRequestJob(args[0], false);
        }).on("rqJobPre", args -> {
            handleRequestJob(args[0], false);
        }).on("assignedJob", args -> {
            JSONObject obj = (JSONObject) args[0];
            try {
                String id = obj.getString("id");
                sendAck(id);
                handleRequestJob(obj.getJSONObject("info"), true);
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
            }
        }).on("cancel", args -> {
            JSONObject object;
            try {
                JSONObject obj = (JSONObject) args[0];
                String id = obj.getString("id");
                sendAck(id);
                object = obj.getJSONObject("info");
                // After BookingHandler handles the cancel, the booking is also taken out of the
                // scheduled-offer queue.
                BookingHandler.onCancelJob(object, QUPService.this, notificationManager);
                removeAcceptedBooking(object);
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
            }
        }).on("cancelResult", args -> {
            handleCancelResult(args[0]);
        }).on("chat", args -> {
            handleChat(args[0]);
        }).on("updateDestinationPsg", args -> {
            try {
                JSONObject obj = (JSONObject) args[0];
                handleDestinationUpdate(obj.getString("bookId"), Destination.get(obj.get("destination")), 1);
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
            }
        }).on("updateExtraDestinationPsg", args -> {
            try {
                JSONObject obj = (JSONObject) args[0];
                // Only the first entry of extraDestination is applied, as type 2.
                handleDestinationUpdate(obj.getString("bookId"), Destination.getList(obj.get("extraDestination")).get(0), 2);
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
            }
        }).on("updateDestinationMD", args -> {
            try {
                JSONObject obj = (JSONObject) args[0];
                // Type 3 updates the main destination with the dispatcher's wording.
                handleDestinationUpdate(obj.getString("bookId"), Destination.get(obj.get("destination")), 3);
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
            }
        }).on("rating", args -> {
            handleRating(args[0]);
        }).on("complete", args -> {
            try {
                JSONObject obj = (JSONObject) args[0];
                JSONObject info = obj.getJSONObject("info");
                BookingHandler.onCompleteCC(info, QUPService.this, notificationManager);
                String id = obj.getString("id");
                sendAck(id);
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
            }
        }).on("incident", args -> {
            try {
                JSONObject obj = (JSONObject) args[0];
                JSONObject info = obj.getJSONObject("info");
                BookingHandler.onIncident(info, QUPService.this, notificationManager);
                String id = obj.getString("id");
                sendAck(id);
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
            }
        }).on("editBooking", args -> {
            handleEditBooking(args[0]);
        }).on("completeResult", args -> {
            // Ends every pending timeout, including the complete request's, and posts the result
            // marked 1 when the card screen is in front, 2 otherwise.
            cancelTimer(null);
            Object context = this.lifecycleTracker.getContext();
            if (context instanceof InputCCActivity) {
                eventBus.post(new PaymentEvent(args[0], 1));
            } else {
                eventBus.post(new PaymentEvent(args[0], 2));
            }
        }).on("completedPayInput3DS", args -> {
            // Only the card input screen handles this push; elsewhere the result is dropped after
            // all timeouts are cancelled.
            cancelTimer(null);
            Object context = this.lifecycleTracker.getContext();
            if (context instanceof InputCCActivity) {
                ((InputCCActivity) context).onPaymentComplete(new PaymentEvent(args[0], 2));
            }
        }).on("duplicatedAccount", args -> {
            // Another login took this account. kickedOut keeps the coming disconnect quiet, then
            // the stored user is cleared and the socket stopped.
            isAuthenticate = false;
            kickedOut = true;
            eventBus.post(new SocketEvent("duplicatedAccount"));
            QUPService.clearAllUserInfo(QUPService.this);
            disconnect();
        }).on("ack", args -> {
            handleAck(args[0]);
        }).on("newInbox", args -> {
            try {
                JSONObject obj = (JSONObject) args[0];
                String id = obj.getString("id");
                sendAck(id);
                BookingHandler.handlePushNewInbox(args[0], QUPService.this, notificationManager);
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
            }
        }).on("endShift", args -> {
            endShift();
        }).on("forceUpdate", args -> {
            handleForceUpdate(args[0]);
        }).on("continue", args -> {
            JSONObject obj = (JSONObject) args[0];
            try {
                String id = obj.getString("id");
                sendAck(id);
                BookingHandler.onContinueBook(obj, QUPService.this, notificationManager);
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
            }
        }).on("accepted", args -> {
            JSONObject obj = (JSONObject) args[0];
            try {
                String id = obj.getString("id");
                sendAck(id);
                handleAccepted(obj);
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
            }
        }).on("doAnything", args -> {
            JSONObject obj = (JSONObject) args[0];
            String action;
            try {
                // Only action kickOut is handled. Code inActive first turns the hardware meter
                // off; any other code, or none, signs out at once, and a missing code also sets
                // the password toggle setting.
                action = obj.getString("action");
                String code;
                if (action.equals("kickOut")) {
                    kickedOut = true;
                    if (obj.has("code")) {

                        code = obj.getString("code");
                        if (code.equals("inActive")) {
                            stopMeterAndSignOut();
                        } else {
                            handleKickOut(code);
                        }
                    } else {

                        handleKickOut(null);
                    }

                }
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
            }
        }).on("changeConfigDrv", args -> {
            updateConfigDriver(args[0]);
        }).on("kickOutQueue", args -> {
            handleKickOutQueue(args[0]);
        }).on("editNoteBooking", args -> {
            handleEditNote(args[0]);
        }).on("changeSettingVT", args -> {
            // The payload's string form is parsed as a list of vehicle types.
            handleVehicleTypes(args[0].toString());
        }).on("unavailable", args -> {
            // Sets the stored status to bookOff and posts it with isIgnoreJob true.
            updateDriverStatus("bookOff", true);
        }).on("getTokenMapProvider", args -> {
            try {
                JSONObject json = (JSONObject) args[0];
                // A new map token is stored only when code is 1.
                if (json.getInt("code") == 1) {
                    AppSettings.getInstance(QUPService.this).addMapToken(json.getString("tokenMapProvider"));
                }
            } catch (Exception e) {
                LogUtils.printStackTrace(e);
            }
        }).on("changeSettingPayment", args -> {
            // Parses the payload as FleetInfo and stores only its payment clearance houses.
            FleetInfo fleetInfo = new Gson().fromJson(args[0].toString(), FleetInfo.class);
            BookingStore.getInstance(QUPService.this).addPaymentMethods(fleetInfo.getPaymentClearanceHouses());
        }).on("wrongPax", args -> {
            try {
                JSONObject obj = (JSONObject) args[0];
                String id = obj.getString("id");
                sendAck(id);
                BookingHandler.onWrongPax(obj.getJSONObject("info"), QUPService.this, notificationManager);
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
            }
        }).on("flightNotification", args -> {
            try {
                JSONObject obj = (JSONObject) args[0];
                String id = obj.getString("id");
                sendAck(id);
                BookingHandler.onNotificationFlight(obj, QUPService.this, notificationManager);
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
            }
        });
        socket.connect();
    }

    /**
     * Posts the kick-out code, clears the stored user and stops the socket. A null or empty code
     * also sets the password toggle setting.
     */
    private void handleKickOut(String code) {
        eventBus.post(new SocketEvent("doAnything", code));
        clearAllUserInfo(QUPService.this);
        if(TextUtils.isEmpty(code)) {
            AppSettings.getInstance(QUPService.this).addPasswordToggleSetting();
        }
        disconnect();
    }

    /**
     * Every field is read before anything is stored, so a payload missing any key throws and
     * leaves the stored config as it was. Turning standInQueue off also takes the driver out of
     * the queue.
     */
    private void updateConfigDriver(Object model) {
        JSONObject obj = (JSONObject) model;
        try {
            boolean canByCar = obj.getBoolean("carHailing");
            boolean canByLicense = obj.getBoolean("licensePlate");
            boolean canStandByQueue = obj.getBoolean("standInQueue");
            boolean isCallHardware = obj.getBoolean("hardwareMeter");
            boolean isHour24 = obj.getBoolean("format24Hour");
            int sortMultipleBookingBy = obj.getInt("multipleOptions");
            int googleAddress = obj.getInt("googleAddress");

            JSONObject arrive = obj.getJSONObject("arrive");
            int arriveInMinute = arrive.getInt("value");
            boolean showArriveInMinutes = arrive.getBoolean("isLimited");
            boolean creditCardInput = obj.getBoolean("showEnterCard");

            if(!canStandByQueue) {
                BookingStore.getInstance(QUPService.this).setJoinQueue(false);
            }
            BookingStore.getInstance(QUPService.this).updateConfigDrv(canByCar, canByLicense, canStandByQueue, isCallHardware, sortMultipleBookingBy, arriveInMinute, showArriveInMinutes, googleAddress, isHour24, creditCardInput);
            eventBus.post(new ConfigChangedEvent());
        } catch (JSONException e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * Posts a reconnect event with code 7 when VersionUtils.isOlderVersion is true for the
     * server's minRevSupport and this build's revision string.
     */
    private void handleForceUpdate(Object model) {
        try {
            JSONObject object = (JSONObject) model;
            String minRevSupport = object.getString("minRevSupport");
            if (VersionUtils.isOlderVersion(minRevSupport, "4.6.2100")) {
                eventBus.post(new SocketEvent("reconnect", 7));
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
   }

    /**
     * Sends logout. kickedOut is set first so the disconnect after a success is not reported as
     * failures. The listener hears the reply before local state is cleared, and must not be null.
     * On failure kickedOut is restored and the session stays.
     */
    public void logOut(SocketListener listener) {
        kickedOut = true;
        SocketRequest req = new SocketRequest(new JSONObject(), "logout", (s, response) -> {
            listener.onSocketAbstractResponse(s, response);
            if (response.isSuccess()) {
                deviceInfo = null;
                pendingRequests.clear();
                pendingBookings.clear();
                bookOfferTimes.clear();
                cancelTimer(null);
                clearAllUserInfo(QUPService.this);
                disconnect();
            } else{
                kickedOut = false;
            }
        });
        callSocket(req);
    }

    /**
     * Logs in again on a reconnected socket with the stored user and keeps the session state.
     * returnCode 1 refreshes operation and settings and posts reconnect; 10 shows the server
     * message and signs out; any other value, or a reply without returnCode (read as -1), posts
     * reconnect with that code.
     */
    private void reauthenticate() {
        try {
            UserInfo userInfo = BookingStore.getInstance(QUPService.this).getUserInfo();
            if (userInfo != null) {
                int regByLocal = AppSettings.getInstance(this).getRegBy();
                boolean isUsernameReg = regByLocal == 1;
                ACTION_REGISTER = isUsernameReg ? "registerUsername" : "register";

                JSONObject obj = SocketJsonFactory.getJSONAuthorise(userInfo, isUsernameReg, this);
                obj.put("verifyCode", "1");
                // One-shot handler. It marks the session authenticated and flushes queued requests
                // before returnCode is checked, so they go out whatever the code is.
                socket.on(ACTION_REGISTER, args -> {
                    socket.off(ACTION_REGISTER);
                    isAuthenticate = true;
                    flushPendingRequests();
                    JSONObject reply = (JSONObject) args[0];
                    int ret;
                    try {
                        ret = reply.getInt("returnCode");
                    } catch (Exception e) {
                        // A reply without returnCode posts a plain reconnect here, and then
                        // reconnect with -1 from the default branch.
                        eventBus.post(new SocketEvent("reconnect"));
                        LogUtils.printStackTrace(e);
                        ret = -1;
                    }
                    switch (ret) {
                        case 1:
                            LoginResponse loginResponse = LoginResponse.get(reply.toString());
                            Operation operation = loginResponse.getOperation();
                            if (operation != null) {
                                BookingStore.getInstance(this).addOperation(operation);
                                // No current booking on the server: the stored booking and receipt
                                // are cleared, and listeners get an ActivityStackEvent naming
                                // MessagesActivity and BookingEvent 6.
                                if (operation.getCurrentBook() == null || operation.getCurrentBook().isEmpty()) {
                                    BookingStore.getInstance(this).clearBook();
                                    BookingStore.getInstance(this).clearReceipt();
                                    List<Class> activities = new ArrayList<>();
                                    activities.add(MessagesActivity.class);
                                    eventBus.post(new ActivityStackEvent(activities));
                                    eventBus.post(new BookingEvent(6));
                                }
                            }
                            rvsSetting = loginResponse.getRvsSetting();
                            RvsSetting localRvs = BookingStore.getInstance(this).getRVSSetting();
                            // Driver info is fetched when no settings are stored, they changed, or
                            // no payment methods are stored.
                            if (localRvs == null || rvsSetting.isChanged(localRvs) || BookingStore.getInstance(this).getListPaymentMethod() == null) {
                                try {
                                    // No listener waits for this reply, so its callback does
                                    // nothing.
                                    fetchDriverInfo(userInfo, rvsSetting, (s, response) -> {});
                                } catch (JSONException e) {
                                    LogUtils.printStackTrace(e);
                                }
                            }
                            eventBus.post(new SocketEvent("reconnect"));
                            if (BookingStore.getInstance(this).isNotEmpty()) {
                                requestTripList();
                            }
                            break;
                        case 10:
                            kickedOut = true;
                            try {
                                eventBus.post(new SocketEvent("serverMsg", reply.getString("msg")));
                            } catch (JSONException e) {
                                LogUtils.printStackTrace(e);
                            }
                            QUPService.clearAllUserInfo(QUPService.this);
                            disconnect();
                            break;
                        default:
                            eventBus.post(new SocketEvent("reconnect", ret));
                            break;
                    }
                });
                try {
                    // A fresh x-request-id goes with each attempt.
                    obj.put("x-request-id", UUID.randomUUID().toString());
                } catch (Throwable ignored) {
                }
                // The on handler above reads the reply, so the emit acknowledgement does nothing.
                socket.emit(ACTION_REGISTER, new Object[]{obj}, args -> {});
            } else {
                // Without a stored user there is nothing to resend; listeners just get reconnect.
                eventBus.post(new SocketEvent("reconnect"));
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * Stores the status and posts an Operation carrying it and isIgnoreJob.
     */
    private void updateDriverStatus(String status, boolean isIgnoreJob) {
        Operation operation = new Operation();
        operation.setStatus(status);
        operation.setIsIgnoreJob(isIgnoreJob);
        BookingStore.getInstance(this).updateStatusDriver(operation.getStatus());
        eventBus.post(operation);
    }

    // Retries the request on timeout until its retries run out, then reports a socket timeout.
    private synchronized void scheduleTimeout(SocketRequest request, long timeout) {
        SocketListener listener = request.getListener();
        String action = request.getAction();
        // An earlier timer for the same action is disposed first, so only the newest request under
        // that name can time out.
        cancelTimer(action);
        // A request with retries uses its own retry delay instead of the given timeout.
        if (request.hasRetry()) {
            timeout = request.getTimeRetry();
        }
        Disposable timeoutSubscription = Observable.timer(timeout, TimeUnit.MILLISECONDS)
                .compose(ResponseTransformers.apply()).subscribe(
                        tick -> {
                            // Out of retries: the request leaves the queue, its handler is removed
                            // (mode 1 registered none), and the listener gets the request object
                            // itself with error and connection diagnostics added. The object is
                            // changed in place and must be a JSONObject.
                            if (request.isOverRetry()) {
                                pendingRequests.remove(request);
                                if (request.getMode() != 1) {
                                    socket.off(action);
                                }
                                JSONObject error = (JSONObject) request.getObject();
                                error.put("error", "Socket timeout");
                                fillConnectionDiagnostics(connectedTimes, lastPingTime, error);
                                SocketResponse socketResponse = SocketResponse.error(action, error);
                                if (listener != null) {
                                    listener.onSocketAbstractResponse(action, socketResponse);
                                }
                            } else {
                                // Otherwise a retry is counted and the request is resent by mode;
                                // the send path schedules the next timer. Example: callSocket
                                // while unauthenticated queues with 5000 ms, and each tick
                                // resends, which queues again with another 5000 ms timer while the
                                // session is still down.
                                request.setRetry();
                                callSocketAbstract(request);
                            }
                        },
                        error -> {
                            SocketResponse response = SocketResponse.error(action, error);
                            if (listener != null) {
                                listener.onSocketAbstractResponse(action, response);
                            }
                        }
                );
        // Stored under the action so the reply handler's cancelTimer(action) can stop it.
        timeoutSubscriptions.put(action, timeoutSubscription);
    }

    /**
     * Disposes the timer stored for action. A null action with no timer stored under null disposes
     * every timer; an unknown non-null action does nothing.
     */
    public void cancelTimer(String action) {
        if (!timeoutSubscriptions.isEmpty()) {
            try {
                Disposable subscription = timeoutSubscriptions.get(action);
                if (subscription != null) {
                    subscription.dispose();
                    timeoutSubscriptions.remove(action);
                } else if (action == null) {
                    // forEachWhile goes on as long as its predicate returns true, here for every
                    // timer; the map is emptied afterwards.
                    Observable.fromIterable(timeoutSubscriptions.values()).forEachWhile(
                            sub -> {
                                sub.dispose();
                                return true;
                            },
                            LogUtils::printStackTrace
                    );
                    timeoutSubscriptions.clear();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Sets the driver status to 2 and posts Operation(2), as handleCancelResult also does when the
     * reply says off shift.
     */
    private void endShift() {
        BookingStore.getInstance(this).updateStatusDriver(2);
        eventBus.post(new Operation(2));
    }

    /**
     * Sends without waiting for authentication, for requests that come before the login finishes.
     * It needs a connected socket; otherwise the listener gets an error and nothing is queued. The
     * listener must not be null when a reply arrives.
     */
    public void callSocketWithOutAuthenticate(SocketRequest request) {
        SocketListener currentListener = request.getListener();
        String action = request.getAction();
        if (socket.connected()) {
            socket.on(action, args -> {
                socket.off(action);
                Object obj = null;
                if (args != null && args.length > 0) {
                    obj = args[0];
                }
                cancelTimer(action);
                SocketResponse socketResponse = SocketResponse.success(obj);
                currentListener.onSocketAbstractResponse(action, socketResponse);
            });
            // 20 s for a reply before scheduleTimeout's retry logic runs.
            scheduleTimeout(request, 20000);
            Object object = request.getObject();
            socket.emit(action, new Object[]{object}, request);
        } else if (currentListener != null) {
            SocketResponse response = SocketResponse.error(action, "Socket not connected");
            currentListener.onSocketAbstractResponse(action, response);
        }
    }

    /**
     * Routes a request by its mode: 1 sends with no reply handler, 3 with no timeout, 2 without
     * authentication, 4 reconnects, 6 logs in, 7 logs out, 5 stops the socket, 12 removes a
     * booking from the offer queues, 10 accepts the agreement, 16 starts location, 13 to 15 drive
     * the hardware, 11 answers location at once, 17 cancels all timers. Any other mode uses
     * callSocket.
     */
    public void callSocketAbstract(SocketRequest request) {
        switch (request.getMode()) {
            case 1:
                // A chat packet starts its 8 s ack wait before it is sent; the data's id is the
                // packet id handleAck later matches.
                if ("chat".equals(request.getAction())) {
                    try {
                        JSONObject data = (JSONObject) request.getObject();
                        saveWaitingAckForChat(data.getString("id"));
                    } catch (JSONException e) {
                        LogUtils.printStackTrace(e);
                    }
                }
                callSocketWithoutOn(request);
                break;
            case 3:
                callSocketWithoutError(request);
                break;
            case 2:
                callSocketWithOutAuthenticate(request);
                break;
            case 4:
                // Opens a new connection marked as user-started.
                connect(request, true);
                break;
            case 6:
                registration(request);
                break;
            case 7:
                logOut(request.getListener());
                break;
            case 5:
                // startedByUser is cleared first so the disconnect does not report returnCode -1.
                startedByUser = false;
                disconnect();
                break;
            case 12:
                if (request.getObject() instanceof Booking) {
                    callRemoveQueue((Booking) request.getObject());
                }
                break;
            case 10:
                acceptLicence(request.getListener());
                break;
            case 16:
                onConnectLocation();
                break;
            case 13:
                // For mode 13 the object is the isPulsar flag and the action holds the address;
                // for mode 15 the object is the command.
                connectHardware((Boolean) request.getObject(), request.getAction());
                break;
            case 14:
                disconnectHardware();
                break;
            case 15:
                requestHardware((String) request.getObject(), request.getAction());
                break;
            case 11:
                // Replies success for location at once; the request must have a listener.
                request.getListener().onSocketAbstractResponse("location", SocketResponse.success(null));
                break;
            case 17:
                cancelTimer(null);
                break;
            default:
                callSocket(request);
                break;
        }
    }

    // Resends the requests queued while the socket was not authenticated.
    private synchronized void flushPendingRequests() {
        if (!pendingRequests.isEmpty()) {
            // Iterating a copy lets callSocketAbstract add or remove entries of pendingRequests.
            // The filter skips requests that an earlier step of this pass already removed. Each
            // request leaves the queue before it is sent, and goes back only if it can't go out.
            Observable.fromIterable(new HashSet<>(pendingRequests))
                    .filter(SetPredicates.containedIn(pendingRequests))
                    .forEach(request -> {
                        pendingRequests.remove(request);
                        // The queuing path left a retry timer for this action; cancelling it keeps
                        // that timer from sending the request a second time.
                        cancelTimer(request.getAction());
                        callSocketAbstract(request);
                    });
        }
    }

    /**
     * Main send path. With a connected and authenticated socket it registers a one-shot reply
     * handler, schedules a 20 s timeout and emits. Otherwise the request is queued with a 5 s
     * retry timer until flushPendingRequests or the timer resends it.
     */
    public void callSocket(SocketRequest request) {
        final SocketListener currentListener = request.getListener();
        String action = request.getAction();
        Object object = request.getObject();
        if (socket.connected() && isAuthenticate) {
            socket.on(action, args -> {
                socket.off(action);
                Object obj = null;
                if (args != null && args.length > 0) {
                    obj = args[0];
                }
                cancelTimer(action);
                if (currentListener != null) {
                    SocketResponse response = SocketResponse.success(obj);
                    currentListener.onSocketAbstractResponse(action, response);
                }
                try {
                    // Reports are wrapped so a failure there, or a payload that is not a
                    // JSONObject, can't break the reply handling.
                    CrashReporter.report(action, null, (JSONObject) object);
                    Log.i(tag, "Receive $action: " + action);
                } catch (Throwable ignored) {
                }
            });
            scheduleTimeout(request, 20000);
            socket.emit(action, new Object[]{object}, request);
            try {
                CrashReporter.report(action, null, (JSONObject) object);
                Log.i(tag, "Sent $action: " + action);
            } catch (Throwable ignored) {
            }

        } else {
            // remove then add puts this instance in place of an equal queued one, since
            // HashSet.add keeps the element already present.
            pendingRequests.remove(request);
            pendingRequests.add(request);
            scheduleTimeout(request, 5000);
        }
    }

    /**
     * Like callSocket but with no timeout. A request that can't go out is queued as mode 3 and
     * waits, without a timer, for the next flush. f1 locations and disableMeter use it.
     */
    public void callSocketWithoutError(SocketRequest request) {
        final SocketListener currentListener = request.getListener();
        String action = request.getAction();
        Object object = request.getObject();
        if (socket.connected() && isAuthenticate) {
            socket.on(action, args -> {
                socket.off(action);
                Object obj = null;
                if (args != null && args.length > 0) {
                    obj = args[0];
                }
                cancelTimer(action);
                if (currentListener != null) {
                    SocketResponse response = SocketResponse.success(obj);
                    currentListener.onSocketAbstractResponse(action, response);
                }
                Log.i(tag, "Receive $action: " + action);
            });
            socket.emit(action, new Object[]{object}, request);

            try {
                // f1 goes out on many location fixes, so it is left out of the crash reports.
                if (!"f1".equals(action)) {
                    CrashReporter.report(action, null, (JSONObject) object);
                }
                Log.i(tag, "Sent $action: " + action);
            } catch (Throwable ignored) {
            }
        } else {
            request.setMode(3);
            pendingRequests.remove(request);
            pendingRequests.add(request);
        }
    }

    /**
     * Sends with no reply handler, for events whose answer comes as a separate push or not at all.
     * Only cancel, payForHardWare and complete get a timeout, which the cancelResult and
     * completeResult pushes cancel. A request that can't go out is queued as mode 1 with a 5 s
     * retry.
     */
    public void callSocketWithoutOn(SocketRequest request) {
        Object object = request.getObject();
        String action = request.getAction();
        if (socket.connected() && isAuthenticate) {
            switch (action) {
                case "cancel":
                case "payForHardWare":
                    scheduleTimeout(request, 20000);
                    break;
                case "complete":
                    try {
                        JSONObject obj = (JSONObject) object;
                        int type = obj.getInt("paymentType");
                        // paymentType 2 allows 120 s, 7 allows 600 s, and any other type 20 s; a
                        // missing paymentType throws and no timeout is set, but the request is
                        // still sent.
                        switch (type) {
                            case 2:
                                scheduleTimeout(request, 120000);
                                break;
                            case 7:
                                scheduleTimeout(request, 600000);
                                break;
                            default:
                                scheduleTimeout(request, 20000);
                                break;
                        }
                    } catch (JSONException e) {
                        LogUtils.printStackTrace(e);
                    }
                    break;
            }
            socket.emit(action, new Object[]{object}, request);
            try {
                CrashReporter.report(action, null, (JSONObject) object);
                Log.i(tag, "Sent $action: " + action);
            } catch (Throwable ignored) {
            }
        } else {
            request.setMode(1);
            pendingRequests.remove(request);
            pendingRequests.add(request);
            scheduleTimeout(request, 5000);
        }
    }

    /**
     * Runs after the driver accepts the agreement: marks the session authenticated, flushes the
     * queue, sends agreement and continues the login with fetchDriverInfo. The listener hears
     * about agreement only on failure.
     */
    public void acceptLicence(SocketListener listener) {
        isAuthenticate = true;
        flushPendingRequests();
        SocketRequest socketRequest = new SocketRequest(new Object(), "agreement", (action, response) -> {
            if (!response.isSuccess()) {
                listener.onSocketAbstractResponse(action, response);
            }
        });
        callSocket(socketRequest);
        try {
            fetchDriverInfo(userInfo, rvsSetting, listener);
        } catch (JSONException e) {
            LogUtils.printStackTrace(e);
        }
    }

    private void syncLocationAndRequests() {
        sendCurrentLocation();
        syncHardwareStatus();
    }

    /**
     * Sends the current fix as f1 with no book ids. With no fix available the null location throws
     * inside the try and nothing is sent.
     */
    private void sendCurrentLocation() {
        try {
            JSONArray array = new JSONArray();
            array.put(getCurrentLocation().getLatitude());
            array.put(getCurrentLocation().getLongitude());
            SocketRequest socketRequest = new SocketRequest(array, "f1", null);
            callSocketWithoutError(socketRequest);
        } catch (Exception ignore) {
        }
    }

    /**
     * Loads driver, fleet and vehicle data after login. listener may be null, as for a service
     * restarted in the background. The stored data are written only when the reply has an
     * operation, but location and hardware status are synced on any success.
     */
    private void fetchDriverInfo(UserInfo userInfo, RvsSetting rvsSetting, SocketListener listener) throws JSONException {
        // The reply needs a FleetInfo and a UserInfo; the login user must not be null.
        String action = "getDriverInfo";
        JSONObject obj = new JSONObject();
        obj.put("userId", userInfo.getUserId());
        obj.put("fleetId", userInfo.getFleetId());
        SocketRequest socketRequest = new SocketRequest(obj, action, ((actionStr, response) -> {
            if (!response.isSuccess()) {
                if (listener != null) {
                    listener.onSocketAbstractResponse(actionStr, response);
                }
            } else {
                socket.off(actionStr);
                DriverInfoResponse dr = DriverInfoResponse.get(response.getModel());
                FleetInfo fleetInfo = dr.getFleetInfo();
                boolean isCallHardware = fleetInfo.isHardwareMeter();
                // A hardware-meter fleet reconnects the polled unit at its stored address or
                // enables a connected Bluetooth meter, as handleLoginResponse does.
                if (isCallHardware) {
                    boolean isHWPulsar = AppSettings.getInstance(QUPService.this).isHWPulsar();
                    if (isHWPulsar) {
                        String mac = AppSettings.getInstance(QUPService.this).getHWAddress();
                        if (!TextUtils.isEmpty(mac)) {
                            connectHardware(true, mac);
                        }
                    } else {
                        boolean isMeterConnected = BtMeterApplication.getAppInstance().isMeterConnected();
                        if (isMeterConnected) {
                            BtMessageFactory.enableMeter();
                        }
                    }
                }
                UserInfo driverInfo = dr.getUserInfo();
                // Identity fields are copied from the login user so the stored driver record keeps
                // the token, password and username used to log in again.
                driverInfo.setUserId(userInfo.getUserId());
                driverInfo.setDeviceToken(userInfo.getDeviceToken());
                driverInfo.setPassword(userInfo.getPassword());
                driverInfo.setFleetId(userInfo.getFleetId());
                driverInfo.setPhoneFormat(userInfo.getPhoneFormat());
                driverInfo.setUserName(userInfo.getUserName());

                Operation operation = dr.getOperation();

                if (operation != null) {
                    BookingStore.getInstance(QUPService.this).addOperation(operation);
                    // Vehicle types are stored only when the reply has at least one.
                    List<VehicleType> vehicles = dr.getVehicleTypes();
                    if (vehicles != null && !vehicles.isEmpty()) {
                        BookingStore.getInstance(QUPService.this).addVehicleType(vehicles);
                    }
                    BookingStore.getInstance(QUPService.this).addFleetInfo(fleetInfo);
                    BookingStore.getInstance(QUPService.this).addDriverInfo(driverInfo);
                    BookingStore.getInstance(QUPService.this).addRVSSetting(rvsSetting);
                    if (listener != null) {
                        try {
                            SocketResponse socketResponse = SocketResponse.success(new JSONObject().put("returnCode", 1).put("currentRev", revision));
                            listener.onSocketAbstractResponse(actionStr, socketResponse);
                        } catch (JSONException e) {
                            LogUtils.printStackTrace(e);
                        }
                    }
                }
                syncLocationAndRequests();
            }
        }));
        callSocket(socketRequest);
    }

    /**
     * Emails a GPS report for a dropped-off booking, only when the configured server is the
     * default one. Fixes recorded in trackingLocations are used when it holds any; otherwise the
     * passed track entries are. A failure such as no current location or an unknown booking is
     * logged and nothing is sent.
     */
    public void onDropOff(String pickUpTime, String dropOffTime, List<TrackEntry> trackingBook, String message, String bookId) {
        if (AppSettings.DEFAULT_SERVER.equals(AppSettings.getInstance(this).getServer())) {
            try {
                Booking book = BookingStore.getInstance(this).getBooking(bookId);
                StringBuilder body = new StringBuilder();
                Location currentLocation = getCurrentLocation();
                String gpsTracking = "GPS Tracking : " + new Date().toGMTString() + " , CurrentLocation: " + currentLocation.getLatitude() + "," + currentLocation.getLongitude();
                String tracking = "User: " + BookingStore.getInstance(this).getUserInfo().getUserId() + ", Book Id: " + book.getBookId() + "\nFrom :" + book.getPickup().getAddress() + ", Start: " + pickUpTime + ", End: " + dropOffTime;
                if (this.trackingLocations != null && !this.trackingLocations.isEmpty()) {
                    ArrayList<Location> list = this.trackingLocations.get(bookId);
                    for (Location location : list) {
                        // The Age column is ageMsForTrack, the fix's elapsed-realtime stamp in ms
                        // since boot.
                        body.append(location.getLatitude()).append(",").append(location.getLongitude()).append(" | Age :").append(ageMsForTrack(location)).append(" | Accuracy:").append(location.getAccuracy()).append(" \n");
                    }
                } else if (trackingBook != null && trackingBook.size() > 0) {
                    for (TrackEntry entry : trackingBook) {
                        body.append(entry.toString()).append("\n");
                    }
                }

                EmailSender emailSender = new EmailSender("[DriverApp 2.0] GPS Tracking BookId #" + book.getBookId() + " -" + message);
                emailSender.sendEmail("Revision : 31100;\n" + tracking + ";\n" + gpsTracking + ";\n" + body, "gps_report@reports.example", this);
            } catch (Exception e) {
                LogUtils.printStackTrace(e);
            }
        }
    }

    /**
     * Handles an offer. Offers without a pickup time use pendingBookings and those with one use
     * bookOfferTimes. A new offer is shown at once when nothing is queued or the request screen is
     * not in front; otherwise it waits, is answered busy, or is dropped, as traced below.
     */
    private void handleRequestJob(Object object, boolean isAssigned) {
        Booking bk = Booking.get((JSONObject) object);
        if (bk != null) {
            // Every offer is reported with connection diagnostics before anything else.
            reportBookEvent(bk.getBookId());
            bk.setAssignedJob(isAssigned);
            // An assigned job also gets a reminder and is posted as a trip update with status 2.
            if (isAssigned) {
                BookingHandler.addRemind(QUPService.this, bk);
                bk.setUpdateStatus(2);
                eventBus.post(new TripEvent(bk));
            }
            Object context = lifecycleTracker.getContext();
            if (TextUtils.isEmpty(bk.getPickUpTime())) {
                if (bookOfferTimes.isEmpty()) {
                    if (pendingBookings.isEmpty()) {
                        QUPService.this.addBookingToQueue(bk, true);
                    } else {
                        // Immediate offers are queued but the request screen is gone, so the queue
                        // is stale and this offer replaces it.
                        if (!(context instanceof RequestActivity)) {
                            pendingBookings.clear();
                            QUPService.this.addBookingToQueue(bk, true);
                        } else {
                            // The request screen is showing an offer, so this one waits its turn.
                            pendingBookings.add(bk);
                        }
                    }
                } else {
                    // A scheduled offer was shown but its screen is gone, so the offer times are
                    // dropped and this one is shown.
                    if (!(context instanceof RequestActivity)) {
                        bookOfferTimes.clear();
                        QUPService.this.addBookingToQueue(bk, true);
                    } else {
                        // Entries with a start time of 0 are skipped, and the check runs once per
                        // remaining entry.
                        long now = System.currentTimeMillis();
                        Observable.fromIterable(bookOfferTimes.entrySet())
                                .filter(entry -> entry.getValue() != 0)
                                .forEachWhile(
                                        entry -> {
                                            // offered is the shown offer's time left and total is
                                            // the new offer's time after it. Example: interval 30
                                            // 000 ms shown 12 000 ms ago leaves 18 000; a new
                                            // interval of 25 000 gives 7 000 ≤ 10 000, so it is
                                            // answered busy, while 40 000 gives 22 000, which
                                            // becomes its interval as it waits.
                                            long offered = Long.parseLong(entry.getKey().getOfferInterval()) - (now - entry.getValue());
                                            long total = Long.parseLong(bk.getOfferInterval()) - offered;
                                            if (total <= 10000) {
                                                QUPService.this.callSocketWithoutOn(
                                                        new SocketRequest(bk.getBookId(), "busy", null)
                                                );
                                            } else {
                                                bk.setOfferInterval(String.valueOf(total));
                                                pendingBookings.add(bk);
                                            }
                                            return true;
                                        },
                                        error -> SocketResponse.error("rqJob", error)
                                );
                    }
                }
            } else {
                // A scheduled booking that is already stored is ignored.
                if (BookingStore.getInstance(QUPService.this).hasBook(bk.getBookId())) {
                    return;
                }
                try {
                    // Every new scheduled offer is reported back as rqJob with its book id.
                    JSONObject obj = new JSONObject().put("bookId", bk.getBookId());
                    SocketRequest socketRequest = new SocketRequest(obj, "rqJob", null);
                    QUPService.this.callSocketWithoutOn(socketRequest);
                } catch (JSONException e) {
                    LogUtils.printStackTrace(e);
                }
                if (bookOfferTimes.isEmpty() && pendingBookings.isEmpty()) {
                    QUPService.this.addBookingToQueue(bk, false);
                } else {
                    // With the request screen in front and something queued, the scheduled offer
                    // is not shown.
                    if (!(context instanceof RequestActivity)) {
                        bookOfferTimes.clear();
                        pendingBookings.clear();
                        QUPService.this.addBookingToQueue(bk, false);
                    }
                }
            }
        }
    }


    /**
     * Called when an offer leaves the screen. It removes the booking from its queue, then shows
     * the next one, immediate offers first. If the booking was in neither queue, both are cleared
     * and nothing more is shown.
     */
    public void callRemoveQueue(Booking booking) {
        boolean removed = false;
        if (TextUtils.isEmpty(booking.getPickUpTime())) {
            removed = pendingBookings.remove(booking);
        } else {
            removed = bookOfferTimes.remove(booking) != null;
        }
        if (!removed) {
            bookOfferTimes.clear();
            pendingBookings.clear();
        }
        if (!pendingBookings.isEmpty()) {
            Iterator<Booking> iterator = pendingBookings.iterator();
            if (iterator.hasNext()) {
                // HashSet order is not defined, so which waiting offer comes next is not fixed.
                QUPService.this.addBookingToQueue(iterator.next(), true);
            }
        } else if (!bookOfferTimes.isEmpty()) {
            for (Map.Entry<Booking, Long> entry : bookOfferTimes.entrySet()) {
                // The entry is removed and re-added by addBookingToQueue with a new start time;
                // the break right after the removal keeps the loop from going on over a changed
                // map.
                bookOfferTimes.remove(entry.getKey());
                QUPService.this.addBookingToQueue(entry.getKey(), false);
                break;
            }
        }
    }

    /**
     * Stores the booking, records it in the queue matching isPending (scheduled ones with the
     * current time), posts an ActivityStackEvent naming MessagesActivity and opens the request
     * screen with the booking as rq.
     */
    private void addBookingToQueue(Booking booking, boolean isPending) {
        BookingStore.getInstance(QUPService.this).addBook(booking);
        if (isPending) {
            pendingBookings.add(booking);
        } else {
            bookOfferTimes.put(booking, System.currentTimeMillis());
        }
        List<Class> activities = new ArrayList<>();
        activities.add(MessagesActivity.class);
        eventBus.post(new ActivityStackEvent(activities));
        Intent rqScreen = new Intent(QUPService.this, RequestActivity.class);
        // NEW_TASK is required to start an activity from a service context; CLEAR_TOP clears
        // activities above a request screen that is already open.
        rqScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        rqScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        rqScreen.putExtra("rq", booking);
        startActivity(rqScreen);
    }

    /**
     * Handles the server's answer to cancel. It stops the cancel timeout, takes the driver off
     * shift if the reply says so, then returnCode 1 marks the booking cancelled in place and 2
     * deletes it with its reminder. Other codes change nothing but are still posted.
     */
    private void handleCancelResult(Object job) {
        cancelTimer("cancel");
        CancelResponse cancelResponse = CancelResponse.get(job);
        int cancelStatus = cancelResponse.getReturnCode();

        if (!cancelResponse.isOnShift()) {
            BookingStore.getInstance(QUPService.this).updateStatusDriver(2);
            eventBus.post(new Operation(2));
        }
        switch (cancelStatus) {
            case 1:
                BookingStore.getInstance(QUPService.this).updateStatusAndCancel(cancelResponse.getBookId(), 0, 1);
                break;
            case 2:
                String bookId = cancelResponse.getBookId();
                BookingStore.getInstance(QUPService.this).deleteBook(bookId);
                BookingHandler.deleteRemind(QUPService.this, bookId);
                break;
        }
        eventBus.post(new CancelEvent(cancelStatus));
    }

    /**
     * Applies like and stars only when present.
     */
    private void handleRating(Object model) {
        JSONObject object = (JSONObject) model;
        try {
            if (object.has("like")) {
                BookingStore.getInstance(QUPService.this).updateLike(object.getBoolean("like"));
            }
            if (object.has("stars")) {
                BookingStore.getInstance(QUPService.this).updateStar(object.getInt("stars"));
            }
        } catch (JSONException e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * Records the pickup fix and starts an empty track for the booking. Without a fix the call
     * throws inside the try and neither is stored.
     */
    public void onPickUp(String bookId) {
        try {
            pickUpLocation = getCurrentLocation();
            BookingStore.getInstance(QUPService.this).updatePickUpLocation(pickUpLocation.getLatitude(), pickUpLocation.getLongitude());
            trackingLocations.put(bookId, new ArrayList<Location>());
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * Acknowledges, then applies the fields present under info.dt.request to a stored booking and
     * notifies. Edits for unknown bookings are acknowledged but ignored, and a missing dt throws
     * after the ack.
     */
    private void handleEditBooking(Object object) {
        try {
            JSONObject jsonObject = (JSONObject) object;
            String id = jsonObject.getString("id");
            sendAck(id);
            JSONObject info = jsonObject.getJSONObject("info");
            String bookId = info.getString("bookId");
            Booking book = BookingStore.getInstance(QUPService.this).getBooking(bookId);
            if (book != null) {
                String content = "";
                JSONObject dt = info.getJSONObject("dt");
                if (dt.has("request")) {
                    JSONObject request = dt.getJSONObject("request");
                    if (request.has("destination")) {
                        book.setDestination(Destination.get(request.get("destination")));
                    }
                    if (request.has("pickup")) {
                        book.setPickup(Destination.get(request.get("pickup")));
                    }
                    if (request.has("extraDestination")) {
                        book.setExtraDestination(Destination.getList(request.get("extraDestination")));
                    }
                    if (request.has("pickUpTime")) {
                        book.setPickUpTime(request.getString("pickUpTime"));
                    }
                    if (request.has("vehicleTypeRequest")) {
                        book.setVehicleType(request.getString("vehicleTypeRequest"));
                    }
                    if (request.has("note")) {
                        book.setNote(request.getString("note"));
                    }
                }
                // The notification text names the book id, whatever fields changed.
                content = getString(R.string.edit_booking_by_cc, bookId);
                BookingStore.getInstance(QUPService.this).updateBook(book);
                eventBus.post(new BookingEvent(book, 4));
                notificationManager.pushNotificationBook(content, book);
            }
        } catch (JSONException e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * Updates the note of a stored booking and posts a TripEvent marked 4; unknown bookings are
     * ignored.
     */
    private void handleEditNote(Object object) {
        JSONObject jsonObject = (JSONObject) object;
        try {
            String bookId = jsonObject.getString("bookId");
            Booking book = BookingStore.getInstance(QUPService.this).getBooking(bookId);
            if (book != null) {
                book.setNote(jsonObject.getString("note"));
                BookingStore.getInstance(QUPService.this).updateNote(bookId, jsonObject.getString("note"));
                TripEvent event = new TripEvent(book);
                event.setIsContinue(4);
                eventBus.post(event);
            }
        } catch (JSONException e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * BookingHandler handles the acceptance, then the booking leaves the scheduled-offer queue.
     */
    private void handleAccepted(JSONObject object) throws JSONException {
        BookingHandler.onAccepted(object, this, notificationManager);
        removeAcceptedBooking(object);
    }

    private void removeAcceptedBooking(JSONObject object) throws JSONException {
        // Drop the booking with this id from the offer queue
        if (!bookOfferTimes.isEmpty()) {
            // A copy is iterated so matching entries can be removed from the live map.
            HashMap<Booking, Long> temp = new HashMap<>(bookOfferTimes);
            for (Map.Entry<Booking, Long> entry : temp.entrySet()) {
                Booking bk = entry.getKey();
                if (bk.getBookId().equals(object.getString("bookId"))) {
                    bookOfferTimes.remove(entry.getKey());
                }
            }
        }
    }

    /**
     * Matches a server ack to a chat packet: the id is split on "-", a first part of chat selects
     * this case, and the second part is used as the receiver. Only the first ack of a packet still
     * waiting marks it delivered; an ack after the timeout is ignored.
     */
    private void handleAck(Object object) {
        JSONObject jsonObject = (JSONObject) object;
        try {
            String packetId = jsonObject.getString("id");
            String[] arr = packetId.split("-");
            switch (arr[0]) {
                case "chat":
                    if (checkExistedPacketForChat(packetId) == 1) {
                        BookingStore.getInstance(this).updateMessageStatus(packetId, 1);
                        ChatMessage message = new ChatMessage(arr[1], packetId, true, null, null, 1);
                        eventBus.post(message);
                    }
                    break;
            }
        } catch (JSONException e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * Prefers the last Tencent fix. Otherwise it returns the fused provider's last fix, or null
     * when permission is missing or the client is not connected yet, in which case it starts
     * connecting.
     */
    public Location getCurrentLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        } else {
            if (tencentLocation != null) {
                return tencentLocation;
            }

            if (googleApiClient.isConnecting()) {
                return null;
            }

            if (!googleApiClient.isConnected()) {
                googleApiClient.connect();
                return null;
            }

            return LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        }
    }

    /**
     * Type 2 updates an extra destination, 3 the main one with the dispatcher text, and any other
     * value the main one with the customer text. Unknown bookings are ignored.
     */
    private void handleDestinationUpdate(String bookingId, Destination destination, int type) {
        Booking book = BookingStore.getInstance(this).getBooking(bookingId);
        if (book != null) {
            String content = "";
            destination.setBookId(bookingId);
            switch (type) {
                default:
                    content = getString(R.string.destination_changed_by_customer);
                    BookingStore.getInstance(QUPService.this).updateDestination(bookingId, destination);
                    break;
                case 2:
                    content = getString(R.string.destination_changed_by_customer);
                    BookingStore.getInstance(QUPService.this).updateExDestination(bookingId, destination);
                    break;
                case 3:
                    content = getString(R.string.destination_changed_by_dispatcher);
                    BookingStore.getInstance(QUPService.this).updateDestination(bookingId, destination);
                    break;
            }
            eventBus.post(new BookingEvent(destination, 2));
            notificationManager.pushNotificationBook(content, book);
        }
    }

    /**
     * Stores and posts a chat message for a known booking, shows it, then acknowledges it back
     * with its id. Messages for unknown bookings are dropped without an ack.
     */
    private void handleChat(Object model) {
        JSONObject object = (JSONObject) model;

        try {
            String bookId = object.getString("bookId");
            Booking book = BookingStore.getInstance(QUPService.this).getBooking(bookId);
            if (book != null) {
                String body = object.getString("body");
                String id = object.getString("id");
                Date now = new Date();
                now = DateUtils.formatDatePickUpTime(now);
                String date = DateUtils.formatDate(now, this);
                ChatMessage message = new ChatMessage(bookId, id, false, body, date, 1);
                BookingStore.getInstance(QUPService.this).addMessageReceiver(message, bookId);
                eventBus.post(message);
                // The message screen opens only while the app is in the foreground and the
                // device is not locked. Otherwise a notification is shown. When another booking's
                // chat is open, a notification is shown as well, but the same booking's open chat
                // gets none.
                if (lifecycleTracker.isAppIsInForeground() && !DeviceUtils.isDeviceLocked(this)) {
                    Object context = lifecycleTracker.getContext();
                    if (!(context instanceof MessagesActivity)) {
                        Intent messageScreen = new Intent(this, MessagesActivity.class);
                        messageScreen.putExtra("bookId", bookId);
                        messageScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        messageScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(messageScreen);
                    } else {
                        String currentBookId = ((MessagesActivity) context).getBook().getBookId();
                        if (!bookId.equals(currentBookId)) {
                            notificationManager.pushNotificationMessage(body, bookId);
                        }
                    }
                } else {
                    notificationManager.pushNotificationMessage(body, bookId);
                }
                // The ack reuses the send-message JSON with the message id and no body, addressed
                // to the booking's passenger.
                JSONObject data = SocketJsonFactory.getJSONSendMessage(book.getPsgUserId(), book.getPsgFleetId(), book.getBookId(), book.getPsgPhone(), null, id, book.getBookFrom());
                SocketRequest socketRequest = new SocketRequest(data, "ack", null);
                callSocketWithoutOn(socketRequest);
            }
        } catch (JSONException e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * Leaves the queue locally and tells listeners the config changed.
     */
    private void handleKickOutQueue(Object object) {
        BookingStore.getInstance(QUPService.this).setJoinQueue(false);
        eventBus.post(new ConfigChangedEvent());
    }

    /**
     * Replaces the stored vehicle types with the pushed list and tells listeners the config
     * changed.
     */
    private void handleVehicleTypes(String model) {
        List<VehicleType> vehicleTypes = new Gson().fromJson(model, new TypeToken<List<VehicleType>>() {
        }.getType());
        BookingStore.getInstance(QUPService.this).addVehicleType(vehicleTypes);
        eventBus.post(new ConfigChangedEvent());
    }

    /**
     * Acknowledges a push by id through the no-handler path, so the ack waits in the queue while
     * not authenticated.
     */
    private void sendAck(String id) {
        SocketRequest socketRequest = new SocketRequest(id, "ack", null);
        callSocketWithoutOn(socketRequest);
    }

    /**
     * Google API client connected: starts fused updates if permission is granted, restarts the
     * meter connection when the build check passes, and with a hardware meter starts the meter
     * service for a stored address and registers the three meter receivers.
     */
    @Override
    public void onConnected(Bundle bundle) {
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }
        boolean usesMeterConnection = "partnera".equalsIgnoreCase("partnerc");
        usesMeterConnection = usesMeterConnection || "partnera".equalsIgnoreCase("partnercmobile");
        if (usesMeterConnection) {
            restartMeterConnection();
        }
        if (BookingStore.getInstance(QUPService.this).getHardwareMeter()) {
            if (BtMeterApplication.getAppInstance().getStoredMeterAddress() != null && BtMeterApplication.getAppInstance().getStoredMeterAddress().length() > 0) {
                BtMeterApplication.getAppInstance().startMeterService();
            }
            BtMessageFactory.init(this);
            registerLocalReceiver(statusReceiver, new IntentFilter("centrodyne.receivedMeterStatus"));
            registerLocalReceiver(meterConnectionReceiver, new IntentFilter("centrodyne.connectionChanged"));
            registerLocalReceiver(meterStateReceiver, new IntentFilter("centrodyne.receivedMeterState"));
        }
    }

    /**
     * With the client connected updates start now; otherwise connecting leads to onConnected,
     * which starts them.
     */
    public void onConnectLocation() {
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            } else {
                googleApiClient.connect();
            }
        }
    }

    /**
     * Reconnects at once after a suspension.
     */
    @Override
    public void onConnectionSuspended(int i) {
        googleApiClient.connect();

    }

    /**
     * Filters each fix, records it for trips with status 3, sends it as f1 after 20 m of movement,
     * stores it as a tracking point, and updates the in-China flag. Fixes from both providers end
     * here.
     */
    @Override
    public void onLocationChanged(Location location) {
        List<Booking> listBook = BookingStore.getInstance(QUPService.this).getBook();
        // A fix passes when there is no last accepted fix, or it is over 3 m away and under 5 s
        // old. Example: a fix 2 m away is dropped, and one 10 m away but 6 s old is dropped too.
        boolean isNotSmallDistance = pickUpLocation == null || (pickUpLocation.distanceTo(location) > 3f && ageMs(location) < 5000);
        if (isNotSmallDistance) {
            for (Booking b : listBook) {
                // The in-memory track takes every passing fix, before the jump check below.
                if (b != null &&
                        (b.getStatus() == 3)) {
                    ArrayList<Location> track = trackingLocations.get(b.getBookId());
                    if (track == null) {
                        track = new ArrayList<>();
                        trackingLocations.put(b.getBookId(), track);
                    }
                    track.add(location);
                }
            }
            // A jump of more than 700 m is accepted only after three accurate fixes.
            if (pickUpLocation != null && pickUpLocation.distanceTo(location) > 700) {
                // Only far fixes accurate to 20 m or better count. Any accepted fix resets the
                // count, so three are needed with no accepted fix between them; a less accurate
                // far fix is dropped without counting.
                if (location.getAccuracy() <= 20) {
                    offCourseCount++;
                }

                if (offCourseCount < 3) {
                    return;
                }
            }
            offCourseCount = 0;

            // The accepted fix becomes the reference for the next 3 m and 700 m checks.
            pickUpLocation = location;
            try {
                if ((lastTrackedLocation == null ||
                        (lastTrackedLocation.distanceTo(location) > 20))) {
                    try {
                        JSONArray array = new JSONArray();
                        array.put(location.getLatitude());
                        array.put(location.getLongitude());
                        // The f1 payload is latitude, longitude, then the ids of bookings with
                        // status 3 or 2.
                        Observable.fromIterable(listBook)
                                .filter(book -> book != null &&
                                        (book.getStatus() == 3 || book.getStatus() == 2))
                                .forEach(book -> array.put(book.getBookId()));
                        SocketRequest socketRequest = new SocketRequest(array, "f1", null);
                        callSocketWithoutError(socketRequest);
                    } catch (JSONException e) {
                        LogUtils.printStackTrace(e);
                    }
                    lastTrackedLocation = location;
                    // The fix is posted to the bus only when it was sent.
                    eventBus.post(location);
                }
            } catch (Exception e) {
                LogUtils.printStackTrace(e);
            }
            try {
                // Tracking points are stored for bookings with status 3 when the fix is accurate
                // to under 50 m and over 20 m from the last stored point.
                Observable.fromIterable(listBook)
                        .filter(book -> (trackingLocation == null || trackingLocation.distanceTo(location) > 20) &&
                                book != null && book.getStatus() == 3 && location.getAccuracy() < 50)
                        .forEach(book -> {
                            trackingLocation = location;
                            BookingStore.getInstance(QUPService.this).addTrackingLocation(location.getLatitude(), location.getLongitude(), book.getBookId());
                        });

            } catch (Exception e) {
                LogUtils.printStackTrace(e);
            }

            boolean currentInChina = GeoUtils.contains(QUPService.this, new LatLng(location.getLatitude(), location.getLongitude()));
            // LocationStore is written only when the region changes, and on the first accepted
            // fix.
            if (inChina == null || inChina != currentInChina) {
                inChina = currentInChina;
                LocationStore.getInstance(QUPService.this).setIsInChina(currentInChina);
            }

        }
    }

    /**
     * Falls back to Tencent updates only when the switch-map setting is on and the Play services
     * error can't be resolved by the user.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        boolean isSwitchMap = BookingStore.getInstance(QUPService.this).isSwitchMap();
        GoogleApiAvailability helper = GoogleApiAvailability.getInstance();
        if (isSwitchMap && !helper.isUserResolvableError(connectionResult.getErrorCode())) {
            TencentLocationManager.getInstance(this).requestLocationUpdates(tencentLocationRequest, this);
        }
    }

    /**
     * Returns the fix's elapsed-realtime stamp in ms, time since boot, not its age.
     */
    public long ageMsForTrack(Location location) {
        return location.getElapsedRealtimeNanos() / 1000000;
    }

    /**
     * Age in ms from the fix's elapsed-realtime stamp. Example: now 100 000 000 000 ns since boot
     * and a fix stamped 95 000 000 000 ns give 5 000 ms.
     */
    public long ageMs(Location location) {
        return elapsedSince(location);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private long elapsedSince(Location location) {
        return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000;
    }

    /**
     * Stops the socket; its disconnect event then runs handleSocketDisconnect.
     */
    public void disconnect() {
        socket.disconnect();
    }

    /**
     * Marks a chat packet as waiting and schedules its timeout. The delay subtracts the time since
     * now was read, so it is about 8000 ms and never below 0.
     */
    public synchronized void saveWaitingAckForChat(String packetId) {
        chatPacketStatus.put(packetId, 0);
        long now = System.currentTimeMillis();
        long delay = 8000 - (System.currentTimeMillis() - now);
        delay = delay >= 0 ? delay : 0;
        chatTimer.schedule(new ChatTimeoutTask(packetId), delay);
    }

    /**
     * Returns 1 and marks the packet acked only when it is still waiting; returns 0 when it was
     * acked, timed out or is unknown. Being synchronized with the timeout check, only the first of
     * ack and timeout changes the state.
     */
    public synchronized int checkExistedPacketForChat(String packetId) {
        try {
            for (Map.Entry<String, Integer> entry : chatPacketStatus.entrySet()) {
                if (entry.getKey().equals(packetId)) {
                    if (entry.getValue() == 0) {
                        entry.setValue(1);
                        return 1;
                    }
                    return 0;
                }
            }
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }

    /**
     * The timer's side: marks a still-waiting packet as timed out and returns true, or returns
     * false when it was acked first or is unknown.
     */
    public synchronized boolean checkPacketTimeoutForChat(String packetId) {
        try {
            for (Map.Entry<String, Integer> entry : chatPacketStatus.entrySet()) {
                if (entry.getKey().equals(packetId)) {
                    if (entry.getValue() == 0) {
                        entry.setValue(-1);
                        return true;
                    }
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Converts a Tencent fix to an Android Location and runs it through the same filters as fused
     * fixes.
     */
    @Override
    public void onLocationChanged(TencentLocation location, int error, String reason) {
        tencentLocation = new Location(location.getProvider());
        tencentLocation.setAccuracy(location.getAccuracy());
        tencentLocation.setLatitude(location.getLatitude());
        tencentLocation.setLongitude(location.getLongitude());
        tencentLocation.setBearing(location.getBearing());
        tencentLocation.setAltitude(location.getAltitude());
        // Tencent gives elapsed realtime in ms, and Location takes ns: 5000 ms becomes 5 000 000
        // 000 ns. ageMs relies on this.
        tencentLocation.setElapsedRealtimeNanos(location.getElapsedRealtime() * 1000000L);
        onLocationChanged(tencentLocation);
    }

    public void disconnectHardware() {
        if (hardwareConnection != null) {
            hardwareConnection.disconnect();
        }
    }

    @Override
    public void onRideChanged(RideInfo rideInfo) {
        eventBus.post(rideInfo);
    }

    /**
     * txghw_not_c marks the hardware down and posts that name; anything else marks it up and posts
     * the reading. Either way the server hears of a change.
     */
    @Override
    public void onCarChanged(MeterInfo carInfo, String str) {
        if (str.equals("txghw_not_c")) {
            DriverActivity.currentHWStatus = false;
            eventBus.post(new SocketEvent("txghw_not_c"));
        } else {
            DriverActivity.currentHWStatus = true;
            eventBus.post(carInfo);
        }
        syncHardwareStatus();
    }

    @Override
    public void onStatusUpdate(String meter, int status, String str) {

    }

    /**
     * Tells the ping thread to end, interrupts it and wakes it if it is waiting; startPingThread
     * makes a new one next time.
     */
    private void stopPingThread() {
        stopPing = true;
        if (pingThread != null) {
            try {
                pingThread.interrupt();
            } catch (Throwable e) {
                LogUtils.printStackTrace(e);
            }
            pingThread = null;
        }
        synchronized (threadLock) {
            threadLock.notifyAll();
        }
    }

    // Pings every 12 s while authenticated; reconnects when no answer came for 45 s.
    private void startPingThread() {
        // stopPing is cleared before the thread starts so its outer loop runs until stopPingThread
        // is called.
        stopPing = false;
        if (pingThread == null) {
            pingThread = new Thread(() -> {
                do {
                    synchronized (threadLock) {
                        // Pings run only while the socket is connected and the session
                        // authenticated.
                        while (socket != null && socket.connected() && QUPService.this.isAuthenticate) {
                            long now = System.currentTimeMillis();
                            // No ping or answer for 45 s: with lastPingTime 0 ms and now 46 000
                            // ms, 46 000 > 45 000, so the session is marked unauthenticated, a
                            // manual reconnect starts and this thread ends.
                            if (lastPingTime != 0 && now - lastPingTime > 45000) {
                                isAuthenticate = false;
                                reconnectManually();
                                return;
                            } else {
                                sendPing();
                                try {
                                    // Waits 12 s between pings unless notifyAll wakes it earlier.
                                    threadLock.wait(12000);
                                } catch (InterruptedException e) {
                                    LogUtils.printStackTrace(e);
                                }
                            }
                        }
                    }
                } while (!stopPing);
            });
            pingThread.start();
        }
        // Wakes an existing thread so it pings at once on the new connection.
        synchronized (threadLock) {
            threadLock.notifyAll();
        }
    }

    /**
     * Builds a login request from the stored user and opens a new connection that is not
     * user-started. lastConnectTime stays set, so its connect runs reauthenticate rather than
     * registration.
     */
    private void reconnectManually() {
        Log.d(tag, "manualConnect");
        UserInfo userInfo = BookingStore.getInstance(QUPService.this).getUserInfo();
        if (userInfo != null) {
            int regByLocal = AppSettings.getInstance(this).getRegBy();
            boolean isUsernameReg = regByLocal == 1;
            ACTION_REGISTER = isUsernameReg ? "registerUsername" : "register";
            JSONObject obj = SocketJsonFactory.getJSONAuthorise(userInfo, isUsernameReg, this);
            try {
                obj.put("verifyCode", "1");
            } catch (Exception e) {
                LogUtils.printStackTrace(e);
            }
            lastReconnectTime = System.currentTimeMillis();
            SocketRequest request = new SocketRequest(obj, ACTION_REGISTER,
                    null);
            request.setMode(4);
            reportManualConnect();
            connect(request, false);
        }
    }

    /**
     * lastPingTime is set on the first ping so the 45 s limit counts from there; a buzz reply or
     * the emit acknowledgement moves it on. The reply handler is one-shot and registered again on
     * every ping.
     */
    private void sendPing() {
        if (deviceInfo == null) {
            deviceInfo = buildPingPayload();
        }
        if (lastPingTime == 0) {
            lastPingTime = System.currentTimeMillis();
        }
        socket.on("buzz", args -> {
            socket.off("buzz");
            lastPingTime = System.currentTimeMillis();
        });
        socket.emit("buzz", new Object[]{deviceInfo}, args -> lastPingTime = System.currentTimeMillis());
    }

    private JSONObject buildPingPayload() {
        JSONObject payload = new JSONObject();
        try {
            // Device id, revision, app name, push token and phone identify this driver with each
            // ping.
            payload.put("ime", NetworkUtils.getDeviceId(this));
            payload.put("rv", "4.6.2100");
            payload.put("appName", "partnera_d");
            payload.put("deviceToken", FirebaseInstanceId.getInstance().getToken());
            // A driver who has just signed in is stored only once getDriverInfo answers, after the
            // first ping; until then the phone comes from the login reply.
            String phone = BookingStore.getInstance(QUPService.this).getFullPhone();
            payload.put("phone", phone != null ? phone : userInfo.getPhone());
        } catch (Throwable e) {
            LogUtils.printStackTrace(e);
        }
        return payload;
    }

    /**
     * Starts the ping thread, then reports connected with the reconnect count and last ping of the
     * previous session, read before they are reset. The new connection id goes into this and later
     * reports.
     */
    private void onConnectionEstablished() {
        startPingThread();
        String fleetId = null;
        String phone = null;
        String userId = null;
        try {
            fleetId = AppSettings.getInstance(QUPService.this).getFleetId();
            phone = BookingStore.getInstance(QUPService.this).getFullPhone();
            userId = BookingStore.getInstance(QUPService.this).getUserId();
        } catch (Throwable ignored) {
        }
        try {
            int connectedTimes = this.connectedTimes;
            long lastPing = this.lastPingTime;
            connectionId = UUID.randomUUID().toString();
            this.connectedTimes = 0;
            lastErrorTime = lastPingTime = 0;
            JSONObject info = new JSONObject();
            info.put("fleetId", fleetId);
            info.put("phone", phone);
            info.put("userId", userId);
            JSONObject params = new JSONObject();
            fillConnectionDiagnostics(connectedTimes, lastPing, params);
            CrashReporter.report("connected", info, params);
        } catch (JSONException ignore) {
        }
    }

    /**
     * Records when the connection was lost, stops the ping thread and reports disconnected with
     * diagnostics.
     */
    private void onConnectionLost() {
        lastReconnectTime = System.currentTimeMillis();
        stopPingThread();
        String fleetId = null;
        String phone = null;
        String userId = null;

        try {
            fleetId = AppSettings.getInstance(QUPService.this).getFleetId();
            phone = BookingStore.getInstance(QUPService.this).getFullPhone();
            userId = BookingStore.getInstance(QUPService.this).getUserId();
        } catch (Throwable ignored) {
        }
        try {
            JSONObject info = new JSONObject();
            info.put("fleetId", fleetId);
            info.put("phone", phone);
            info.put("userId", userId);
            JSONObject params = new JSONObject();
            fillConnectionDiagnostics(connectedTimes, lastPingTime, params);
            CrashReporter.report("disconnected", info, params);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Reports an incoming offer's book id with the user and the connection diagnostics.
     */
    private void reportBookEvent(String bookId) {
        String fleetId = null;
        String phone = null;
        String userId = null;
        try {
            fleetId = AppSettings.getInstance(QUPService.this).getFleetId();
            phone = BookingStore.getInstance(QUPService.this).getFullPhone();
            userId = BookingStore.getInstance(QUPService.this).getUserId();
        } catch (Throwable ignored) {
        }
        try {
            JSONObject info = new JSONObject();
            info.put("fleetId", fleetId);
            info.put("phone", phone);
            info.put("userId", userId);
            JSONObject params = new JSONObject();
            fillConnectionDiagnostics(connectedTimes, lastPingTime, params);
            params.put("bookId", bookId);
            CrashReporter.report("rqJob", info, params);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Reports a forced reconnect from the ping thread with the user and the connection
     * diagnostics.
     */
    private void reportManualConnect() {
        String fleetId = null;
        String phone = null;
        String userId = null;
        try {
            fleetId = AppSettings.getInstance(QUPService.this).getFleetId();
            phone = BookingStore.getInstance(QUPService.this).getFullPhone();
            userId = BookingStore.getInstance(QUPService.this).getUserId();
        } catch (Throwable ignored) {
        }
        try {
            JSONObject info = new JSONObject();
            info.put("fleetId", fleetId);
            info.put("phone", phone);
            info.put("userId", userId);
            JSONObject params = new JSONObject();
            fillConnectionDiagnostics(connectedTimes, lastPingTime, params);
            CrashReporter.report("manualConnect", info, params);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Adds connection diagnostics to params. Times are GMT in yyyy-MM-dd HH:mm:ss.SSS form, and a
     * lastPing of 0 formats as the epoch. Battery optimisation is added on API 23 and later, and
     * the Wi-Fi sleep policy only while Wi-Fi is on.
     */
    private void fillConnectionDiagnostics(int connTimes, long lastPing, JSONObject params) throws JSONException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String created = null;
        if (createTime != null) {
            created = sdf.format(createTime);
        }
        String destroyed = null;
        if (destroyTime != null) {
            destroyed = sdf.format(destroyTime);
        }
        params.put("connectedTimes", connTimes);
        params.put("uuid", connectionId);
        params.put("lastTimePing", sdf.format(new Date(lastPing)));
        params.put("status", socket.connected());
        params.put("id", socket.id());
        params.put("create", created);
        params.put("destroy", destroyed);
        params.put("appState", lifecycleTracker.isAppIsInForeground());
        params.put("timeForeground", sdf.format(new Date(lifecycleTracker.getForegroundStartTime())));
        params.put("networkState", NetworkChangeReceiver.getConnectivityStatus(this));
        params.put("networkSignal", DriverActivity.current3GSignal);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                params.put("ignoreBattery", pm.isIgnoringBatteryOptimizations(getPackageName()));
            }
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            ContentResolver cr = getContentResolver();
            try {
                int policy = Settings.System.getInt(cr, Settings.Global.WIFI_SLEEP_POLICY);
                params.put("networkMode", policy);
            } catch (Throwable e) {
                LogUtils.printStackTrace(e);
            }
        }
    }

    /**
     * Empty in this class.
     */
    public void animation() {
    }

    /**
     * Receives meter status broadcasts; empty in this class.
     */
    protected void onReceivedIntent(Intent intent) {
    }

    @Override
    public void onAppEnteredForeground(Intent intent) {
    }

    @Override
    public void onAppEnteredBackground() {

    }

    /**
     * isPulsar true only starts polling when a HardwareConnection is already connected, or else
     * opens one at address whose events reach hardwareMessageHandler. false hands the address to
     * the Bluetooth meter service, sets meterConnecting and broadcasts the connect intent with the
     * device.
     */
    public void connectHardware(boolean isPulsar, String address) {
        if (isPulsar) {
            if (hardwareConnection != null && hardwareConnection.getState() == HardwareConnection.STATE_CONNECTED) {
                startHardwarePolling();
            } else {
                HardwareHandler handler = new HardwareHandler(hardwareMessageHandler);
                hardwareConnection = new HardwareConnection(handler, address);
                hardwareConnection.connect();
            }
        } else {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice meter = defaultAdapter.getRemoteDevice(address);
            if (address != null) {
                meterConnecting = true;
                BtMeterApplication.getAppInstance().setStoredMeterAddress(address);
                BtMeterApplication.getAppInstance().setStoredDeviceName(meter.getName());
                BtMeterApplication.getAppInstance().startMeterService();
                String mac = AppSettings.getInstance(QUPService.this).getHWAddress();
                // The meter receivers are registered here only when no hardware address is stored
                // yet.
                if (TextUtils.isEmpty(mac)) {
                    BtMessageFactory.init(this);
                    registerLocalReceiver(statusReceiver, new IntentFilter("centrodyne.receivedMeterStatus"));
                    registerLocalReceiver(meterConnectionReceiver, new IntentFilter("centrodyne.connectionChanged"));
                    registerLocalReceiver(meterStateReceiver, new IntentFilter("centrodyne.receivedMeterState"));
                }
                Intent intent = new Intent("centrodyne.connect");
                intent.putExtra("android.bluetooth.device.extra.DEVICE", meter);
                LocalBroadcastManager.getInstance(QUPService.this.getApplicationContext()).sendBroadcast(intent);
            }
        }
    }

    /**
     * Sends an ASCII command and keeps its first three characters, which case 21 of the handler
     * posts with the reply. Commands need at least three characters, and without a connection
     * nothing is sent.
     */
    public void requestHardware(String command, String action) {
        if (hardwareConnection != null) {
            lastHardwareCommand = command.substring(0, 3);
            hardwareConnection.sendAsciiMessage(command);
        }
    }

    /**
     * STATE_NONE when no hardware connection was ever made.
     */
    public int getHardwareConnectionState() {
        if (hardwareConnection != null) {
            return hardwareConnection.getState();
        } else {
            return HardwareConnection.STATE_NONE;
        }
    }

    public String getHardwareName() {
        if (hardwareConnection != null) {
            return hardwareConnection.getName();
        }
        return null;
    }

    /**
     * Sends |CE three times, the first after 500 ms and then every 1000 ms, and cancels on the
     * fourth run. Each call starts its own Timer.
     */
    private void startHardwarePolling() {
        hwRequestCount = 0;
        new Timer().scheduleAtFixedRate(new TimerTask() {
            @Override
            public synchronized void run() {
                if (hwRequestCount == 3) {
                    cancel();
                } else {
                    requestHardware("|CE", null);
                    hwRequestCount++;
                }
            }
        }, 500, 1000);
    }

    /**
     * Signs out a driver kicked as inActive, first turning a connected hardware meter off. The
     * polled unit gets |CD at 500 ms and then every 2000 ms: counts 1, 2 and 3 send, and at 4 the
     * meter is disabled without an event. An |AK reply in hardwareMessageHandler ends this
     * earlier. A Bluetooth meter is disabled directly. With no meter connected, or none
     * configured, the driver is signed out at once.
     */
    private void stopMeterAndSignOut() {
        if (BookingStore.getInstance(QUPService.this).getHardwareMeter()) {
            int status = getHardwareConnectionState();
            boolean isConnect = (status == HardwareConnection.STATE_CONNECTED) || BtMeterApplication.getAppInstance().isMeterConnected();
            if (isConnect) {
                if (status == HardwareConnection.STATE_CONNECTED) {
                    hwPollCount = 1;
                    hardwareStatusTimer = new Timer();
                    hardwareStatusTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public synchronized void run() {
                            try {
                                if (hwPollCount == 4) {
                                    hwPollCount = 0;
                                    disableMeter(false);
                                    cancel();
                                } else {
                                    requestHardware("|CD", null);
                                    hwPollCount++;
                                }
                            } catch (Exception e) {
                                LogUtils.printStackTrace(e);
                            }
                        }
                    }, 500, 2000);
                } else {
                    // If the Bluetooth disable throws, the server is told with status false
                    // instead of true.
                    try {
                        BtMessageFactory.disableMeter();
                        disableMeter(true);
                    } catch (Exception ignore) {
                        disableMeter(false);
                    }
                }
            } else {
                handleKickOut("inActive");
            }
        } else {
            handleKickOut("inActive");
        }
    }

    /**
     * Tells the server disableMeter with status set to isFireEvent, then signs out as inActive
     * whether or not the send worked.
     */
    private void disableMeter(boolean isFireEvent) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("status", isFireEvent);
            SocketRequest socketRequest = new SocketRequest(obj, "disableMeter", null);
            callSocketWithoutError(socketRequest);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
        handleKickOut("inActive");
    }

    /**
     * Sends hwMeterStatus only when DriverActivity.currentHWStatus differs from what the server
     * last confirmed, or nothing is confirmed yet. hwStatusSent changes only on a reply with code
     * 1, so a send that fails is repeated on the next call.
     */
    private void syncHardwareStatus() {
        if (hwStatusSent == null || hwStatusSent != DriverActivity.currentHWStatus) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("status", DriverActivity.currentHWStatus);
                SocketRequest socketRequest = new SocketRequest(obj, "hwMeterStatus", (action, response) -> {
                    if (response.isSuccess()) {
                        JSONObject reply = (JSONObject) response.getModel();
                        try {
                            if (reply.getInt("code") == 1) {
                                hwStatusSent = reply.getBoolean("status");
                            }
                        } catch (JSONException e) {
                            LogUtils.printStackTrace(e);
                        }
                    }
                });
                callSocket(socketRequest);
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
            }
        }
    }

    /**
     * Returned from onBind so bound clients in this process can call the service directly.
     */
    public final class LocalBinder extends Binder {
        public QUPService getService() {
            return QUPService.this;
        }
    }

    /**
     * Dagger module naming this service as an injection target on top of ActivityModule.
     */
    @Module(addsTo = ActivityModule.class, injects = {QUPService.class})
    public static class QUpServiceModule implements BaseModule {

    }

    /**
     * Runs 8 s after a chat packet is sent. If no ack came first, the packet is marked timed out,
     * stored with status 0 and posted with status 0, addressed to the second part of its id.
     */
    class ChatTimeoutTask extends TimerTask {
        String packetId;

        ChatTimeoutTask(String packetId) {
            this.packetId = packetId;
        }

        @Override
        public void run() {
            if (QUPService.this.checkPacketTimeoutForChat(packetId)) {
                BookingStore.getInstance(QUPService.this).updateMessageStatus(packetId, 0);
                String receiverId = packetId.split("-")[1];
                ChatMessage message = new ChatMessage(receiverId, packetId, true, null, null, 0);
                eventBus.post(message);
            }
        }
    }
}
