/*
 * Turns text into a mono 16-bit WAV byte array by running four ONNX Runtime sessions, loaded in
 * the constructor from an asset directory together with a JSON config and a code-point indexer.
 * synthesizeWav checks its inputs, loads or reuses a voice's two style tensors, splits the text
 * into chunks, normalizes and language-tags each chunk, and hands it to synthesizeChunk.
 * synthesizeChunk predicts a duration, encodes the text, refines Gaussian noise through repeated
 * denoising steps and vocodes the result into float samples. The chunks are joined with short
 * silences into little-endian PCM and wrapped in a WAV header. Style tensors are cached per
 * canonical file path and closed by clearStyleCache or close.
 */
package com.evridor.staycoreai.offlinetts;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ONNX Runtime text-to-speech pipeline. The voice style files are validated
 * before inference.
 */
public final class OfflineVoiceModel implements AutoCloseable {
    /**
     * Both synthesizeWav and prepareText reject any language code not in this set with
     * "unsupported_language"; the code is also used as the tag that wraps each chunk.
     */
    public static final Set<String> SUPPORTED_LANGUAGES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "ar", "bg",
        "cs", "da", "de", "el", "en", "es", "et", "fi", "fr", "hi", "hr", "hu", "id", "it", "ja", "ko", "lt", "lv",
        "nl", "pl", "pt", "ro", "ru", "sk", "sl", "sv", "tr", "uk", "vi", "na")));
    public static final int DEFAULT_STEPS = 8;

    /**
     * Called before each costly stage and once per denoising step; since it returns void, the only
     * way it can stop synthesis is by throwing.
     */
    public interface CancelCheck { void checkCancelled(); }

    /**
     * The reason string is one of the short codes used in this class: "model_load_failed",
     * "unsupported_language" or "synthesis_failed".
     */
    public static final class Failure extends RuntimeException {
        public final String reason;
        public Failure(String reason) { super(reason); this.reason = reason; }
    }

    public static final int MAX_CACHED_STYLES = 8;
    public final OrtEnvironment env = OrtEnvironment.getEnvironment();
    public final List<OrtSession> sessions = new ArrayList<>();
    /**
     * Keyed by canonical path, each value holding style_ttl at index 0 and style_dp at index 1;
     * the same tensor objects are handed to callers and are closed when the cache is cleared.
     */
    public final Map<String, OnnxTensor[]> styleCache = new HashMap<>();
    public final int sampleRate;
    /**
     * Number of output samples covered by one latent frame, so a predicted sample count is divided
     * by it to size the latent.
     */
    public final int chunkLength;
    /**
     * Channel count of the latent tensor, shaped [1, latentSize, latentLength].
     */
    public final int latentSize;
    /**
     * Maps a Unicode code point, used as the index, to the token id fed to the models.
     */
    public final long[] unicodeIndexer;
    public boolean closed;

    /**
     * The four sessions are added in a fixed order, and synthesizeChunk reaches them only by index
     * 0 to 3, so reordering the name list changes which model gets which inputs.
     */
    public OfflineVoiceModel(File assetDir) throws Exception {
        JSONObject cfg = new JSONObject(readFile(new File(assetDir, "tts.json")));
        JSONObject ae = cfg.getJSONObject("ae"), ttl = cfg.getJSONObject("ttl");
        sampleRate = checkRange(ae.getInt("sample_rate"), 8000, 48000);
        chunkLength = checkRange(ae.getInt("base_chunk_size"), 1, 4096) * checkRange(ttl.getInt("chunk_compress_factor"), 1, 64);
        latentSize = checkRange(ttl.getInt("latent_dim"), 1, 1024) * ttl.getInt("chunk_compress_factor");
        JSONArray indexer = new JSONArray(readFile(new File(assetDir, "unicode_indexer.json")));
        // 0x110000 is one past the highest Unicode code point, so the table never needs more
        // entries than there are code points.
        if (indexer.length() == 0 || indexer.length() > 0x110000) throw new Failure("model_load_failed");
        unicodeIndexer = new long[indexer.length()];
        for (int i = 0; i < unicodeIndexer.length; i++) unicodeIndexer[i] = indexer.getLong(i);
        try (OrtSession.SessionOptions options = new OrtSession.SessionOptions()) {
            // At most two intra-op threads, with spinning, the CPU arena and memory patterns
            // turned off, which keeps idle CPU and memory use low.
            options.setIntraOpNumThreads(Math.min(2, Runtime.getRuntime().availableProcessors()));
            options.setInterOpNumThreads(1);
            options.addConfigEntry("session.intra_op.allow_spinning", "0");
            options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.BASIC_OPT);
            options.setCPUArenaAllocator(false);
            options.setMemoryPatternOptimization(false);
            for (String name : Arrays.asList("duration_predictor", "text_encoder", "vector_estimator", "vocoder")) {
                sessions.add(env.createSession(new File(assetDir, name + ".onnx").getPath(), options));
            }
        } catch (Throwable throwable) { close(); throw throwable; }
    }

    public static int checkRange(int value, int min, int max) {
        if (value < min || value > max) throw new Failure("model_load_failed");
        return value;
    }

    public byte[] synthesize(String text, String language, File voiceFile, float speed, CancelCheck cancel) throws Exception {
        return synthesizeWav(text, language, voiceFile, speed, DEFAULT_STEPS, cancel);
    }

    public byte[] synthesizeWav(String text, String language, File style, float speed, int steps, CancelCheck cancel) throws Exception {
        if (closed) throw new Failure("model_load_failed");
        if (!SUPPORTED_LANGUAGES.contains(language)) throw new Failure("unsupported_language");
        // The text must be non-blank and at most 4000 chars, speed must be finite and within [0.5,
        // 2], and steps within [2, 10]; anything else fails before any model runs.
        if (text.trim().isEmpty() || text.length() > 4000 || !Float.isFinite(speed) || speed < 0.5f || speed > 2f || steps < 2 || steps > 10) throw new Failure("synthesis_failed");
        cancel.checkCancelled();
        OnnxTensor[] styles = loadStyles(style);
        OnnxTensor styleTtl = styles[0], styleDp = styles[1];
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // Korean and Japanese get 120-char chunks, half of the 240 used for the other languages.
        int maxChunk = !"ko".equals(language) && !"ja".equals(language) ? 240 : 120;
        for (String chunk : splitText(text, maxChunk)) {
            cancel.checkCancelled();
            float[] samples = synthesizeChunk(prepareText(chunk, language), styleTtl, styleDp, speed, steps, cancel);
            // 0.3 s of silence between chunks
            if (pcm.size() > 0) pcm.write(new byte[(int) (sampleRate * 0.3) * 2]);
            // Silence is added only once some PCM exists, so it falls between chunks and never
            // before the first; at 24000 Hz it is 7200 samples, which is 14400 bytes.
            for (float sample : samples) {
                if (!Float.isFinite(sample)) throw new Failure("synthesis_failed");
                // Each sample is clamped to [-1, 1], scaled to a 16-bit value and written low byte
                // first; for example 0.5 becomes 16383, written as 0xFF then 0x3F.
                int value = (int) (Math.max(-1, Math.min(1, sample)) * 32767);
                pcm.write(value & 0xff);
                pcm.write((value >>> 8) & 0xff);
            }
            // sampleRate * 360 bytes is 180 seconds of 16-bit mono audio, checked after each
            // chunk.
            if (pcm.size() > sampleRate * 360) throw new Failure("synthesis_failed");
        }
        cancel.checkCancelled();
        return toWav(pcm.toByteArray(), sampleRate);
    }

    public final float[] synthesizeChunk(String text, OnnxTensor styleTtl, OnnxTensor styleDp, float speed, int steps, CancelCheck cancel) throws Exception {
        int[] codePoints = text.codePoints().toArray();
        long[] ids = new long[codePoints.length];
        float[] mask = new float[codePoints.length];
        Arrays.fill(mask, 1);
        // Code points beyond the indexer table become id -1 instead of causing an out-of-range
        // read.
        for (int i = 0; i < ids.length; i++) ids[i] = codePoints[i] < unicodeIndexer.length ? unicodeIndexer[codePoints[i]] : -1;
        try (OnnxTensor textIds = OnnxTensor.createTensor(env, LongBuffer.wrap(ids), new long[] {1, ids.length});
             OnnxTensor textMask = createFloatTensor(mask, 1, 1, mask.length);
             OrtSession.Result duration = sessions.get(0).run(buildInputs("text_ids", textIds, "style_dp", styleDp, "text_mask", textMask))) {
            cancel.checkCancelled();
            // Dividing by speed shortens the predicted duration for speeds above 1; the result
            // must fall in (0, 40] seconds.
            float seconds = toFloatArray(getOutput(duration, "duration"), 1)[0] / speed;
            if (!Float.isFinite(seconds) || seconds <= 0 || seconds > 40) throw new Failure("synthesis_failed");
            int samples = (int) (seconds * sampleRate);
            // Ceiling division; for example 88200 samples with a chunkLength of 3072 gives 29
            // latent frames, since 28 would cover too few samples.
            int latentLength = (samples + chunkLength - 1) / chunkLength;
            long latentElements = (long) latentSize * latentLength;
            // The cap limits the noise array, and each per-step tensor copied from it, to
            // 2,000,000 floats, which also keeps the int cast below in range.
            if (latentElements > 2_000_000L) throw new Failure("synthesis_failed");
            float[] noise = new float[(int) latentElements];
            Random random = new Random();
            for (int i = 0; i < noise.length; i++) noise[i] = (float) random.nextGaussian();
            float[] latentMask = new float[latentLength];
            Arrays.fill(latentMask, 1);
            try (OrtSession.Result encoded = sessions.get(1).run(buildInputs("text_ids", textIds, "style_ttl", styleTtl, "text_mask", textMask));
                 OnnxTensor latentTargetMask = createFloatTensor(latentMask, 1, 1, latentLength);
                 OnnxTensor totalStep = createFloatTensor(new float[] {steps}, 1)) {
                OnnxTensor textEmb = getOutput(encoded, "text_emb");
                // Every step wraps the current latent in a fresh tensor and replaces noise with
                // the denoised output, so step n starts from step n-1's result.
                for (int step = 0; step < steps; step++) {
                    cancel.checkCancelled();
                    try (OnnxTensor latentTensor = createFloatTensor(noise, 1, latentSize, latentLength);
                         OnnxTensor currentStep = createFloatTensor(new float[] {step}, 1);
                         OrtSession.Result denoised = sessions.get(2).run(buildInputs(
                            "noisy_latent", latentTensor, "text_emb", textEmb, "style_ttl", styleTtl,
                            "latent_mask", latentTargetMask, "text_mask", textMask, "current_step", currentStep, "total_step", totalStep))) {
                        noise = toFloatArray(getOutput(denoised, "denoised_latent"), latentSize * latentLength);
                        // A latent that changed size would no longer fit the fixed [1, latentSize,
                        // latentLength] shape used in the next step and by the vocoder.
                        if (noise.length != latentSize * latentLength) throw new Failure("synthesis_failed");
                    }
                }
                cancel.checkCancelled();
                try (OnnxTensor finalLatent = createFloatTensor(noise, 1, latentSize, latentLength);
                     OrtSession.Result vocoded = sessions.get(3).run(buildInputs("latent", finalLatent))) {
                    // The vocoder may return up to 45 seconds of audio, which is more than the
                    // 40-second duration cap; anything past the predicted sample count is cut off
                    // by copyOf.
                    float[] wave = toFloatArray(getOutput(vocoded, "wav_tts"), sampleRate * 45);
                    if (wave.length < samples) throw new Failure("synthesis_failed");
                    return Arrays.copyOf(wave, samples);
                }
            }
        }
    }

    public final OnnxTensor[] loadStyles(File file) throws Exception {
        // Using the canonical path means different spellings of the same file share one cache
        // entry.
        String key = file.getCanonicalPath();
        OnnxTensor[] cached = styleCache.get(key);
        if (cached != null) return cached;
        JSONObject root = new JSONObject(readFile(file));
        OnnxTensor styleTtl = parseStyleTensor(root, "style_ttl");
        OnnxTensor styleDp;
        try {
            // If style_dp cannot be parsed, the style_ttl tensor already created is closed before
            // rethrowing, because it was never cached.
            styleDp = parseStyleTensor(root, "style_dp");
        } catch (Throwable throwable) { closeQuietly(styleTtl); throw throwable; }
        // A full cache is emptied completely rather than losing one entry, which also closes
        // tensors returned to earlier callers.
        if (styleCache.size() >= MAX_CACHED_STYLES) clearStyleCache();
        OnnxTensor[] tensors = new OnnxTensor[] {styleTtl, styleDp};
        styleCache.put(key, tensors);
        return tensors;
    }

    public final void clearStyleCache() {
        for (OnnxTensor[] pair : styleCache.values()) for (OnnxTensor tensor : pair) closeQuietly(tensor);
        styleCache.clear();
    }

    @Override public void close() {
        // Setting the flag first makes later synthesizeWav calls fail with "model_load_failed";
        // session close errors are ignored so that every session still gets closed.
        closed = true;
        clearStyleCache();
        for (OrtSession session : sessions) try { session.close(); } catch (OrtException ignored) {}
        sessions.clear();
    }

    public final OnnxTensor parseStyleTensor(JSONObject root, String key) throws Exception {
        JSONObject tensor = root.getJSONObject(key);
        JSONArray dimensions = tensor.getJSONArray("dims");
        // The JSON must describe a float32 tensor with dims [1, A, B] and data nested as [[row,
        // ...]] holding A rows of B numbers.
        if (dimensions.length() != 3 || dimensions.getInt(0) != 1 || !"float32".equals(tensor.getString("type"))) throw new Failure("model_load_failed");
        int dimA = checkRange(dimensions.getInt(1), 1, 4096), dimB = checkRange(dimensions.getInt(2), 1, 4096);
        // Both dimensions may be up to 4096, but their product is capped at one million values.
        if ((long) dimA * dimB > 1_000_000L) throw new Failure("model_load_failed");
        JSONArray data = tensor.getJSONArray("data");
        if (data.length() != 1) throw new Failure("model_load_failed");
        JSONArray rows = data.getJSONArray(0);
        if (rows.length() != dimA) throw new Failure("model_load_failed");
        float[] values = new float[dimA * dimB];
        for (int i = 0; i < dimA; i++) {
            JSONArray row = rows.getJSONArray(i);
            if (row.length() != dimB) throw new Failure("model_load_failed");
            for (int j = 0; j < dimB; j++) {
                float value = (float) row.getDouble(j);
                if (!Float.isFinite(value)) throw new Failure("model_load_failed");
                values[i * dimB + j] = value;
            }
        }
        return createFloatTensor(values, 1, dimA, dimB);
    }

    /**
     * The tensor is built from the array through a FloatBuffer with the given shape, which must
     * match the array length.
     */
    public final OnnxTensor createFloatTensor(float[] values, long... shape) throws OrtException {
        return OnnxTensor.createTensor(env, FloatBuffer.wrap(values), shape);
    }

    public static void closeQuietly(OnnxTensor tensor) { try { tensor.close(); } catch (RuntimeException ignored) {} }
    public static float[] toFloatArray(OnnxTensor tensor, int maxCount) {
        FloatBuffer buffer = tensor.getFloatBuffer();
        // An empty output or one larger than maxCount fails as "synthesis_failed" before any array
        // is allocated.
        if (buffer.remaining() == 0 || buffer.remaining() > maxCount) throw new Failure("synthesis_failed");
        float[] values = new float[buffer.remaining()];
        buffer.get(values);
        return values;
    }
    // Builds an input map from alternating name/tensor pairs.
    public static Map<String, OnnxTensor> buildInputs(Object... values) {
        Map<String, OnnxTensor> map = new HashMap<>();
        // An odd number of arguments makes values[i + 1] read past the end of the array and throw.
        for (int i = 0; i < values.length; i += 2) map.put((String) values[i], (OnnxTensor) values[i + 1]);
        return map;
    }
    public static OnnxTensor getOutput(OrtSession.Result result, String name) {
        // A missing output name becomes "synthesis_failed" instead of an empty Optional.
        return (OnnxTensor) result.get(name).orElseThrow(() -> new Failure("synthesis_failed"));
    }
    /**
     * Cuts text into trimmed, non-empty chunks of at most maxLength chars, preferring to cut just
     * after punctuation found in the second half of the window; for maxLength 10, "Hi there,
     * friend." splits into "Hi there," and "friend.".
     */
    public static List<String> splitText(String text, int maxLength) {
        List<String> out = new ArrayList<>();
        String remaining = text.trim();
        while (!remaining.isEmpty()) {
            int end = Math.min(maxLength, remaining.length());
            if (end < remaining.length()) {
                // Moving the end back one char keeps a surrogate pair together, so no chunk ends
                // with half of a code point.
                if (Character.isHighSurrogate(remaining.charAt(end - 1))) end--;
                int boundary = -1;
                for (int i = end - 1; i >= end / 2; i--) if (".!?;:,\u3002\uFF01\uFF1F".indexOf(remaining.charAt(i)) >= 0) { boundary = i + 1; break; }
                // If no punctuation is found, the cut stays at the window end, which may fall
                // inside a word.
                if (boundary > 0) end = boundary;
            }
            String chunk = remaining.substring(0, end).trim();
            if (!chunk.isEmpty()) out.add(chunk);
            remaining = remaining.substring(end).trim();
        }
        return out;
    }

    public static String prepareText(String raw, String language) {
        if (!SUPPORTED_LANGUAGES.contains(language)) throw new Failure("unsupported_language");
        StringBuilder builder = new StringBuilder();
        // NFKD decomposes compatibility forms and accents, so for example a full-width letter
        // becomes its plain form and an accented letter becomes a base letter plus a combining
        // mark.
        Normalizer.normalize(raw, Normalizer.Form.NFKD).codePoints().forEach(codePoint -> {
            // drop emoji, symbol and regional indicator code points
            if (codePoint >= 0x1f300 && codePoint <= 0x1faff || codePoint >= 0x2600 && codePoint <= 0x27bf || codePoint >= 0x1f1e6 && codePoint <= 0x1f1ff) return;
            builder.appendCodePoint(codePoint);
        });
        String text = builder.toString()
            .replace("\u2013", "-").replace("\u2011", "-").replace("\u2014", "-")
            .replace("_", " ").replace("\u201C", "\"").replace("\u201D", "\"")
            .replace("\u2018", "'").replace("\u2019", "'").replace("\u00B4", "'")
            .replace("`", "'").replace("[", " ").replace("]", " ")
            .replace("|", " ").replace("/", " ").replace("#", " ")
            .replace("\u2192", " ").replace("\u2190", " ").replace("\u2665", "").replace("\u2606", "")
            .replace("\u2661", "").replace("\u00A9", "").replace("\\", "").replace("@", "")
            .replace("e.g.,", "for example, ").replace("i.e.,", "that is, ");
        // Removes the space before these punctuation marks, so "Hello ," becomes "Hello,".
        for (String punctuation : Arrays.asList(",", ".", "!", "?", ";", ":", "'")) text = text.replace(" " + punctuation, punctuation);
        text = text.replaceAll("\"{2,}", "\"").replaceAll("'{2,}", "'")
            .replaceAll("\\s+", " ").trim();
        // Text that does not already end in closing punctuation, a quote or a bracket gets a
        // period, so "Hello world" in English becomes "<en>Hello world.</en>".
        if (!text.isEmpty() && !text.matches(".*[.!?;:,'\")\\]}\u2026\u300D\u300F\u3011\u3009\u300B\u203A\u00BB]")) text += '.';
        return '<' + language + '>' + text + "</" + language + '>';
    }

    public static String readFile(File file) throws IOException {
        // Anything that is not a regular file or is larger than 20 MB is rejected before reading,
        // and the content is decoded as UTF-8.
        if (!file.isFile() || file.length() > 20_000_000L) throw new Failure("model_load_failed");
        try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) output.write(buffer, 0, n);
            return output.toString("UTF-8");
        }
    }

    // Wraps 16-bit mono PCM in a 44-byte WAV header.
    public static byte[] toWav(byte[] pcm, int sampleRate) {
        // The PCM must be non-empty and a whole number of 2-byte samples.
        if (pcm.length == 0 || pcm.length % 2 != 0) throw new Failure("synthesis_failed");
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put(new byte[] {'R', 'I', 'F', 'F'}).putInt(36 + pcm.length).put(new byte[] {'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
        // The fmt fields are chunk size 16, PCM format 1, one channel, the sample rate, a byte
        // rate of sampleRate * 2, a block align of 2 and 16 bits per sample.
        header.putInt(16).putShort((short) 1).putShort((short) 1).putInt(sampleRate)
            .putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
        header.put(new byte[] {'d', 'a', 't', 'a'}).putInt(pcm.length);
        byte[] wav = new byte[44 + pcm.length];
        System.arraycopy(header.array(), 0, wav, 0, 44);
        System.arraycopy(pcm, 0, wav, 44, pcm.length);
        return wav;
    }
}
