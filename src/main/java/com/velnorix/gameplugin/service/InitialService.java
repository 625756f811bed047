/*
 * Runs a one-shot check on each start command. It registers itself as the callback of a new
 * HasStartAdModel, fills the PhoneMessage statics, initialises HttpRequestManager and then calls
 * start. When the request ends, it stores a boolean under the "cc_start_add" preference, and it
 * stops itself on success, failure or exception.
 */
package com.velnorix.gameplugin.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.velnorix.gameplugin.http.iterface.IViewModelInterface;
import com.velnorix.gameplugin.http.model.HasStartAdModel;
import com.velnorix.gameplugin.http.response.HasStartAdResponse;
import com.velnorix.gameplugin.http.util.HttpRequestManager;
import com.velnorix.gameplugin.http.util.Loger;
import com.velnorix.gameplugin.http.util.SharePreferenceManager;
import com.velnorix.gameplugin.utils.PhoneMessage;

public class InitialService extends Service implements IViewModelInterface {
    private static final String TAG =InitialService.class.getName();
    private HasStartAdModel startAdModel;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A fresh model is built on every start command, so onSuccessLoad compares tags against
        // the most recently created one.
        startAdModel=new HasStartAdModel();
        startAdModel.setViewModelInterface(this);
        // This runs before the HTTP manager is initialised and the request started, so the
        // PhoneMessage statics are already filled when start is called.
        PhoneMessage.getPhoneInfo(this);
        HttpRequestManager.getInstance().init(this);
        startAdModel.start(null);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onPreLoad(int tag) {

    }

    @Override
    public void onSuccessLoad(int tag, Object object) {
        // Only a non-null response carrying this model's tag changes the preference, and anything
        // else just stops the service. A start_ad of 1 stores false, and any other value stores
        // true.
        if (tag==startAdModel.getTag() && object!=null){
            if (((HasStartAdResponse)object).getStart_ad()==1){
                Loger.i(TAG,"onSuccessLoad--cc_start_ad");
                SharePreferenceManager.saveBatchSharedPreference(this, "cc_start_add", "cc_start_add",false);
            }else {
                Loger.i(TAG,"onSuccessLoad--cc_stop_ad");
                SharePreferenceManager.saveBatchSharedPreference(this, "cc_start_add", "cc_start_add",true);
            }

        }
        stopSelf();
    }

    @Override
    public void onFailLoad(int tag, int code) {
        Loger.i(TAG,"onFailLoad");
        stopSelf();
    }

    @Override
    public void onExceptionLoad(int tag, Exception e) {
        Loger.i(TAG,"onExceptionLoad");
        stopSelf();
    }

    @Override
    public Handler getHandler() {
        return null;
    }
}
