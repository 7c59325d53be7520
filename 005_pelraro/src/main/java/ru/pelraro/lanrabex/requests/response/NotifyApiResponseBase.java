/*
 * Common status handling for Notify API responses: the status, detail status, description and
 * server time that every subclass response carries. getStatus() and getDetailStatus() replace a
 * missing value with UNKNOWN and store it. isOk() and isNoSuchInstance() compare the raw fields,
 * so a null status is simply not OK.
 */
package ru.pelraro.lanrabex.requests.response;

import androidx.annotation.NonNull;

import java.util.Locale;

import ru.pelraro.lanrabex.requests.NotifyApiRequestBase;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.json.SerializedName;

public abstract class NotifyApiResponseBase<T extends NotifyApiRequestBase> extends ResponseBase<T> {

    private Status status;
    private String description;
    private DetailStatus detail_status;
    private Long server_time;

    public Status getStatus() {
        // Replaces null with UNKNOWN and keeps it, so later calls and toString() see UNKNOWN too.
        if (status == null) {
            status = Status.UNKNOWN;
        }
        return status;
    }

    public DetailStatus getDetailStatus() {
        if (detail_status == null) {
            detail_status = DetailStatus.UNKNOWN;
        }
        return detail_status;
    }

    @NonNull
    public String getShortDescription() {
        // Reads the raw fields rather than the getters, so if getStatus() and getDetailStatus()
        // have not run yet, a missing value prints as "null", giving for example "<name>_OK_null".
        return String.format(Locale.US, "%s_%s_%s", getOwner().getApiNameForStatistics(), status, detail_status);
    }

    public Long getServerTimestamp() {
        return server_time;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean isOk() {
        return status == Status.OK;
    }

    public boolean isNoSuchInstance() {
        // Needs both parts to match: ERROR with any other detail status, or UNDEFINED_APPLICATION
        // under any other status, returns false.
        return status == Status.ERROR && detail_status == DetailStatus.UNDEFINED_APPLICATION;
    }

    /**
     * Package-private, so only classes in this package can force a response to count as OK.
     */
    void setOk() {
        status = Status.OK;
    }

    @NonNull
    @Override
    public String toString() {
        return "NotifyApiResponseBase{" +
                "status=" + status +
                ", description='" + description + '\'' +
                ", detail_status='" + detail_status + '\'' +
                ", server_time='" + server_time + '\'' +
                '}';
    }

    public enum Status {

        @SerializedName("OK")
        OK,

        @SerializedName("ERROR")
        ERROR,

        @SerializedName("RATELIMIT")
        RATELIMIT,

        @SerializedName("NOT_ENOUGH_DATA")
        NOT_ENOUGH_DATA,

        /**
         * Has no serialized name; in this class it is assigned only by getStatus() when status is
         * null.
         */
        UNKNOWN
    }

    public enum DetailStatus {

        @SerializedName("INCORRECT_SIGNATURE")
        INCORRECT_SIGNATURE,

        @SerializedName("UNDEFINED_PLATFORM")
        UNDEFINED_PLATFORM,

        @SerializedName("UNDEFINED_APPLICATION")
        UNDEFINED_APPLICATION,

        @SerializedName("REQUEST_ERROR")
        REQUEST_ERROR,

        UNKNOWN,
    }
}
