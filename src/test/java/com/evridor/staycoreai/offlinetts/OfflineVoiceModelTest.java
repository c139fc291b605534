/*
 * Tests OfflineVoiceModel directly on a fresh copy of the voice pack in a temporary folder.
 * Synthesis should give a well-formed WAV whose data grows with longer text and shrinks with
 * higher speed. Text should be normalised and wrapped in language tags, and long text split at
 * punctuation within a limit. Bad arguments and bad files should fail with a Failure reason, and
 * the style cache should stay within MAX_CACHED_STYLES. Each model is opened in
 * try-with-resources, so it is closed before the test ends.
 */
package com.evridor.staycoreai.offlinetts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class OfflineVoiceModelTest {
    /**
     * A cancel check that never throws, so synthesis is never cancelled.
     */
    static final OfflineVoiceModel.CancelCheck NEVER = () -> { };

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    File pack() throws Exception {
        // Each test gets its own copy, so a test that rewrites pack files leaves the others
        // untouched.
        return FrontDeskOfflineTtsExample.copyPack(folder.newFolder("pack"));
    }

    static void assertFailure(String reason, ThrowingRunnable action) {
        // Compares the thrown Failure's reason field with the expected code.
        assertEquals(reason, assertThrows(OfflineVoiceModel.Failure.class, action).reason);
    }

    /**
     * Checks the 44-byte header: RIFF at byte 0, WAVEfmt at 8 and data at 36, a 16000 sample rate
     * at 24, and a data size at 40 equal to the bytes after the header. It returns that size.
     */
    static int dataBytes(byte[] wav) {
        assertArrayEquals("RIFF".getBytes(StandardCharsets.US_ASCII), Arrays.copyOfRange(wav, 0, 4));
        assertArrayEquals("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), Arrays.copyOfRange(wav, 8, 16));
        assertArrayEquals("data".getBytes(StandardCharsets.US_ASCII), Arrays.copyOfRange(wav, 36, 40));
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(16000, header.getInt(24));
        assertEquals(wav.length - 44, header.getInt(40));
        return header.getInt(40);
    }

    @Test
    public void synthesizesWavFromPack() throws Exception {
        File pack = pack();
        File style = new File(pack, "voice_styles/F1.json");
        try (OfflineVoiceModel model = new OfflineVoiceModel(new File(pack, "onnx"))) {
            int shortText = dataBytes(model.synthesize("Hello.", "en", style, 1f, NEVER));
            int longText = dataBytes(model.synthesize("Hello, your room is ready on the third floor.", "en", style, 1f, NEVER));
            // Speed 2 with 4 steps goes through synthesizeWav, and the test expects less audio
            // than at speed 1.
            int fast = dataBytes(model.synthesizeWav("Hello.", "en", style, 2f, 4, NEVER));
            assertTrue(longText > shortText);
            assertTrue(fast < shortText);
        }
    }

    @Test
    public void prepareTextNormalizesAndTagsLanguage() {
        // Curly quotes become straight quotes, en and em dashes become hyphens, the arrow is
        // dropped, and a final period is added.
        assertEquals("<en>'x' \"q\" A-b-c up.</en>", OfflineVoiceModel.prepareText("\u2018x\u2019 \u201Cq\u201D A\u2013b\u2014c \u2192up", "en"));
        assertEquals("<en>Take, for example, tea.</en>", OfflineVoiceModel.prepareText("Take, e.g., tea \u00A9", "en"));
        // Doubled quotes collapse to one, and runs of spaces collapse to one space; here no period
        // is added.
        assertEquals("<fr>'Go' now \"hi\"</fr>", OfflineVoiceModel.prepareText("''Go''   now \"\"hi\"\"", "fr"));
        assertEquals("<ja>Done?</ja>", OfflineVoiceModel.prepareText("Done?", "ja"));
        assertEquals("<na>(ok)</na>", OfflineVoiceModel.prepareText("(ok)", "na"));
        assertEquals("<ko>\u300Cok\u300D</ko>", OfflineVoiceModel.prepareText("\u300Cok\u300D", "ko"));
        assertFailure("unsupported_language", () -> OfflineVoiceModel.prepareText("Hi", "xx"));
    }

    @Test
    public void splitTextBreaksAtPunctuationWithinLimit() {
        assertEquals(Arrays.asList("One two three.", "Four five six."), OfflineVoiceModel.splitText("One two three. Four five six.", 20));
        assertEquals(Arrays.asList("\u4eca\u65e5\u3002", "\u660e\u65e5\u3082"), OfflineVoiceModel.splitText("\u4eca\u65e5\u3002\u660e\u65e5\u3082", 4));
        // With a limit of 4 and no punctuation, the split falls between characters. The emoji's
        // surrogate pair is never cut, so the first chunk stops at 3 chars and the second holds
        // the pair plus "de".
        assertEquals(Arrays.asList("abc", "\uD83D\uDE00de", "f"), OfflineVoiceModel.splitText("abc\uD83D\uDE00def", 4));
    }

    @Test
    public void synthesizeRejectsBadArguments() throws Exception {
        File pack = pack();
        File style = new File(pack, "voice_styles/F1.json");
        try (OfflineVoiceModel model = new OfflineVoiceModel(new File(pack, "onnx"))) {
            // Blank text, speed 2.5, 11 steps and language xx are each refused, while speed 2 and
            // 4 or 8 steps are accepted elsewhere.
            assertFailure("synthesis_failed", () -> model.synthesizeWav("  ", "en", style, 1f, 8, NEVER));
            assertFailure("synthesis_failed", () -> model.synthesizeWav("Hi", "en", style, 2.5f, 8, NEVER));
            assertFailure("synthesis_failed", () -> model.synthesizeWav("Hi", "en", style, 1f, 11, NEVER));
            assertFailure("unsupported_language", () -> model.synthesizeWav("Hi", "xx", style, 1f, 8, NEVER));
            // A Failure thrown by the cancel check comes out with its reason unchanged.
            assertFailure("cancelled", () -> model.synthesizeWav("Hi", "en", style, 1f, 8, () -> {
                throw new OfflineVoiceModel.Failure("cancelled");
            }));
        }
    }

    @Test
    public void badConfigOrStyleFailsToLoad() throws Exception {
        File pack = pack();
        File config = new File(pack, "onnx/tts.json");
        String original = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        // Replacing 16000 with 4000 in tts.json makes loading fail; the file is then restored so
        // the next model can load.
        Files.write(config.toPath(), original.replace("16000", "4000").getBytes(StandardCharsets.UTF_8));
        assertFailure("model_load_failed", () -> new OfflineVoiceModel(new File(pack, "onnx")));
        Files.write(config.toPath(), original.getBytes(StandardCharsets.UTF_8));
        File style = new File(pack, "bad.json");
        // The dims declare 1x2x2, which is four values, but data holds only two; loadStyles is
        // expected to refuse this.
        Files.write(style.toPath(), "{\"style_ttl\":{\"dims\":[1,2,2],\"type\":\"float32\",\"data\":[[[1,2]]]}}".getBytes(StandardCharsets.UTF_8));
        try (OfflineVoiceModel model = new OfflineVoiceModel(new File(pack, "onnx"))) {
            assertFailure("model_load_failed", () -> model.loadStyles(style));
        }
    }

    @Test
    public void styleCacheStaysBounded() throws Exception {
        File pack = pack();
        try (OfflineVoiceModel model = new OfflineVoiceModel(new File(pack, "onnx"))) {
            // Runs MAX_CACHED_STYLES + 1 times over distinct files, one more file than the cache
            // may hold.
            for (int i = 0; i <= OfflineVoiceModel.MAX_CACHED_STYLES; i++) {
                File style = new File(pack, "style" + i + ".json");
                Files.copy(new File(pack, "voice_styles/F1.json").toPath(), style.toPath());
                // Loading the same file twice returns the same object, so the second load is
                // served from the cache.
                assertSame(model.loadStyles(style), model.loadStyles(style));
                assertTrue(model.styleCache.size() <= OfflineVoiceModel.MAX_CACHED_STYLES);
            }
        }
    }
}
