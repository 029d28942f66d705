package com.cysalia.service;

import com.cysalia.domain.Device;

import java.util.Set;

/**
 * Сервис говорилки. Ему делегируются все функции, связанные с соединением.
 *
 */
public interface ITalkieService {
    /**
     * Получить конекченные в данный моент девайсы.
     * @return коллекция девайсов.
     */
    Set<Device> getDevices();

    /**
     * Получить talkie-режим.
     * @return режим.
     */
    TalkieMode getTalkieMode();

    /**
     * Получить статус соединения.
     * @return true/false
     */
    boolean isConnected();

    /**
     * Послать SOS.
     */
    void sos();

    /**
     * Начать долгий разговор.
     */
    void startLongTalking();

    /**
     * Начать обычный, короткий разговор.
     */
    void startTalking();

    /**
     * Прекратить долгий разговор.
     */
    void stopLongTalking();

    /**
     * Остановить данный короткий разговор.
     */
    void stopTalking();

}
