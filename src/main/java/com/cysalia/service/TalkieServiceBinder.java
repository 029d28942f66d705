/*
 * Binder returned from onBind that passes every ITalkieService call straight to one listener, the
 * service that created it. It keeps no state of its own, so each result comes directly from the
 * listener.
 */
package com.cysalia.service;

import android.os.Binder;

import com.cysalia.domain.Device;

import java.util.Set;

/**
 * Биндер, делегирующий все вызовы слушателю.
 *
 */
public class TalkieServiceBinder extends Binder implements ITalkieService {
    /**
     * Adds no methods; it only marks which object receives the binder's calls.
     */
    public interface TalkieServiceBinderListener extends ITalkieService {
    };

    /**
     * Слушатель, который совершает всю реальную работу.
     */
    private TalkieServiceBinderListener listener;

    /**
     * @param listener слушатель, которому делегируются вызовы
     */
    public TalkieServiceBinder(TalkieServiceBinderListener listener) {
        // Not null-checked; a null listener fails on the first delegated call.
        this.listener = listener;
    }

    @Override
    public Set<Device> getDevices() {
        return listener.getDevices();
    }

    /**
     * Lets a bound client reach the service object itself.
     */
    public TalkieServiceBinderListener getListener() {
        return this.listener;
    }

    @Override
    public TalkieMode getTalkieMode() {
        return listener.getTalkieMode();
    }

    @Override
    public boolean isConnected() {
        return listener.isConnected();
    }

    @Override
    public void sos() {
        listener.sos();
    }

    @Override
    public void startLongTalking() {
        listener.startLongTalking();
    }

    @Override
    public void startTalking() {
        listener.startTalking();
    }

    @Override
    public void stopLongTalking() {
        listener.stopLongTalking();
    }

    @Override
    public void stopTalking() {
        listener.stopTalking();
    }
}
