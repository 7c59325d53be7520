/*
 * Tests MessageBus running on the looper of a HandlerThread, and MessageBusUtils packing and
 * reading message arguments. Each test starts a new worker thread and bus, and quits the thread
 * afterwards. The dispatch tests check which handlers get a message, on which thread, and in what
 * order. They also show that postAndWait blocks until the message is handled, even when it is
 * called from a handler on the worker itself. The argument tests show that a missing or mistyped
 * argument throws IllegalArgumentException.
 */
package ru.pelraro.notify.core.utils.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.HandlerThread;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MessageBusTest {

    private HandlerThread thread;
    private MessageBus bus;

    @Before
    public void startBus() {
        thread = new HandlerThread("bus_test_worker");
        thread.start();
        // The bus dispatches on this looper, so handlers report the thread name "bus_test_worker".
        bus = new MessageBus(thread.getLooper());
    }

    @After
    public void stopBus() {
        // Quitting the looper stops the worker thread, so threads do not pile up across tests.
        thread.quit();
    }

    @Test
    public void everyHandlerOfTheTypeGetsTheMessageOnTheWorkerThread() throws Exception {
        final List<String> seen = new CopyOnWriteArrayList<>();
        // The latch counts to 2 because two handlers are registered for SERVER_ACTION_RESULT.
        final CountDownLatch delivered = new CountDownLatch(2);
        // This handler is registered for two types, but it should fire only for the one posted.
        bus.register(Arrays.asList(BusMessageType.API_RESET, BusMessageType.SERVER_ACTION_RESULT),
                recorder("first", seen, delivered));
        bus.register(Collections.singletonList(BusMessageType.SERVER_ACTION_RESULT),
                recorder("second", seen, delivered));
        bus.register(Collections.singletonList(BusMessageType.API_STOP), msg -> {
            seen.add("other type");
            return true;
        });

        bus.post(MessageBusUtils.createOneArg(BusMessageType.SERVER_ACTION_RESULT, "done"));

        assertTrue(delivered.await(5, TimeUnit.SECONDS));
        // postAndWait returns only after the worker has handled this message and everything queued
        // before it. A stray call to the API_STOP handler therefore could not land after the
        // assertion.
        bus.getDispatcher().postAndWait(MessageBusUtils.createOneArg(BusMessageType.APP_ON_LOW_MEMORY, null));
        // Handlers run in registration order, both on the worker thread, and both read the
        // argument "done".
        assertEquals(Arrays.asList("first bus_test_worker done", "second bus_test_worker done"), seen);
    }

    @Test
    public void postAndWaitReturnsOnlyWhenHandledAndRunsInlineOnItsOwnThread() {
        final List<String> order = new CopyOnWriteArrayList<>();
        final CustomHandler dispatcher = bus.getDispatcher();
        bus.register(Collections.singletonList(BusMessageType.API_STOP), msg -> {
            // Waiting on the worker thread for the worker itself would deadlock if not run inline.
            dispatcher.postAndWait(MessageBusUtils.createOneArg(BusMessageType.API_SHUTDOWN, null));
            order.add("stop on worker " + dispatcher.isCurrentThread());
            return true;
        });
        bus.register(Collections.singletonList(BusMessageType.API_SHUTDOWN), msg -> {
            sleep();
            order.add("shutdown");
            return true;
        });

        // This call comes from the test thread and blocks until the API_STOP handler finishes.
        // That handler first waits for API_SHUTDOWN, so "shutdown" is recorded first despite its
        // 100 ms sleep.
        dispatcher.postAndWait(MessageBusUtils.createOneArg(BusMessageType.API_STOP, null));

        assertEquals(Arrays.asList("shutdown", "stop on worker true"), order);
        assertFalse(dispatcher.isCurrentThread());
    }

    @Test
    public void argumentsComeBackByPositionAndClass() {
        // Arguments are stored by position 0 to 3, and a null argument keeps its place.
        final Message multiple = MessageBusUtils.createMultipleArgs(BusMessageType.NOTIFY_API_COLLECT_EVENT,
                "event", null, Collections.singletonMap("k", "v"), true);
        assertEquals(BusMessageType.NOTIFY_API_COLLECT_EVENT, MessageBusUtils.getType(multiple, "test",
                MessageBusUtils.TraceType.EXTENDED));
        assertEquals("event", MessageBusUtils.getArg(multiple, String.class, 0));
        assertEquals(null, MessageBusUtils.getArg(multiple, Object.class, 1));
        final Map<String, Object> map = MessageBusUtils.getArgMap(multiple, String.class, Object.class, 2);
        assertEquals("v", map.get("k"));
        assertTrue(MessageBusUtils.getArg(multiple, Boolean.class, 3));
        // Asking for the wrong class at a position throws IllegalArgumentException rather than
        // returning the value. getArgMap also checks the map's key class.
        assertWrongArgument(() -> MessageBusUtils.getArg(multiple, Integer.class, 0));
        assertWrongArgument(() -> MessageBusUtils.getArgMap(multiple, Integer.class, Object.class, 2));

        final Message single = MessageBusUtils.createOneArg(BusMessageType.NOTIFY_API_SET_USER_ID, null);
        assertEquals(null, MessageBusUtils.getNullableArg(single, String.class));
        assertWrongArgument(() -> MessageBusUtils.getArg(single, String.class));

        final Message list = MessageBusUtils.createOneArg(BusMessageType.EVENT_STORAGE_REMOVE_EVENTS,
                Arrays.asList("a", "b"));
        // getArgList checks the element class: the same String list read as Integer throws.
        assertEquals(Arrays.asList("a", "b"), MessageBusUtils.getArgList(list, String.class));
        assertWrongArgument(() -> MessageBusUtils.getArgList(list, Integer.class));
    }

    /**
     * Records the handler name, the current thread's name and the message's String argument, then
     * counts the latch down.
     */
    private static MessageHandler recorder(String name, List<String> seen, CountDownLatch delivered) {
        return msg -> {
            seen.add(name + " " + Thread.currentThread().getName() + " " + MessageBusUtils.getArg(msg, String.class));
            delivered.countDown();
            return true;
        };
    }

    /**
     * fail throws an AssertionError, which is not caught, so a read that returns instead of
     * throwing fails the test.
     */
    private static void assertWrongArgument(Runnable read) {
        try {
            read.run();
            fail("a missing or mistyped argument must not be returned");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * The 100 ms delay makes the nested handler slow. If postAndWait returned early, "stop on
     * worker" would be recorded before "shutdown". The interrupt flag is restored instead of being
     * swallowed.
     */
    private static void sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
