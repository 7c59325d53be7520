/*
 * Uses a content provider purely as a startup hook: its onCreate initializes the notification
 * system with the provider's context. Every data operation is a stub that returns null or zero.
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

/**
 * Инициализация системы при создании провайдера
 */
public class NotifyInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // getContext can be null; initialization is then skipped, but creation still reports
        // success.
        final Context context = getContext();
        if (context != null) {
            NotificationFactory.initialize(context);
        }
        // Returning true tells the platform the provider loaded.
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
        // No data is served: queries give no cursor, inserts no URI, and deletes and updates
        // report zero rows.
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
