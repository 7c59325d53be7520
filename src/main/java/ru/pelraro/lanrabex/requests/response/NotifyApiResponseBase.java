/*
 * Common part of notify API responses: status, detail status, error description and server time,
 * read by Gson. @SerializedName gives the JSON string for each enum constant. getStatus and
 * getDetailStatus replace a null field with UNKNOWN and store it, so the field is non-null after
 * the first call. isOk, isNoSuchInstance and toString read the raw fields, so they behave the same
 * whether or not a getter has run.
 */
package ru.pelraro.lanrabex.requests.response;

import androidx.annotation.NonNull;

import java.util.Locale;

import ru.pelraro.lanrabex.requests.NotifyApiRequestBase;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import com.google.gson.annotations.SerializedName;

public abstract class NotifyApiResponseBase<T extends NotifyApiRequestBase>
        extends ResponseBase<T> {

    public enum Status {
        @SerializedName("OK") OK,
        @SerializedName("ERROR") ERROR,
        @SerializedName("RATELIMIT") RATELIMIT,
        @SerializedName("NOT_ENOUGH_DATA") NOT_ENOUGH_DATA,
        /**
         * UNKNOWN has no JSON name. Gson reads a string that matches no constant as null, and
         * getStatus then reports UNKNOWN.
         */
        UNKNOWN
    }

    public enum DetailStatus {
        @SerializedName("INCORRECT_SIGNATURE") INCORRECT_SIGNATURE,
        @SerializedName("UNDEFINED_PLATFORM") UNDEFINED_PLATFORM,
        @SerializedName("UNDEFINED_APPLICATION") UNDEFINED_APPLICATION,
        @SerializedName("REQUEST_ERROR") REQUEST_ERROR,
        @SerializedName("NOT_ALLOWED_IP") NOT_ALLOWED_IP,
        @SerializedName("NOT_ENOUGH_DATA") NOT_ENOUGH_DATA,
        @SerializedName("UNDEFINED_MESSAGE_ID") UNDEFINED_MESSAGE_ID,
        @SerializedName("UNSUPPORTED_CAMPAIGN_MESSAGE") UNSUPPORTED_CAMPAIGN_MESSAGE,
        @SerializedName("CAMPAIGN_MESSAGE_IS_NOT_LAUNCHED") CAMPAIGN_MESSAGE_IS_NOT_LAUNCHED,
        @SerializedName("NO_VALUE_FOR_PATTERN") NO_VALUE_FOR_PATTERN,
        @SerializedName("UNDEFINED_INSTANCE_ID") UNDEFINED_INSTANCE_ID,
        @SerializedName("NO_PUSH_TOKEN") NO_PUSH_TOKEN,
        @SerializedName("UNDEFINED_EMAIL") UNDEFINED_EMAIL,
        @SerializedName("UNDEFINED_PHONE") UNDEFINED_PHONE,
        @SerializedName("INVALID_TMPL_DATA") INVALID_TMPL_DATA,
        UNKNOWN
    }

    /**
     * Api's status
     */
    public Status status;

    /**
     * Errors description
     */
    public String description;

    /**
     * Detailed status
     */
    public DetailStatus detail_status;

    /**
     * Server time
     */
    public Long server_time;

    public Status getStatus() {
        if (this.status == null) {
            // This getter writes to the field, so the response object changes on the first read.
            this.status = Status.UNKNOWN;
        }
        return this.status;
    }

    public DetailStatus getDetailStatus() {
        if (this.detail_status == null) {
            this.detail_status = DetailStatus.UNKNOWN;
        }
        return this.detail_status;
    }

    @NonNull
    public String getShortDescription() {
        // Example: if getApiNameForStatistics returned "instance", with status OK and no detail
        // status, the result would be "instance_OK_UNKNOWN". Calling this also fills both enum
        // fields through the getters.
        return String.format(Locale.US, "%s_%s_%s",
                this.getOwner().getApiNameForStatistics(),
                this.getStatus(),
                this.getDetailStatus());
    }

    public Long getServerTimestamp() {
        return this.server_time;
    }

    public String getDescription() {
        return this.description;
    }

    @Override
    public boolean isOk() {
        // A null status gives false.
        return this.status == Status.OK;
    }

    public boolean isNoSuchInstance() {
        // True only for ERROR together with UNDEFINED_APPLICATION. An UNKNOWN detail never
        // matches.
        return this.status == Status.ERROR && this.detail_status == DetailStatus.UNDEFINED_APPLICATION;
    }

    @NonNull
    @Override
    public String toString() {
        // Fields that no getter has filled print as "null" rather than UNKNOWN.
        return "NotifyApiResponseBase{" +
                "status=" + status +
                ", description='" + description + '\'' +
                ", detail_status='" + detail_status + '\'' +
                ", server_time='" + server_time + '\'' +
                '}';
    }
}
