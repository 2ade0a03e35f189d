/*
 * Base for the Robolectric ad tests. Before each test it starts the local server, clears
 * FileProvider's cached roots and gives every MediaPlayer source a 5000 ms duration. It also
 * subscribes to EventBus and reports a connected Wi‑Fi network. The class is itself the
 * SplashAdView.Callback and AdListener, so each callback or bus event becomes a short string in
 * heard. Tests wait on those strings, or on the server's request log, through await and its
 * wrappers. await pumps the main looper between polls because SDK answers arrive there from other
 * threads, while play advances the looper clock to drive countdowns and playback.
 */
package com.calsator.libs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.event.DialogCallbackEvent;
import com.calsator.libs.event.RewardVideoCallbackEvent;
import com.calsator.libs.listener.AdListener;
import com.calsator.libs.request.AdRequestCallback;
import com.calsator.libs.request.AdRequester;
import com.calsator.libs.widget.SplashAdView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.support.v4.content.FileProvider;

import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import server.LocalServer;

/** What every ad test shares: the stand-in server, a host activity, waiting, and what reached the host. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdSdkTest implements SplashAdView.Callback, AdListener {
    /**
     * Base URL of the local server, taken from a JVM system property; null when the property is
     * not set.
     */
    protected static final String BASE = System.getProperty("server.base");
    /**
     * Started in setUp; its requests list is the log that awaitPings and the request assertions
     * search.
     */
    protected LocalServer server;
    /**
     * Copy-on-write so the test thread can read it while entries are added, with no lock; entries
     * look like "close", "click true" or "error 400".
     */
    protected final List<String> heard = new CopyOnWriteArrayList<>();
    protected Application app;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        // Cleared so request checks in a test only match that test's own traffic.
        server.requests.clear();
        app = RuntimeEnvironment.getApplication();
        // Creates and attaches the AdSdk provider and runs its onCreate, as starting the app
        // would.
        Robolectric.setupContentProvider(AdSdk.class);
        // FileProvider keeps its roots across tests; each test has a new data folder
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // Every media source reports a 5000 ms duration with a 100 ms preparation delay, so
        // play(200) starts a video and a further play(5000) reaches its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 100));
        // Lets the two @Subscribe methods record dialog and reward events; tearDown unregisters
        // it, since EventBus refuses a second registration of the same subscriber.
        EventBus.getDefault().register(this);
        // Every test starts online; tests that need another state call network again.
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Builds a created, started and resumed Activity whose whole content is the view, so the view
     * is attached to a window and gets its attach callbacks.
     */
    protected Activity host(View content) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(content);
        return activity;
    }

    /**
     * A negative type clears the active network, so network(-1) leaves the SDK with no connection;
     * any other value is a connected network of that ConnectivityManager type.
     */
    protected void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until the condition holds (the SDK's requests run on other threads). */
    protected void await(Callable<Boolean> condition) throws Exception {
        // 500 polls with a 20 ms sleep allow roughly ten seconds, plus the time spent idling,
        // before the test fails.
        for (int i = 0; i < 500; i++) {
            // Runs the tasks posted to the main thread so far, which is where the SDK's callbacks
            // are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // The message lists what was heard and requested, so a timeout shows how far the flow got.
        throw new AssertionError("timed out; heard " + heard + ", server got " + server.requests);
    }

    protected void play(long millis) {
        // Moves the looper clock forward and runs whatever falls due, without real waiting;
        // play(0) only runs tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected void awaitPings(String... events) throws Exception {
        // Events are awaited in the order given, but each one only has to appear somewhere in the
        // log, so pings that arrived earlier also count.
        for (final String event : events) {
            // A ping must be a /ads/track? request with &ev=<event>& in it. So "show" matches
            // "...&ev=show&w=1" but not "...&ev=shown&" or a URL that ends in "&ev=show".
            await(() -> server.requests.stream().anyMatch(r -> r.contains("/ads/track?") && r.contains("&ev=" + event + "&")));
        }
    }

    protected void awaitHeard(String what) throws Exception {
        await(() -> heard.contains(what));
    }

    protected void awaitImage(ImageView view) throws Exception {
        await(() -> view.getDrawable() != null);
    }

    protected FlashBean fetch(String slot) throws Exception {
        // The answer text is collected from the SDK's callback thread and read here once await
        // sees it.
        final List<String> body = new CopyOnWriteArrayList<>();
        AdRequester.getInstance().requestMediaAd(slot, "key", 0, 0, new AdRequestCallback() {
            @Override
            public void onSuccess(int what, String text) {
                body.add(text);
            }

            @Override
            public void onError(int what, int code, String msg) {
                // An error is stored as text too, so await ends on either outcome and that text is
                // what parseJson receives.
                body.add("error " + code);
            }
        });
        await(() -> !body.isEmpty());
        // Only the first bean of the parsed answer is returned.
        return FlashBean.parseJson(body.get(0)).get(0);
    }

    protected Intent nextStartedActivity() {
        // Removes and returns the oldest recorded activity start, or null when there is none, so
        // repeated calls step through the starts in order.
        return shadowOf(app).getNextStartedActivity();
    }

    protected String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Subscribe
    public void onDialogEvent(DialogCallbackEvent event) {
        heard.add("dialog " + event.getType());
    }

    @Subscribe
    public void onRewardEvent(RewardVideoCallbackEvent event) {
        heard.add("reward " + event.getState());
    }

    /**
     * onClose here and onAdClose below both record "close", and both error callbacks record "error
     * <code>", so splash and other views are matched the same way; onClick records "click true" or
     * "click false", while onAdClick records a plain "click".
     */
    @Override
    public void onClose() {
        heard.add("close");
    }

    @Override
    public void onClick(boolean finishAd) {
        heard.add("click " + finishAd);
    }

    @Override
    public void onSuccess() {
        heard.add("success");
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        heard.add("error " + errorCode);
    }

    @Override
    public void onWindowVisibilityChanged() {
    }

    @Override
    public void onAdError(int code, String msg) {
        heard.add("error " + code);
    }

    @Override
    public void onAdReady() {
        heard.add("ready");
    }

    @Override
    public void onAdClick() {
        heard.add("click");
    }

    @Override
    public void onAdClose() {
        heard.add("close");
    }
}
