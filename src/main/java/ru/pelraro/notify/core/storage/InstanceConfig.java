package ru.pelraro.notify.core.storage;

/**
 * Names of the device and application properties InstanceData reports.
 */
public final class InstanceConfig {

    private InstanceConfig() {
    }

    public enum PropertyType {
        APP_VERSION,
        ADVERTISING_ID,
        SYSTEM_ID,
        DEVICE_NAME,
        DEVICE_VENDOR,
        TIME_ZONE,
        OS_VERSION,
        CORE_COUNT,
        RAM_SIZE,
        SCREEN_HEIGHT,
        SCREEN_WIDTH,
        DEVICE_TYPE
    }
}
