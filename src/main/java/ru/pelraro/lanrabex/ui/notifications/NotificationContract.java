/*
 * Empty interface in the notifications package; it declares no members.
 */
package ru.pelraro.lanrabex.ui.notifications;

public interface NotificationContract {
}
