/*
 * The game's side: each method stands for one event. Byte payloads arrive wrapped in ReadData, and
 * every method returns void. A handler that only records calls, like the example's dynamic proxy,
 * can therefore return null for all of them.
 */
package com.zalmefen.mattel.blekit.unity;

/**
 * Implemented by the game (through AndroidJavaProxy) and handed to UnityBridge.
 */
public interface UnityBridgeCallback {
    void DidBLEManagerStateChangeCallback(int state);

    void DidDiscoverPeripheralCallback(String address, String name, int rssi, String serviceUuids, ReadData advertisementData);

    void DidConnectToPeripheralCallback();

    void DidDisconnectFromPeripheralCallback();

    void DidConnectToNonMpidPeripheralCallback();

    void DidDiscoverCharacteristicCallback(String uuid);

    void DidReadValueFromCharacteristicCallback(String uuid, ReadData value);

    void DidReceiveRssiCallback(int rssi);

    void DidSetMPIDSessionCallback();

    void DidReceiveDataCallback(ReadData data);

    void DidReceiveErrorCallback(int error);

    void OTAUpdateProgressCallback(float progress);

    void OTAUpdateDidSucceedCallback();
}
