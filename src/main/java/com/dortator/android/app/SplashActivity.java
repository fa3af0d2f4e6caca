/*
 * Shows a splash image and makes sure location and storage permissions are granted. It then opens
 * MainActivity after a 3-second delay, passing along the launch Intent's data URI and
 * "jpush_message" extra. If the permissions are already held, startMain runs at once. Otherwise
 * PermissionsHelper requests them, and its listener either calls startMain on grant or ends the
 * process on denial. startMain also runs frameworkInit, which unpacks the bundled package.zip for
 * an "sdcard" launch URL unless the versions already match.
 */
package com.dortator.android.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import cn.ralvelor.weex.framework.util.Tools;

import com.alibaba.weex.commons.util.AppConfig;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import didikee.com.permissionshelper.PermissionsHelper;

public class SplashActivity extends AppCompatActivity {
    private String TAG = "SplashActivity";
    private PermissionsHelper permissionsHelper;

    //应用启动时所需的权限
    static final String[]PERMISSIONS= new String[]{
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        showImageView();
        checkPermissions();
    }

    /**
     * 检查权限
     */
    private void checkPermissions(){
        // The helper is created per call and kept in a field, because the result callbacks below
        // must reach this same object.
        permissionsHelper = new PermissionsHelper(this, PERMISSIONS, null);
        if (permissionsHelper.checkAllPermissions(PERMISSIONS)) {//如果所有需要的权限都开启，则开始执行逻辑
            permissionsHelper.onDestroy();
            startMain();
        }else{
            permissionsHelper.startRequestNeedPermissions();
        }
        // The request has already started, but its outcome only arrives later through
        // onRequestPermissionsResult, so the listener is still set in time.
        permissionsHelper.setonAllNeedPermissionsGrantedListener(
                new PermissionsHelper.onAllNeedPermissionsGrantedListener() {
                    @Override
                    public void onAllNeedPermissionsGranted() {
                        //所有需要的权限都被同意时
                        startMain();
                    }

                    @Override
                    public void onPermissionsDenied() {
                        //当有权限被拒绝时退出应用
                        System.exit(0);
                    }

                    @Override
                    public void hasLockForever() {
                        //当有权限被永久拒绝时回调
                    }

                    @Override
                    public void onBeforeRequestFinalPermissions(PermissionsHelper permissionsHelper) {
                    }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The helper is given the system's permission result here, and the listener callbacks
        // depend on it.
        permissionsHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        permissionsHelper.onActivityResult(requestCode, resultCode, data);
    }

    private void startMain() {
        //3秒后跳转到主页
        handler.sendEmptyMessageDelayed(1,3000);

        frameworkInit(this);
    }


    /**
     * Built in a field initializer on the main thread, so it posts to the main looper.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if(message.what == 1){
                String jpushMessage = getIntent().getStringExtra("jpush_message");
                Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                Uri data = getIntent().getData();
                // The data URI is copied only when present. jpush_message is put even when it is
                // null.
                if (data != null){
                    mainIntent.setData(data);
                }
                mainIntent.putExtra("from", "splash");
                mainIntent.putExtra("jpush_message", jpushMessage);
                startActivity(mainIntent);
                // Closes the splash so going back from MainActivity does not return here.
                finish();
            }
            return false;
        }
    });

    @Override
    protected void onDestroy() {
        // Drops a pending launch so a destroyed splash never opens MainActivity.
        handler.removeMessages(1);
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) { // 捕捉返回事件按钮
        if(keyCode == KeyEvent.KEYCODE_BACK){
            return false;
        }
        return false;

    }

    public void frameworkInit(Context context) {

        // The scheme of the launch URL decides everything: only "sdcard" triggers unpacking, and
        // any other scheme does nothing.
        String builtinBundleUrl = AppConfig.getLaunchUrl();
        String scheme = Uri.parse(builtinBundleUrl).getScheme();

        if (TextUtils.equals("sdcard", scheme)) {
            String systemVersionName = Tools.getSystemVersionName(context);
            String packageVersionName = Tools.getPackageVersionName();

            // Equal version names mean the files were already unpacked for this package, so the
            // copy is skipped.
            if (systemVersionName.equals(packageVersionName)) {

                return;
            }

            String bundleUrl = Tools.getRootPath(builtinBundleUrl);

            // These steps must run in this order: copy the archive out of assets, unzip it, then
            // copy the extracted package directory into main.
            Tools.copyAssetsToDst(context, "package.zip", bundleUrl + "/package.zip");
            Tools.unZip("package.zip", bundleUrl + "/");
            Tools.copyDirToMain(bundleUrl + "/package/", bundleUrl + "/main/");
        }
    }

    public void showImageView(){
        final ImageView imageView = findViewById(R.id.splash_image);
        final SimpleDraweeView draweeView = findViewById(R.id.splash_gif);
        // The choice depends on which view the layout hides. A hidden static image means the
        // welcome drawable is played as an animation in the drawee. A hidden drawee means the
        // static image is shown. If neither is invisible, nothing changes.
        if(imageView.getVisibility() == android.view.View.INVISIBLE){
            // Fresco's res scheme takes the numeric resource id as its path.
            Uri uri = new Uri.Builder()
                    .scheme("res")
                    .path(String.valueOf(R.drawable.welcome)) // 资源名称
                    .build();
            DraweeController mDraweeController = Fresco.newDraweeControllerBuilder()
                    .setAutoPlayAnimations(true)
                    .setUri(uri)
                    .build();
            draweeView.setController(mDraweeController);
        }else if(draweeView.getVisibility() == android.view.View.INVISIBLE){
            imageView.setVisibility(android.view.View.VISIBLE);

        }

    }
}
