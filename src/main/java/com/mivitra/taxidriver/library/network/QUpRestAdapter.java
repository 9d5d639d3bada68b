package com.mivitra.taxidriver.library.network;

import android.content.Context;

import unnamed.ApiClient;
import unnamed.AppSettings;

/**
 * REST services on the base URL the settings hold.
 */
public class QUpRestAdapter {

    public static <T> T createApi(Context context, Class<T> service) {
        return ApiClient.createService(AppSettings.getInstance(context).getRestUrl(), service);
    }
}
