/*
 * Debug screen for the notification SDK. It colours the action bar and status bar, lists setting
 * keys in a RecyclerView, shows the SDK's printable version and lets the stored user id be edited.
 * The options menu drives everything else: opening backend pages for this instance, sharing
 * instance links, a fetched property dump or locally stored events as plain text, refreshing the
 * push token, and dialogs for custom events, user properties and generated instances. The token
 * refresh and the property fetch run on short-lived single-thread executors, while the user id
 * field update and error toasts from callbacks and background threads are posted through the
 * shared main-thread handler. The debug API component is built on first use and then kept for
 * later dialogs.
 */
package ru.pelraro.lanrabex.debug;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import dagger.internal.Preconditions;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.notify.core.api.ApiComponent;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.gcm.IdProvider;
import ru.pelraro.notify.core.utils.HttpConnectionImpl;

/**
 * Menu actions that need the instance id fetch it from NotificationFactory when chosen rather than
 * storing it.
 */
public class NotifyDebugActivity extends AppCompatActivity {

    /**
     * Set lazily by the property and instance dialogs on their first button click, then reused by
     * both, so it is built at most once per activity instance.
     */
    DebugApi component;
    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and its posted runnables may touch views.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_debug);

        ActionBar actionBar = getSupportActionBar();
        // Resolved before the null check because the same colour is also applied to the status bar
        // below, even when there is no action bar.
        int colorPrimary = getColor(this);
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(colorPrimary));
        }

        // setStatusBarColor exists only from API 21, and the draws-system-bar-backgrounds flag
        // must be set for the status bar colour to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(colorPrimary);
        }

        RecyclerView settingsView = settingsView();
        // Each entry pairs a setting key with a null second value, and the adapter receives the
        // keys in this order.
        List<Pair<String, String>> settings = new ArrayList<>();
        settings.add(new Pair<String, String>("instance_id", null));
        settings.add(new Pair<String, String>("application", null));
        settings.add(new Pair<String, String>("language", null));
        settings.add(new Pair<String, String>("os_version", null));
        settings.add(new Pair<String, String>("platform", null));
        settings.add(new Pair<String, String>("application_version", null));
        settings.add(new Pair<String, String>("system_id", null));
        settings.add(new Pair<String, String>("last_user_login_time", null));
        settings.add(new Pair<String, String>("last_user_id", null));
        settings.add(new Pair<String, String>("push_token", null));
        settings.add(new Pair<String, String>("install_referrer", null));
        settings.add(new Pair<String, String>("install_time", null));
        settings.add(new Pair<String, String>("debug_mode", null));
        settings.add(new Pair<String, String>("locale", null));
        settings.add(new Pair<String, String>("last_user_active_time", null));
        settings.add(new Pair<String, String>("android", null));
        settings.add(new Pair<String, String>("notify_sdk_version", null));
        settings.add(new Pair<String, String>("timezone", null));
        settings.add(new Pair<String, String>("adv_id", null));
        settings.add(new Pair<String, String>("device_model", null));
        settings.add(new Pair<String, String>("device_vendor", null));
        settings.add(new Pair<String, String>("device_core_count", null));
        settings.add(new Pair<String, String>("device_ram_size", null));
        settings.add(new Pair<String, String>("cellular_network_operator", null));
        settings.add(new Pair<String, String>("sim_operator_name", null));
        settings.add(new Pair<String, String>("sim_country_code", null));
        settings.add(new Pair<String, String>("wifi", null));
        settings.add(new Pair<String, String>("device_screen_height", null));
        settings.add(new Pair<String, String>("device_screen_width", null));
        settings.add(new Pair<String, String>("device_type", null));
        settings.add(new Pair<String, String>("latitude", null));
        settings.add(new Pair<String, String>("longitude", null));
        settings.add(new Pair<String, String>("accuracy", null));
        settings.add(new Pair<String, String>("has_permissions", null));
        settings.add(new Pair<String, String>("config_time", null));
        settingsView.setAdapter(new DebugSettingsAdapter(this, settings));

        // RecyclerView lays nothing out until both an adapter and a layout manager are set, so
        // attaching the adapter first is harmless.
        settingsView.setLayoutManager(new LinearLayoutManager(this));

        TextView apiHostView = apiHostView();
        // The text shown is whatever getPrintableVersion returns.
        apiHostView.setText(NotificationFactory.getPrintableVersion());

        final EditText text = lastUserIdView();
        // The stored user id arrives through a listener, and the field stays empty until that
        // listener fires.
        NotificationFactory.get(this).getLastUserId(new NotificationApi.LastUserIdListener() {
            @Override
            public void onReceived(@Nullable final String lastUserId, @Nullable final Long expireTime) {
                // Posting through the handler runs the view updates on the main thread whichever
                // thread the listener is called on.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        text.setText(lastUserId);
                        // The focus listener is installed only after the stored id has been
                        // written into the field, so leaving the field before the callback has run
                        // saves nothing.
                        text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (!hasFocus) {
                                    // Losing focus saves the field's text as the user id with
                                    // false as the second argument, even if the text is unchanged;
                                    // a null Editable becomes a null id.
                                    NotificationFactory.get(NotifyDebugActivity.this).setUserId(text.getText() == null ? null : text.getText().toString(), false);
                                }
                            }
                        });
                    }
                });
            }
        });

        // Keeps the keyboard hidden at start even though the EditText can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.debug_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch handles one menu id and returns true; ids that match no branch fall through
        // to the superclass.
        int id = item.getItemId();
        if (id == R.id.forceRequest) {
            // A one-thread pool moves the blocking id deletion and token refresh off the main
            // thread; calling shutdown right after submit still lets the queued task run, and the
            // thread ends afterwards.
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The id is deleted before the token is refreshed. If deleteId throws
                        // IOException, the refresh is skipped and the exception is only printed.
                        IdProvider.deleteId(NotifyDebugActivity.this);
                        NotificationFactory.refreshGcmToken(NotifyDebugActivity.this);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            executorService.shutdown();
            return true;
        } else if (id == R.id.instanceInfo) {
            String instanceId = NotificationFactory.get(this).getInstanceId();
            // The base URL must end with a slash because the path is appended directly: an
            // instance id abc gives <base>api/instance/abc?properties= followed by the fixed
            // property list.
            Uri uri = Uri.parse(String.format(Locale.US, "%sapi/instance/%s?properties=application,application_version,application_version_last_update_time,cellular_network_operator,cellular_network_type,debug_mode,device_model,device_type,device_vendor,first_active_time,has_permissions,install_referrer,language,language_last_update_time,last_active_time,last_user_id,last_user_ip,last_user_ip_city,last_user_ip_country,last_user_ip_last_update_time,last_user_login_time,locale,locale_last_update_time,notify_sdk_version,os_version,os_version_last_update_time,platform,push_token,push_token_last_update_time,sim_country_code,sim_operator_name,timezone,timezone_last_update_time,wifi,install_time,last_user_active_time", "https://push-backend.example/", instanceId));
            // The URI goes to whatever app handles ACTION_VIEW; if none is installed,
            // startActivity throws ActivityNotFoundException.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        } else if (id == R.id.campaignsInfo) {
            String instanceId = NotificationFactory.get(this).getInstanceId();
            // Same base and instance id, pointing at the campaign calculation path, for example
            // <base>api/instance/abc/calc_campaign/.
            Uri uri = Uri.parse(String.format(Locale.US, "%sapi/instance/%s/calc_campaign/", "https://push-backend.example/", instanceId));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        } else if (id == R.id.fullInstanceInfo) {
            // The web page is served without the API port
            String proxyUrl = "https://push-backend.example/";
            // Uri.getPort returns -1 when the URL names no port; otherwise the literal :port text
            // is cut from the string, so host:8080/ becomes host/.
            int port = Uri.parse("https://push-backend.example/").getPort();
            if (port != -1) {
                proxyUrl = proxyUrl.replace(":" + Integer.toString(port), "");
            }
            // Builds <proxy>instance_info.html?instance_id=<id>, with the id inserted exactly as
            // returned.
            Uri uri = Uri.parse(String.format(Locale.US, "%sinstance_info.html?instance_id=%s", proxyUrl, NotificationFactory.get(this).getInstanceId()));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        } else if (id == R.id.shareInstanceId) {
            String instanceId = NotificationFactory.get(this).getInstanceId();
            String proxyUrl = "https://push-backend.example/";
            // Same port stripping as the full-info item, because the share text includes that
            // page's link.
            int port = Uri.parse("https://push-backend.example/").getPort();
            if (port != -1) {
                proxyUrl = proxyUrl.replace(":" + Integer.toString(port), "");
            }
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/html");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.US, "Lanrabex instance id: %s (info)", instanceId));
            // Seven %s slots are filled in order: the id, then proxy URL and id for the info page,
            // base URL and id for campaigns, and base URL and id for properties. Only the
            // info-page link uses the stripped proxy URL.
            shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.US, "Lanrabex instance id: \n%s\nFull instance info url: \n%sinstance_info.html?instance_id=%s\nCampaigns url: \n%sapi/instance/%s/calc_campaign/\nInstance properties url: \n%sapi/instance/%s?properties=application,application_version,application_version_last_update_time,cellular_network_operator,cellular_network_type,debug_mode,device_model,device_type,device_vendor,first_active_time,has_permissions,install_referrer,language,language_last_update_time,last_active_time,last_user_id,last_user_ip,last_user_ip_city,last_user_ip_country,last_user_ip_last_update_time,last_user_login_time,locale,locale_last_update_time,notify_sdk_version,os_version,os_version_last_update_time,platform,push_token,push_token_last_update_time,sim_country_code,sim_operator_name,timezone,timezone_last_update_time,wifi,install_time,last_user_active_time", instanceId, proxyUrl, instanceId, "https://push-backend.example/", instanceId, "https://push-backend.example/", instanceId));
            // An Intent keeps only the last type set, so this replaces text/html and the share
            // goes out as plain text.
            shareIntent.setType("text/plain");
            startActivity(shareIntent);
            return true;
        } else if (id == R.id.shareInstanceInfoDump) {
            // Read on the main thread before the task starts, and final so the background task can
            // capture it.
            final String instanceId = NotificationFactory.get(this).getInstanceId();
            // The HTTP fetch blocks, so it runs on a single-thread executor that is shut down
            // after submit and stops once the task finishes.
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Requests the same properties URL that the instance-info item opens and
                        // takes the whole response body as one string.
                        String info = HttpConnectionImpl.getBuilder(String.format(Locale.US, "%sapi/instance/%s?properties=application,application_version,application_version_last_update_time,cellular_network_operator,cellular_network_type,debug_mode,device_model,device_type,device_vendor,first_active_time,has_permissions,install_referrer,language,language_last_update_time,last_active_time,last_user_id,last_user_ip,last_user_ip_city,last_user_ip_country,last_user_ip_last_update_time,last_user_login_time,locale,locale_last_update_time,notify_sdk_version,os_version,os_version_last_update_time,platform,push_token,push_token_last_update_time,sim_country_code,sim_operator_name,timezone,timezone_last_update_time,wifi,install_time,last_user_active_time", "https://push-backend.example/", instanceId), null, null).build().getResponseAsString();
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("text/html");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.US, "Lanrabex instance id: %s (properties)", instanceId));
                        // The body holds the instance id, then the current time in the device's
                        // default date-time format, then the raw response text.
                        shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.US, "Lanrabex instance id: \n%s\nInstance properties (%s): \n%s", instanceId, DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis())), info));
                        shareIntent.setType("text/plain");
                        startActivity(shareIntent);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        // Toasts must be shown from a looper thread, so the message is posted to
                        // the main thread through the handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(NotifyDebugActivity.this, "Could not load instance properties", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
            executorService.shutdown();
            return true;
        } else if (id == R.id.shareEventsDump) {
            NotificationFactory.get(this).queryStoredEvents(new NotificationApi.StoredEventListener() {
                @Override
                public void onReceived(@Nullable List<Bundle> events) {
                    // A null list ends the action without any message to the user.
                    if (events == null) {
                        return;
                    }

                    StringBuilder builder = new StringBuilder();
                    // Tab-separated header; each event below becomes one row with the columns in
                    // the same order.
                    builder.append("key\tvalue\tcount\tmax\tmin\tsum\ttimestamp\n");
                    for (Bundle event : events) {
                        // Values are read with getString, so a missing key or a non-String value
                        // appends the text null. max, min and sum are checked first and left as
                        // empty cells when absent. An event with key open, value 1, count 2, no
                        // max, min or sum and timestamp 100 becomes open, 1, 2, three empty cells
                        // and 100, joined by tabs.
                        builder.append(event.getString("key"))
                                .append("\t").append(event.getString("value"))
                                .append("\t").append(event.getString("count"))
                                .append("\t").append(event.containsKey("max") ? event.getString("max") : "")
                                .append("\t").append(event.containsKey("min") ? event.getString("min") : "")
                                .append("\t").append(event.containsKey("sum") ? event.getString("sum") : "")
                                .append("\t").append(event.getString("timestamp"))
                                .append("\n");
                    }

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/html");
                    // The subject and the body each read the instance id when the listener runs.
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.US, "Lanrabex instance id: %s (events)", NotificationFactory.get(NotifyDebugActivity.this).getInstanceId()));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.US, "Lanrabex instance id: \n%s\nInstance local events (%s): \n%s", NotificationFactory.get(NotifyDebugActivity.this).getInstanceId(), DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis())), builder.toString()));
                    // Replaces the text/html type set above, so the events go out as plain text.
                    shareIntent.setType("text/plain");
                    startActivity(shareIntent);
                }
            });
            return true;
        } else if (id == R.id.sendCustomEvent) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(NotifyDebugActivity.this);
            LayoutInflater inflater = LayoutInflater.from(NotifyDebugActivity.this);
            // Inflated with a null parent because the dialog supplies its own container, so layout
            // params on the root element are not applied.
            View eventDialogView = inflater.inflate(R.layout.custom_event_dialog, null);

            final Button sendButton = (Button) eventDialogView.findViewById(R.id.sendCustomEventButton);
            final CheckBox sendImmediatelyView = (CheckBox) eventDialogView.findViewById(R.id.sendimmediatelyCheck);
            final EditText keyView = (EditText) eventDialogView.findViewById(R.id.customEventNameText);
            final EditText valueView = (EditText) eventDialogView.findViewById(R.id.customEventValueText);

            // The dialog stays open after a click, so several events can be sent in a row, one per
            // click.
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkbox is read at click time, not when the dialog opened.
                    boolean sendImmediately = sendImmediatelyView.isChecked();
                    String key = keyView.getText().toString();
                    // Empty fields are passed on as empty strings, not null.
                    String value = valueView.getText().toString();
                    NotificationFactory.get(NotifyDebugActivity.this).collectEvent(key, value, sendImmediately);
                    Toast.makeText(NotifyDebugActivity.this, String.format(Locale.US, "Event collected: (%s, %s)", key, value), Toast.LENGTH_SHORT).show();
                }
            });

            dialogBuilder.setView(eventDialogView);
            // show builds and displays the dialog in one call; no reference is kept, so only the
            // user can dismiss it.
            dialogBuilder.show();
            return true;
        } else if (id == R.id.setCustomUserProperty) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(NotifyDebugActivity.this);
            LayoutInflater inflater = LayoutInflater.from(NotifyDebugActivity.this);
            View propertyDialogView = inflater.inflate(R.layout.custom_property_dialog, null);

            final Button sendButton = (Button) propertyDialogView.findViewById(R.id.setCustomUserPropertyButton);
            final EditText keyView = (EditText) propertyDialogView.findViewById(R.id.customPropertyNameText);
            final EditText valueView = (EditText) propertyDialogView.findViewById(R.id.customPropertyValueText);

            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String key = keyView.getText().toString();
                    String value = valueView.getText().toString();

                    // The first click builds the debug component from the SDK's common API and
                    // application module, then caches it in the field shared with the instance
                    // dialog.
                    if (component == null) {
                        ApiComponent apiComponent = InternalFactory.getCommonApi(NotifyDebugActivity.this);
                        ApplicationModule appModule = InternalFactory.getAppModule();

                        DaggerDebugComponent.Builder builder = new DaggerDebugComponent.Builder((byte) 0);

                        // checkNotNull throws NullPointerException on a null argument, so a
                        // missing common API or module fails here before the builder is used.
                        Preconditions.checkNotNull(apiComponent);
                        builder.component = apiComponent;

                        Preconditions.checkNotNull(appModule);
                        builder.module = appModule;

                        if (builder.module == null) {
                            builder.module = new ApplicationModule();
                        }

                        if (builder.component == null) {
                            throw new IllegalStateException(ApiComponent.class.getCanonicalName() + " must be set");
                        }

                        // Only the DebugApi taken from the freshly built component is kept, not
                        // the component itself.
                        component = new DaggerDebugComponent(builder, (byte) 0).debugApi();
                    }

                    // Key and value are passed exactly as typed, empty strings included.
                    component.setProperty(key, value);

                    Toast.makeText(NotifyDebugActivity.this, String.format(Locale.US, "Property set: (%s, %s)", key, value), Toast.LENGTH_SHORT).show();
                }
            });

            dialogBuilder.setView(propertyDialogView);
            dialogBuilder.show();
            return true;
        } else if (id == R.id.generateRandomUsers) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(NotifyDebugActivity.this);
            LayoutInflater inflater = LayoutInflater.from(NotifyDebugActivity.this);
            View usersDialogView = inflater.inflate(R.layout.generate_random_users_dialog, null);

            final Button generateButton = (Button) usersDialogView.findViewById(R.id.generateRandomUsersButton);
            usersDialogView.findViewById(R.id.randomUsersCount);
            usersDialogView.findViewById(R.id.randomUsersTag);

            generateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Generating random users does nothing
                }
            });

            dialogBuilder.setView(usersDialogView);
            dialogBuilder.show();
            return true;
        } else if (id == R.id.generateRandomInstances) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(NotifyDebugActivity.this);
            LayoutInflater inflater = LayoutInflater.from(NotifyDebugActivity.this);
            View instancesDialogView = inflater.inflate(R.layout.random_instances_dialog, null);

            final Button generateButton = (Button) instancesDialogView.findViewById(R.id.generateRandomInstancesButton);
            // The view is read only when the button is clicked, so the count typed last is the one
            // used.
            final EditText instancesCountView = (EditText) instancesDialogView.findViewById(R.id.randomInstancesCountText);

            generateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same lazy construction as the property dialog; whichever dialog runs first
                    // fills the shared field.
                    if (component == null) {
                        ApiComponent apiComponent = InternalFactory.getCommonApi(NotifyDebugActivity.this);
                        ApplicationModule appModule = InternalFactory.getAppModule();

                        DaggerDebugComponent.Builder builder = new DaggerDebugComponent.Builder((byte) 0);

                        Preconditions.checkNotNull(apiComponent);
                        builder.component = apiComponent;

                        Preconditions.checkNotNull(appModule);
                        builder.module = appModule;

                        if (builder.module == null) {
                            builder.module = new ApplicationModule();
                        }

                        if (builder.component == null) {
                            throw new IllegalStateException(ApiComponent.class.getCanonicalName() + " must be set");
                        }

                        component = new DaggerDebugComponent(builder, (byte) 0).debugApi();
                    }

                    // The count must be a whole number within int range. Empty, non-numeric or
                    // overflowing text makes parseInt throw NumberFormatException, which is shown
                    // as a toast.
                    int count;
                    try {
                        count = Integer.parseInt(instancesCountView.getText().toString());
                    } catch (NumberFormatException e) {
                        Toast.makeText(NotifyDebugActivity.this, "Count must be a whole number", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Zero and negative numbers pass the parse and reach createInstances
                    // unchanged, so -3 is passed as -3.
                    component.createInstances(count);
                }
            });

            dialogBuilder.setView(instancesDialogView);
            dialogBuilder.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * These lookups run on each call instead of being cached, and each cast assumes the layout's
     * view has the matching type.
     */
    private RecyclerView settingsView() {
        return (RecyclerView) findViewById(R.id.settingsView);
    }

    private TextView apiHostView() {
        return (TextView) findViewById(R.id.apiHost);
    }

    private EditText lastUserIdView() {
        return (EditText) findViewById(R.id.lastUserId);
    }

    /**
     * Picks the bar colour: a colour named by a string resource wins, otherwise the theme's
     * colorAccent is used.
     */
    private static int getColor(@NonNull Context context) {
        int colorId;
        // The string holds a resource name, and an empty value skips straight to the theme
        // fallback.
        String resourceName = context.getString(R.string.lanrabex_resource_color_id);
        if (!TextUtils.isEmpty(resourceName)) {
            // With a null type argument the name must carry its type, as in color/brand_main or
            // package:color/brand_main; getIdentifier returns 0 when nothing matches, which fails
            // the check below.
            colorId = context.getResources().getIdentifier(resourceName, null, context.getPackageName());
            if (colorId > 0) {
                return ContextCompat.getColor(context, colorId);
            }
        }
        // Reads colorAccent from the current theme into a one-element array.
        TypedArray themeAttrs = context.obtainStyledAttributes(new TypedValue().data, new int[]{
                R.attr.colorAccent
        });
        // Index 0 is colorAccent; if the theme does not define it, the default 0 is returned,
        // which is fully transparent.
        colorId = themeAttrs.getColor(0, 0);
        // TypedArray objects are pooled and must be recycled once read.
        themeAttrs.recycle();
        return colorId;
    }
}
