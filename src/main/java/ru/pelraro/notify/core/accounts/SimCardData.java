/*
 * Holds a device's SIM card entries as a list and derives comma-joined strings from their fields
 * on demand: SHA-256 hashes of IMSI and IMEI, SIM states, operator names and country codes.
 * getData picks the derivation by SimDataType. Most results are built once under a lock on the
 * list object and cached in volatile fields, so later calls return the same string. An empty list
 * yields an empty string from getData without caching anything. The SIM-state string also acts as
 * a validity flag: markNoPermission overwrites it with a sentinel, and isValid and
 * hasAtLeastOneReadySim check it before looking at items.
 */
package ru.pelraro.notify.core.accounts;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;

import ru.pelraro.notify.core.utils.Utils;

/**
 * Extends ArrayList, so items are added and read through the ordinary list methods, and the
 * derived caches sit alongside the elements.
 */
public class SimCardData extends ArrayList<SimCardItem> {
    /**
     * Sentinel stored in simStates by markNoPermission; isValid treats it like missing state data.
     */
    private static final String NO_PERMISSION_SIM_STATE = "no_permission";
    /**
     * Each cache below is null until first computed; volatile lets the unlocked null check in
     * getData see a value written under the lock by another thread.
     */
    private volatile String hashedImsi;
    private volatile String hashedImei;
    private volatile String doubleHashedImsi;
    private volatile String doubleHashedImei;
    private volatile String simIsoCountryCodes;
    private volatile String commonIsoCountryCode;
    private volatile String simStates;
    private volatile String simOperators;
    private volatile String simOperatorNames;
    private volatile String networkOperatorNames;

    @Override
    @NonNull
    public String toString() {
        // Items are joined with commas, adding the separator only once something has been written,
        // so the output looks like items='[a,b]'.
        String itemsData = "";
        for (SimCardItem item : this) {
            if (!TextUtils.isEmpty(itemsData)) {
                itemsData += ",";
            }
            itemsData += item.toString();
        }
        return "SimCardData{" +
                "items='[" + itemsData + "]'" +
                '}';
    }

