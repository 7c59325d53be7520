/*
 * Tests RequestBase and ActionExecutorImpl against a local HttpServer on a free port. The server
 * gunzips each request body, records its method, URI, content type and body in `seen`, and answers
 * {"result":"ok"} with the HTTP status held in `status`. TestRequest fixes every request setting:
 * a PUT with a signed query, a gzipped JSON body, and a path and id taken from
 * ConstantRequestData. The first test checks the wire format and the error path. The second queues
 * a request while offline, persists it through AsyncSettings, and restores it in a second executor
 * through Factory. It is sent once the network listener fires, and the result comes back as
 * SERVER_ACTION_RESULT.
 */
package ru.pelraro.notify.core.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import dagger.Lazy;
import ru.pelraro.notify.core.api.ApiManagerImpl;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.storage.AsyncSettings;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.LockManagerImpl;
import ru.pelraro.notify.core.utils.HttpConnection;
import ru.pelraro.notify.core.utils.ServerException;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;
import ru.pelraro.notify.core.utils.components.MessageHandler;
import ru.pelraro.notify.core.utils.json.JsonParser;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ApplicationModule module = new ApplicationModule();
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads the status that the test thread changes
     * to 500.
     */
    private volatile int status = 200;
    private String host;

    /**
     * isOk holds only when the parsed result field equals "ok", which is what the server always
     * answers.
     */
    public static final class TestResponse extends ResponseBase<TestRequest> {
        String result;

        @Override
        public boolean isOk() {
            return "ok".equals(result);
        }
    }

    /**
     * Inner, not static, so requests can use the test's context, module and the server's host.
     */
    public final class TestRequest extends RequestBase<TestResponse> {
        final ConstantRequestData data;

        TestRequest(NetworkManager network, ConstantRequestData data) {
            super(RequestTest.this.context, network, module.provideStartConfig());
            this.data = data;
        }

        @Override
        protected TestResponse parseJsonAnswer(String body) {
            return JsonParser.fromJson(body, TestResponse.class);
        }

        @Override
        protected String getMethodName() {
            // The first ConstantRequestData argument is the path: "api/instance/7" is requested as
            // /api/instance/7.
            return data.getData();
        }

        @Override
        protected String getApiHost() {
            return host;
        }

        @Override
        protected ApiRequestParams getMethodParams() {
            ApiRequestParams params = new ApiRequestParams();
            // The space in "a b" must reach the URI form-encoded as a+b.
            params.put("user", "a b");
            return params;
        }

        @Override
        protected boolean isSignatureRequired() {
            return true;
        }

        @Override
        protected String getSignature(ApiRequestParams params) {
            // With the single user pair, the first test expects signature=sig7, so the signature
            // is tied to the parameters' char length.
            return "sig" + params.getCharLength();
        }

        @Override
        protected byte[] getPostData() {
            // This JSON is sent gzipped, so the server's gunzip must give back exactly {"k":1}.
            return "{\"k\":1}".getBytes(StandardCharsets.UTF_8);
        }

        @Override
        protected boolean postJsonData() {
            return true;
        }

        @Override
        protected boolean postGzipData() {
            return true;
        }

        @Override
        protected HttpConnection.Method getHttpMethod() {
            return HttpConnection.Method.PUT;
        }

        @Override
        protected RequestPersistentId getRequestData() {
            return data;
        }

        @Override
        public RequestSerializedData getSerializedData() {
            return new RequestSerializedData(JsonParser.toJson(data));
        }
    }

    /**
     * Stub network: the second test flips `available` and fires the captured listener itself to
     * simulate connectivity returning.
     */
    private static final class Network implements NetworkManager {
        /**
         * Volatile because the executor may check hasNetwork from another thread after the test
         * sets it.
         */
        volatile boolean available;
        NetworkListener listener;

        @Override
        public boolean hasNetwork() {
            return available;
        }

        @Override
        public String getNetworkName() {
            return null;
        }

        @Override
        public void addNetworkListener(NetworkListener listener) {
            this.listener = listener;
        }

        @Override
        public void initialize() {
        }
    }

    /**
     * Lets the executor rebuild a stored request: createDescriptor keeps the request's serialized
     * ConstantRequestData, and createRequest parses it back into a TestRequest on this factory's
     * network.
     */
    private final class Factory implements ActionFactory {
        final Network network;

        Factory(Network network) {
            this.network = network;
        }

        @Override
        public RequestBase<?> createRequest(ActionDescriptor descriptor) {
            return new TestRequest(network, JsonParser.fromJson(descriptor.getData().json, ConstantRequestData.class));
        }

        @Override
        public ActionDescriptor createDescriptor(RequestBase<?> request) {
            return new ActionDescriptor(ActionDescriptor.Type.CALLBACK, request.getSerializedData());
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 asks the system for any free port; host is built afterwards from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            // Every request body is read through GZIPInputStream, so requests reaching this server
            // are expected to be gzipped.
            try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                body = out.toByteArray();
            }
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(body, StandardCharsets.UTF_8));
            byte[] answer = "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            // Sends whatever `status` holds with the same ok body, so a 500 still carries a
            // parseable answer and only the status code changes.
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        // The trailing slash lets a method name such as "api/events" be joined as a path.
        host = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void sendsSignedGzippedJsonAndParsesTheAnswer() throws Exception {
        TestRequest request = new TestRequest(new Network(), new ConstantRequestData("api/instance/7", null));
        // A synchronous execute; the returned response must point back to the request that
        // produced it.
        TestResponse response = request.execute();

        assertTrue(response.isOk());
        assertSame(request, response.getOwner());
        // One string checks all request settings: PUT method, path, encoded query with signature,
        // JSON content type and the unzipped body.
        assertEquals("PUT /api/instance/7?user=a+b&signature=sig7 application/json; charset=utf-8 {\"k\":1}",
                seen.get(0));

        // With status 500 the same request must throw ServerException carrying that code instead
        // of returning a response.
        status = 500;
        try {
            request.execute();
            fail();
        } catch (ServerException e) {
            assertEquals(500, e.getStatusCode());
        }
    }

    @Test
    public void keepsPendingRequestAcrossRestartAndPostsItsResult() throws Exception {
        final ApiManagerImpl manager = new ApiManagerImpl(module.provideStartConfig(), module.provideNotifyPolicyConfig(),
                module.provideThreadUncaughtExceptionHandler());
        final KeyValueStorage storage = new AsyncSettings(manager, context, "TEST_ACTIONS", 0);
        Lazy<KeyValueStorage> lazyStorage = () -> storage;
        Network offline = new Network();
        ActionExecutorImpl first = new ActionExecutorImpl(manager, offline, lazyStorage, manager.getBus(),
                new LockManagerImpl(context), () -> new Factory(offline));
        first.initialize();
        // Offline, execute returns the request's id, the second ConstantRequestData argument,
        // rather than sending it.
        assertEquals("events", first.execute(new TestRequest(offline, new ConstantRequestData("api/events", "events"))));
        // Forces the queued request into storage before a second AsyncSettings opens the same
        // "TEST_ACTIONS" name.
        storage.commitSync();

        final CountDownLatch result = new CountDownLatch(1);
        final ResponseBase<?>[] response = new ResponseBase<?>[1];
        // Registered before the second executor starts so its result message cannot be missed.
        manager.getBus().register(Collections.singletonList(BusMessageType.SERVER_ACTION_RESULT), new MessageHandler() {
            @Override
            public boolean handleMessage(Message msg) {
                response[0] = MessageBusUtils.getArg(msg, ResponseBase.class);
                result.countDown();
                return true;
            }
        });
        Network network = new Network();
        KeyValueStorage reopened = new AsyncSettings(manager, context, "TEST_ACTIONS", 0);
        ActionExecutorImpl second = new ActionExecutorImpl(manager, network, () -> reopened, manager.getBus(),
                new LockManagerImpl(context), () -> new Factory(network));
        second.initialize();
        // Gives the restored executor time to act; `seen` staying empty shows nothing is sent
        // while hasNetwork is false.
        Thread.sleep(200);
        assertTrue(seen.isEmpty());

        network.available = true;
        // Fires the listener the second executor registered; the stored request must then be sent
        // and its result arrive within 5 seconds.
        network.listener.onNetworkAvailable();
        assertTrue(result.await(5, TimeUnit.SECONDS));
        assertTrue(response[0].isOk());
        // The response's owner id "events" shows that the request rebuilt from storage, not a new
        // one, was executed.
        assertEquals("events", response[0].getOwner().getId());
        assertTrue(seen.get(0).startsWith("PUT /api/events?"));
    }
}
