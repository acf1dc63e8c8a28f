/*
 * Covers the Wi-Fi remote: discovering, pairing with and steering a computer through
 * WifiRemoteService, the ways pairing fails, and the pacing rules of WifiSendQueue. Each test runs
 * against a fresh WifiPeer, installed before it and closed after it. The service tests start
 * WifiRemoteService with a "connect" intent through start(). They then use await(), which advances
 * the main looper, until the service's static connected, active or status fields show the expected
 * outcome. The service records that pairing in the "wifi_remote" preferences.
 */
package cn.ralnolor.xiaozhi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RemotePageTest {
    private WifiPeer peer;

    @Before public void computer() throws Exception {
        WifiPeer.install();
        peer = new WifiPeer();
    }

    @After public void close() { peer.close(); }

    @Test public void remotePageFindsPairsAndMovesThePointer() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(PhoneNavigation.PAGE, PhoneNavigation.REMOTE)).setup().get();
        View root = activity.getWindow().getDecorView();
        // await() keeps returning null until the computer's tagged view appears; clicking it
        // starts the service, which is then built from the captured intent.
        await(() -> root.<View>findViewWithTag("remote-computer-" + WifiPeer.HOST)).performClick();
        ServiceController<WifiRemoteService> service = Robolectric.buildService(WifiRemoteService.class,
                Shadows.shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        await(() -> WifiRemoteService.connected ? true : null);
        SharedPreferences saved = activity.getSharedPreferences("wifi_remote", Context.MODE_PRIVATE);
        // A successful pairing saves the peer's token and its certificate fingerprint, under the
        // key "pin".
        assertEquals(peer.token, saved.getString("token", ""));
        assertEquals(peer.fingerprint, saved.getString("pin", ""));

        View pad = root.findViewWithTag("remote-touchpad");
        long time = SystemClock.uptimeMillis();
        // A down at (40, 40) followed by a move to (70, 60) is a drag of 30 by 20 pixels.
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 40, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_MOVE, 70, 60, 0));
        float density = activity.getResources().getDisplayMetrics().density;
        // The expected move converts pixels to dp and scales by 1.3, truncating. At density 2, for
        // example, the 30-pixel drag becomes 15 × 1.3 = 19.5, sent as 19.
        assertArrayEquals(PointerProtocol.move((int) (30 / density * 1.3f), (int) (20 / density * 1.3f)),
                peer.pointer.poll(5, TimeUnit.SECONDS));
        service.destroy();
    }

    @Test public void wifiFailuresKeepOrRefuseThePairing() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("wifi_remote", Context.MODE_PRIVATE);
        // Identity changed: the saved host answers the search with another fingerprint.
        prefs.edit().putString("host", WifiPeer.HOST).putString("name", "旧电脑")
                .putString("pin", WifiProtocol.random()).putString("token", WifiProtocol.random()).commit();
        // Each clock read adds 50 ms, so the search's time budget runs out after a bounded number
        // of reads, without real waiting.
        long[] now = {0};
        WifiDiscoveryCore.Result found = WifiDiscoveryCore.search(new WifiDiscoveryCore.Udp(),
                () -> now[0] += 50, () -> false, null, WifiDiscovery.saved(app));
        assertTrue(found.identityChanged);
        assertTrue(found.computers.isEmpty());
        // A certificate other than the discovered fingerprint stops the TLS stage.
        assertTrue(connect(WifiProtocol.random()).contains("证书与配对身份不一致"));
        // The saved pairing is cleared before the confirmation case, so only that case can leave
        // anything saved.
        prefs.edit().clear().commit();
        // A confirmation whose code differs from the phone's is refused and nothing is saved.
        peer.confirmCode = "1234567";
        assertTrue(connect(peer.fingerprint).contains("两端配对数字不一致"));
        assertNull(WifiDiscovery.saved(app));
        // A computer that drops off after pairing ends the session with a clear status.
        peer.confirmCode = null;
        ServiceController<WifiRemoteService> service = start(peer.fingerprint);
        await(() -> WifiRemoteService.connected ? true : null);
        peer.hangUp();
        assertEquals("电脑已断开连接，请重新搜索连接",
                await(() -> WifiRemoteService.status.startsWith("电脑已断开") ? WifiRemoteService.status : null));
        // After the hang-up the service stops itself, and once it is destroyed the static
        // connected flag must be false.
        assertTrue(Shadows.shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(WifiRemoteService.connected);
    }

    @Test public void sendQueueDropsStaleAndExcessMoves() throws Exception {
        // The clock stays at 1000 ms until the test moves it, so only explicit steps make queued
        // moves stale.
        long[] now = {1_000};
        WifiSendQueue queue = new WifiSendQueue(() -> now[0]);
        for (int x = 1; x <= 4; x++) assertTrue(queue.offer(WifiProtocol.packet(2, PointerProtocol.move(x, 0))));
        // Only three moves stay queued: the oldest went first.
        assertArrayEquals(WifiProtocol.packet(2, PointerProtocol.move(2, 0)), queue.take());
        // Moves 3 and 4 now date from 100 ms earlier and are discarded on take, leaving the click.
        now[0] += 100;
        byte[] click = WifiProtocol.packet(2, PointerProtocol.click(false));
        assertTrue(queue.offer(click));
        // Moves older than 100 ms are gone; a click is not a move and waits its turn.
        assertArrayEquals(click, queue.take());
        byte[] audio = WifiProtocol.packet(3, new byte[640]);
        // 96 audio frames of 640 bytes fill the queue.
        for (int frame = 0; frame < 96; frame++) assertTrue(queue.offer(audio));
        // Full: a move is dropped but reports sent, any other frame is refused.
        assertTrue(queue.offer(WifiProtocol.packet(2, PointerProtocol.move(1, 1))));
        assertFalse(queue.offer(click));
        queue.close();
        // After close, take returns null instead of blocking.
        assertNull(queue.take());
    }

    private String connect(String pin) throws Exception {
        ServiceController<WifiRemoteService> service = start(pin);
        // Waits until the service is active and has stopped itself, then returns the status it
        // ended with, e.g. the certificate or confirmation refusal.
        String status = await(() -> WifiRemoteService.active && Shadows.shadowOf(service.get()).isStoppedBySelf()
                ? WifiRemoteService.status : null);
        service.destroy();
        return status;
    }

    private ServiceController<WifiRemoteService> start(String pin) {
        return Robolectric.buildService(WifiRemoteService.class, new Intent("connect")
                .putExtra("host", WifiPeer.HOST).putExtra("name", "测试电脑").putExtra("pin", pin))
                .create().startCommand(0, 1);
    }

    /** Runs the main looper, advancing its clock, until the value appears (15 s at most). */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // Up to 300 rounds. Each advances the looper clock 100 ms and sleeps 50 ms, so about 15 s
        // of real time and 30 s of looper time at most; the first non-null value wins.
        for (int round = 0; round < 300; round++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            T result = value.get();
            if (result != null) return result;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
