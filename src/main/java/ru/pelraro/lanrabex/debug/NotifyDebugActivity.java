/*
 * Debug screen for the notification SDK. onCreate sets up two launch buttons, tints the action and
 * status bars with an accent color, fills a settings list, shows the SDK version, loads the last
 * user id and starts a ping. The options menu handles the rest. It opens or shares server URLs
 * built from the API host and the instance id, and exports locally stored events as a
 * tab-separated table. It also opens dialogs that collect custom events, set a user property,
 * request random instances or send a test push. Results from the SDK, the network and worker
 * threads reach the UI through uiHandler or runOnUiThread.
 */
package ru.pelraro.lanrabex.debug;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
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

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.api.UserProperty;
import ru.pelraro.lanrabex.api.UserPropertyApi;
import ru.pelraro.lanrabex.debug.banner.BannerWorldActivity;
import ru.pelraro.lanrabex.debug.inapp.InAppWorldActivity;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.HttpConnectionImpl;

public class NotifyDebugActivity extends AppCompatActivity {

    /**
     * Handler bound to the main looper. LastUserIdCallback posts its EditTextUpdater here, so the
     * last user id field is only written on the UI thread. The handler is created with the
     * activity, so it exists before fillLastUserId can get a result.
     */
    final android.os.Handler uiHandler = new android.os.Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_debug);

        // Both launch buttons are looked up after setContentView, because findViewById only
        // searches the inflated layout.
        findViewById(R.id.inApp).setOnClickListener(v -> {
            Intent intent = new Intent(NotifyDebugActivity.this, InAppWorldActivity.class);
            startActivity(intent);
        });

        findViewById(R.id.banner).setOnClickListener(v -> {
            Intent intent = new Intent(NotifyDebugActivity.this, BannerWorldActivity.class);
            startActivity(intent);
        });

        applyThemeColors();
        setupSettingsList();
        showSdkVersion();
        // The last user id result is queued through uiHandler.post. Even an immediate answer is
        // therefore applied only after onCreate has returned.
        fillLastUserId();
        configureSoftInput();
        showPingResult();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.debug_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each matched branch consumes the item by returning true. Unmatched ids fall through to
        // the superclass.
        int itemId = item.getItemId();
        if (itemId == R.id.forceRequest) {
            // A one-thread pool runs token deletion and then the refresh on a background thread,
            // in that order. If deleteToken throws, the exception is printed and the refresh is
            // skipped. shutdown right after submit does not cancel the queued task; it lets the
            // thread end once the task is done.
            ExecutorService executor = Executors.newFixedThreadPool(1);
            executor.submit(() -> {
                try {
                    InternalFactory.deleteToken(NotifyDebugActivity.this);
                    NotificationFactory.refreshGcmToken(NotifyDebugActivity.this);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            });
            executor.shutdown();
            return true;
        }
        if (itemId == R.id.instanceInfo) {
            openInstanceInfo();
            return true;
        }
        if (itemId == R.id.campaignsInfo) {
            openCampaignsInfo();
            return true;
        }
        if (itemId == R.id.fullInstanceInfo) {
            openFullInstanceInfo();
            return true;
        }
        if (itemId == R.id.shareInstanceId) {
            shareInstanceId();
            return true;
        }
        if (itemId == R.id.shareInstanceInfoDump) {
            shareInstanceInfoDump();
            return true;
        }
        if (itemId == R.id.shareEventsDump) {
            shareEventsDump();
            return true;
        }
        if (itemId == R.id.sendCustomEvent) {
            showCustomEventDialog();
            return true;
        }
        if (itemId == R.id.setCustomUserProperty) {
            showCustomPropertyDialog();
            return true;
        }
        if (itemId == R.id.generateRandomInstances) {
            showRandomInstancesDialog();
            return true;
        }
        if (itemId == R.id.sendPush) {
            showSendPushDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shares the instance id and three server URLs. The full info page uses the host without its
     * port, while the campaign and property URLs use the full API host. Paths are appended
     * directly after the host with no separator, so getApiHost is expected to end with a slash.
     */
    private void shareInstanceId() {
        String instanceId = NotificationFactory.get(this).getInstanceId();
        Uri apiUri = Uri.parse(NotificationFactory.getApiHost());
        // Uri.getPort returns -1 when the host string has no explicit port, and then the host is
        // used unchanged.
        int port = apiUri.getPort();
        // the instance info page is addressed without the API port
        String apiHost = (port != -1 ? NotificationFactory.getApiHost().replace(":" + port, "") : NotificationFactory.getApiHost());

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/html");

        sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                String.format(Locale.US, "Lanrabex instance id: %s (info)", instanceId));

        // The seven %s slots take, in order: instance id, port-less host, instance id, API host,
        // instance id, API host, instance id. The property list here is the same as in
        // shareInstanceInfoDump and openInstanceInfo, so changing the set of properties means
        // editing all three.
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                String.format(Locale.US, "Lanrabex instance id: \n%s\n" +
                                "Full instance info url: \n%sinstance_info.html?instance_id=%s\n" +
                                "Campaigns url: \n%sapi/instance/%s/calc_campaign/\n" +
                                "Instance properties url: \n%sapi/instance/%s?properties=" +
                                    "application," +
                                    "application_version," +
                                    "application_version_last_update_time," +
                                    "cellular_network_operator," +
                                    "cellular_network_type," +
                                    "debug_mode," +
                                    "device_model," +
                                    "device_type," +
                                    "device_vendor," +
                                    "first_active_time," +
                                    "has_permissions," +
                                    "install_referrer," +
                                    "language," +
                                    "language_last_update_time," +
                                    "last_active_time," +
                                    "last_user_id," +
                                    "last_user_ip," +
                                    "last_user_ip_city," +
                                    "last_user_ip_country," +
                                    "last_user_ip_last_update_time," +
                                    "last_user_login_time," +
                                    "locale," +
                                    "locale_last_update_time," +
                                    "notify_sdk_version," +
                                    "os_version," +
                                    "os_version_last_update_time," +
                                    "platform," +
                                    "push_token," +
                                    "push_token_last_update_time," +
                                    "sim_country_code," +
                                    "sim_operator_name," +
                                    "timezone," +
                                    "timezone_last_update_time," +
                                    "wifi," +
                                    "install_time," +
                                    "last_user_active_time",
                        instanceId, apiHost,
                        instanceId, NotificationFactory.getApiHost(),
                        instanceId, NotificationFactory.getApiHost(), instanceId));

        // setType replaces the text/html type set above, so share targets are matched against
        // text/plain.
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /**
     * A color resource named by the lanrabex_resource_color_id string wins if it resolves.
     * Otherwise the theme's colorAccent is used, or 0 if the theme does not set it. With a null
     * defType, the name must include its type, as in "color/name". getIdentifier returns 0 when
     * nothing matches.
     */
    private int resolveAccentColor() {
        String accentColorString = getString(ru.pelraro.lanrabex.R.string.lanrabex_resource_color_id);
        if (!TextUtils.isEmpty(accentColorString)) {
            int resourceIdentifier = getResources().getIdentifier(accentColorString, null, getPackageName());
            if (resourceIdentifier > 0) {
                return ContextCompat.getColor(this, resourceIdentifier);
            }
        }

        TypedValue typedValue = new TypedValue();
        TypedArray typedArray = obtainStyledAttributes(typedValue.data, new int[] { R.attr.colorAccent });
        int accentColor = typedArray.getColor(0, 0);
        // The color is read before recycle, because a TypedArray must not be read after it has
        // been recycled.
        typedArray.recycle();

        return accentColor;
    }

    /**
     * Fetches the instance properties on a single worker thread and shares them with a timestamp.
     * The instance id is read on the calling thread before the task starts and captured as final
     * for the anonymous Runnable.
     */
    private void shareInstanceInfoDump() {
        final String instanceId = NotificationFactory.get(this).getInstanceId();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Requests the same property URL that openInstanceInfo opens, with both extra
                    // builder arguments passed as null. Any Throwable from the request or from
                    // starting the share is printed, and nothing is shared.
                    String response = HttpConnectionImpl.getBuilder(String.format(Locale.US,
                            "%sapi/instance/%s?properties=" +
                                    "application," +
                                    "application_version," +
                                    "application_version_last_update_time," +
                                    "cellular_network_operator," +
                                    "cellular_network_type," +
                                    "debug_mode," +
                                    "device_model," +
                                    "device_type," +
                                    "device_vendor," +
                                    "first_active_time," +
                                    "has_permissions," +
                                    "install_referrer," +
                                    "language," +
                                    "language_last_update_time," +
                                    "last_active_time," +
                                    "last_user_id," +
                                    "last_user_ip," +
                                    "last_user_ip_city," +
                                    "last_user_ip_country," +
                                    "last_user_ip_last_update_time," +
                                    "last_user_login_time," +
                                    "locale," +
                                    "locale_last_update_time," +
                                    "notify_sdk_version," +
                                    "os_version," +
                                    "os_version_last_update_time," +
                                    "platform," +
                                    "push_token," +
                                    "push_token_last_update_time," +
                                    "sim_country_code," +
                                    "sim_operator_name," +
                                    "timezone," +
                                    "timezone_last_update_time," +
                                    "wifi," +
                                    "install_time," +
                                    "last_user_active_time",
                            NotificationFactory.getApiHost(), instanceId), null, null).build().getResponseAsString();

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/html");

                    sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                            String.format(Locale.US, "Lanrabex instance id: %s (properties)", instanceId));

                    sendIntent.putExtra(Intent.EXTRA_TEXT,
                            String.format(Locale.US, "Lanrabex instance id: \n%s\nInstance properties (%s): \n%s",
                                    instanceId,
                                    DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis())),
                                    response));

                    // As in shareInstanceId, this later text/plain type is the one the intent
                    // carries.
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
        // shutdown returns at once, and the submitted task still runs to the end.
        executor.shutdown();
    }

    private void shareEventsDump() {
        // Stored events arrive through a listener. A null list shares nothing, while an empty list
        // still shares a table with only the header row.
        NotificationFactory.get(this).queryStoredEvents(new NotificationApi.StoredEventListener() {
            @Override
            public void onReceived(@Nullable List<Bundle> eventBundleList) {
                if (eventBundleList == null) {
                    return;
                }

                StringBuilder stringBuilder = new StringBuilder();
                // The header has seven tab-separated columns ending in a newline, and each data
                // row below keeps the same column order.
                stringBuilder.append("key").append("\t")
                        .append("value").append("\t")
                        .append("count").append("\t")
                        .append("max").append("\t")
                        .append("min").append("\t")
                        .append("sum").append("\t")
                        .append("timestamp").append("\n");

                for (Bundle eventBundle: eventBundleList) {
                    // Bundle.getString returns null for an absent key, and StringBuilder appends
                    // that as the text null. A missing key, value, count or timestamp therefore
                    // shows as null, while a missing max, min or sum leaves an empty cell.
                    // Example: a bundle with key=open, value=1, count=2, timestamp=T and no max,
                    // min or sum gives the row open, 1, 2, three empty cells, T.
                    stringBuilder.append(eventBundle.getString("key")).append("\t")
                            .append(eventBundle.getString("value")).append("\t")
                            .append(eventBundle.getString("count")).append("\t")
                            .append(eventBundle.containsKey("max") ? eventBundle.getString("max") : "").append("\t")
                            .append(eventBundle.containsKey("min") ? eventBundle.getString("min") : "").append("\t")
                            .append(eventBundle.containsKey("sum") ? eventBundle.getString("sum") : "").append("\t")
                            .append(eventBundle.getString("timestamp")).append("\n");
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/html");

                sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                        String.format(Locale.US, "Lanrabex instance id: %s (events)", NotificationFactory.get(NotifyDebugActivity.this).getInstanceId()));

                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        String.format(Locale.US, "Lanrabex instance id: \n%s\nInstance local events (%s): \n%s",
                                NotificationFactory.get(NotifyDebugActivity.this).getInstanceId(),
                                DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis())),
                                stringBuilder.toString()));

                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });
    }

    private void openFullInstanceInfo() {
        Uri apiUri = Uri.parse(NotificationFactory.getApiHost());
        int port = apiUri.getPort();
        String apiHost = (port != -1 ? NotificationFactory.getApiHost().replace(":" + port, "") : NotificationFactory.getApiHost());
        String adminPanelLink = String.format(Locale.US, "%sinstance_info.html?instance_id=%s", apiHost, NotificationFactory.get(this).getInstanceId());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adminPanelLink));
        // FLAG_ACTIVITY_NEW_TASK starts the viewer outside this activity's back stack. The same
        // flag pair is used by all three view-opening methods.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void openCampaignsInfo() {
        // Unlike the full info page, the campaign URL keeps the API host with its port.
        String campaignsLink = String.format(Locale.US, "%sapi/instance/%s/calc_campaign/", NotificationFactory.getApiHost(), NotificationFactory.get(this).getInstanceId());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(campaignsLink));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void openInstanceInfo() {
        // The host fills the first slot and the instance id the second. The property list is
        // identical to the ones in shareInstanceId and shareInstanceInfoDump.
        String instanceInfoLink = String.format(Locale.US, "%sapi/instance/%s?properties=" +
                        "application,application_version,application_version_last_update_time,cellular_network_operator,cellular_network_type,debug_mode,device_model,device_type,device_vendor,first_active_time,has_permissions,install_referrer,language,language_last_update_time,last_active_time,last_user_id,last_user_ip,last_user_ip_city,last_user_ip_country,last_user_ip_last_update_time,last_user_login_time,locale,locale_last_update_time,notify_sdk_version,os_version,os_version_last_update_time,platform,push_token,push_token_last_update_time,sim_country_code,sim_operator_name,timezone,timezone_last_update_time,wifi,install_time,last_user_active_time",
                NotificationFactory.getApiHost(), NotificationFactory.get(this).getInstanceId());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(instanceInfoLink));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void showCustomPropertyDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // Inflated with a null parent, so the dialog supplies the layout params when setView
        // attaches the view.
        View customPropertyView = LayoutInflater.from(this).inflate(R.layout.custom_property_dialog, null);
        final EditText customPropertyNameText = customPropertyView.findViewById(R.id.customPropertyNameText);
        final EditText customPropertyValueText = customPropertyView.findViewById(R.id.customPropertyValueText);
        // show() returns the dialog, so the button handler below can dismiss it.
        AlertDialog alertDialog = dialogBuilder.setView(customPropertyView).show();
        customPropertyView.findViewById(R.id.setCustomUserPropertyButton).setOnClickListener(view -> {
            String name = customPropertyNameText.getText().toString();
            String value = customPropertyValueText.getText().toString();
            // Name and value are sent exactly as typed, including empty strings. The dialog is
            // dismissed right after the request is issued, without waiting for it. The onSuccess
            // or onFailed toast appears later against the activity.
            NotificationFactory.get(NotifyDebugActivity.this).setUserProperty(new UserProperty(name, value), new UserPropertyApi.OnResultListener() {
                @Override
                public void onSuccess() {
                    Toast.makeText(NotifyDebugActivity.this, "onSuccess", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailed(Throwable throwable) {
                    // If the throwable has no message, string concatenation turns the toast into
                    // "onFailed: null".
                    Toast.makeText(NotifyDebugActivity.this, "onFailed: " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
            alertDialog.dismiss();
        });
    }

    private void showCustomEventDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View customEventView = LayoutInflater.from(this).inflate(R.layout.custom_event_dialog, null);
        Button sendCustomEvent = customEventView.findViewById(R.id.sendCustomEventButton);
        final CheckBox sendImmediatelyCheck = customEventView.findViewById(R.id.sendimmediatelyCheck);
        final EditText customEventNameText = customEventView.findViewById(R.id.customEventNameText);
        final EditText customEventValueText = customEventView.findViewById(R.id.customEventValueText);
        // The send button never dismisses this dialog, so several events can be collected in one
        // session.
        sendCustomEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three inputs are read at click time, so edits made between clicks apply to
                // the next event.
                boolean sendImmediately = sendImmediatelyCheck.isChecked();
                String eventName = customEventNameText.getText().toString();
                String eventValue = customEventValueText.getText().toString();
                NotificationFactory.get(NotifyDebugActivity.this).collectEvent(
                        eventName, eventValue, sendImmediately);
                Toast.makeText(NotifyDebugActivity.this,
                        String.format(Locale.US, "Event collected: (%s, %s)", eventName, eventValue),
                        Toast.LENGTH_SHORT)
                        .show();
            }
        });
        dialogBuilder.setView(customEventView);
        dialogBuilder.show();
    }

    /**
     * Builds the property keys listed in settingsView. Each Pair holds a key and a null second
     * element, and this order is the order handed to DebugSettingsAdapter.
     */
    private void setupSettingsList() {
        RecyclerView settingsView = findViewById(R.id.settingsView);
        ArrayList<Pair<String, String>> adapterData = new ArrayList<>();
        adapterData.add(new Pair<String, String>("instance_id", null));
        adapterData.add(new Pair<String, String>("application", null));
        adapterData.add(new Pair<String, String>("language", null));
        adapterData.add(new Pair<String, String>("os_version", null));
        adapterData.add(new Pair<String, String>("platform", null));
        adapterData.add(new Pair<String, String>("application_version", null));
        adapterData.add(new Pair<String, String>("system_id", null));
        adapterData.add(new Pair<String, String>("last_user_login_time", null));
        adapterData.add(new Pair<String, String>("last_user_id", null));
        adapterData.add(new Pair<String, String>("push_token", null));
        adapterData.add(new Pair<String, String>("install_referrer", null));
        adapterData.add(new Pair<String, String>("install_time", null));
        adapterData.add(new Pair<String, String>("debug_mode", null));
        adapterData.add(new Pair<String, String>("locale", null));
        adapterData.add(new Pair<String, String>("last_user_active_time", null));
        adapterData.add(new Pair<String, String>("android", null));
        adapterData.add(new Pair<String, String>("notify_sdk_version", null));
        adapterData.add(new Pair<String, String>("timezone", null));
        adapterData.add(new Pair<String, String>("adv_id", null));
        adapterData.add(new Pair<String, String>("device_model", null));
        adapterData.add(new Pair<String, String>("device_vendor", null));
        adapterData.add(new Pair<String, String>("device_core_count", null));
        adapterData.add(new Pair<String, String>("device_ram_size", null));
        adapterData.add(new Pair<String, String>("cellular_network_operator", null));
        adapterData.add(new Pair<String, String>("sim_operator_name", null));
        adapterData.add(new Pair<String, String>("sim_country_code", null));
        adapterData.add(new Pair<String, String>("wifi", null));
        adapterData.add(new Pair<String, String>("device_screen_height", null));
        adapterData.add(new Pair<String, String>("device_screen_width", null));
        adapterData.add(new Pair<String, String>("device_type", null));

        adapterData.add(new Pair<String, String>("latitude", null));
        adapterData.add(new Pair<String, String>("longitude", null));
        adapterData.add(new Pair<String, String>("accuracy", null));

        adapterData.add(new Pair<String, String>("has_permissions", null));
        adapterData.add(new Pair<String, String>("config_time", null));
        adapterData.add(new Pair<String, String>("env", null));

        DebugSettingsAdapter adapter = new DebugSettingsAdapter(NotifyDebugActivity.this, adapterData);
        settingsView.setAdapter(adapter);
        settingsView.setLayoutManager(new LinearLayoutManager(NotifyDebugActivity.this));
    }

    /**
     * One resolved accent color is used for both the action bar background and, on API 21 and
     * later, the status bar.
     */
    private void applyThemeColors() {
        ActionBar supportActionBar = getSupportActionBar();
        int accentColor = resolveAccentColor();
        // getSupportActionBar returns null when the theme has no action bar, and then only the
        // status bar is tinted.
        if (supportActionBar != null) {
            supportActionBar.setBackgroundDrawable(new ColorDrawable(accentColor));
        }

        // Window.setStatusBarColor exists from API 21. The color only takes effect while
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, which is why the flag is added first.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(accentColor);
        }
    }

    private void showRandomInstancesDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View customEventView = LayoutInflater.from(this).inflate(R.layout.random_instances_dialog, null);
        Button sendCustomEvent = customEventView.findViewById(R.id.generateRandomInstancesButton);
        // Despite its name, this field is randomInstancesCountText, and sendCustomEvent above is
        // the generate button.
        final EditText customEventNameText = customEventView.findViewById(R.id.randomInstancesCountText);
        sendCustomEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String countText = customEventNameText.getText().toString();
                int count;
                // Integer.parseInt rejects blank text, decimals and values outside int range. For
                // example, "3000000000" exceeds 2147483647 and takes the error branch. A leading +
                // or - is accepted, so zero and negative counts are passed on as they are.
                try {
                    count = Integer.parseInt(countText);
                } catch (NumberFormatException e) {
                    customEventNameText.setError("Not a number!");
                    // Returning here leaves the dialog open with the error shown on the field.
                    return;
                }
                // The dialog stays open after a request, so the same count can be sent again.
                DebugRequests.Client.get(NotifyDebugActivity.this).generateRandomInstances(count);
            }
        });
        dialogBuilder.setView(customEventView);
        dialogBuilder.show();
    }

    private void showSdkVersion() {
        TextView apiHost = findViewById(R.id.apiHost);
        // The TextView with id apiHost receives the SDK's printable version text.
        apiHost.setText(NotificationFactory.getPrintableVersion());
    }

    private void showSendPushDialog() {
        View sendPushDialog = LayoutInflater.from(this).inflate(R.layout.send_push_dialog, null);
        final EditText messageIdText = sendPushDialog.findViewById(R.id.messageId);
        // The last sent message id is kept in this activity's private preferences under
        // KEY_MESSAGE_ID and pre-fills the field. An empty string is shown the first time.
        messageIdText.setText(getPreferences(Context.MODE_PRIVATE).getString("KEY_MESSAGE_ID", ""));
        // The positive button gets a null listener and is given its real click handler after
        // show(). AlertDialog creates its buttons only when shown, and a handler set through the
        // builder would dismiss the dialog even on empty input.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage("Test push!")
                .setView(sendPushDialog)
                .setCancelable(true)
                .setPositiveButton("Send", null)
                .setNegativeButton("Cancel", (dialogInterface, i) -> dialogInterface.dismiss())
                .show();
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(view -> {
            String messageId = messageIdText.getText().toString();
            // TextUtils.isEmpty only rejects null or zero-length text, so an id of spaces is
            // accepted.
            if (TextUtils.isEmpty(messageId)) {
                messageIdText.setError("Can not be null!");
            } else {
                // The id is stored before sendPush is called, so it is remembered even if sending
                // throws. apply writes the change in the background.
                getPreferences(Context.MODE_PRIVATE).edit().putString("KEY_MESSAGE_ID", messageId).apply();
                DebugRequests.Client.get(NotifyDebugActivity.this).sendPush(messageIdText.getText().toString());
                dialog.dismiss();
            }
        });
    }

    private void fillLastUserId() {
        final EditText lastUserId = findViewById(R.id.lastUserId);
        // The field is filled asynchronously. LastUserIdCallback posts the result to uiHandler,
        // and the focus listener that stores edits is attached only when that result is applied.
        // Focus changes before then store nothing.
        NotificationFactory.get(this).getLastUserId(new LastUserIdCallback(this, lastUserId));
    }

    private void configureSoftInput() {
        // Keeps the soft keyboard hidden when the screen opens, even if an EditText such as
        // lastUserId gets initial focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    private void showPingResult() {
        // runOnUiThread shows the toast on the main thread whichever thread delivers the ping
        // response. An ok response shows "OK", and any other response shows its toString.
        DebugRequests.Client.get(this).ping(response -> runOnUiThread(() -> {
            String message = response.isOk() ? "OK" : response.toString();
            Toast.makeText(NotifyDebugActivity.this, message, Toast.LENGTH_LONG).show();
        }));
    }
}
