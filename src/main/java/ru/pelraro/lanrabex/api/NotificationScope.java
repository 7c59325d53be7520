/*
 * Injection scope annotation, retained at runtime, applied to NotifyManagerImpl.
 */
package ru.pelraro.lanrabex.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

@Scope
@Retention(RetentionPolicy.RUNTIME)
public @interface NotificationScope {
}
