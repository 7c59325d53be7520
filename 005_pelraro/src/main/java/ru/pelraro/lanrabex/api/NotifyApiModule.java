/*
 * Declares an empty abstract Dagger module that contributes no bindings of its own.
 */
package ru.pelraro.lanrabex.api;

import dagger.Module;

@Module
abstract class NotifyApiModule {
}
