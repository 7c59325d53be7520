/*
 * Dagger factory for SessionIdGeneratorImpl. create returns one shared factory, while get and
 * newInstance build a new generator on every call.
 */
package ru.pelraro.notify.core.utils;

import dagger.internal.Factory;

public final class SessionIdGeneratorImpl_Factory implements Factory<SessionIdGeneratorImpl> {
  @Override
  public SessionIdGeneratorImpl get() {
    return newInstance();
  }

  public static SessionIdGeneratorImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SessionIdGeneratorImpl newInstance() {
    return new SessionIdGeneratorImpl();
  }

  /**
   * The nested holder delays building the factory until create first reads INSTANCE.
   */
  public static final class InstanceHolder {
    public static final SessionIdGeneratorImpl_Factory INSTANCE = new SessionIdGeneratorImpl_Factory();
  }
}
