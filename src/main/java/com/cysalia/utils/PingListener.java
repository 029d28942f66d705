/*
 * Callbacks for one ping round: start, each answering device, then finish.
 */
package com.cysalia.utils;

import com.cysalia.domain.Device;

public interface PingListener {

    public void startPing();

    public void successPing(final Device device);

    public void finishPing();

}
