/*
 * Exercises the plug-in's method channel end to end through the Engine and Answer helpers. It
 * covers prepare's cold or warm result, argument checks and their error codes, the memory check,
 * and the WAV answer. It also covers cancelling by request id, by owner prefix and by detach, idle
 * unloading after keepWarmSeconds, and unloading on dispose and on memory callbacks. Each test
 * attaches a fresh Engine. The After method detaches only if the handler is still registered, so
 * tests that detach themselves are not detached twice. Virtual time on the main looper drives the
 * idle timers.
 */
package com.evridor.staycoreai.offlinetts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.os.Looper;
import com.evridor.staycoreai.offlinetts.FrontDeskOfflineTtsExample.Answer;
import com.evridor.staycoreai.offlinetts.FrontDeskOfflineTtsExample.Engine;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrontDeskOfflineTtsPluginTest {
    Engine engine;

    Engine attach(long availableMemory) throws Exception {
        return engine = new Engine(availableMemory);
    }

    @After
    public void detach() {
        if (engine != null && engine.handlers.containsKey(FrontDeskOfflineTtsExample.CHANNEL)) engine.detach();
    }

    Answer prepare(int keepWarmSeconds) throws InterruptedException {
        return engine.call("prepare", "language", "en", "voiceId", "F1", "assetDirectories", engine.assetDirectories(),
            "keepWarmSeconds", keepWarmSeconds);
    }

    Object cold() throws InterruptedException {
        // Prepares with keepWarmSeconds 0 and returns whether the model had to be loaded; true
        // means it was not loaded before this call.
        return prepare(0).get("cold");
    }

    /**
     * Uses send rather than call, so the answer comes back possibly still pending; tests await it
     * only when they need the result. speed is an Object so a test can pass any value.
     */
    Answer synthesize(String requestId, String text, Object speed) {
        return engine.send("synthesize", "requestId", requestId, "text", text, "language", "en", "voiceId", "F1",
            "assetDirectories", engine.assetDirectories(), "speed", speed, "nfe", 4);
    }

    static void idleFor(long seconds) {
        // Advances the main looper's clock by the given seconds and runs the tasks that fall due,
        // so idle-unload timers fire with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void attachAnswersAndDetachCancelsWork() throws Exception {
        attach(4L << 30);
        assertEquals(true, cold());
        Answer pending = synthesize("a-1", "Hello.", 1.0);
        // Detaching while a-1 is pending is expected to answer it cancelled and to clear the
        // handler.
        engine.detach();
        assertEquals("cancelled", pending.await().errorCode);
        assertTrue(engine.handlers.isEmpty());
    }

    @Test
    public void prepareIsColdThenWarm() throws Exception {
        attach(4L << 30);
        assertEquals(true, cold());
        // The first prepare loads the model; the second, straight after, finds it still loaded.
        assertEquals(false, cold());
    }

    @Test
    public void prepareRejectsBadRequests() throws Exception {
        attach(4L << 30);
        // The four refused cases are an unknown language, a missing voiceId, a voiceId that climbs
        // out with ../, and an asset directory that is not the pack's own release folder.
        assertEquals("unsupported_language", engine.call("prepare", "language", "xx", "voiceId", "F1", "assetDirectories", engine.assetDirectories()).errorCode);
        assertEquals("synthesis_failed", engine.call("prepare", "language", "en", "assetDirectories", engine.assetDirectories()).errorCode);
        assertEquals("pack_missing", engine.call("prepare", "language", "en", "voiceId", "../F1", "assetDirectories", engine.assetDirectories()).errorCode);
        List<String> outside = Arrays.asList(engine.application.getFilesDir().getPath());
        // The files folder does contain the pack further down, yet it is expected to be refused as
        // pack_missing.
        assertEquals("pack_missing", engine.call("prepare", "language", "en", "voiceId", "F1", "assetDirectories", outside).errorCode);
    }

    @Test
    public void prepareNeedsFreeMemory() throws Exception {
        attach(100L << 20);
        // 100L << 20 reports 100 MiB free, which prepare is expected to refuse.
        assertEquals("out_of_memory", prepare(0).errorCode);
    }

    @Test
    public void synthesizeAnswersWav() throws Exception {
        attach(4L << 30);
        Answer answer = synthesize("a-1", "Your room is ready.", 1.0).await();
        byte[] wav = (byte[]) answer.get("wavBytes");
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(16000, answer.get("sampleRate"));
        assertEquals(16000, header.getInt(24));
        assertEquals(1, header.getShort(22));
        assertEquals(16, header.getShort(34));
        assertTrue(wav.length > 44);
    }

    @Test
    public void synthesizeRejectsBadRequestsAndLimitsActiveOnes() throws Exception {
        attach(4L << 30);
        // Speed 3.0 is refused before send returns, so errorCode is already set without awaiting.
        assertEquals("synthesis_failed", synthesize("a-1", "Hi", 3.0).errorCode);
        Answer first = synthesize("a-1", "Hi", 1.0);
        // Reusing id a-1 while it runs is refused at once as cancelled. a-2 is accepted, and a
        // third active request, a-3, is refused, so the test expects at most two requests active
        // together.
        assertEquals("cancelled", synthesize("a-1", "Hi", 1.0).errorCode);
        Answer second = synthesize("a-2", "Hi", 1.0);
        assertEquals("cancelled", synthesize("a-3", "Hi", 1.0).errorCode);
        // Both accepted requests still finish without an error code.
        assertNull(first.await().errorCode);
        assertNull(second.await().errorCode);
    }

    @Test
    public void cancelAnswersCancelled() throws Exception {
        attach(4L << 30);
        Answer pending = synthesize("a-1", "Hello.", 1.0);
        engine.call("cancel", "requestId", "a-1");
        assertEquals("cancelled", pending.await().errorCode);
    }

    @Test
    public void releaseCancelsOwnerAndUnloadsWhenIdle() throws Exception {
        attach(4L << 30);
        // Ids carry an owner prefix; releasing owner1- is expected to cancel owner1-a only.
        Answer mine = synthesize("owner1-a", "Hello.", 1.0);
        Answer other = synthesize("owner2-a", "Hello.", 1.0);
        engine.call("release", "ownerPrefix", "owner1-");
        assertEquals("cancelled", mine.await().errorCode);
        assertNull(other.await().errorCode);
        // The test expects the model to stay loaded after 59 idle seconds, and to be unloaded once
        // a second release is followed by 61 idle seconds.
        idleFor(59);
        assertEquals(false, cold());
        engine.call("release", "ownerPrefix", "owner1-");
        idleFor(61);
        assertEquals(true, cold());
    }

    @Test
    public void keepWarmDelaysIdleUnload() throws Exception {
        attach(4L << 30);
        assertEquals(true, prepare(300).get("cold"));
        // With keepWarmSeconds 300 the model survives 120 idle seconds. The next prepare passes 0,
        // and after 200 more seconds the model is unloaded.
        idleFor(120);
        assertEquals(false, cold());
        idleFor(200);
        assertEquals(true, cold());
    }

    @Test
    public void disposeAndMemoryPressureUnload() throws Exception {
        attach(4L << 30);
        cold();
        engine.call("dispose");
        assertEquals(true, cold());
        // Each memory callback is followed by a check of cold. onLowMemory,
        // TRIM_MEMORY_RUNNING_CRITICAL and TRIM_MEMORY_BACKGROUND are expected to unload the
        // model, and TRIM_MEMORY_RUNNING_LOW is not.
        engine.application.onLowMemory();
        assertEquals(true, cold());
        engine.application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertEquals(true, cold());
        engine.application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        assertEquals(true, cold());
        engine.application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(false, cold());
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        attach(4L << 30);
        // A method name the plug-in does not handle gets notImplemented.
        assertEquals("not_implemented", engine.call("speak").errorCode);
    }
}
