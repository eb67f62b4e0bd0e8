/*
 * Receives a text payload and a ServiceKeys event string from DigitalResistanceService.
 */
package com.lorvidor.lite.Services;

public interface IDigitalResistanceService {
    void onResistanceServiceMessage(String msg, String event);
}
