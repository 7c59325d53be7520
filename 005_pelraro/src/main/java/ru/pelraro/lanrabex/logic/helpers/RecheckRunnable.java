/*
 * Runnable posted with a delay that re-runs the owner handler's tryFire check.
 */
package ru.pelraro.lanrabex.logic.helpers;

final class RecheckRunnable implements Runnable {
    final InAppEventsHandler owner;

    RecheckRunnable(InAppEventsHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.tryFire();
    }
}
