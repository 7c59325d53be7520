/*
 * Checks the start-up order of ApiManagerImpl and the blocking behaviour of postAndWait. The test
 * adds one API group whose single plugin records its initialize call. The group's own initialize
 * registers a handler for API_RESET. Posting API_RESET with postAndWait must first run the group's
 * initialize, then the plugin's, then the handler, each on the dispatcher thread. All three
 * entries must already be present when postAndWait returns.
 */
package ru.pelraro.notify.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dagger.Lazy;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;

@RunWith(RobolectricTestRunner.class)
public class ApiManagerImplTest {

    @Test
    public void initializesGroupAndPluginsOnWorkerThreadAndPostAndWaitReturnsAfterHandling() {
        ApplicationModule module = new ApplicationModule();
        final ApiManagerImpl manager = new ApiManagerImpl(module.provideStartConfig(), module.provideNotifyPolicyConfig(),
                module.provideThreadUncaughtExceptionHandler());
        // A synchronized list, because entries are added from the dispatcher thread and read on
        // the test thread.
        final List<String> initialized = Collections.synchronizedList(new ArrayList<String>());
        final ApiPlugin plugin = new ApiPlugin() {
            @Override
            public void initialize() {
                // Records whether plugin initialization runs on the dispatcher thread; the
                // expected entry is "plugin:true".
                initialized.add("plugin:" + manager.getDispatcher().isCurrentThread());
            }
        };
        manager.addApiGroup(new ApiGroup() {
            @Override
            public List<Lazy<ApiPlugin>> getPlugins() {
                return Collections.<Lazy<ApiPlugin>>singletonList(new Lazy<ApiPlugin>() {
                    @Override
                    public ApiPlugin get() {
                        return plugin;
                    }
                });
            }

            @Override
            public void initialize() {
                initialized.add("group:" + manager.getDispatcher().isCurrentThread());
                // The handler is registered during group initialization, so the API_RESET posted
                // below can only reach it once initialization has run.
                manager.getBus().register(Collections.singletonList(BusMessageType.API_RESET), new MessageHandler() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        initialized.add("reset:" + manager.getDispatcher().isCurrentThread());
                        return true;
                    }
                });
            }
        });

        // Nothing else waits on the list, so the size check of 3 relies on postAndWait returning
        // only after the handler has run.
        manager.postAndWait(MessageBusUtils.createOneArg(BusMessageType.API_RESET, null));

        assertEquals(3, initialized.size());
        assertEquals("group:true", initialized.get(0));
        assertEquals("plugin:true", initialized.get(1));
        assertTrue(initialized.get(2).equals("reset:true"));
    }
}
