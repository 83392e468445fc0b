/*
 * Static helpers around the libbox native library: a one-time setup that builds paths and options
 * from the app's storage, preferences and package info, plus small utilities for reading map
 * values, turning errors into text, converting string iterators and keeping the last configuration
 * on disk. setup uses double-checked locking on initLock and the volatile initialized flag, so
 * concurrent callers run Libbox.setup once. readLastConfig and saveConfig share the file
 * sing-box/last_config.json under the files directory.
 */
package com.lantatra.sing_box.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.SetupOptions;
import io.nekohasekai.libbox.StringIterator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public abstract class LibboxSupport {
    public static final Object initLock = new Object();
    public static volatile boolean initialized;

    public static void setup(Context context) {
        // Lock-free fast path; the volatile read sees a flag set by another thread.
        if (initialized) {
            return;
        }
        synchronized (initLock) {
            // Checked again under the lock because another thread may have finished setup while
            // this one waited.
            if (initialized) {
                return;
            }
            Context applicationContext = context.getApplicationContext();
            // The logMaxLines and debug options below are read from this preferences file.
            SharedPreferences sharedPreferences = applicationContext.getApplicationContext().getSharedPreferences("sing_box_service", Context.MODE_PRIVATE);
            File filesDir = applicationContext.getApplicationContext().getFilesDir();
            filesDir.mkdirs();
            File workingDir = new File(applicationContext.getApplicationContext().getFilesDir(), "sing-box");
            workingDir.mkdirs();
            File cacheDir = applicationContext.getApplicationContext().getCacheDir();
            cacheDir.mkdirs();
            // A failing setLocale is only logged at debug level, so setup continues without it.
            try {
                Libbox.setLocale(Locale.getDefault().toLanguageTag());
            } catch (Throwable e) {
                Log.d("sing_box", "set locale: " + e.getMessage());
            }
            SetupOptions setupOptions = new SetupOptions();
            setupOptions.setBasePath(filesDir.getPath());
            setupOptions.setWorkingPath(workingDir.getPath());
            setupOptions.setTempPath(cacheDir.getPath());
            // Disabled only for non-debuggable builds on API 26 and 27
            setupOptions.setFixAndroidStack((applicationContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.O || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);
            // Defaults apply when the keys are absent: 3000 log lines and debug off.
            setupOptions.setLogMaxLines(sharedPreferences.getInt("logMaxLines", 3000));
            setupOptions.setDebug(sharedPreferences.getBoolean("debug", false));
            setupOptions.setCrashReportSource("sing_box");
            String versionCode;
            try {
                PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
                // getLongVersionCode exists only from API 28; older releases use the int
                // versionCode, and any failure yields "0".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    versionCode = Long.toString(packageInfo.getLongVersionCode());
                } else {
                    versionCode = Integer.toString(packageInfo.versionCode);
                }
            } catch (Throwable e) {
                versionCode = "0";
            }
            setupOptions.setAppVersion(versionCode);
            String versionName;
            try {
                // A null or unreadable versionName becomes the empty string, so
                // setAppMarketingVersion never receives null.
                versionName = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName;
                if (versionName == null) {
                    versionName = "";
                }
            } catch (Throwable e) {
                versionName = "";
            }
            setupOptions.setAppMarketingVersion(versionName);
            setupOptions.setOomKillerEnabled(false);
            setupOptions.setOomKillerDisabled(true);
            setupOptions.setOomMemoryLimit(0L);
            setupOptions.setPowerReportEnabled(false);
            // Built by concatenation into an object with a string os field made from the release
            // name and a numeric sdk field.
            setupOptions.setPlatformMetadata("{\"os\":\"Android " + Build.VERSION.RELEASE + "\",\"sdk\":" + Build.VERSION.SDK_INT + "}");
            Libbox.setup(setupOptions);
            // Set only after Libbox.setup returns normally; if it throws, the flag stays false and
            // the lock is released, so a later call runs setup again.
            initialized = true;
            Log.i("sing_box", "libbox " + Libbox.version() + " set up in " + workingDir.getPath());
        }
    }

    /**
     * Missing keys, non-string values and blank strings all yield null; any other string is
     * returned unchanged, not trimmed.
     */
    public static final String optionalString(String key, Map map) {
        String str;
        Object value = map.get(key);
        if (value instanceof String) {
            str = (String) value;
        } else {
            str = null;
        }
        if (str == null || StringsKt.isBlank(str)) {
            return null;
        }
        return str;
    }

    /**
     * Built fresh on each call with a fixed code and message.
     */
    public static ServiceException notRunningError() {
        return new ServiceException("SERVICE_NOT_RUNNING", "sing-box service is not running");
    }

    /**
     * When the message is null or blank, toString is used instead, which includes the exception's
     * class name.
     */
    public static final String describeError(Throwable e) {
        String message = e.getMessage();
        if (message == null || StringsKt.isBlank(message)) {
            message = null;
        }
        if (message == null) {
            return e.toString();
        }
        return message;
    }

    public static String readLastConfig(Context context) {
        try {
            File file = new File(new File(context.getApplicationContext().getFilesDir(), "sing-box"), "last_config.json");
            // A missing path or a directory yields null rather than an error.
            if (!file.isFile()) {
                return null;
            }
            InputStreamReader reader = new InputStreamReader(new FileInputStream(file), Charsets.UTF_8);
            String content;
            try {
                StringWriter writer = new StringWriter();
                char[] buffer = new char[8192];
                // Copies in 8192-char chunks until read returns -1.
                for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
                    writer.write(buffer, 0, read);
                }
                content = writer.toString();
            } catch (Throwable e) {
                // On a read error the reader is closed with that error kept as primary, and the
                // error is rethrown.
                try {
                    throw e;
                } finally {
                    CloseableKt.closeFinally(reader, e);
                }
            }
            reader.close();
            // Whitespace-only content counts as no configuration.
            if (StringsKt.isBlank(content)) {
                return null;
            }
            return content;
        } catch (Throwable e) {
            // Checked exceptions such as IOException leave without being declared or wrapped.
            throw sneakyThrow(e);
        }
    }

    /**
     * A null iterator yields the empty list; otherwise a new ArrayList in iteration order.
     */
    public static final List<String> toStringList(StringIterator stringIterator) {
        if (stringIterator == null) {
            return CollectionsKt.emptyList();
        }
        ArrayList list = new ArrayList();
        while (stringIterator.hasNext()) {
            list.add(stringIterator.next());
        }
        return list;
    }

    /**
     * Writes to a .tmp sibling first and renames it over the target; if the rename fails, the
     * target is written directly and the temp file removed. Write failures propagate to the
     * caller.
     */
    public static void saveConfig(Context context, String config) {
        File configFile = new File(new File(context.getApplicationContext().getFilesDir(), "sing-box"), "last_config.json");
        File parentFile = configFile.getParentFile();
        if (parentFile != null) {
            parentFile.mkdirs();
        }
        File tempFile = new File(configFile.getParentFile(), configFile.getName() + ".tmp");
        FilesKt.writeText(tempFile, config, Charsets.UTF_8);
        if (!tempFile.renameTo(configFile)) {
            FilesKt.writeText(configFile, config, Charsets.UTF_8);
            tempFile.delete();
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is; the declared return
        // type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
