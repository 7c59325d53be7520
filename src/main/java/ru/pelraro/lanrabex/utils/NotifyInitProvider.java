/*
 * A content provider used only as a startup hook. onCreate initialises NotificationFactory with
 * the provider's context, and every data method returns null or 0, so queries, inserts, updates
 * and deletes have no effect.
 */
package ru.pelraro.lanrabex.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.api.NotificationFactory;

public class NotifyInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        final Context context = getContext();
        // getContext can return null; then initialisation is skipped, but onCreate still reports
        // success.
        if (context != null) {
            NotificationFactory.initialize(context);
        }

        // Returning true marks the provider as loaded whether or not initialisation ran.
        return true;
    }

    @Nullable
    @Override
    public Cursor query(
            @NonNull Uri uri,
            @Nullable String[] projection,
            @Nullable String selection,
            @Nullable String[] selectionArgs,
            @Nullable String sortOrder
    ) {
        // Returns no cursor for any URI.
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Reports zero rows affected, since no data is stored.
        return 0;
    }

    @Override
    public int update(
            @NonNull Uri uri,
            @Nullable ContentValues values,
            @Nullable String selection,
            @Nullable String[] selectionArgs
    ) {
        return 0;
    }
}
