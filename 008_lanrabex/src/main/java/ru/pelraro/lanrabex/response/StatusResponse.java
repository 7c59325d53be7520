package ru.pelraro.lanrabex.response;

import android.support.annotation.NonNull;

import java.util.Locale;

import ru.pelraro.lanrabex.instance.ApiRequestBase;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.json.SerializedName;

/**
 * Shared base for replies that carry status, description, detail status and server time. T is the
 * request type that owns the reply.
 */
public abstract class StatusResponse<T extends ApiRequestBase> extends ResponseBase<T> {

    private Status status;
    private String description;
    private DetailStatus detail_status;
    private Long server_time;

    /**
     * A missing status is replaced by UNKNOWN and stored, so this getter never returns null.
     */
    public Status getStatus() {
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

    /**
     * Reads the raw fields, not the getters, so an unset value prints as null. With status OK and
     * no detail status, the result ends in _OK_null.
     */
    @NonNull
    public String getShortDescription() {
        return String.format(Locale.US, "%s_%s_%s", getOwner().getApiNameForStatistics(), status, detail_status);
    }

    public Long getServerTimestamp() {
        return server_time;
    }

    public String getDescription() {
        return description;
    }

    @Override
    @SuppressWarnings("SimplifiableIfStatement")
    public boolean isOk() {
        if (status == Status.OK) {
            return true;
        }
        return false;
    }

    /**
     * True only for ERROR together with UNDEFINED_APPLICATION. A null field never matches.
     */
    public boolean isNoSuchInstance() {
        return (status == Status.ERROR) && (detail_status == DetailStatus.UNDEFINED_APPLICATION);
    }

    /**
     * Package-private, so only classes in this package, such as OkResponse, can mark a reply as
     * OK.
     */
    void setOk() {
        status = Status.OK;
    }

    @Override
    @NonNull
    public String toString() {
        return "NotifyApiResponseBase{" +
                "status=" + status +
                ", description='" + description + '\'' +
                ", detail_status='" + detail_status + '\'' +
                ", server_time='" + server_time + '\'' +
                '}';
    }

    /**
     * UNKNOWN has no serialized name; getStatus uses it in place of a missing status.
     */
    public enum Status {
        @SerializedName("OK") OK,
        @SerializedName("ERROR") ERROR,
        @SerializedName("RATELIMIT") RATELIMIT,
        @SerializedName("NOT_ENOUGH_DATA") NOT_ENOUGH_DATA,
        UNKNOWN,
    }

    public enum DetailStatus {
        @SerializedName("INCORRECT_SIGNATURE") INCORRECT_SIGNATURE,
        @SerializedName("UNDEFINED_PLATFORM") UNDEFINED_PLATFORM,
        @SerializedName("UNDEFINED_APPLICATION") UNDEFINED_APPLICATION,
        @SerializedName("REQUEST_ERROR") REQUEST_ERROR,
        UNKNOWN,
    }
}
