/*
 * Robolectric tests for the storage layer: AsyncSettings, an ObjectContainer subclass,
 * UnsafeInstallation and LockManagerImpl. The AsyncSettings tests open several instances over the
 * same store name, so a fresh instance shows only what has been written to disk. Changes made on
 * one instance but not yet committed are visible only on that instance. The container test builds
 * its containers over a single AsyncSettings object. The lock test reads the wake lock through
 * Robolectric's ShadowPowerManager.
 */
package ru.pelraro.notify.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.notify.core.api.ApiManagerImpl;
import ru.pelraro.notify.core.api.ApplicationModule;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call makes a new AsyncSettings over the store "TEST_SETTINGS". A new instance reads
     * only what has been written, so the tests use it to tell pending values from committed ones.
     */
    private AsyncSettings newSettings() {
        ApplicationModule module = new ApplicationModule();
        return new AsyncSettings(new ApiManagerImpl(module.provideStartConfig(), module.provideNotifyPolicyConfig(),
                module.provideThreadUncaughtExceptionHandler()),
                context, "TEST_SETTINGS", 1000);
    }

    /**
     * The container test sets timestamp to control expiry: an item 120000 ms old is dropped under
     * the 60000 ms TTL below.
     */
    public static final class Item implements PersistableObject {
        String key;
        long timestamp;
        String value;

        Item(String key, long timestamp, String value) {
            this.key = key;
            this.timestamp = timestamp;
            this.value = value;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * The storage keys and TTL are fixed. The version is a constructor argument, so one test can
     * reopen the same stored items under a different version.
     */
    private static final class Container extends ObjectContainer<Item> {
        private final int version;

        Container(KeyValueStorage storage, int version) {
            super(storage);
            this.version = version;
        }

        @Override
        protected String getStorageKey() {
            return "items";
        }

        @Override
        protected String getStorageVersionKey() {
            return "items_version";
        }

        @Override
        protected int getStorageVersion() {
            return version;
        }

        @Override
        protected Class<Item> getObjectClass() {
            return Item.class;
        }

        @Override
        protected long getMaxTTL() {
            return 60000;
        }
    }

    @Test
    public void asyncSettingsShowsValuesAtOnceAndPersistsThemOnCommit() throws InterruptedException {
        AsyncSettings settings = newSettings();
        settings.putValue("count", 5).putValue("time", 7L).putValue("name", "x");
        assertEquals(Integer.valueOf(5), settings.getIntegerValue("count", null));
        assertEquals("7", settings.getValue("time"));
        // The value is not committed yet, so a fresh instance over the same store does not see it.
        assertNull(newSettings().getValue("name"));

        settings.commit();
        SystemClock.sleep(1000);
        long deadline = System.currentTimeMillis() + 5000;
        while (newSettings().getValue("name") == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals("x", newSettings().getValue("name"));

        // commitSync has written the removal by the time it returns, so the next check needs no
        // wait. The surviving "time" value shows that only the removed key was dropped.
        settings.removeValue("name").commitSync();
        assertNull(newSettings().getValue("name"));
        assertEquals(Long.valueOf(7), newSettings().getLongValue("time", null));
    }

    @Test
    public void objectContainerPersistsAndDropsExpiredItemsAndOtherVersions() {
        AsyncSettings settings = newSettings();
        long now = System.currentTimeMillis();
        Container container = new Container(settings, 1);
        container.put("fresh", new Item("fresh", now, "a"));
        container.put("old", new Item("old", now - 120000, "b"));

        // reloaded reads through the same AsyncSettings object, whose pending values are visible
        // at once, so no commit is needed before it.
        Container reloaded = new Container(settings, 1);
        // Only "fresh" is left: "old" is 120000 ms old, twice the 60000 ms TTL, and is dropped
        // when the container loads.
        assertEquals(1, reloaded.size());
        assertEquals("a", reloaded.get("fresh").value);
        assertTrue(reloaded.contains("fresh"));

        // A version 2 container finds the version 1 items and starts empty. The next line shows a
        // version 1 container also sees nothing afterwards, so the stored items were discarded,
        // not just hidden.
        assertTrue(new Container(settings, 2).isEmpty());
        assertTrue(new Container(settings, 1).isEmpty());
    }

    @Test
    public void installationIdIsStableUntilReset() {
        String id = UnsafeInstallation.id(context, "app");
        assertTrue(UnsafeInstallation.hasInstallation(context));
        // Once an id exists, asking again with the same name or with null returns it unchanged.
        assertEquals(id, UnsafeInstallation.id(context, "app"));
        assertEquals(id, UnsafeInstallation.id(context, null));

        UnsafeInstallation.reset(context);
        String newId = UnsafeInstallation.id(context, "app");
        // After reset a new id is made. A different app name then gives yet another id.
        assertNotEquals(id, newId);
        assertNotEquals(newId, UnsafeInstallation.id(context, "other app"));
    }

    @Test
    public void lockTakenAgainByItsOwnerIsFreedByOneRelease() {
        LockManagerImpl locks = new LockManagerImpl(context);
        Object owner = new Object();
        // The same owner takes the lock twice, with timeouts 0 and 60000.
        locks.acquireLock(owner, true, 0);
        locks.acquireLock(owner, true, 60000);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // A single release frees the wake lock, so repeated acquisitions by one owner are not
        // counted.
        locks.releaseLock(owner);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
