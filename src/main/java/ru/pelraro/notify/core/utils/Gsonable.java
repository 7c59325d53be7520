package ru.pelraro.notify.core.utils;

/**
 * Marks a class that is written and read through JsonParser (Gson).
 */
public interface Gsonable {
}