    /**
     * Returns the string for dataType, computing it on first request. Each list-based case skips
     * items whose field is null or empty and joins the rest with commas, so items with IMSI "A",
     * "" and "B" give sha(A),sha(B). If no item has the field, the result is "" and that empty
     * string is cached. A cached value is returned as is on later calls, even if items have been
     * added or removed since.
     */
    public String getData(@NonNull final SimDataType dataType) {
        switch (dataType) {
            case HASHED_IMSI: {
                // An empty list returns "" before the cache is touched, so nothing is stored and a
                // call made after items are added still computes.
                if (isEmpty()) {
                    return "";
                }
                // Double-checked locking: the second null test inside synchronized stops two
                // threads from both building the string, and both then read the one stored value.
                if (hashedImsi == null) {
                    synchronized (this) {
                        if (hashedImsi == null) {
                            final StringBuilder hashedImsiList = new StringBuilder();
                            for (SimCardItem item : this) {
                                if (TextUtils.isEmpty(item.imsi)) {
                                    continue;
                                }
                                // A comma goes before every kept entry except the first, so
                                // skipped items leave no empty slots.
                                if (!TextUtils.isEmpty(hashedImsiList)) {
                                    hashedImsiList.append(",");
                                }
                                hashedImsiList.append(Utils.stringToSHA256(item.imsi));
                            }
                            // The finished string is assigned in one write, so other threads see
                            // either null or the complete value, never a partial list.
                            hashedImsi = hashedImsiList.toString();
                        }
                    }
                }
                return hashedImsi;
            }
            case HASHED_IMEI: {
                if (isEmpty()) {
                    return "";
                }
                if (hashedImei == null) {
                    synchronized (this) {
                        if (hashedImei == null) {
                            final StringBuilder hashedImeiList = new StringBuilder();
                            for (SimCardItem item : this) {
                                if (TextUtils.isEmpty(item.imei)) {
                                    continue;
                                }
                                if (!TextUtils.isEmpty(hashedImeiList)) {
                                    hashedImeiList.append(",");
                                }
                                hashedImeiList.append(Utils.stringToSHA256(item.imei));
                            }
                            hashedImei = hashedImeiList.toString();
                        }
                    }
                }
                return hashedImei;
            }
            case SIM_STATES: {
                // Delegates to getSimStates so this case shares the simStates cache and returns
                // the no-permission sentinel if markNoPermission has set it.
                return getSimStates();
            }
            case SIM_OPERATORS: {
                if (isEmpty()) {
                    return "";
                }
                if (simOperators == null) {
                    synchronized (this) {
                        if (simOperators == null) {
                            final StringBuilder simOperatorsList = new StringBuilder();
                            for (SimCardItem item : this) {
                                if (TextUtils.isEmpty(item.operator)) {
                                    continue;
                                }
                                if (!TextUtils.isEmpty(simOperatorsList)) {
                                    simOperatorsList.append(",");
                                }
                                // Operator values are copied as they are, without hashing.
                                simOperatorsList.append(item.operator);
                            }
                            simOperators = simOperatorsList.toString();
                        }
                    }
                }
                return simOperators;
            }
            case SIM_OPERATOR_NAMES: {
                if (isEmpty()) {
                    return "";
                }
                if (simOperatorNames == null) {
                    synchronized (this) {
                        if (simOperatorNames == null) {
                            final StringBuilder simOperatorNamesList = new StringBuilder();
                            for (SimCardItem item : this) {
                                if (TextUtils.isEmpty(item.operatorName)) {
                                    continue;
                                }
                                if (!TextUtils.isEmpty(simOperatorNamesList)) {
                                    simOperatorNamesList.append(",");
                                }
                                simOperatorNamesList.append(item.operatorName);
                            }
                            simOperatorNames = simOperatorNamesList.toString();
                        }
                    }
                }
                return simOperatorNames;
            }
            case DOUBLE_HASHED_IMSI: {
                if (isEmpty()) {
                    return "";
                }
                if (doubleHashedImsi == null) {
                    synchronized (this) {
                        if (doubleHashedImsi == null) {
                            final StringBuilder doubleHashedImsiList = new StringBuilder();
                            for (SimCardItem item : this) {
                                if (TextUtils.isEmpty(item.imsi)) {
                                    continue;
                                }
                                if (!TextUtils.isEmpty(doubleHashedImsiList)) {
                                    doubleHashedImsiList.append(",");
                                }
                                // Hashes twice: the SHA-256 string of the IMSI is hashed again, so
                                // each entry is the hash of the HASHED_IMSI entry for the same
                                // item.
                                doubleHashedImsiList.append(Utils.stringToSHA256(Utils.stringToSHA256(item.imsi)));
                            }
                            doubleHashedImsi = doubleHashedImsiList.toString();
                        }
                    }
                }
                return doubleHashedImsi;
            }
            case DOUBLE_HASHED_IMEI: {
                if (isEmpty()) {
                    return "";
                }
                if (doubleHashedImei == null) {
                    synchronized (this) {
                        if (doubleHashedImei == null) {
                            final StringBuilder doubleHashedImeiList = new StringBuilder();
                            for (SimCardItem item : this) {
                                if (TextUtils.isEmpty(item.imei)) {
                                    continue;
                                }
                                if (!TextUtils.isEmpty(doubleHashedImeiList)) {
                                    doubleHashedImeiList.append(",");
                                }
                                doubleHashedImeiList.append(Utils.stringToSHA256(Utils.stringToSHA256(item.imei)));
                            }
                            doubleHashedImei = doubleHashedImeiList.toString();
                        }
                    }
                }
                return doubleHashedImei;
            }
            case SIM_ISO_COUNTRY_CODES: {
                if (isEmpty()) {
                    return "";
                }
                if (simIsoCountryCodes == null) {
                    synchronized (this) {
                        if (simIsoCountryCodes == null) {
                            // computeSimIsoCountryCodes writes the field itself instead of
                            // returning a value, so this lock guards that write.
                            computeSimIsoCountryCodes();
                        }
                    }
                }
                return simIsoCountryCodes;
            }
            case COMMON_ISO_COUNTRY_CODE: {
                if (isEmpty()) {
                    return "";
                }
                if (commonIsoCountryCode == null) {
                    synchronized (this) {
                        if (commonIsoCountryCode == null) {
                            // Worked case: items with codes "ru", "" and "RU" cache "ru", while
                            // "ru" and "kz" cache "".
                            commonIsoCountryCode = computeCommonIsoCountryCode();
                        }
                    }
                }
                return commonIsoCountryCode;
            }
            case NETWORK_OPERATOR_NAMES: {
                if (isEmpty()) {
                    return "";
                }
                if (networkOperatorNames == null) {
                    synchronized (this) {
                        if (networkOperatorNames == null) {
                            final StringBuilder networkOperatorNamesList = new StringBuilder();
                            for (SimCardItem item : this) {
                                if (TextUtils.isEmpty(item.networkOperatorName)) {
                                    continue;
                                }
                                if (!TextUtils.isEmpty(networkOperatorNamesList)) {
                                    networkOperatorNamesList.append(",");
                                }
                                networkOperatorNamesList.append(item.networkOperatorName);
                            }
                            networkOperatorNames = networkOperatorNamesList.toString();
                        }
                    }
                }
                return networkOperatorNames;
            }
            default: {
                // Only reached by a SimDataType constant that has no case above; every current
                // constant is handled.
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Overwrites simStates with the sentinel, replacing any computed value. Afterwards isValid
     * returns false for a non-empty list, and SIM_STATES returns the sentinel instead of the real
     * states.
     */
    public void markNoPermission() {
        simStates = NO_PERMISSION_SIM_STATE;
    }

    /**
     * Valid means the list is non-empty, at least one item carries a SIM state, and no
     * no-permission mark is set. Calling this may compute and cache simStates as a side effect.
     */
    public boolean isValid() {
        final String simStates = getSimStates();
        return !TextUtils.isEmpty(simStates) && !TextUtils.equals(simStates, NO_PERMISSION_SIM_STATE);
    }

    public boolean hasAtLeastOneReadySim() {
        if (isValid() && !isEmpty()) {
            boolean hasAtLeastOneReadySim = false;
            // True if any item's isReady is set; the loop does not stop early, so every item is
            // read.
            for (SimCardItem item : this) {
                hasAtLeastOneReadySim |= item.isReady;
            }
            return hasAtLeastOneReadySim;
        }
        return false;
    }

    /**
     * Selects which derived string getData returns; each constant has its own cache field, with
     * SIM_STATES sharing simStates with getSimStates.
     */
    public enum SimDataType {
        HASHED_IMSI,
        HASHED_IMEI,
        SIM_STATES,
        SIM_OPERATORS,
        SIM_OPERATOR_NAMES,
        NETWORK_OPERATOR_NAMES,
        DOUBLE_HASHED_IMSI,
        DOUBLE_HASHED_IMEI,
        SIM_ISO_COUNTRY_CODES,
        COMMON_ISO_COUNTRY_CODE
    }

    public enum FindSimPhoneResult {
        HAS_MATCH,
        UNKNOWN,
        NO_MATCH
    }

    @VisibleForTesting
    public void resetCache() {
    }

    /**
     * Joins the non-empty item SIM states with commas and caches the result. Once markNoPermission
     * has set the field, it is non-null, so the sentinel is returned instead of being recomputed.
     */
    public final String getSimStates() {
        if (isEmpty()) {
            return "";
        }
        if (simStates == null) {
            synchronized (this) {
                if (simStates == null) {
                    final StringBuilder simStatesList = new StringBuilder();
                    for (SimCardItem item : this) {
                        if (TextUtils.isEmpty(item.simState)) {
                            continue;
                        }
                        if (!TextUtils.isEmpty(simStatesList)) {
                            simStatesList.append(",");
                        }
                        simStatesList.append(item.simState);
                    }
                    simStates = simStatesList.toString();
                }
            }
        }
        return simStates;
    }

    /**
     * Unlike getSimStates, this has no lock or empty check of its own and recomputes on every
     * call, storing the joined codes in simIsoCountryCodes. For items "ru", null and "kz" the
     * field becomes "ru,kz".
     */
    public final void computeSimIsoCountryCodes() {
        String simCountryIsoCodes = "";
        for (SimCardItem item : this) {
            if (TextUtils.isEmpty(item.simCountryIso)) {
                continue;
            }
            if (!TextUtils.isEmpty(simCountryIsoCodes)) {
                simCountryIsoCodes += ",";
            }
            simCountryIsoCodes += item.simCountryIso;
        }
        simIsoCountryCodes = simCountryIsoCodes;
    }

    /**
     * Returns the one country code shared by all items that have one, compared case-insensitively,
     * keeping the first such code as written. If no item has a code, the result is "".
     */
    public final String computeCommonIsoCountryCode() {
        if (isEmpty()) {
            return "";
        }
        // A one-item list returns that item's code unchanged, which may be null or empty. A null
        // result is not cached by getData and is computed again on the next call.
        if (size() == 1) {
            return get(0).simCountryIso;
        }
        String commonSimCountryIso = null;
        for (SimCardItem item : this) {
            final String simCountryIso = item.simCountryIso;
            if (TextUtils.isEmpty(simCountryIso)) {
                continue;
            }
            // TextUtils.isEmpty also accepts null, so the first non-empty code seeds the
            // comparison.
            if (TextUtils.isEmpty(commonSimCountryIso)) {
                commonSimCountryIso = simCountryIso;
                continue;
            }
            // The first mismatch ends the scan with "", so later items are never checked.
            if (!commonSimCountryIso.equalsIgnoreCase(simCountryIso)) {
                return "";
            }
        }
        return commonSimCountryIso == null ? "" : commonSimCountryIso;
    }
}
