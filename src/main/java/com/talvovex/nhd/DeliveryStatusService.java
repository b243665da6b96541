/*
 * Keeps an ongoing foreground notification in step with the user's most relevant delivery order,
 * and posts separate alerts when an order's status moves forward. Callers pass a token and
 * optional order JSON to sync, which starts the service; onStartCommand stores them in shared
 * preferences and schedules a poll on the main-thread handler. Each poll fetches the order list on
 * a single background thread and checks it for forward status changes against a stored snapshot.
 * It then picks one order, adds driver location when that order is delivering, and posts the
 * result back to the main thread to update the notification. The token, stored order, completion
 * time, snapshot and sent-event keys share one preferences file, and a completed order stays shown
 * for fifteen minutes before the service stops itself.
 */
package com.talvovex.nhd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only pollServerAndRefresh, reached through pollRunnable, starts network work. The single-thread
 * executor runs at most one fetch at a time, and the polling flag stops new ticks from queueing
 * further fetches while one is pending.
 */
public class DeliveryStatusService extends Service {
  private static final String PREFS_NAME = "fuel_app_delivery_status";
  private static final String CHANNEL_ID = "fuel_delivery_live_status";
  private static final String EVENT_CHANNEL_ID = "fuel_delivery_order_events";
  /**
   * The base URL can be overridden through a JVM system property; otherwise the default host
   * serves both the order list and the driver-location requests.
   */
  private static final String API_BASE = System.getProperty("fuel.api.base", "https://www.fuel-delivery.example");
  private static final int NOTIFICATION_ID = 42031;
  private static final long POLL_INTERVAL_MS = 30000L;
  /**
   * 15 × 60 × 1000 = 900000 ms, counted from the first poll that saw the chosen order completed.
   */
  private static final long COMPLETED_KEEP_MS = 15L * 60L * 1000L;
  private static final String ACTION_SYNC = "com.talvovex.nhd.action.SYNC_DELIVERY_STATUS";
  private static final String ACTION_CLEAR = "com.talvovex.nhd.action.CLEAR_DELIVERY_STATUS";
  private static final String EXTRA_TOKEN = "token";
  private static final String EXTRA_ORDER_JSON = "order_json";
  private static final String KEY_TOKEN = "token";
  private static final String KEY_ORDER_JSON = "order_json";
  /**
   * Epoch milliseconds when completion was first seen; 0 means the displayed order is not
   * completed.
   */
  private static final String KEY_COMPLETED_SINCE = "completed_since";
  /**
   * JSON object mapping order id to normalized stage from the latest list, used to spot
   * transitions.
   */
  private static final String KEY_STATUS_SNAPSHOT = "status_snapshot";
  /**
   * JSON object of "id:stage" keys already alerted, so each transition notifies once.
   */
  private static final String KEY_SENT_EVENTS = "sent_events";
  /**
   * Stays false until the first snapshot is written, so orders that already exist at the first
   * poll raise no alerts.
   */
  private static final String KEY_STATUS_BASELINE = "status_baseline";

  /**
   * Runs pollRunnable and every fetch-result callback on the main thread, so foregroundStarted,
   * polling and notification updates are only touched there.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private boolean foregroundStarted = false;
  private boolean polling = false;

  private final Runnable pollRunnable = new Runnable() {
    @Override
    public void run() {
      pollServerAndRefresh();
    }
  };

  /**
   * An empty or null token is treated as a sign-out: stored state is cleared and the service is
   * stopped instead of started. A null order becomes an empty extra, which onStartCommand treats
   * as clearing the stored order.
   */
  public static void sync(Context context, String token, String orderJson) {
    if (context == null || TextUtils.isEmpty(token)) {
      clear(context);
      return;
    }
    Intent intent = new Intent(context, DeliveryStatusService.class);
    intent.setAction(ACTION_SYNC);
    intent.putExtra(EXTRA_TOKEN, token == null ? "" : token.trim());
    intent.putExtra(EXTRA_ORDER_JSON, orderJson == null ? "" : orderJson.trim());
    startServiceCompat(context, intent);
  }

