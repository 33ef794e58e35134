/*
 * Supplies the device id to injected code. Each get() calls ApiUtils.getDeviceID again with the
 * injected Context.
 */
package com.obmenia.lenzofleet.core.service;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.obmenia.lenzofleet.util.ApiUtils;

public class UdidProvider implements Provider<String> {

    @Inject
    protected Context context;

    @Override
    public String get() {
        return ApiUtils.getDeviceID(context);
    }

}
