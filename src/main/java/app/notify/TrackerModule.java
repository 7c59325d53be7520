/*
 * Declares an empty Dagger module with no bindings or provider methods.
 */
package app.notify;

import dagger.Module;

@Module
public abstract class TrackerModule {
}