  /**
   * Wipes the whole preferences file, token included, and stops the service, whose onDestroy then
   * cancels polling; any failure is swallowed.
   */
  public static void clear(Context context) {
    if (context == null) return;
    try {
      context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().clear().apply();
      context.stopService(new Intent(context, DeliveryStatusService.class));
    } catch (Exception ignored) {
    }
  }

  /**
   * On Android O and later the start goes through startForegroundService, which obliges the
   * service to call startForeground promptly; onStartCommand does so on every start through
   * startOrUpdateForeground. A start the system refuses is ignored.
   */
  private static void startServiceCompat(Context context, Intent intent) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ContextCompat.startForegroundService(context, intent);
      } else {
        context.startService(intent);
      }
    } catch (Exception ignored) {
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Both channels must exist before the first startForeground call in onStartCommand posts to
    // CHANNEL_ID.
    createNotificationChannel();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent arrives when the system recreates the sticky service; it is handled as a sync
    // that reuses the token and order already stored.
    String action = intent == null ? ACTION_SYNC : String.valueOf(intent.getAction());
    if (ACTION_CLEAR.equals(action)) {
      clearPersistedState();
      stopPolling();
      if (foregroundStarted) {
        stopForeground(true);
      }
      foregroundStarted = false;
      stopSelf();
      return START_NOT_STICKY;
    }

    if (intent != null) {
      String token = trimValue(intent.getStringExtra(EXTRA_TOKEN));
      // hasExtra separates an absent order from an empty one: an absent order leaves the stored
      // one untouched, while an empty one overwrites it and resets the completion timer.
      String orderJson = intent.hasExtra(EXTRA_ORDER_JSON) ? trimValue(intent.getStringExtra(EXTRA_ORDER_JSON)) : null;
      if (!TextUtils.isEmpty(token)) {
        String oldToken = getPrefs().getString(KEY_TOKEN, "");
        // Switching to a different token drops every per-order key, so the previous user's
        // snapshot and sent events cannot raise alerts or be shown. Storing the first token does
        // not trigger this.
        if (!TextUtils.isEmpty(oldToken) && !oldToken.equals(token)) {
          getPrefs().edit().remove(KEY_STATUS_SNAPSHOT).remove(KEY_SENT_EVENTS).remove(KEY_STATUS_BASELINE).remove(KEY_ORDER_JSON).remove(KEY_COMPLETED_SINCE).apply();
        }
        saveToken(token);
      }
      if (orderJson != null) {
        saveOrderJson(orderJson);
        if (TextUtils.isEmpty(orderJson)) {
          saveCompletedSince(0L);
        }
      }
    }

    // Shows the stored order, or the placeholder, at once to meet the foreground requirement, then
    // polls after one second; START_STICKY asks the system to recreate the service if it is
    // killed.
    startOrUpdateForeground(readSnapshotState());
    scheduleNextPoll(1000L);
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    stopPolling();
    executor.shutdownNow();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private void pollServerAndRefresh() {
    // Skips a tick while a fetch is still in flight; the flag is reset in the posted callback or
    // by stopPolling.
    if (polling) return;
    final String token = getPrefs().getString(KEY_TOKEN, "");
    if (TextUtils.isEmpty(token)) {
      clearPersistedState();
      stopForeground(true);
      foregroundStarted = false;
      stopSelf();
      return;
    }

    polling = true;
    executor.execute(() -> {
      DeliveryNotificationState state = null;
      boolean stop = false;
      try {
        // fetchLatestState returns null only when the list held no usable non-cancelled order. A
        // failed list request yields the stored order or the placeholder, whose orderJson is empty
        // rather than null, so a network failure keeps the service running.
        state = fetchLatestState(token);
        if (state == null || state.orderJson == null) {
          stop = true;
        }
      } catch (Exception ignored) {
        // Any other exception also falls back to the last stored order instead of stopping.
        state = readSnapshotState();
      }

      final boolean stopNow = stop;
      final DeliveryNotificationState finalState = state;
      handler.post(() -> {
        // onDestroy shuts the executor down; a fetch that finishes after it changes nothing.
        if (executor.isShutdown()) return;
        polling = false;
        if (stopNow) {
          clearPersistedState();
          stopPolling();
          stopForeground(true);
          foregroundStarted = false;
          stopSelf();
          return;
        }

        if (finalState != null) {
          // Example: completion first seen at time T stores T; polls every 30 s keep showing the
          // order until one at or after T + 900000 ms clears state and stops the service. Any
          // other stage resets the timer to 0, so a later completion starts a fresh fifteen
          // minutes.
          if ("completed".equals(finalState.stage)) {
            long completedSince = getCompletedSince();
            if (completedSince <= 0L) {
              completedSince = System.currentTimeMillis();
              saveCompletedSince(completedSince);
            }
            if (System.currentTimeMillis() - completedSince >= COMPLETED_KEEP_MS) {
              clearPersistedState();
              stopPolling();
              stopForeground(true);
              foregroundStarted = false;
              stopSelf();
              return;
            }
          } else {
            saveCompletedSince(0L);
          }
          // Persisting the chosen order, driver fields included, lets readSnapshotState rebuild
          // the notification after a restart or a failed fetch.
          saveOrderJson(finalState.orderJson);
          startOrUpdateForeground(finalState);
        }

        // The next poll is scheduled only after the result is handled, so polls come 30 s after
        // each fetch finishes rather than at a fixed rate.
        scheduleNextPoll(POLL_INTERVAL_MS);
      });
    });
  }

  private void scheduleNextPoll(long delayMs) {
    handler.removeCallbacks(pollRunnable);
    // Removing first leaves a single pending poll; any delay is raised to at least 300 ms.
    handler.postDelayed(pollRunnable, Math.max(300L, delayMs));
  }

  private void stopPolling() {
    handler.removeCallbacks(pollRunnable);
    polling = false;
  }

  private DeliveryNotificationState fetchLatestState(String token) {
    JSONObject listRootData = fetchJson(API_BASE + "/api/orders/list?role=farmer", token);
    // A failed request is not treated as an empty list; the last stored order keeps being shown.
    if (listRootData == null) {
      return readSnapshotState();
    }
    // The order array is accepted under either "data" or "orders".
    JSONArray orders = listRootData.optJSONArray("data");
    if (orders == null) {
      orders = listRootData.optJSONArray("orders");
    }
    ArrayList<JSONObject> items = new ArrayList<>();
    if (orders != null) {
      // Event detection sees the full list, cancelled orders included, before the display filter
      // runs.
      detectStatusEvents(orders);
      for (int i = 0; i < orders.length(); i++) {
        JSONObject item = orders.optJSONObject(i);
        if (item == null) continue;
        String status = item.optString("status");
        if ("cancelled".equalsIgnoreCase(status)) continue;
        items.add(item);
      }
    }
    if (items.isEmpty()) {
      return null;
    }

    // More active statuses come first: delivering 5, accepted or dispatched 4, pending 3,
    // completed 2, anything else 0. Ties go to the later updated_at (else created_at), compared as
    // plain strings, so a pending order updated today still loses to a delivering one from
    // yesterday.
    Collections.sort(items, new Comparator<JSONObject>() {
      @Override
      public int compare(JSONObject left, JSONObject right) {
        int leftPriority = getStatusPriority(left.optString("status"));
        int rightPriority = getStatusPriority(right.optString("status"));
        if (rightPriority != leftPriority) {
          return rightPriority - leftPriority;
        }
        String leftTime = pickOrderTime(left);
        String rightTime = pickOrderTime(right);
        return rightTime.compareTo(leftTime);
      }
    });

    final JSONObject order = items.get(0);
    // Driver data is fetched only for the chosen order and only when its status is exactly
    // "delivering"; a failed lookup leaves the order as listed.
    if ("delivering".equals(order.optString("status"))) {
      JSONObject driverRootData = fetchJson(API_BASE + "/api/orders/driver-location?order_id=" + order.optLong("id"), token);
      JSONObject driverData = driverRootData == null ? null : driverRootData.optJSONObject("data");
      if (driverData != null) {
        mergeDriverData(order, driverData);
      }
    }
    return buildStateFromOrder(order);
  }

  /**
   * Compares each order's normalized stage with the stored snapshot and posts one alert per
   * forward transition. The snapshot is then replaced by the current list, so orders no longer
   * listed drop out of it.
   */
  private void detectStatusEvents(JSONArray orders) {
    if (orders == null) return;
    JSONObject nextSnapshot = new JSONObject();
    ArrayList<JSONObject> currentOrders = new ArrayList<>();
    for (int i = 0; i < orders.length(); i++) {
      JSONObject order = orders.optJSONObject(i);
      if (order == null) continue;
      String orderId = trimValue(order.optString("id"));
      String stage = normalizeEventStage(order.optString("status"));
      if (TextUtils.isEmpty(orderId) || TextUtils.isEmpty(stage)) continue;
      try {
        nextSnapshot.put(orderId, stage);
        currentOrders.add(order);
      } catch (Exception ignored) {
      }
    }

    SharedPreferences prefs = getPrefs();
    String previousSnapshotText = prefs.getString(KEY_STATUS_SNAPSHOT, "");
    boolean baselineReady = prefs.getBoolean(KEY_STATUS_BASELINE, false);
    JSONObject previousSnapshot = parseObject(previousSnapshotText);
    // The first run, or an unreadable snapshot, only records a baseline and sends nothing.
    if (!baselineReady || previousSnapshot == null) {
      prefs.edit().putString(KEY_STATUS_SNAPSHOT, nextSnapshot.toString()).putBoolean(KEY_STATUS_BASELINE, true).apply();
      return;
    }

    JSONObject sentEvents = parseObject(prefs.getString(KEY_SENT_EVENTS, ""));
    if (sentEvents == null) {
      sentEvents = new JSONObject();
    }

    for (JSONObject order : currentOrders) {
      String orderId = trimValue(order.optString("id"));
      String currentStage = normalizeEventStage(order.optString("status"));
      // An order missing from the previous snapshot has no previous stage and is skipped; its
      // stage is recorded for the next comparison.
      String previousStage = normalizeEventStage(previousSnapshot.optString(orderId, ""));
      if (TextUtils.isEmpty(previousStage) || TextUtils.isEmpty(currentStage)) continue;
      if (previousStage.equals(currentStage)) continue;
      if (!isForwardEvent(previousStage, currentStage)) continue;

      // Example: order 17 going from pending to accepted yields "17:accepted"; once sent, it is
      // not sent again even if the order later drops back and moves forward to that stage again.
      String eventKey = orderId + ":" + currentStage;
      if (sentEvents.optBoolean(eventKey, false)) continue;
      // Only a posted alert is marked as sent, but the snapshot below is saved either way, so a
      // transition missed while notifications were off is not retried on the next poll.
      if (sendStatusEvent(order, currentStage)) {
        try {
          sentEvents.put(eventKey, true);
        } catch (Exception ignored) {
        }
      }
    }

    prefs.edit()
        .putString(KEY_STATUS_SNAPSHOT, nextSnapshot.toString())
        .putString(KEY_SENT_EVENTS, sentEvents.toString())
        .apply();
  }

  private JSONObject parseObject(String text) {
    if (TextUtils.isEmpty(text)) return null;
    try {
      return new JSONObject(text);
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Case-insensitive mapping used only for event detection; dispatched counts as accepted, and any
   * other status, such as cancelled, becomes empty and is ignored.
   */
  private String normalizeEventStage(String status) {
    String normalized = trimValue(status).toLowerCase(Locale.ROOT);
    if ("dispatched".equals(normalized)) return "accepted";
    if ("accepted".equals(normalized)) return "accepted";
    if ("delivering".equals(normalized)) return "delivering";
    if ("completed".equals(normalized)) return "completed";
    if ("pending".equals(normalized)) return "pending";
    return "";
  }

  private int eventRank(String stage) {
    if ("pending".equals(stage)) return 0;
    if ("accepted".equals(stage)) return 1;
    if ("delivering".equals(stage)) return 2;
    if ("completed".equals(stage)) return 3;
    return -1;
  }

  /**
   * Example: pending (0) to completed (3) is forward and alerts once as completed; delivering (2)
   * back to accepted (1) is not.
   */
  private boolean isForwardEvent(String previousStage, String currentStage) {
    int previousRank = eventRank(previousStage);
    int currentRank = eventRank(currentStage);
    if (previousRank < 0 || currentRank < 0) return false;
    return currentRank > previousRank && currentRank > 0;
  }

  private boolean sendStatusEvent(JSONObject order, String stage) {
    if (order == null) return false;
    if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return false;

    String orderNo = trimValue(order.optString("order_no"));
    if (TextUtils.isEmpty(orderNo)) {
      // Without an order number, the label is a fixed prefix followed by the order id.
      orderNo = "订单" + trimValue(order.optString("id"));
    }
    String oilType = trimValue(order.optString("oil_type"));
    String quantity = trimValue(order.optString("quantity"));
    String unit = trimValue(order.optString("unit"));
    String address = trimValue(order.optString("delivery_address"));

    String title;
    String body;
    if ("accepted".equals(stage)) {
      title = "订单已接单";
      body = "司机已接单，正在准备配送";
    } else if ("delivering".equals(stage)) {
      title = "订单配送中";
      body = "司机正在为您送油";
    } else if ("completed".equals(stage)) {
      title = "订单已完成";
      body = "本次配送已完成";
    } else {
      return false;
    }

    // Built as order number, then " · " and the oil type, then quantity and unit, then the address
    // on a new line; the single-line content text swaps that new line for a space.
    String detail = orderNo;
    if (!TextUtils.isEmpty(oilType)) {
      detail += " · " + oilType;
    }
    if (!TextUtils.isEmpty(quantity)) {
      detail += " " + quantity + (TextUtils.isEmpty(unit) ? "" : unit);
    }
    if (!TextUtils.isEmpty(address)) {
      detail += "\n送到 " + address;
    }

    Intent launchIntent = new Intent(this, MainActivity.class);
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    launchIntent.putExtra("url", "file:///android_asset/www/index.html?tab=orders");
    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      flags |= PendingIntent.FLAG_IMMUTABLE;
    }
    // Deriving the id from order number plus stage keeps each transition's alert separate. The
    // same value as request code gives each alert its own PendingIntent.
    int notificationId = Math.abs((orderNo + stage).hashCode());
    PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, launchIntent, flags);

    Notification notification = new NotificationCompat.Builder(this, EVENT_CHANNEL_ID)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setColor(0xFFFFA238)
        .setContentTitle(title)
        .setContentText(body + " · " + detail.replace('\n', ' '))
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body + "\n" + detail))
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .setOnlyAlertOnce(false)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setCategory(NotificationCompat.CATEGORY_STATUS)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .build();

    try {
      NotificationManagerCompat.from(this).notify(notificationId, notification);
      return true;
    } catch (SecurityException ignored) {
      return false;
    }
  }

  /**
   * Copies distance, ETA, plate and coordinates onto the order so both the notification text and
   * the stored snapshot see them; absent or JSON-null fields leave the order's own values in
   * place.
   */
  private void mergeDriverData(JSONObject order, JSONObject driverData) {
    tryPut(order, "distance", driverData.opt("distance"));
    tryPut(order, "eta_minutes", driverData.opt("eta_minutes"));
    tryPut(order, "plate_number", driverData.opt("plate_number"));
    tryPut(order, "driver_lat", driverData.opt("driver_lat"));
    tryPut(order, "driver_lng", driverData.opt("driver_lng"));
    tryPut(order, "dest_lat", driverData.opt("dest_lat"));
    tryPut(order, "dest_lng", driverData.opt("dest_lng"));
  }

  private void tryPut(JSONObject order, String key, Object value) {
    if (order == null || TextUtils.isEmpty(key) || value == null || JSONObject.NULL.equals(value)) return;
    try {
      order.put(key, value);
    } catch (Exception ignored) {
    }
  }

  /**
   * An empty or unparseable stored order gives the placeholder.
   */
  private DeliveryNotificationState readSnapshotState() {
    String snapshot = getPrefs().getString(KEY_ORDER_JSON, "");
    if (TextUtils.isEmpty(snapshot)) {
      return DeliveryNotificationState.placeholder();
    }
    try {
      return buildStateFromOrder(new JSONObject(snapshot));
    } catch (Exception ignored) {
      return DeliveryNotificationState.placeholder();
    }
  }

  /**
   * Stage comes from getStage, so pending and unrecognized statuses share the waiting texts.
   */
  private DeliveryNotificationState buildStateFromOrder(JSONObject order) {
    if (order == null) {
      return DeliveryNotificationState.placeholder();
    }

    String rawStage = trimValue(order.optString("status"));
    String stage = getStage(rawStage);
    long eta = safeLong(order.opt("eta_minutes"));
    double distance = safeDouble(order.opt("distance"));
    String shortText;
    String stateText;
    String detailText;
    if ("accepted".equals(stage)) {
      // With a positive ETA the short text is a clock window from now to arrival, e.g. at 14:05
      // with eta 25 it reads "14:05-14:30" followed by the arrival wording.
      shortText = eta > 0 ? (buildNowText() + "-" + buildEtaText(eta) + " 预计送达") : "已接单";
      stateText = "订单状态：司机已接单";
      detailText = "订单已确认，正在赶往装油点";
    } else if ("delivering".equals(stage)) {
      shortText = eta > 0 ? (buildNowText() + "-" + buildEtaText(eta) + " 预计送达") : "配送中";
      stateText = "订单状态：配送中";
      detailText = "司机正在为您送油";
    } else if ("completed".equals(stage)) {
      shortText = "已送达";
      stateText = "订单状态：已送达";
      detailText = "本次配送已完成";
    } else {
      shortText = "尽快安排配送";
      stateText = "订单状态：等待接单";
      detailText = "等待平台为您分配油罐车";
    }

    String address = trimValue(order.optString("delivery_address"));
    String subText;
    if ("delivering".equals(stage)) {
      ArrayList<String> segments = new ArrayList<>();
      // Distance is treated as kilometres: 0.45 becomes 450 with the metre suffix, 3.27 shows one
      // decimal as 3.3, and 12.6 rounds to 13.
      if (distance > 0) {
        if (distance < 1) {
          segments.add(Math.round(distance * 1000) + "米");
        } else {
          segments.add(String.format(Locale.CHINA, distance < 10 ? "%.1f公里" : "%.0f公里", distance));
        }
      }
      if (eta > 0) {
        segments.add("预计" + Math.max(1L, eta) + "分钟到达");
      }
      subText = !segments.isEmpty() ? TextUtils.join(" · ", segments) : detailText;
    } else if (!TextUtils.isEmpty(address)) {
      subText = "送到 " + address;
    } else {
      subText = detailText;
    }

    String content = shortText + " · " + detailText;
    String bigText = content;
    // subText reaches only the expanded text, and only when it differs from detailText.
    if (!TextUtils.isEmpty(subText) && !subText.equals(detailText)) {
      bigText += "\n" + subText;
    }

    // The title slot receives stateText and the sub-text slot receives the address, not the
    // distance and ETA line built above.
    return new DeliveryNotificationState(
        order.toString(),
        stage,
        stateText,
        content,
        bigText,
        address
    );
  }

  private String buildNowText() {
    Calendar now = Calendar.getInstance();
    return String.format(Locale.CHINA, "%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
  }

  /**
   * Uses the device's default time zone through Calendar; a negative ETA clamps to the current
   * time.
   */
  private String buildEtaText(long etaMinutes) {
    Calendar eta = Calendar.getInstance();
    eta.setTimeInMillis(System.currentTimeMillis() + Math.max(0L, etaMinutes) * 60L * 1000L);
    return String.format(Locale.CHINA, "%02d:%02d", eta.get(Calendar.HOUR_OF_DAY), eta.get(Calendar.MINUTE));
  }

  private String pickOrderTime(JSONObject order) {
    String updated = trimValue(order.optString("updated_at"));
    if (!TextUtils.isEmpty(updated)) return updated;
    return trimValue(order.optString("created_at"));
  }

  /**
   * Case-sensitive, unlike normalizeEventStage, so a status in other casing sorts with priority 0.
   */
  private int getStatusPriority(String status) {
    if ("delivering".equals(status)) return 5;
    if ("accepted".equals(status) || "dispatched".equals(status)) return 4;
    if ("pending".equals(status)) return 3;
    if ("completed".equals(status)) return 2;
    return 0;
  }

  /**
   * Case-sensitive; pending and every unrecognized status yield "created".
   */
  private String getStage(String status) {
    if ("accepted".equals(status) || "dispatched".equals(status)) return "accepted";
    if ("delivering".equals(status)) return "delivering";
    if ("completed".equals(status)) return "completed";
    return "created";
  }

  /**
   * Sends a GET with a bearer token and 15 s connect and read timeouts. Any exception, an empty
   * body, or a body that is not a JSON object returns null.
   */
  private JSONObject fetchJson(String urlText, String token) {
    HttpURLConnection connection = null;
    InputStream stream = null;
    try {
      URL url = new URL(urlText);
      connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("GET");
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      connection.setUseCaches(false);
      connection.setRequestProperty("Accept", "application/json");
      if (!TextUtils.isEmpty(token)) {
        connection.setRequestProperty("Authorization", "Bearer " + token);
      }
      int status = connection.getResponseCode();
      // A server error (5xx) counts as a failed request. Other error responses are read and parsed
      // too: a 4xx JSON body without a "data" or "orders" array leaves no orders, so the poll stops
      // the service.
      if (status >= 500) return null;
      // Success codes read the normal stream; 3xx and 4xx responses read the error stream.
      stream = status >= 200 && status < 300
          ? new BufferedInputStream(connection.getInputStream())
          : new BufferedInputStream(connection.getErrorStream());
      String raw = readAll(stream);
      if (TextUtils.isEmpty(raw)) return null;
      return new JSONObject(raw);
    } catch (Exception ignored) {
      return null;
    } finally {
      try {
        if (stream != null) stream.close();
      } catch (Exception ignored) {
      }
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Reads to the end in 4 KB chunks and decodes the whole body as UTF-8 at once, so multi-byte
   * characters split across chunks stay intact.
   */
  private String readAll(InputStream stream) throws Exception {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int len;
    while ((len = stream.read(buffer)) != -1) {
      output.write(buffer, 0, len);
    }
    return output.toString("UTF-8");
  }

  /**
   * The first call promotes the service to the foreground; later calls re-post under the same id,
   * replacing the ongoing notification in place.
   */
  private void startOrUpdateForeground(DeliveryNotificationState state) {
    Notification notification = buildNotification(state == null ? DeliveryNotificationState.placeholder() : state);
    if (!foregroundStarted) {
      startForeground(NOTIFICATION_ID, notification);
      foregroundStarted = true;
    } else {
      NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification);
    }
  }

  private Notification buildNotification(DeliveryNotificationState state) {
    if (state == null) state = DeliveryNotificationState.placeholder();
    Intent launchIntent = new Intent(this, MainActivity.class);
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    launchIntent.putExtra("url", "file:///android_asset/www/index.html?tab=orders");

    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      flags |= PendingIntent.FLAG_IMMUTABLE;
    }
    // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across updates;
    // FLAG_IMMUTABLE is added from Android M on.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 20031, launchIntent, flags);

    // Silent, low priority and ongoing, so refreshes every 30 s make no sound; status-change
    // alerts use the separate event channel.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setColor(0xFFFFA238)
        .setContentTitle(state.title)
        .setContentText(state.content)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(state.bigText))
        .setContentIntent(pendingIntent)
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setSilent(true);
    if (!TextUtils.isEmpty(state.subText)) {
      builder.setSubText(state.subText);
    }
    return builder.build();
  }

  /**
   * Creates a low-importance, badge-free channel for the ongoing status and a default-importance
   * channel with badges for events. Re-creating an existing channel on each onCreate is allowed.
   */
  private void createNotificationChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager == null) return;
    NotificationChannel channel = new NotificationChannel(
        CHANNEL_ID,
        "订单状态提醒",
        NotificationManager.IMPORTANCE_LOW
    );
    channel.setDescription("在状态栏持续显示当前订单配送状态");
    channel.setShowBadge(false);
    manager.createNotificationChannel(channel);

    NotificationChannel eventChannel = new NotificationChannel(
        EVENT_CHANNEL_ID,
        "订单消息通知",
        NotificationManager.IMPORTANCE_DEFAULT
    );
    eventChannel.setDescription("订单接单、配送和完成提醒");
    eventChannel.setShowBadge(true);
    manager.createNotificationChannel(eventChannel);
  }

  private SharedPreferences getPrefs() {
    return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  }

  private void saveToken(String token) {
    getPrefs().edit().putString(KEY_TOKEN, trimValue(token)).apply();
  }

  private void saveOrderJson(String orderJson) {
    getPrefs().edit().putString(KEY_ORDER_JSON, trimValue(orderJson)).apply();
  }

  private long getCompletedSince() {
    return getPrefs().getLong(KEY_COMPLETED_SINCE, 0L);
  }

  private void saveCompletedSince(long time) {
    getPrefs().edit().putLong(KEY_COMPLETED_SINCE, time).apply();
  }

  /**
   * Removes the token as well, so the next poll finds none and stops the service.
   */
  private void clearPersistedState() {
    getPrefs().edit().clear().apply();
  }

  private String trimValue(String value) {
    return value == null ? "" : value.trim();
  }

  /**
   * Rounds numbers and numeric strings, e.g. "12.6" to 13; null, JSON null or unparseable input
   * gives 0, which callers treat as no ETA.
   */
  private long safeLong(Object value) {
    if (value == null || JSONObject.NULL.equals(value)) return 0L;
    try {
      if (value instanceof Number) return Math.round(((Number) value).doubleValue());
      return Math.round(Double.parseDouble(String.valueOf(value).trim()));
    } catch (Exception ignored) {
      return 0L;
    }
  }

  /**
   * Returns 0 for null, JSON null or unparseable input, which buildStateFromOrder treats as no
   * distance.
   */
  private double safeDouble(Object value) {
    if (value == null || JSONObject.NULL.equals(value)) return 0D;
    try {
      if (value instanceof Number) return ((Number) value).doubleValue();
      return Double.parseDouble(String.valueOf(value).trim());
    } catch (Exception ignored) {
      return 0D;
    }
  }

  /**
   * Holds what the ongoing notification shows, plus the order JSON that each poll persists; an
   * empty orderJson marks the placeholder.
   */
  private static class DeliveryNotificationState {
    final String orderJson;
    final String stage;
    final String title;
    final String content;
    final String bigText;
    final String subText;

    DeliveryNotificationState(String orderJson, String stage, String title, String content, String bigText, String subText) {
      this.orderJson = orderJson;
      this.stage = stage;
      this.title = title;
      this.content = content;
      this.bigText = bigText;
      this.subText = subText;
    }

    /**
     * Shown before any order is known or when stored data cannot be read; its "created" stage
     * keeps the completion timer at zero.
     */
    static DeliveryNotificationState placeholder() {
      return new DeliveryNotificationState(
          "",
          "created",
          "订单状态同步中",
          "正在获取最新配送状态",
          "正在获取最新配送状态",
          ""
      );
    }
  }
}
