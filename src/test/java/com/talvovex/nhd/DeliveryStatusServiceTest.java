/*
 * Drives DeliveryStatusService end to end against a local FuelDeliveryServer that serves a
 * temporary JSON file of orders per farmer token. Each test writes orders, starts the service
 * through the page bridge, then moves Robolectric's clock so a poll comes due, waits for the fetch
 * on the service's executor, and drains the main looper so the result is applied. Results are read
 * from the shadow NotificationManager: one ongoing notification under id 42031 and event
 * notifications on the fuel_delivery_order_events channel. The same service instance is reused
 * when a test starts it a second time.
 */
package com.talvovex.nhd;

import static com.talvovex.nhd.MainActivityTest.INDEX;
import static com.talvovex.nhd.MainActivityTest.callBridge;
import static com.talvovex.nhd.MainActivityTest.idle;
import static com.talvovex.nhd.MainActivityTest.launch;
import static com.talvovex.nhd.MainActivityTest.loadedUrl;
import static com.talvovex.nhd.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.FuelDeliveryServer;

/**
 * Runs DeliveryStatusService against the fuel-delivery stand-in in stubs/. The app's package is
 * instrumented so that its System.currentTimeMillis follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talvovex.nhd")
public class DeliveryStatusServiceTest {
  /**
   * Gives each test a fresh folder that JUnit deletes afterwards, so no order file leaks between
   * tests.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The orders file is rewritten between polls; the tests expect the server to serve the new
   * content on the next fetch.
   */
  private Path data;
  private HttpServer server;
  private MainActivity activity;
  /**
   * Null until the first startFromPage, which decides whether to build the service or reuse it.
   */
  private ServiceController<DeliveryStatusService> service;

  @Before
  public void startServer() throws Exception {
    data = folder.newFile("orders.json").toPath();
    // Listens on the port of the fuel.api.base property, so requests the service sends to that
    // base reach this server; only the port of that URI is used here.
    server = FuelDeliveryServer.start(data, URI.create(System.getProperty("fuel.api.base")).getPort());
    // The activity is launched after the server is up.
    activity = launch();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  /**
   * Every order has a driver 3.46 km and 12 minutes away; the ongoing notification shows that
   * distance rounded to one decimal, 3.5.
   */
  private static String order(int id, String status, String updatedAt) {
    return "{\"id\":" + id + ",\"order_no\":\"FD" + id + "\",\"status\":\"" + status + "\",\"oil_type\":\"0#柴油\","
        + "\"quantity\":500,\"unit\":\"升\",\"delivery_address\":\"幸福村" + id + "号\",\"created_at\":\"2026-12-17 08:00\","
        + "\"updated_at\":\"" + updatedAt + "\",\"driver\":{\"distance\":3.46,\"eta_minutes\":12,\"plate_number\":\"鄂A1\","
        + "\"driver_lat\":30.5,\"driver_lng\":114.3,\"dest_lat\":30.6,\"dest_lng\":114.4}}";
  }

  /** Writes the stand-in's data: this farmer's orders. */
  private void orders(String token, String... orders) throws Exception {
    // Replaces the whole file, so orders from an earlier call, and any other farmer, are gone.
    Files.writeString(data, "{\"farmers\":{\"" + token + "\":[" + String.join(",", orders) + "]}}");
  }

  /** Starts delivery notifications from the page and lets the system start the service. */
  private void startFromPage(String token) throws Exception {
    // The bridge asks for notification permission and starts the service; Robolectric only records
    // the start intent, so the test builds the service from it.
    callBridge(activity, "startDeliveryStatusNotifications", token);
    Intent start = shadowOf(app).getNextStartedService();
    // The first start creates the service with start id 1; later starts send the new intent to the
    // same instance with start id 2.
    service = service == null
        ? Robolectric.buildService(DeliveryStatusService.class, start).create().startCommand(0, 1)
        : service.withIntent(start).startCommand(0, 2);
  }

  /** Moves the clock on, runs the poll that is due, and lets its fetch finish. */
  private void poll(long ms) throws Exception {
    // Advancing the clock makes the delayed poll due; the first idle() runs it, which hands the
    // fetch to the executor.
    ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    idle();
    awaitFetch();
    // The second idle() runs the result the fetch posted back to the main thread; without it the
    // notifications would not change yet.
    idle();
  }

  /** Waits for the fetch on the service's executor; its result is then queued on the main thread. */
  private void awaitFetch() throws Exception {
    // Reads the private field named executor by reflection, so renaming it breaks every test that
    // polls.
    Field executor = DeliveryStatusService.class.getDeclaredField("executor");
    // Submitting an empty task and waiting on it shows the fetch queued before it has finished,
    // provided the executor runs its tasks one at a time.
    executor.setAccessible(true);
    ((ExecutorService) executor.get(service.get())).submit(() -> { }).get(20, TimeUnit.SECONDS);
  }

  private NotificationManager notifications() {
    return app.getSystemService(NotificationManager.class);
  }

  private Notification ongoing() {
    // Looks up the ongoing notification by id 42031; null once it has been cancelled.
    return shadowOf(notifications()).getNotification(42031);
  }

  private List<Notification> events() {
    // Filtering by channel leaves out the ongoing notification, so only posted order events are
    // counted.
    return shadowOf(notifications()).getAllNotifications().stream()
        .filter(n -> "fuel_delivery_order_events".equals(n.getChannelId())).collect(Collectors.toList());
  }

  private boolean stopped() {
    // True once the service has called stopSelf.
    return shadowOf(service.get()).isStoppedBySelf();
  }

  @Test
  public void startAndStopFromThePage() throws Exception {
    orders("farmer-1", order(101, "accepted", "09:00"));
    startFromPage("farmer-1");
    // Starting from the page first asks for POST_NOTIFICATIONS.
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    // Before any poll, the ongoing notification shows a fixed title that does not depend on the
    // orders.
    assertEquals("订单状态同步中", ongoing().extras.getString(Notification.EXTRA_TITLE));

    callBridge(activity, "stopDeliveryStatusNotifications");
    // Stopping clears every saved preference, including the token that a later launch would
    // restart the service with.
    assertTrue(app.getSharedPreferences("fuel_app_delivery_status", Context.MODE_PRIVATE).getAll().isEmpty());
    assertEquals(DeliveryStatusService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void stopDuringAFetchLeavesNoOrderOrNotification() throws Exception {
    orders("farmer-1", order(101, "accepted", "09:00"));
    startFromPage("farmer-1");
    // Runs the first poll only up to the end of its fetch, so its result is still queued on the
    // main thread.
    ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
    idle();
    awaitFetch();
    // Clearing and destroying before that result runs checks that a late result neither saves an
    // order nor posts the notification.
    DeliveryStatusService.clear(activity);
    service.destroy();
    // Now the queued result runs, after the service is gone.
    idle();
    assertTrue(app.getSharedPreferences("fuel_app_delivery_status", Context.MODE_PRIVATE).getAll().isEmpty());
    assertNull(ongoing());
  }

  @Test
  public void ongoingNotificationShowsTheDeliveringOrder() throws Exception {
    orders("farmer-1", order(101, "delivering", "09:00"));
    startFromPage("farmer-1");
    // The first poll comes due 1000 ms after start; later tests step 30000 ms for each further
    // poll.
    poll(1000);
    Notification shown = ongoing();
    assertEquals("订单状态：配送中", shown.extras.getString(Notification.EXTRA_TITLE));
    // 3.46 km and 12 minutes become the last line of the big text, with one decimal of distance.
    assertTrue(shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().endsWith("\n3.5公里 · 预计12分钟到达"));
    assertEquals("幸福村101号", shown.extras.getString(Notification.EXTRA_SUB_TEXT));
    // FLAG_ONGOING_EVENT means the user cannot swipe it away.
    assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
  }

  @Test
  public void forwardMovePostsAnEventThatOpensTheOrdersTab() throws Exception {
    orders("farmer-1", order(101, "accepted", "09:00"));
    startFromPage("farmer-1");
    poll(1000);
    // The first time an order is seen it only sets the baseline, so no event is posted.
    assertEquals(0, events().size());

    orders("farmer-1", order(101, "delivering", "09:10"));
    // A move from accepted to delivering is forward, so one event is posted.
    poll(30000);
    assertEquals(1, events().size());
    Notification event = events().get(0);
    assertEquals("订单配送中", event.extras.getString(Notification.EXTRA_TITLE));
    // The tap intent, started as a new activity, loads the orders tab.
    Intent tap = shadowOf(event.contentIntent).getSavedIntent();
    assertEquals(INDEX + "?tab=orders", loadedUrl(start(tap).get()));
  }

  @Test
  public void eachOrderAndStageIsAnnouncedOnceAndNeverBackwards() throws Exception {
    orders("farmer-1", order(101, "dispatched", "09:00"));
    startFromPage("farmer-1");
    poll(1000);
    orders("farmer-1", order(101, "delivering", "09:10"));
    poll(30000);
    Notification delivering = events().get(0);
    // Going back to accepted and then delivering again must post nothing: the stage was already
    // announced and the move back is ignored.
    for (String status : new String[] {"accepted", "delivering"}) {
      orders("farmer-1", order(101, status, "09:20"));
      poll(30000);
    }
    assertEquals(1, events().size());
    // The same object shows the first event was not replaced by a repost.
    assertSame(delivering, events().get(0));
    orders("farmer-1", order(101, "completed", "09:40"));
    poll(30000);
    // Completed is a new, later stage, so it adds a second event.
    assertEquals(2, events().size());
  }

  @Test
  public void mostUrgentNonCancelledOrderIsShown() throws Exception {
    // Cancelled orders are skipped; the accepted ones win over pending and completed here, and of
    // the two accepted orders, order 4, later in both id and updated_at, is the one shown.
    orders("farmer-1", order(1, "cancelled", "12:00"), order(2, "pending", "11:00"), order(3, "accepted", "08:00"),
        order(4, "accepted", "09:00"), order(5, "completed", "10:00"));
    startFromPage("farmer-1");
    poll(1000);
    assertEquals("订单状态：司机已接单", ongoing().extras.getString(Notification.EXTRA_TITLE));
    assertEquals("幸福村4号", ongoing().extras.getString(Notification.EXTRA_SUB_TEXT));

    orders("farmer-1", order(1, "cancelled", "12:00"));
    poll(30000);
    // With only a cancelled order left, the service stops itself.
    assertTrue(stopped());
  }

  @Test
  public void failingServerKeepsTheSavedOrder() throws Exception {
    orders("farmer-1", order(7, "accepted", "09:00"));
    startFromPage("farmer-1");
    poll(1000);
    // Stopping the server makes the next fetch fail.
    server.stop(0);
    poll(30000);
    // A failed fetch neither stops the service nor clears the order shown from the last good poll.
    assertFalse(stopped());
    assertEquals("订单状态：司机已接单", ongoing().extras.getString(Notification.EXTRA_TITLE));
    assertEquals("幸福村7号", ongoing().extras.getString(Notification.EXTRA_SUB_TEXT));
  }

  @Test
  public void completedOrderStaysFifteenMinutes() throws Exception {
    orders("farmer-1", order(8, "completed", "09:00"));
    startFromPage("farmer-1");
    poll(1000);
    // 1000 ms plus 14 minutes after start, the completed order is still shown.
    poll(14 * 60 * 1000);
    assertFalse(stopped());
    assertEquals("订单状态：已送达", ongoing().extras.getString(Notification.EXTRA_TITLE));
    // One more minute makes 15 minutes since the first poll, and the service stops itself.
    poll(60 * 1000);
    assertTrue(stopped());
  }

  @Test
  public void newAccountTokenWipesTheOldHistory() throws Exception {
    orders("farmer-1", order(101, "accepted", "09:00"));
    startFromPage("farmer-1");
    poll(1000);
    orders("farmer-2", order(101, "delivering", "09:10"));
    // A different token reaches the same running service through a second start.
    startFromPage("farmer-2");
    poll(1000);
    // Order 101 moved to delivering, yet no event is posted: with the new token the history is
    // wiped, so the order is seen for the first time again.
    assertEquals(0, events().size());
    assertEquals("订单状态：配送中", ongoing().extras.getString(Notification.EXTRA_TITLE));
  }
}
