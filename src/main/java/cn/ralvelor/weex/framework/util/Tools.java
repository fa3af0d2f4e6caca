package cn.ralvelor.weex.framework.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.weex.commons.util.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The package on the device: a launch URL "sdcard://dir/main/index.js" names dir/main/index.js on the
 * external storage; dir (the root) holds main/ and package.zip, and a bundle's package JSON is the JSON file
 * of the same name (main/index.json).
 */
public class Tools {

    private static final String SDCARD = "sdcard://";

    public static String getSystemVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The version in the installed package's JSON; null while no package is installed. */
    public static String getPackageVersionName() {
        try {
            // Any failure here (a missing file, unreadable JSON or a null launch URL) is caught
            // and gives null.
            return JSON.parseObject(readTextFromSDcard(getFilePath(AppConfig.getLaunchUrl()))).getString("version");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getRootPath(String url) {
        return new File(toLocalPath(url)).getParentFile().getParent();
    }

    public static String getFilePath(String url) {
        String path = toLocalPath(url);
        // The extension after the last dot is swapped: ".../main/index.js" becomes
        // ".../main/index.json". A path without a dot makes lastIndexOf return -1, and substring
        // then throws.
        return path.substring(0, path.lastIndexOf('.')) + ".json";
    }

    /** The launch URL as the page engine loads it: a file:// URL for a package on the device. */
    public static String getLaunchUrl() {
        return toFileUrl(AppConfig.getLaunchUrl());
    }

    public static String getLocalLaunchUrl(Context context) {
        return toFileUrl(getConfig(context, "local_url"));
    }

    /** An entry of the app's config file, assets/app_config.json. */
    public static String getConfig(Context context, String key) {
        try (InputStream in = context.getAssets().open("app_config.json")) {
            // The config file is read again on every call and decoded as UTF-8; a missing key
            // gives null.
            return JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8)).getString(key);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void copyAssetsToDst(Context context, String asset, String dstPath) {
        try (InputStream in = context.getAssets().open(asset)) {
            write(in, new File(dstPath));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Unpacks the zip named zipName in dir into dir: package.zip holds package/. */
    public static void unZip(String zipName, String dir) {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(dir, zipName)))) {
            // Entries are written in stream order, and write creates each file's parent folders,
            // so an archive without directory entries still unpacks.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    write(zip, file);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Copies what src holds into dst, over what dst already has. */
    public static void copyDirToMain(String src, String dst) {
        // src must be an existing directory. The recursion mirrors its subfolders into dst, and
        // files that exist only in dst are kept.
        for (File file : new File(src).listFiles()) {
            File target = new File(dst, file.getName());
            if (file.isDirectory()) {
                copyDirToMain(file.getPath(), target.getPath());
            } else {
                try (InputStream in = new FileInputStream(file)) {
                    write(in, target);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
    }

    public static String readTextFromSDcard(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    /** Saves url into dir under the URL's file name and returns that name; "" when nothing was saved. */
    public static String downLoadUrl(String url, String dir) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 answers "" and saves nothing.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            String name = url.substring(url.lastIndexOf('/') + 1);
            try (InputStream in = connection.getInputStream()) {
                write(in, new File(dir, name));
            }
            return name;
        } catch (IOException e) {
            return "";
        }
    }

    public static boolean isAvilible(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG ignores the quality argument. The bitmap is compressed before the optional recycle,
        // which has to come after.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (needRecycle) {
            bmp.recycle();
        }
        return out.toByteArray();
    }

    private static String toLocalPath(String url) {
        if (url.startsWith(SDCARD)) {
            return Environment.getExternalStorageDirectory() + "/" + url.substring(SDCARD.length());
        }
        return url.replaceFirst("^file://", "");
    }

    private static String toFileUrl(String url) {
        return url.startsWith(SDCARD) ? "file://" + toLocalPath(url) : url;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reading goes on until read gives -1 at the end of the stream, and the whole content is
        // held in memory.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void write(InputStream in, File file) throws IOException {
        // Parent folders are created first, so a target deep in a new tree can be opened; an
        // existing file is replaced, not appended to.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(readAll(in));
        }
    }
}
