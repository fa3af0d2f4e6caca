/*
 * Gathers system-level JS methods for Weex pages: reading the bundle's version file and route
 * table, downloading app or bundle updates, a shared key-value dictionary, opening urls, signature
 * capture, external map navigation, push alias and tags, badge clearing and
 * notification-permission prompts. Most methods store the incoming callback in mCallback and
 * answer with a JSResponse whose code "0000" means success. Downloads run on a lazily created
 * thread pool and reply through the callback captured by their runnable. sign instead relies on
 * mCallback still holding its callback when onActivityResult runs. File locations come from launch
 * urls resolved through Tools and AppConfig.
 */
package cn.ralvelor.weex.framework.module.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import cn.jpush.android.api.JPushInterface;
import cn.ralvelor.weex.framework.activity.SignActivity;
import cn.ralvelor.weex.framework.common.BaseApplication;
import cn.ralvelor.weex.framework.module.JSDict;
import cn.ralvelor.weex.framework.module.JSResponse;
import cn.ralvelor.weex.framework.util.Tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.weex.commons.util.AppConfig;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NxpSystem extends WXModule {

    private static final String TAG = "NxpSystem";

    /**
     * Every constructor call overwrites this field, so getInstance returns the latest module built
     * by the Weex engine, or creates one if none exists.
     */
    private static volatile NxpSystem instance;

    /**
     * Shared by all JS methods of this instance, so each call replaces the callback stored by the
     * previous one.
     */
    private JSCallback mCallback;

    public NxpSystem() {
        instance = this;
    }

    public static NxpSystem getInstance() {
        if (instance == null) {
            synchronized (NxpSystem.class) {
                if (instance == null) {
                    instance = new NxpSystem();
                }
            }
        }
        return instance;
    }


    @JSMethod
    public void getVersion(String param, JSCallback callback) {
        this.mCallback = callback;
        JSResponse response = new JSResponse();
        HashMap<String, Object> data = new HashMap<>();

        // Tools.getFilePath derives the version file's path from the launch url. Each top-level
        // entry of that file's JSON object is copied into the response data, so {"version":"1.2"}
        // comes back as data {"version":"1.2"}.
        String launchUrl = AppConfig.getLaunchUrl();
        String packageUrl = Tools.getFilePath(launchUrl);
        try {
            String packageJson = Tools.readTextFromSDcard(packageUrl);
            JSONObject versionJson = JSON.parseObject(packageJson);
            Set<Map.Entry<String, Object>> entries = versionJson.entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                data.put(entry.getKey(), entry.getValue());
            }
            response.setCode("0000");
            response.setData(data);
            response.setMessage("成功!");
        } catch (Exception e) {
            e.getStackTrace();
            response.setCode("L0011");
            response.setMessage("packageJson 解析错误");
            response.setError();
        }
        mCallback.invoke(response);

    }

    /**
     * Created on first use by updateVersion or updateFile and reused by later downloads on this
     * instance.
     */
    private ThreadPoolExecutor mThreadPool = null;

    /**
     * Each call builds a new executor. With core 10, max 20 and a queue of 3, the first 10 tasks
     * get their own threads and the next 3 wait in the queue. After that, extra threads are added
     * up to 20, and any further task makes DiscardOldestPolicy drop the oldest queued task.
     * Because core threads may time out, all threads end after 3 idle seconds.
     */
    public ThreadPoolExecutor getmThreadPool() {
        //设置线程池，最大允许20个线程并发，空闲线程最大等待时间为3秒
        ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 20, 3L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(3), new ThreadPoolExecutor.DiscardOldestPolicy());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }


    @JSMethod
    public void updateVersion(String param, final JSCallback callback) {
        this.mCallback = callback;
        if (mThreadPool == null) {
            mThreadPool = getmThreadPool();
        }

        final JSResponse resp = new JSResponse();
        // param is expected to be a JSON object with a "url" key.
        JSONObject params = JSON.parseObject(param);
        final String url = params.getString("url");

        // Checks run in this order: an empty url gives L0022 and a non-http(s) url gives L0021.
        // Both answer synchronously, before any download starts.
        if (url == null || url.equals("")) {
            resp.setError();
            resp.setCode("L0022");
            resp.setMessage("url地址为空");
            mCallback.invoke(resp);
            return;
        }

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            resp.setError();
            resp.setCode("L0021");
            resp.setMessage("url地址错误");
            mCallback.invoke(resp);
            return;
        }



        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {

                // On the worker thread, the file is downloaded under the root derived from the
                // launch url. The returned name picks the branch: ".apk" installs, ".zip" unpacks
                // and copies, and anything else reports L0023.
                String rootPath = Tools.getRootPath(AppConfig.getLaunchUrl());
                String downPath = Tools.downLoadUrl(url, rootPath);
                if (downPath.contains(".apk")) {

                    // The installer target is the downloaded file at rootPath + "/" + downPath.
                    Uri uri = Uri.parse("file://" + rootPath + "/" + downPath);
                    File file = new File(uri.getPath()); //获取file格式的路径
                    String resultUrl = file.getAbsolutePath();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(mWXSDKInstance.getContext(), "com.dortator.android.app.cn.nxp.weex.framework", new File(resultUrl));
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);// 给目标应用一个临时授权
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    // Success is reported once the installer activity is started, not when
                    // installation finishes.
                    mWXSDKInstance.getContext().startActivity(intent);
                    resp.setCode("0000");
                    resp.setMessage("下载成功");
                    callback.invoke(resp);
                } else if (downPath.contains(".zip")){
                    try{
                        Tools.unZip(downPath,rootPath+"/");
                        // The unpacked folder is taken to share the archive's name without its
                        // extension. For downPath "v2.zip" it is rootPath + "/v2/", and its
                        // contents are copied into rootPath + "/main/".
                        int split = downPath.lastIndexOf(".");
                        String  uncompressPath = rootPath+"/"+downPath.substring(0, split)+"/";
                        String newVersionPath = rootPath + "/"+"main/";
                        Tools.copyDirToMain(uncompressPath,newVersionPath);
                        resp.setCode("0000");
                        resp.setMessage("升级成功");
                        callback.invoke(resp);
                    } catch (Exception e){
                        resp.setError();
                        resp.setCode("L0024");
                        resp.setMessage("下载解压失败");
                        callback.invoke(resp);
                    }

                } else {
                    resp.setError();
                    resp.setCode("L0023");
                    resp.setMessage("下载文件不存在");
                    callback.invoke(resp);
                }
            }

        });


    }

    @JSMethod
    public void reRender() {
        // The intent is read before finish, so the restarted activity receives the same data and
        // extras and renders the page again.
        Activity activity = (Activity) mWXSDKInstance.getContext();
        Intent intent = activity.getIntent();
        activity.finish();
        activity.startActivity(intent);
    }

    @JSMethod
    public void getLaunchUrl(String params, JSCallback callback) {
        this.mCallback = callback;
        JSResponse response = new JSResponse();
        response.setCode("0000");
        HashMap<String, Object> data = new HashMap<>();
        // Replies with data {"url": <launch url>} and always reports success.
        data.put("url", Tools.getLaunchUrl());
        response.setData(data);
        response.setMessage("请求成功");
        mCallback.invoke(response);
    }


    @JSMethod
    public void updateFile(final String param, final JSCallback callback) {
        this.mCallback = callback;
        if (mThreadPool == null) {
            mThreadPool = getmThreadPool();
        }

        final JSResponse resp = new JSResponse();
        JSONObject params = JSON.parseObject(param);
        // "url" is validated below with the same codes as updateVersion. "path" is the target
        // location relative to the local launch url's directory.
        final String url = params.getString("url");
        final String path = params.getString("path");

        if (url == null || url.equals("")) {
            resp.setError();
            resp.setCode("L0022");
            resp.setMessage("url地址为空");
            mCallback.invoke(resp);
            return;
        }

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            resp.setError();
            resp.setCode("L0021");
            resp.setMessage("url地址错误");
            mCallback.invoke(resp);
            return;
        }
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {

                String rootPath = Tools.getLocalLaunchUrl(mWXSDKInstance.getContext().getApplicationContext()).replace("file://", "");
                rootPath = rootPath.substring(0, rootPath.lastIndexOf("/") + 1) + path;

                try {
                    // An empty name from downLoadUrl is turned into an exception, so it shares the
                    // L0023 reply with download errors.
                    if (Tools.downLoadUrl(url, rootPath).equals("")) {
                        throw new FileNotFoundException(url);
                    }
                } catch (Exception ex) {
                    resp.setError();
                    resp.setCode("L0023");
                    resp.setMessage("下载文件不存在");
                    callback.invoke(resp);
                    return;
                }
                // Success is reported for any non-empty returned name, whatever its file type.
                resp.setCode("0000");
                resp.setMessage("下载成功");
                callback.invoke(resp);

            }
        });


    }


    @JSMethod
    public void getRoute(String params, JSCallback callback) {

        this.mCallback = callback;

        JSResponse response = new JSResponse();
        HashMap<String, Object> data = new HashMap<>();

        HashMap<String, Object> response_data = new HashMap<>();

        // Two bases are used. The "local_url" config locates the files to read, while the current
        // launch url becomes the prefix of every returned route. Each base keeps everything up to
        // and including the last slash.
        String localLaunchUrl = Tools.getConfig(mWXSDKInstance.getContext().getApplicationContext(), "local_url");
        String rootLocalLaunchUrl = localLaunchUrl.substring(0, localLaunchUrl.lastIndexOf("/") + 1);

        String launchUrl = Tools.getLaunchUrl();
        String rootLaunchUrl = launchUrl.substring(0, launchUrl.lastIndexOf("/") + 1);


        try {

            String packageUrl = Tools.getFilePath(localLaunchUrl);
            String packageJson = Tools.readTextFromSDcard(packageUrl);

            JSONObject versionJson = JSON.parseObject(packageJson);
            Set<Map.Entry<String, Object>> entries = versionJson.entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                data.put(entry.getKey(), entry.getValue());
            }


            // The version JSON must contain a "Route" key naming the route file, relative to the
            // local base. A missing key throws inside the try block and is reported as L0011.
            String filePath = Tools.getFilePath(rootLocalLaunchUrl + data.get("Route").toString());
            String contents = Tools.readTextFromSDcard(filePath);

            JSONObject routeJson = JSON.parseObject(contents);
            Set<Map.Entry<String, Object>> routeEntries = routeJson.entrySet();
            for (Map.Entry<String, Object> entry : routeEntries) {
                response_data.put(entry.getKey(), rootLaunchUrl + entry.getValue());
            }


            response.setCode("0000");
            response.setData(response_data);
            response.setMessage("成功!");
        } catch (Exception e) {
            e.getStackTrace();
            response.setCode("L0011");
            response.setMessage("routeUrl 解析错误");
            response.setError();
        }
        mCallback.invoke(response);


    }


    @JSMethod
    public void setDict(String param, JSCallback callback) {

        this.mCallback = callback;
        JSResponse response = new JSResponse();
        // The dictionary comes from the BaseApplication object, so values set by one page can be
        // read by other pages of the same application.
        JSDict jsDict = ((BaseApplication) ((Activity) mWXSDKInstance.getContext()).getApplication()).getJsDict();
        try {

            // Every top-level key of the JSON object param is stored with its value. A parse
            // failure gives 9999, and the finally block answers in either case.
            JSONObject valueUrl = JSON.parseObject(param);
            Set<Map.Entry<String, Object>> entries = valueUrl.entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                jsDict.setValue(entry.getKey(), entry.getValue());
            }
            response.setCode("0000");
            response.setMessage("请求成功");

        } catch (Exception e) {
            response.setCode("9999");
            response.setError();
            response.setMessage("请求失败");
        } finally {
            mCallback.invoke(response);
        }


    }

    @JSMethod
    public void getDict(String param, JSCallback callback) {

        this.mCallback = callback;
        JSResponse response = new JSResponse();
        JSDict jsDict = ((BaseApplication) ((Activity) mWXSDKInstance.getContext()).getApplication()).getJsDict();
        HashMap<String, Object> data = new HashMap<>();
        try {
            // Here param is the key itself, not JSON, and the reply maps that key to its stored
            // value.
            data.put(param, jsDict.getValue(param));
            response.setCode("0000");
            response.setData(data);
            response.setMessage("请求成功");

        } catch (Exception e) {
            response.setCode("9999");
            response.setError();
            response.setMessage("请求失败");
        } finally {
            mCallback.invoke(response);
        }


    }

    @JSMethod
    public void startUrl(String param, JSCallback callback) {
        JSONObject params = JSON.parseObject(param);
        String url = params.getString("url");
        Uri uri = Uri.parse(url);
        // The system picks the handler for the url's scheme. This method never invokes the
        // callback.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        Activity activity = (Activity) mWXSDKInstance.getContext();

        activity.startActivity(intent);


    }

    /**
     * Passed to startActivityForResult in sign and matched again in onActivityResult.
     */
    private static final int CODE_REQUEST = 8101;


    @JSMethod
    public void sign(String params, JSCallback callback) {

        this.mCallback = callback;
        Activity activity = (Activity) mWXSDKInstance.getContext();

        Intent intent = new Intent(activity, SignActivity.class);
        // The reply arrives later in onActivityResult through mCallback. Another JS call on this
        // module before then replaces the callback that will receive it.
        activity.startActivityForResult(intent, CODE_REQUEST);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (CODE_REQUEST == requestCode) {
            JSResponse response = new JSResponse();
            HashMap<String, Object> data_result = new HashMap<>();
            try {
                // If the activity returns no intent or no extras, the exception path sends an
                // error response. A present bundle without the key gives a null sign_result, still
                // reported as success.
                Bundle extras = data.getExtras();
                String sign_result = extras.getString("sign_result");
                data_result.put("sign_result", sign_result);
                response.setCode("0000");
                response.setData(data_result);
                response.setMessage("请求成功");
                mCallback.invoke(response);
            } catch (Exception e) {
                response.setError();
                response.setMessage("签名失败");
                mCallback.invoke(response);
            }

        }
    }


    @JSMethod
    public void startNavi(String params, JSCallback callback) {

        this.mCallback = callback;
        JSONObject po = JSON.parseObject(params);
        String mapType = po.getString("map");
        // Dispatches on the "map" value. Any other value does nothing, and the stored callback is
        // never invoked.
        switch (mapType) {
            case "gaode":
                startNaviGao(params);
                break;
            case "baidu":
                startNaviBaidu(params);
                break;
            default:


        }


    }

    /**
     * Returns synchronously to JavaScript the "params" string extra of the hosting activity's
     * intent, or null when the intent lacks it.
     */
    @JSMethod(uiThread = false)
    public String getParams() {
        Activity activity = (Activity) mWXSDKInstance.getContext();
        Intent intent = activity.getIntent();
        String params = intent.getStringExtra("params");
        return params;
    }


    private void startNaviGao(String params) {
        JSONObject po = JSON.parseObject(params);

        // Tools.isAvilible checks for the map app's package. When it is absent, nothing is
        // launched and nothing is reported.
        if (Tools.isAvilible(mWXSDKInstance.getContext(), "com.autonavi.minimap")) {
            try {
                String dCompany = po.getString("company"); // 获取公司
                String poiName = po.getString("poiname"); // 所要显示的名称
                String dstLatitude = po.getString("latitude");
                String dstLongitude = po.getString("longitude");

                // Only the source name and poi name are URI-encoded. Latitude and longitude are
                // inserted exactly as given.
                Uri mUri = Uri.parse("androidamap://navi?sourceApplication=" + Uri.encode(dCompany) + "&poiname=" +
                        Uri.encode(poiName) + "&lat=" + dstLatitude + "&lon=" + dstLongitude + "&dev=0&t=1");
                Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
                ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, 0);
            } catch (Exception ex) {

            }
        }
    }


    private void startNaviBaidu(String params) {
        JSONObject po = JSON.parseObject(params);
        if (Tools.isAvilible(mWXSDKInstance.getContext(), "com.baidu.BaiduMap")) {//传入指定应用包名
            try {
                po.getString("company");
                String poiName = po.getString("poiname"); // 所要显示的名称
                String dstLatitude = po.getString("latitude");
                String dstLongitude = po.getString("longitude");

                // The destination is written as "latlng:<lat>,<lon>|name:<encoded poiname>".
                Uri mUri = Uri.parse("baidumap://map/direction?destination=latlng:" + dstLatitude + "," + dstLongitude
                        + "|name:" + Uri.encode(poiName));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(mUri);
                ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, 0);

            } catch (Exception ex) {

            }
        }
    }

    @JSMethod
    public void setJPushAliasAndTags(String params) {

        // The permission prompt does not block, so registration below proceeds while the dialog is
        // showing.
        checkNotification();
        JSONObject param = JSON.parseObject(params);
        try {
            String userId = param.getString("userId");
            JSONArray userTaggerJson = param.getJSONArray("userTagger");
            Set<String> userTagger = new HashSet<>();
            // A missing "userTagger" array throws before setAlias, and the swallowed exception
            // means neither alias nor tags are set.
            if (userTaggerJson.size() > 0) {
                for (int i = 0; i < userTaggerJson.size(); i++) {
                    userTagger.add(userTaggerJson.getString(i));
                }
            }
            // The current time cast to int serves as the sequence number for each JPush call.
            JPushInterface.setAlias(mWXSDKInstance.getContext(), (int) System.currentTimeMillis(), userId);
            JPushInterface.setTags(mWXSDKInstance.getContext(), (int) System.currentTimeMillis(), userTagger);
        } catch (Exception ex) {
        }

    }

    @JSMethod
    public void removeJPushAliasAndTags() {

        try {
            HashSet<String> userTagger = new HashSet<>();
            // Sets an empty alias and an empty tag set, with the same time-based sequence numbers
            // as setJPushAliasAndTags.
            JPushInterface.setAlias(mWXSDKInstance.getContext(), (int) System.currentTimeMillis(), "");
            JPushInterface.setTags(mWXSDKInstance.getContext(), (int) System.currentTimeMillis(), userTagger);
        } catch (Exception ex) {
        }

    }


    @JSMethod
    public void clearBadge() {

        Context context = mWXSDKInstance.getContext();
        String key = "badgeCount";
        SharedPreferences.Editor editor;
        // The stored badgeCount in the package-named preferences is reset to 0 with a synchronous
        // commit, then the launcher badge is cleared through ShortcutBadger.
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.putInt(key, 0);
        editor.commit();
        ShortcutBadger.applyCount(context, 0);
    }


    public void checkNotification() {

        // The prompt appears only while notifications are disabled for the app. "去设置" opens the
        // settings screen chosen by the API level.
        if (!NotificationManagerCompat.from(mWXSDKInstance.getContext()).areNotificationsEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mWXSDKInstance.getContext()).setTitle("提示")
                    .setMessage("请在“通知”中打开通知权限")
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    })
                    .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Intent intent = new Intent();
                            Activity context = (Activity) mWXSDKInstance.getContext();
                            // Android 8.0+ passes the package through the APP_PACKAGE extra, while
                            // 5.0 to 7.1 use the "app_package" and "app_uid" extras. 4.4 is
                            // matched before the broader 4.0.3 branch, and both open the app
                            // details screen.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // android 8.0引导
                                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                                intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // android 5.0-7.1
                                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                                intent.putExtra("app_package", context.getPackageName());
                                intent.putExtra("app_uid", context.getApplicationInfo().uid);
                            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                                // android 4.4
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(Uri.parse("package:" + context.getPackageName()));
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                // android 4.0.3以上
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                            }
                            mWXSDKInstance.getContext().startActivity(intent);
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
            // 设置按钮颜色
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        }
    }


}
