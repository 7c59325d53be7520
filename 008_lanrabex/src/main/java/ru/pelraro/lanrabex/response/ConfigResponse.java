package ru.pelraro.lanrabex.response;

import ru.pelraro.lanrabex.instance.InstanceRequest;
import ru.pelraro.notify.core.utils.Gsonable;

public class ConfigResponse extends StatusResponse<InstanceRequest> {
    /**
     * May be null; nothing in this class sets it.
     */
    public Settings settings;

    /**
     * Every field is boxed, so a setting absent from the reply stays null. Callers must check each
     * value before unboxing it to a primitive.
     */
    public static final class Settings implements Gsonable {
        Long pollInterval;
        Integer quota;
        Integer threshold;
        Long lastSyncTime;
        Integer priority;
        Long expireTime;
        Integer limit;
        Integer batchSize;
        Integer retryCount;
        Integer maxSize;
        Integer maxRetries;
        Integer minDelay;
        Integer maxDelay;
        Integer flags;
        Long startTime;
        Long endTime;
        Long deadline;

        /**
         * These static getters return the raw boxed value and throw NullPointerException when data
         * itself is null.
         */
        public static Long getPollInterval(Settings data) {
            return data.pollInterval;
        }

        public static Integer getQuota(Settings data) {
            return data.quota;
        }

        public static Integer getThreshold(Settings data) {
            return data.threshold;
        }

        public static Long getLastSyncTime(Settings data) {
            return data.lastSyncTime;
        }

        public static Integer getPriority(Settings data) {
            return data.priority;
        }

        public static Long getExpireTime(Settings data) {
            return data.expireTime;
        }

        public static Integer getLimit(Settings data) {
            return data.limit;
        }

        public static Integer getBatchSize(Settings data) {
            return data.batchSize;
        }

        public static Integer getRetryCount(Settings data) {
            return data.retryCount;
        }

        public static Integer getMaxSize(Settings data) {
            return data.maxSize;
        }

        public static Integer getMaxRetries(Settings data) {
            return data.maxRetries;
        }

        public static Integer getMinDelay(Settings data) {
            return data.minDelay;
        }

        public static Integer getMaxDelay(Settings data) {
            return data.maxDelay;
        }

        public static Integer getFlags(Settings data) {
            return data.flags;
        }

        public static Long getStartTime(Settings data) {
            return data.startTime;
        }

        public static Long getEndTime(Settings data) {
            return data.endTime;
        }

        public static Long getDeadline(Settings data) {
            return data.deadline;
        }
    }
}
