package com.evsafen.sdk.errors.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.IllegalFormatFlagsException;
import java.util.Locale;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class CHFileUtils {
    public static final String KEY_PARAMS = "params";
    public static final String KEY_CRASH_STACK = "crashStack";
    public static final String KEY_LOGCAT = "androidLogcat";
    public static final String KEY_SYSTEM_EVENTS = "androidEvent";
    public static final String KEY_PAGE_HISTORY = "pageHistory";
    public static final String KEY_TREAD_INFO = "threadInfo";

    /**
     * Matches names built by generateCrashPath: 19 date chars plus the trailing underscore make
     * the 20 leading digits and underscores.
     */
    public static final String BCP_FILE_PATTERN = "^[0-9_]{20}\\w+_\\d{4}.bcp";
    public static final String SO_CRASH_PATTERN = "^\\d{14}--[a-z0-9]{8}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{8}-[a-z0-9]{8}\\.dmp";

    private static final String MEGIC = "bcp";
    public static final int VERSION = 1;

    private static File sCrashDir;

    /**
     * Obtain a string as a byte array & Save these bytes into a bcp file.
     * the file contains such things:
     * <p>
     * |--MAGIC--|--VERSION--|
     * Field 1: k&v = params
     * |---MAGIC---|---size---|... ...|
     * Field 2: k&v=crashStack
     * |---MAGIC---|---size---|... ...|
     * Field 3: k&v=androidLogcat
     * |---MAGIC---|---size---|... ...|
     * Field 4: k&v=androidEvent
     * |---MAGIC---|---size---|... ...|
     * Field 5: k&v=pageHistory
     * |---MAGIC---|---size---|... ...|
     * Field 6: k&v=threadInfo
     * |---MAGIC---|---size---|... ...|
     * |--MAGIC--|
     *
     * @param params       field1 json format k&v
     * @param crashStack   field2 native crash file
     * @param logcat       field3 logcat info
     * @param systemEvents field4
     * @param pageHistory  field5
     * @param threadInfo   field6
     * @return succeed or not
     */
    public static boolean saveBCPFile(String path, String params, byte[] crashStack, String logcat, String systemEvents, String pageHistory, String threadInfo) throws IOException {
        BufferedSink outputStream = null;
        try {
            // Opening the sink creates or truncates the target file.
            outputStream = Okio.buffer(Okio.sink(new File(path)));
            outputStream.writeUtf8(MEGIC);
            // write version
            outputStream.writeIntLe(VERSION);
            // field 1
            write(outputStream, params);
            // field 2
            write(outputStream, crashStack);
            // field 3
            write(outputStream, logcat);
            // field 4
            write(outputStream, systemEvents);
            // field 5
            write(outputStream, pageHistory);
            // field 6
            write(outputStream, threadInfo);
            // append end magic
            outputStream.writeUtf8(MEGIC);
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
        return true;
    }

    /**
     * write a string into the outputStream: MAGIC first, then the byte length of the string, then the string itself.
     * if encounter an exception throws it out.
     *
     * @param content key-value whole json content
     * @throws IOException
     */
    private static void write(BufferedSink outputStream, String content) throws IOException {
        outputStream.writeUtf8(MEGIC);
        if (content == null) {
            // A null field is stored as length 0, which the reader treats the same as an empty
            // field: the key is left out of the map.
            outputStream.writeIntLe(0);
            return;
        }
        // The length uses the platform default charset while the content is written as UTF-8; the
        // reader relies on both matching.
        byte[] byt = content.getBytes();
        outputStream.writeIntLe(byt.length);
        outputStream.writeUtf8(content);
    }

    private static void write(BufferedSink outputStream, byte[] content) throws IOException {
        outputStream.writeUtf8(MEGIC);
        outputStream.writeIntLe(content == null ? 0 : content.length);
        if (content != null) {
            outputStream.write(content);
        }
    }

    /**
     * Read a bcp file.
     *
     * @param path bcp file path
     * @return hashMap contain the info in the file
     * @throws IOException
     */
    public static HashMap<String, Object> readBCPFile(String path) throws IOException {
        File file = new File(path);
        BufferedSource inputStream = null;
        try {
            inputStream = Okio.buffer(Okio.source(file));
            HashMap<String, Object> map = new HashMap<>();
            // The header must be the three-byte magic followed by a little-endian version equal to
            // VERSION, or reading stops.
            if (!MEGIC.equals(inputStream.readUtf8(3))) {
                throw new IllegalFormatFlagsException("file is not well-formed");
            }
            if (inputStream.readIntLe() != VERSION) {
                throw new IllegalFormatFlagsException("file is not well-formed");
            }
            // read six fields of bcp
            read(inputStream, KEY_PARAMS, map, true);
            read(inputStream, KEY_CRASH_STACK, map, false);
            read(inputStream, KEY_LOGCAT, map, false);
            read(inputStream, KEY_SYSTEM_EVENTS, map, false);
            read(inputStream, KEY_PAGE_HISTORY, map, false);
            read(inputStream, KEY_TREAD_INFO, map, false);

            if (!MEGIC.equals(inputStream.readUtf8(3))) {
                throw new IllegalFormatFlagsException("file is not well-formed");
            }
            return map;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * read a field from the inputStream.
     * <p>
     * if encounters an exception(include fileNotFound),throw it out.
     *
     * @param inputStream source to read from
     * @param key         field's tag
     * @param map         container
     * @param isText      the field is text(json format), or not(byte[])
     * @throws IOException
     * @throws IllegalFormatException
     */
    private static void read(BufferedSource inputStream, String key,
                             HashMap<String, Object> map, boolean isText)
            throws IOException, IllegalFormatException {
        if (!MEGIC.equals(inputStream.readUtf8(3))) {
            throw new IllegalFormatFlagsException("file is not well-formed");
        }
        // Size is a little-endian int counting bytes, matching write.
        int size = inputStream.readIntLe();
        if (size == 0) {
            return;
        }
        if (isText) {
            // For text fields the size is in bytes, so readUtf8 consumes exactly what write
            // produced.
            map.put(key, inputStream.readUtf8(size));
        } else {
            map.put(key, inputStream.readByteArray(size));
        }
    }

    public static byte[] getFile(String path) throws IOException {
        BufferedSource inputStream = null;
        try {
            inputStream = Okio.buffer(Okio.source(new File(path)));
            return inputStream.readByteArray();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Returns false if any non-empty path is missing, not a regular file or fails to delete; empty
     * paths are skipped without affecting the result.
     */
    public static boolean deleteFiles(String... paths) {
        if (paths == null) {
            return false;
        }
        boolean result = true;
        for (String p : paths) {
            if (TextUtils.isEmpty(p)) {
                continue;
            }
            File file = new File(p);
            if (!file.exists() || !file.isFile() || !file.delete()) {
                result = false;
            }
        }
        return result;
    }

    public static File getCrashDir(Context context) {
        // The directory is cached after the first call; later calls ignore the context passed in.
        if (sCrashDir != null) {
            return sCrashDir;
        }
        sCrashDir = context.getDir("crashLog", Context.MODE_PRIVATE);
        return sCrashDir;
    }

    public static String generateCrashPath(Context context, boolean isSO) {
        // Builds e.g. crashLog/2020_01_02_03_04_05_java_0042.bcp, a four-digit random suffix in 0
        // to 9999.
        return String.format(Locale.CHINA, "%s/%s_%s_%04d.bcp",
                getCrashDir(context).getAbsolutePath(),
                new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.CHINA).format(new Date()),
                isSO ? "so" : "java",
                (int) (Math.random() * 10000));
    }
}
