/*
 * Converts between live requests and stored ActionDescriptors. A null from createDescriptor makes
 * ActionExecutorImpl keep the request in memory only, and a null from createRequest makes it drop
 * the stored entry.
 */
package ru.pelraro.notify.core.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.MalformedURLException;

import com.google.gson.JsonParseException;

/**
 * Turns requests into descriptors that can be stored, and back.
 */
public interface ActionFactory {
    @Nullable
    RequestBase<?> createRequest(@NonNull ActionDescriptor descriptor) throws MalformedURLException, JsonParseException;

    @Nullable
    ActionDescriptor createDescriptor(@NonNull RequestBase<?> request) throws JsonParseException;
}
