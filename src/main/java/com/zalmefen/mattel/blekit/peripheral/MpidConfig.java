/*
 * Describes one device family's GATT layout: UUIDKey roles map to service and characteristic
 * UUIDs, alongside an MTU to request and an optional per-write chunk size. Each static factory
 * builds a filled-in instance. MpidPeripheral looks UUIDs up by key to choose where to write, to
 * route incoming values, and to pick which discovered characteristics to subscribe to.
 */
package com.zalmefen.mattel.blekit.peripheral;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MpidConfig {
    /**
     * A factory may leave roles unset; only GetNXPConfig sets the three OTA keys.
     */
    public enum UUIDKey {
        SERVICE,
        RX,
        TX,
        FACTORY,
        SESSION,
        OTA,
        OTA_CMD,
        OTA_DATA,
    }

    /**
     * A later setUUID for the same key replaces the earlier UUID.
     */
    private Map<UUIDKey, UUID> mUUIDs;
    /**
     * Read by MpidPeripheral.send: any value of zero or below, including this default, sends each
     * payload as a single write.
     */
    public int packageMaxSize = -1;
    /**
     * Requested during connection setup; MpidPeripheral may force a different MTU after the
     * exchange.
     */
    public int mtu = 100;

    public MpidConfig() {
        mUUIDs = new HashMap<>();
    }

    public static MpidConfig GetNXPConfig() {
        MpidConfig config = new MpidConfig();
        config.setUUID(UUIDKey.SERVICE, UUID.fromString("af0a6ec7-0001-000a-84a0-91559fc6f0de"));
        config.setUUID(UUIDKey.TX, UUID.fromString("af0a6ec7-0002-000a-84a0-91559fc6f0de"));
        config.setUUID(UUIDKey.RX, UUID.fromString("af0a6ec7-0002-000a-84a0-91559fc6f0de"));
        config.setUUID(UUIDKey.FACTORY, UUID.fromString("af0a6ec7-0003-000a-84a0-91559fc6f0de"));
        config.setUUID(UUIDKey.SESSION, UUID.fromString("af0a6ec7-0004-000a-84a0-91559fc6f0de"));

        config.setUUID(UUIDKey.OTA, UUID.fromString("af0a6ec7-0001-000b-84a0-91559fc6f0de"));
        config.setUUID(UUIDKey.OTA_CMD, UUID.fromString("af0a6ec7-0002-000b-84a0-91559fc6f0de"));
        config.setUUID(UUIDKey.OTA_DATA, UUID.fromString("af0a6ec7-0003-000b-84a0-91559fc6f0de"));
        config.mtu = 247;
        return config;
    }

    public static MpidConfig GetNRFConfig() {
        MpidConfig config = new MpidConfig();
        config.setUUID(UUIDKey.SERVICE, UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
        config.setUUID(UUIDKey.TX, UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
        config.setUUID(UUIDKey.RX, UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"));
        config.setUUID(UUIDKey.FACTORY, UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dcca9e"));
        config.setUUID(UUIDKey.SESSION, UUID.fromString("6e400005-b5a3-f393-e0a9-e50e24dcca9e"));
        // Keeps the default mtu of 100 but caps each write at 20 bytes, so a 45-byte payload goes
        // out as writes of 20, 20 and 5 bytes.
        config.packageMaxSize = 20;
        return config;
    }

    public static MpidConfig GetMagicBulletConfig() {
        MpidConfig config = new MpidConfig();
        config.setUUID(UUIDKey.SERVICE, UUID.fromString("4cea0001-c678-4202-b5d3-712dbb5e5b14"));
        config.setUUID(UUIDKey.TX, UUID.fromString("4cea0002-c678-4202-b5d3-712dbb5e5b14"));
        config.setUUID(UUIDKey.RX, UUID.fromString("4cea0003-c678-4202-b5d3-712dbb5e5b14"));
        config.setUUID(UUIDKey.FACTORY, UUID.fromString("4cea0004-c678-4202-b5d3-712dbb5e5b14"));
        config.setUUID(UUIDKey.SESSION, UUID.fromString("4cea0005-c678-4202-b5d3-712dbb5e5b14"));
        config.mtu = 65;
        return config;
    }

    public static MpidConfig GetMagicWandConfig() {
        MpidConfig config = new MpidConfig();
        config.setUUID(UUIDKey.SERVICE, UUID.fromString("ADD60001-50DC-4344-98B2-F171D65CD5BD"));
        config.setUUID(UUIDKey.TX, UUID.fromString("ADD60002-50DC-4344-98B2-F171D65CD5BD"));
        config.setUUID(UUIDKey.RX, UUID.fromString("ADD60003-50DC-4344-98B2-F171D65CD5BD"));
        config.setUUID(UUIDKey.FACTORY, UUID.fromString("ADD60004-50DC-4344-98B2-F171D65CD5BD"));
        config.setUUID(UUIDKey.SESSION, UUID.fromString("ADD60005-50DC-4344-98B2-F171D65CD5BD"));
        config.mtu = 500;
        return config;
    }

    public static MpidConfig GetPicAir2Config() {
        MpidConfig config = new MpidConfig();
        config.setUUID(UUIDKey.SERVICE, UUID.fromString("AFBB0001-91A7-45E0-8998-0143BFDDDF86"));
        config.setUUID(UUIDKey.TX, UUID.fromString("AFBB0002-91A7-45E0-8998-0143BFDDDF86"));
        config.setUUID(UUIDKey.RX, UUID.fromString("AFBB0003-91A7-45E0-8998-0143BFDDDF86"));
        config.setUUID(UUIDKey.FACTORY, UUID.fromString("AFBB0004-91A7-45E0-8998-0143BFDDDF86"));
        config.setUUID(UUIDKey.SESSION, UUID.fromString("AFBB0005-91A7-45E0-8998-0143BFDDDF86"));
        config.mtu = 512;
        return config;
    }

    public void setUUID(UUIDKey key, UUID uuid) {
        mUUIDs.put(key, uuid);
    }

    /**
     * Returns null for an unset key; the send and read overloads in MpidPeripheral then do
     * nothing.
     */
    public UUID getUUID(UUIDKey key) {
        return mUUIDs.get(key);
    }

    /**
     * Builds a new list on each call, in HashMap order, so changes to it don't touch the map; a
     * UUID stored under two keys, like TX and RX in GetNXPConfig, appears twice.
     */
    public List<UUID> getUUIDs() {
        return new ArrayList<>(mUUIDs.values());
    }
}
