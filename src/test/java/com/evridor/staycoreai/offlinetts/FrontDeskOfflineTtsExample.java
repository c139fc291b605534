/*
 * Drives the offline TTS plug-in the way the Flutter engine and the app's Dart side would. It
 * copies a voice pack into the app's files folder, sets the device's reported free memory,
 * attaches the plug-in, and sends prepare and synthesize over the method channel. It then writes
 * the returned WAV bytes to a file. Engine records the handler the plug-in registers and calls it
 * directly. Each call returns an Answer that is filled in later on the main looper, so callers
 * block in Answer.await. The other tests also use copyPack, Engine and Answer.
 */
package com.evridor.staycoreai.offlinetts;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the Flutter engine's part for the plug-in, over the stand-ins in stubs/: installs the
 * stand-in voice pack as the app's pack download would, attaches the plug-in, sends prepare and
 * synthesize as the app's Dart side does, writes the WAV and detaches. Run from the README:
 * mvn -B test -Dtest=FrontDeskOfflineTtsExample -Dtext="Your room is ready." -Dlanguage=en
 * -DvoiceId=F1 -Dout=target/speech.wav
 */
@RunWith(RobolectricTestRunner.class)
public class FrontDeskOfflineTtsExample {
    /**
     * Must match the channel name the plug-in registers under, or send finds no handler and throws
     * a NullPointerException.
     */
    static final String CHANNEL = "com.staycore/front_desk_offline_tts";

    /** The engine's side of the channel: delivers method calls to the handler the plug-in set. */
    static final class Engine implements BinaryMessenger {
        /**
         * Keyed by channel name; a null handler removes the entry, which is how tests see that the
         * plug-in detached.
         */
        final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
        final Application application = RuntimeEnvironment.getApplication();
        final FrontDeskOfflineTtsPlugin plugin = new FrontDeskOfflineTtsPlugin();
        /**
         * The binding passes this Engine as the messenger, so the plug-in's channel setup lands in
         * setMethodCallHandler below.
         */
        final FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(application, this);
        final String packDirectory;

        /**
         * The pack is copied and the memory info installed before onAttachedToEngine, so both are
         * in place for the first call. The threshold is 64L << 20, which is 64 MiB. Tests pass 4L
         * << 30 (4 GiB) as ample, and 100L << 20 (100 MiB), which they expect prepare to refuse as
         * out_of_memory.
         */
        Engine(long availableMemory) throws IOException {
            packDirectory = copyPack(new File(application.getFilesDir(), "front-desk-voice-packs/releases/1.0.0")).getPath();
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            memoryInfo.availMem = availableMemory;
            memoryInfo.threshold = 64L << 20;
            shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
            plugin.onAttachedToEngine(binding);
        }

        @Override public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
            if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
        }

        Answer send(String method, Object... keysAndValues) {
            Map<String, Object> arguments = new HashMap<>();
            // Arguments arrive as alternating key and value pairs; an odd count throws
            // ArrayIndexOutOfBoundsException on the last key.
            for (int i = 0; i < keysAndValues.length; i += 2) arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
            Answer answer = new Answer();
            // Returns as soon as the handler returns, so the answer may still be pending; this
            // lets tests cancel work that is in flight.
            handlers.get(CHANNEL).onMethodCall(new MethodCall(method, arguments), answer);
            return answer;
        }

        Answer call(String method, Object... keysAndValues) throws InterruptedException {
            return send(method, keysAndValues).await();
        }

        List<String> assetDirectories() {
            return Arrays.asList(packDirectory);
        }

        void detach() {
            plugin.onDetachedFromEngine(binding);
        }
    }

    /** One call's answer, as the Dart side receives it. */
    static final class Answer implements MethodChannel.Result {
        /**
         * Read by the polling loop in await; volatile makes a write from any thread visible to it.
         */
        volatile boolean answered;
        Object value;
        String errorCode;

        @Override public void success(Object result) { value = result; answered = true; }
        /**
         * Only the code is kept and the message and details are dropped, so tests compare error
         * codes alone.
         */
        @Override public void error(String code, String message, Object details) { errorCode = code; answered = true; }
        @Override public void notImplemented() { errorCode = "not_implemented"; answered = true; }

        /** Runs the main looper, where the plug-in posts its answers, until this one arrives. */
        Answer await() throws InterruptedException {
            // Each pass idles the main looper so that posted answers run, then sleeps 2 ms. After
            // 30 seconds with no answer it fails with an AssertionError.
            for (long deadline = System.currentTimeMillis() + 30_000; !answered; Thread.sleep(2)) {
                if (System.currentTimeMillis() > deadline) throw new AssertionError("no answer");
                shadowOf(Looper.getMainLooper()).idle();
            }
            return this;
        }

        Object get(String key) {
            // Assumes a successful answer whose value is a Map; after an error, value was never
            // set, so this throws.
            return ((Map<?, ?>) value).get(key);
        }
    }

    /** Copies stubs/voice-pack into the given folder, as the app's pack download would. */
    static File copyPack(File target) throws IOException {
        // A relative path, so it resolves against the process's working directory.
        Path source = new File("stubs/voice-pack").toPath();
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk visits the source directory itself first, so each directory is created
            // before the files inside it are copied; files that already exist are overwritten.
            for (Path file : (Iterable<Path>) files::iterator) {
                // relativize gives the path under stubs/voice-pack, such as onnx/tts.json, and
                // resolving its string form under target rebuilds that path there.
                Path copy = target.toPath().resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(copy);
                else Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return target;
    }

    @Test
    public void run() throws Exception {
        // 4L << 30 reports 4 GiB free, well above the 64 MiB threshold.
        Engine engine = new Engine(4L << 30);
        String language = System.getProperty("language", "en");
        String voiceId = System.getProperty("voiceId", "F1");
        // Language and voice come from -D system properties with defaults, and the same values are
        // reused for synthesize.
        Answer prepared = engine.call("prepare", "language", language, "voiceId", voiceId,
            "assetDirectories", engine.assetDirectories(), "keepWarmSeconds", 60);
        System.out.println("prepare: " + (prepared.errorCode != null ? prepared.errorCode : prepared.value));
        Answer spoken = engine.call("synthesize", "requestId", "example-1",
            "text", System.getProperty("text", "Your room is ready."), "language", language, "voiceId", voiceId,
            "assetDirectories", engine.assetDirectories(), "speed", Double.parseDouble(System.getProperty("speed", "1.0")),
            "nfe", Integer.parseInt(System.getProperty("nfe", String.valueOf(OfflineVoiceModel.DEFAULT_STEPS))));
        if (spoken.errorCode != null) {
            System.out.println("synthesize: " + spoken.errorCode);
        } else {
            // On success the answer is a map holding wavBytes, sampleRate, synthesisMs and loadMs.
            byte[] wav = (byte[]) spoken.get("wavBytes");
            File out = new File(System.getProperty("out", "target/speech.wav"));
            Files.write(out.toPath(), wav);
            System.out.println("synthesize: sampleRate=" + spoken.get("sampleRate") + " wavBytes=" + wav.length
                + " synthesisMs=" + spoken.get("synthesisMs") + " loadMs=" + spoken.get("loadMs") + " -> " + out);
        }
        // dispose is sent while the handler is still registered; after detach, send would find no
        // handler.
        engine.call("dispose");
        engine.detach();
    }
}
