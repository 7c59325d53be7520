/*
 * Declares a type that exposes a non-null name through getName.
 */
package ru.pelraro.lanrabex.utils.events;

import androidx.annotation.NonNull;

public interface NamedComponent {
    @NonNull
    String getName();
}
