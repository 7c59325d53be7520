package ru.pelraro.notify.core.utils;

public interface SessionIdGenerator {
    String generateId();
}
