/*
 * Worker-thread callback that receives either a batch of events with the next id, or the failure.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.util.List;

public interface EventsListener {
	@WorkerThread
	void onCompleted(long nextId, @NonNull List<Event> events);

	@WorkerThread
	void onError(Exception e);
}
