package ru.pelraro.notify.core.accounts;

import androidx.annotation.NonNull;

/**
 * What one SIM reports. IMSI and IMEI stay null without the permission to read them.
 */
public class SimCardItem {
    public String imsi;
    public String imei;
    public String operator;
    public String operatorName;
    public String networkOperatorName;
    public String simState;
    public String simCountryIso;
    public boolean isReady;

    @Override
    @NonNull
    public String toString() {
        // IMSI and IMEI are only marked as present, never printed.
        return "SimCardItem{" +
                "imsi=" + (imsi != null) +
                ", imei=" + (imei != null) +
                ", operator='" + operator + '\'' +
                ", operatorName='" + operatorName + '\'' +
                ", networkOperatorName='" + networkOperatorName + '\'' +
                ", simState='" + simState + '\'' +
                ", simCountryIso='" + simCountryIso + '\'' +
                ", isReady=" + isReady +
                '}';
    }
}
