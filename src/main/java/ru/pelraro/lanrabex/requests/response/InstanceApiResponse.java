/*
 * Holds the config block returned for an instance request and exposes each setting through a
 * null-safe getter. Numeric settings are returned as they are. Integer flags become a Boolean: 1
 * gives true, any other number gives false, and null results when the config or that field is
 * absent, so callers can tell "not sent" from "off". Field names follow the snake_case JSON keys
 * that Gson maps by default.
 */
package ru.pelraro.lanrabex.requests.response;

import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.requests.InstanceApiRequest;
import ru.pelraro.notify.core.utils.Gsonable;

public class InstanceApiResponse extends NotifyApiResponseBase<InstanceApiRequest> {

    /**
     * The private constructor means instances come only from deserialization, which Gson performs
     * by reflection.
     */
    public static final class Config implements Gsonable {

        /**
         * Every field is boxed, so a key missing from the JSON stays null instead of turning into
         * 0.
         */
        public Long update_timeout;

        public Integer upload_events;
        public Integer save_permanent_events;
        public Integer use_aggregation;
        public Long upload_events_timeout;
        public Integer max_events_per_upload;
        public Long events_split_interval;
        public Integer use_keep_activity;

        public Integer use_keep_toast;
        public Integer use_restore_content;
        /**
         * This timeout is an Integer, while the other timeouts here are Long.
         */
        public Integer notify_content_timeout;

        public Integer gcm_delay_after_signout;


        public Integer refresh_push_token_timeout;

        public Integer use_inapp;
        public Integer use_banner;
        public Integer restrict_background_optimization;

        public Long inapp_global_show_timeout;
        public Long inapp_fetch_timeout;
        public Long inapp_force_fetch_timeout;

        private Config() {
        }
    }

    /**
     * Null when the response has no config object. Every getter checks it first.
     */
    public Config config;

    @Nullable
    public Long getUpdateTimeout() {
        // The timeout getters return null whether config is missing or only this key is missing.
        return this.config != null ? this.config.update_timeout : null;
    }

    @Nullable
    public Integer getGcmDelayAfterSignOut() {
        return this.config != null ? this.config.gcm_delay_after_signout : null;
    }

    @Nullable
    public Integer getRefreshPushTokenTimeout() {
        return this.config != null ? this.config.refresh_push_token_timeout : null;
    }

    @Nullable
    public Long getUploadEventsTimeout() {
        return this.config != null ? this.config.upload_events_timeout : null;
    }

    @Nullable
    public Integer getMaxEventsPerUpload() {
        return this.config != null ? this.config.max_events_per_upload : null;
    }

    @Nullable
    public Long getEventsSplitInterval() {
        return this.config != null ? this.config.events_split_interval : null;
    }

    @Nullable
    public Integer getNotifyContentTimeout() {
        return this.config != null ? this.config.notify_content_timeout : null;
    }

    @Nullable
    public Boolean uploadEvents() {
        // Example: upload_events 1 gives TRUE, 0 or 2 give FALSE, and an absent key gives null.
        // The same rule holds for every flag getter below.
        return this.config != null && this.config.upload_events != null ? this.config.upload_events == 1 : null;
    }

    @Nullable
    public Boolean savePermanentEvents() {
        return this.config != null && this.config.save_permanent_events != null ? this.config.save_permanent_events == 1 : null;
    }

    @Nullable
    public Boolean useAggregation() {
        return this.config != null && this.config.use_aggregation != null ? this.config.use_aggregation == 1 : null;
    }

    @Nullable
    public Boolean useKeepActivity() {
        return this.config != null && this.config.use_keep_activity != null ? this.config.use_keep_activity == 1 : null;
    }

    @Nullable
    public Boolean useKeepToast() {
        return this.config != null && this.config.use_keep_toast != null ? this.config.use_keep_toast == 1 : null;
    }

    @Nullable
    public Boolean useRestoreContent() {
        return this.config != null && this.config.use_restore_content != null ? this.config.use_restore_content == 1 : null;
    }


    @Nullable
    public Boolean useInApp() {
        return this.config != null && this.config.use_inapp != null ? this.config.use_inapp == 1 : null;
    }

    @Nullable
    public Boolean useBanner() {
        return this.config != null && this.config.use_banner != null ? this.config.use_banner == 1 : null;
    }

    @Nullable
    public Boolean useRestrictBackgroundOptimization() {
        return this.config != null && this.config.restrict_background_optimization != null ? this.config.restrict_background_optimization == 1 : null;
    }

    @Nullable
    public Long getInAppGlobalShowTimeout() {
        return this.config != null ? this.config.inapp_global_show_timeout : null;
    }

    @Nullable
    public Long getInAppFetchTimeout() {
        return this.config != null ? this.config.inapp_fetch_timeout : null;
    }

    @Nullable
    public Long getInAppForceFetchTimeout() {
        return this.config != null ? this.config.inapp_force_fetch_timeout : null;
    }
}
