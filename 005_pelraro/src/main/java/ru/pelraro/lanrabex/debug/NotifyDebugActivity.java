/*
 * Builds a debug screen that shows instance settings, the SDK's printable version and an editable
 * last user id, and offers menu actions for this instance. The menu can open server pages, share
 * the instance id, properties or stored events, send custom events and properties, and force a
 * token refresh. onCreate wires the views once, and onOptionsItemSelected sends each menu id to
 * one private helper. Network and token work runs on short-lived single-thread executors. Results
 * that touch views come back through the mainThread handler, and the debug API object is built
 * lazily on first use.
 */
package ru.pelraro.lanrabex.debug;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.debug.inapp.InAppWorldActivity;
import ru.pelraro.notify.core.api.ApiComponent;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.gcm.IdProvider;
import ru.pelraro.notify.core.utils.HttpConnectionImpl;

/**
 * Activity для отладочной страницы с информацией об инстансе
 */
public class NotifyDebugActivity extends AppCompatActivity {

    /**
     * Base address that every server link is built from; it ends with a slash because each format
     * string appends its path straight after the first %s.
     */
    private static final String SERVER_URL = "https://push-service.example/";
    private static final String SHARE_TYPE = "text/html";
    /**
     * The first %s takes the server base and the second takes the instance id, giving the instance
     * endpoint followed by a fixed comma-separated list of requested properties; used both for
     * opening in a viewer and for the shared properties dump.
     */
    private static final String PROPERTIES_FORMAT = "%sapi/instance/%s?properties=application,application_version,application_version_last_update_time," +
            "cellular_network_operator,cellular_network_type,debug_mode,device_model,device_type,device_vendor,first_active_time,has_permissions,install_referrer," +
            "language,language_last_update_time,last_active_time,last_user_id,last_user_ip,last_user_ip_city,last_user_ip_country," +
            "last_user_ip_last_update_time,last_user_login_time,locale,locale_last_update_time,notify_sdk_version,os_version,os_version_last_update_time," +
            "platform,push_token,push_token_last_update_time,sim_country_code,sim_operator_name,timezone,timezone_last_update_time," +
            "wifi,install_time,last_user_active_time";
    /**
     * The first %s takes the server base and the second the instance id; opened in a viewer by
     * executeActionCampaignsInfo.
     */
    private static final String CALC_CAMPAIGN_FORMAT = "%sapi/instance/%s/calc_campaign/";
    /**
     * Its first argument is the server base with any explicit port removed, as done in
     * executeFullInstanceInfo and executeActionShareInstanceId.
     */
    private static final String FULL_PROPERTIES_FORMAT = "%sinstance_info.html?instance_id=%s";

    /**
     * A no-argument Handler binds to the Looper of the thread that creates the activity, so posted
     * Runnables run on the UI thread and can touch views safely from SDK callbacks or executor
     * threads.
     */
    private final Handler mainThread = new Handler();

