/*
 * Empty module listed by DebugComponent; it contributes no bindings.
 */
package ru.pelraro.lanrabex.debug;

import dagger.Module;

@Module
abstract class DebugModule {
}