    /**
     * Null until getDebugApi first builds it, then reused for the rest of this activity instance.
     */
    private NotifyDebugApi debugApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notify_debug);

        // Opens the in-app screen as an ordinary activity on top of this one.
        findViewById(R.id.inApp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(NotifyDebugActivity.this, InAppWorldActivity.class);
                startActivity(intent);
            }
        });

        // Runs after setContentView because every setUp step below looks up views from the
        // inflated layout.
        setUpActionBar();
        setUpSettingsListView();
        setUpApiHost();
        setUpLastUserId();
        setUpInput();
    }

    private void setUpInput() {
        // Keeps the soft keyboard closed on entry, even though the layout contains the editable
        // last-user-id field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * The stored id comes back through an asynchronous listener, so both the text update and the
     * focus listener are posted to the UI thread. The focus listener is attached only after the
     * value arrives, so edits made before that are not sent. When the field loses focus, its
     * current text is pushed back through setUserId.
     */
    private void setUpLastUserId() {
        final EditText lastUserId = (EditText) findViewById(R.id.lastUserId);
        NotificationFactory.get(this).getLastUserId(new NotificationApi.LastUserIdListener() {
            @Override
            public void onReceived(@Nullable final String idValue, @Nullable Long timestamp) {

                mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                lastUserId.setText(idValue);
                                lastUserId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View view, boolean b) {
                                        // A false flag means the field has just lost focus, which
                                        // is the moment the edited id is committed.
                                        if (!b) {
                                            NotificationFactory.get(NotifyDebugActivity.this)
                                                    .setUserId((lastUserId.getText() == null ? null : lastUserId.getText().toString()), false);
                                        }
                                    }
                                });
                            }
                        }
                );

            }
        });
    }

    private void setUpApiHost() {
        TextView apiHost = (TextView) findViewById(R.id.apiHost);
        // Shows whatever string the factory reports as its printable version; no network call is
        // involved.
        apiHost.setText(NotificationFactory.getPrintableVersion());
    }

    private void setUpActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Fetched before the null check because the status bar below needs the same color even
        // when there is no action bar.
        int color = fetchAccentColor();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
        // setStatusBarColor exists only from API 21. The window must also draw the system bar
        // backgrounds itself, or the color set here has no visible effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * Each entry is a property key paired with a null value. The list goes to DebugSettingsAdapter
     * in this order, so adding, removing or reordering keys here changes what the screen lists.
     */
    private void setUpSettingsListView() {
        RecyclerView view = (RecyclerView) findViewById(R.id.settingsView);
        List<Pair<String, String>> items = new ArrayList<Pair<String, String>>();
        items.add(new Pair<String, String>("instance_id", null));
        items.add(new Pair<String, String>("application", null));
        items.add(new Pair<String, String>("language", null));
        items.add(new Pair<String, String>("os_version", null));
        items.add(new Pair<String, String>("platform", null));
        items.add(new Pair<String, String>("application_version", null));
        items.add(new Pair<String, String>("system_id", null));
        items.add(new Pair<String, String>("last_user_login_time", null));
        items.add(new Pair<String, String>("last_user_id", null));
        items.add(new Pair<String, String>("push_token", null));
        items.add(new Pair<String, String>("install_referrer", null));
        items.add(new Pair<String, String>("install_time", null));
        items.add(new Pair<String, String>("debug_mode", null));
        items.add(new Pair<String, String>("locale", null));
        items.add(new Pair<String, String>("last_user_active_time", null));
        items.add(new Pair<String, String>("android", null));
        items.add(new Pair<String, String>("notify_sdk_version", null));
        items.add(new Pair<String, String>("timezone", null));
        items.add(new Pair<String, String>("adv_id", null));
        items.add(new Pair<String, String>("device_model", null));
        items.add(new Pair<String, String>("device_vendor", null));
        items.add(new Pair<String, String>("device_core_count", null));
        items.add(new Pair<String, String>("device_ram_size", null));
        items.add(new Pair<String, String>("cellular_network_operator", null));
        items.add(new Pair<String, String>("sim_operator_name", null));
        items.add(new Pair<String, String>("sim_country_code", null));
        items.add(new Pair<String, String>("wifi", null));
        items.add(new Pair<String, String>("device_screen_height", null));
        items.add(new Pair<String, String>("device_screen_width", null));
        items.add(new Pair<String, String>("device_type", null));
        items.add(new Pair<String, String>("latitude", null));
        items.add(new Pair<String, String>("longitude", null));
        items.add(new Pair<String, String>("accuracy", null));
        items.add(new Pair<String, String>("has_permissions", null));
        items.add(new Pair<String, String>("config_time", null));
        items.add(new Pair<String, String>("env", null));
        view.setAdapter(new DebugSettingsAdapter(this, items));
        // A RecyclerView draws nothing until it has a layout manager; this one stacks the rows
        // vertically.
        view.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.debug_menu, menu);

        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // Deletes the stored id and then asks the factory to refresh the token, in that order, on
        // a one-thread pool off the UI thread. Any exception is only printed, with no feedback in
        // the UI.
        if (id == R.id.forceRequest) {

            final ExecutorService forceRequestExecutor = Executors.newFixedThreadPool(1);
            forceRequestExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        IdProvider.deleteId(NotifyDebugActivity.this);
                        NotificationFactory.refreshGcmToken(NotifyDebugActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // shutdown lets the already-submitted task finish and then releases the pool's thread;
            // nothing new can be submitted afterwards.
            forceRequestExecutor.shutdown();

            return true;
        }
        if (id == R.id.instanceInfo) {
            executeActivityInstanceInfo();
            return true;
        }
        if (id == R.id.campaignsInfo) {
            executeActionCampaignsInfo();

            return true;
        }
        if (id == R.id.fullInstanceInfo) {
            executeFullInstanceInfo();

            return true;
        }
        if (id == R.id.shareInstanceId) {
            executeActionShareInstanceId();
            return true;
        }
        if (id == R.id.shareInstanceInfoDump) {
            executeActionShareInstanceInfoDump();
            return true;
        }
        if (id == R.id.shareEventsDump) {
            executeActionShareEventsDump();
            return true;
        }
        if (id == R.id.sendCustomEvent) {
            executeActionSendCustomEvent();

            return true;
        }
        if (id == R.id.setCustomUserProperty) {
            executeSetCustomProperty();

            return true;
        }
        if (id == R.id.generateRandomUsers) {
            generateRandomUsers();

            return true;
        }
        if (id == R.id.generateRandomInstances) {
            generateRandomInstances();

            return true;
        }
        // Ids not matched above, including the Home/Up item, fall back to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The count is parsed only when the button is pressed. Input that is empty or not numeric,
     * such as "abc", throws NumberFormatException, shows a toast and makes no API call. A signed
     * value such as "-3" parses and is passed through unchanged. The dialog stays open, so the
     * button can be pressed again.
     */
    private void generateRandomInstances() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(R.layout.random_instances_dialog, null);
        Button generateButton = (Button) view.findViewById(R.id.generateRandomInstancesButton);
        final EditText count = (EditText) view.findViewById(R.id.randomInstancesCountText);

        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int instancesCount;
                try {
                    instancesCount = Integer.parseInt(count.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(NotifyDebugActivity.this, "Invalid count", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Lazily creates the debug API on first press; later presses reuse the same
                // instance.
                getDebugApi().generateRandomInstancesWithUsersAndEvents(instancesCount);
            }
        });

        dialog.setView(view);
        dialog.show();
    }

    private void generateRandomUsers() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(R.layout.generate_random_users_dialog, null);
        Button generateButton = (Button) view.findViewById(R.id.generateRandomUsersButton);
        view.findViewById(R.id.randomUsersCount);
        view.findViewById(R.id.randomUsersTag);

        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        dialog.setView(view);
        dialog.show();
    }

    /**
     * Formats with Locale.US so the path is built the same way whatever the device locale; the
     * system then opens the URL in whichever app handles ACTION_VIEW for it.
     */
    private void executeActivityInstanceInfo() {
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(String.format(Locale.US, PROPERTIES_FORMAT, SERVER_URL,
                                        NotificationFactory.get(NotifyDebugActivity.this).getInstanceId())));
        // NEW_TASK starts the viewer in its own task, and CLEAR_TOP removes activities above an
        // existing instance of the target if one is already in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Same flow as the properties link, but it opens the instance's campaign-calculation endpoint.
     */
    private void executeActionCampaignsInfo() {
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(String.format(Locale.US, CALC_CAMPAIGN_FORMAT, SERVER_URL,
                                        NotificationFactory.get(NotifyDebugActivity.this).getInstanceId())));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Both fields are read at press time and passed as they are; an empty field sends an empty
     * name or value without any check. The toast only echoes the input and does not confirm that
     * the property was stored.
     */
    private void executeSetCustomProperty() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(R.layout.custom_property_dialog, null);
        Button button = (Button) view.findViewById(R.id.setCustomUserPropertyButton);
        final EditText name = (EditText) view.findViewById(R.id.customPropertyNameText);
        final EditText value = (EditText) view.findViewById(R.id.customPropertyValueText);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String customPropertyNameText = name.getText().toString();
                String customPropertyValueText = value.getText().toString();

                getDebugApi().setProperty(customPropertyNameText, customPropertyValueText);
                Toast.makeText(NotifyDebugActivity.this,
                               String.format(Locale.US, "Property set: (%s, %s)", customPropertyNameText, customPropertyValueText),
                               Toast.LENGTH_SHORT).show();
            }
        });

        dialog.setView(view);
        dialog.show();
    }

    /**
     * The checkbox state is read at press time and passed to collectEvent together with the name
     * and value, so one dialog can collect several events with different settings.
     */
    private void executeActionSendCustomEvent() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(R.layout.custom_event_dialog, null);
        Button button = (Button) view.findViewById(R.id.sendCustomEventButton);
        final CheckBox sendImmediately = (CheckBox) view.findViewById(R.id.sendimmediatelyCheck);
        final EditText name = (EditText) view.findViewById(R.id.customEventNameText);
        final EditText value = (EditText) view.findViewById(R.id.customEventValueText);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isSendImmediately = sendImmediately.isChecked();
                String customEventNameText = name.getText().toString();
                String customEventValueText = value.getText().toString();
                NotificationFactory.get(NotifyDebugActivity.this)
                        .collectEvent(customEventNameText, customEventValueText, isSendImmediately);
                Toast.makeText(NotifyDebugActivity.this,
                               String.format(Locale.US, "Event collected: (%s, %s)", customEventNameText, customEventValueText),
                               Toast.LENGTH_SHORT).show();
            }
        });

        dialog.setView(view);
        dialog.show();
    }

    /**
     * Events arrive asynchronously; a null list ends the action silently and nothing is shared.
     * Each event becomes one tab-separated row under a header with seven columns.
     */
    private void executeActionShareEventsDump() {
        NotificationFactory.get(this).queryStoredEvents(new NotificationApi.StoredEventListener() {
            @Override
            public void onReceived(@Nullable List<Bundle> events) {
                if (events == null) {
                    return;
                }
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("key").append("\t").append("value").append("\t").append("count").append("\t").append("max")
                        .append("\t").append("min").append("\t").append("sum").append("\t").append("timestamp").append("\n");
                // The max, min and sum columns are optional. When a key is missing, an empty cell
                // is written so later columns stay aligned. For example, key "open", value "a",
                // count "2", timestamp "5" and no max/min/sum gives "open\ta\t2\t\t\t\t5".
                for (Bundle bundle : events) {
                    stringBuilder.append(bundle.getString("key")).append("\t")
                            .append(bundle.getString("value")).append("\t")
                            .append(bundle.getString("count")).append("\t")
                            .append(bundle.containsKey("max") ? bundle.getString("max") : "")
                            .append("\t")
                            .append(bundle.containsKey("min") ? bundle.getString("min") : "")
                            .append("\t")
                            .append(bundle.containsKey("sum") ? bundle.getString("sum") : "")
                            .append("\t").append(bundle.getString("timestamp")).append("\n");
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType(SHARE_TYPE);
                intent.putExtra(Intent.EXTRA_SUBJECT,
                                String.format(Locale.US, "Lanrabex instance id: %s (events)",
                                              NotificationFactory.get(NotifyDebugActivity.this).getInstanceId()));
                // The body has the instance id, the current time in the device's default date-time
                // format, and then the tab-separated table.
                intent.putExtra(Intent.EXTRA_TEXT,
                                String.format(Locale.US, "Lanrabex instance id: \n%s\nInstance local events (%s): \n%s",
                                              NotificationFactory.get(NotifyDebugActivity.this).getInstanceId(),
                                              DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis())),
                                              stringBuilder.toString()));
                intent.setType("text/plain");
                startActivity(intent);
            }
        });
    }

    /**
     * The instance id is read on the calling thread before the task is submitted, and the HTTP
     * request runs on a single background thread because blocking network I/O must stay off the UI
     * thread.
     */
    private void executeActionShareInstanceInfoDump() {
        final String instanceId = NotificationFactory.get(NotifyDebugActivity.this).getInstanceId();
        final ExecutorService dumpExecutor = Executors.newSingleThreadExecutor();
        dumpExecutor.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    // Fetches the same properties URL that executeActivityInstanceInfo opens, but
                    // reads the response body as a string so it can be embedded in the share text.
                    String properties = HttpConnectionImpl
                            .getBuilder(String.format(Locale.US, PROPERTIES_FORMAT, SERVER_URL, instanceId), null, null).build()
                            .getResponseAsString();

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType(SHARE_TYPE);
                    intent.putExtra(Intent.EXTRA_SUBJECT,
                                    String.format(Locale.US, "Lanrabex instance id: %s (properties)", instanceId));
                    intent.putExtra(Intent.EXTRA_TEXT,
                                    String.format(Locale.US, "Lanrabex instance id: \n%s\nInstance properties (%s): \n%s",
                                                  instanceId,
                                                  DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis())),
                                                  properties));
                    intent.setType("text/plain");
                    startActivity(intent);
                } catch (Throwable e) {
                    e.printStackTrace();
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NotifyDebugActivity.this, "Failed to load instance properties",
                                           Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        // shutdown is called right after submit; the pending dump still runs to completion, and
        // the thread is then released.
        dumpExecutor.shutdown();
    }



    private void executeFullInstanceInfo() {
        int port = Uri.parse(SERVER_URL).getPort();
        String serverUrl = (port != -1) ? SERVER_URL.replace(":" + Integer.toString(port), "") : SERVER_URL;
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(String.format(Locale.US, FULL_PROPERTIES_FORMAT, serverUrl,
                        NotificationFactory.get(NotifyDebugActivity.this).getInstanceId())));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * The share text lists three links. The full-info link uses the port-stripped base, while the
     * campaigns and properties links keep SERVER_URL with any port. The seven format arguments
     * must stay in the same order as the seven %s slots.
     */
    private void executeActionShareInstanceId() {
        final String instanceId = NotificationFactory.get(this).getInstanceId();
        int port = Uri.parse(SERVER_URL).getPort();
        String serverUrl = (port != -1) ? SERVER_URL.replace(":" + Integer.toString(port), "") : SERVER_URL;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType(SHARE_TYPE);
        intent.putExtra(Intent.EXTRA_SUBJECT,
                        String.format(Locale.US, "Lanrabex instance id: %s (info)", instanceId));
        intent.putExtra(Intent.EXTRA_TEXT,
                        String.format(Locale.US, "Lanrabex instance id: \n%s\n" +
                                              "Full instance info url: \n%sinstance_info.html?instance_id=%s\n" +
                                              "Campaigns url: \n%sapi/instance/%s/calc_campaign/\n" +
                                              "Instance properties url: \n%sapi/instance/%s?properties=application,application_version,application_version_last_update_time,cellular_network_operator,cellular_network_type,debug_mode,device_model,device_type," +
                                              "device_vendor,first_active_time,has_permissions,install_referrer,language,language_last_update_time,last_active_time,last_user_id,last_user_ip,last_user_ip_city,last_user_ip_country,last_user_ip_last_update_time," +
                                              "last_user_login_time,locale,locale_last_update_time,notify_sdk_version,os_version,os_version_last_update_time,platform,push_token,push_token_last_update_time,sim_country_code,sim_operator_name,timezone," +
                                              "timezone_last_update_time,wifi,install_time,last_user_active_time",
                                      instanceId, serverUrl, instanceId, SERVER_URL, instanceId, SERVER_URL, instanceId));
        intent.setType("text/plain");
        startActivity(intent);
    }

    /**
     * Builds the Dagger component from the shared API component and application module only on
     * first call, and caches the resulting API. The check is not synchronized; here it is reached
     * only from button click handlers, which run on the UI thread.
     */
    private NotifyDebugApi getDebugApi() {
        if (debugApi == null) {
            ApiComponent apiComponent = InternalFactory.getCommonApi(NotifyDebugActivity.this);

            ApplicationModule applicationModule = InternalFactory.getAppModule();

            debugApi = DaggerNotifyDebugComponent.builder().apiComponent(apiComponent).applicationModule(applicationModule).build().getApi();
        }

        return debugApi;
    }

    /**
     * A configurable string resource can name a color resource. Because getIdentifier is called
     * with a null type, the name must carry its own type, as in "color/name". A result of 0 means
     * no such resource, and the code then falls back to the theme's colorAccent attribute.
     */
    private int fetchAccentColor() {
        final String colorName = getString(R.string.lanrabex_resource_color_id);
        if (!TextUtils.isEmpty(colorName)) {
            final int colorId = getResources().getIdentifier(colorName, null, getPackageName());
            if (colorId > 0) {
                return ContextCompat.getColor(this, colorId);
            }
        }
        TypedValue typedValue = new TypedValue();

        TypedArray a = obtainStyledAttributes(typedValue.data, new int[] {R.attr.colorAccent});
        // Falls back to 0, fully transparent, when the attribute cannot be resolved.
        int color = a.getColor(0, 0);

        // The TypedArray must be recycled after use so the framework can reuse it.
        a.recycle();

        return color;
    }

}
