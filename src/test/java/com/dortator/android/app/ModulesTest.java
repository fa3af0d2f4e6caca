/*
 * Drives each Weex module through a real MainActivity page under Robolectric. setUp opens the main
 * screen. call invokes a module method with a Pages.Answers collector, and answer reads the first
 * reply as JSON. A screen that a module starts for a result is read back from the shadow activity
 * and answered with receiveResult, which reaches the page through BaseActivity.onActivityResult.
 * Later replies on a reused collector are read with await(2) and await(3).
 */
package com.dortator.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.ViewGroup;

import cn.ralvelor.weex.framework.activity.CustomCaptureActivity;
import cn.ralvelor.weex.framework.activity.SignActivity;
import cn.ralvelor.weex.framework.module.qrcode.NxpQrCode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.client.android.Intents;
import com.taobao.weex.WXSDKInstance;
import com.yalantis.ucrop.UCrop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;

/** The other modules, as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    private MainActivity main;
    /**
     * This is the Weex instance Pages.page gives once the main screen is open; module calls go
     * through it.
     */
    private WXSDKInstance page;

    @Before
    public void setUp() {
        main = Pages.openMain().get();
        page = Pages.page();
    }

    /**
     * The collector comes back at once, and the module may answer later, so read it through answer
     * or await.
     */
    private Pages.Answers call(String module, String method, String param) throws Exception {
        Pages.Answers answers = new Pages.Answers();
        page.callModuleMethod(module, method, param, answers);
        return answers;
    }

    private JSONObject answer(Pages.Answers answers) throws Exception {
        return JSON.parseObject(answers.await(1));
    }

    /** The SDK's result status comes back; an exception answers 9999 支付取消. */
    @Test
    public void aliPay() throws Exception {
        // The regex accepts any four-digit code from 1000 to 8999, so the test holds whatever
        // status the SDK reports.
        JSONObject paid = answer(call("alipay", "aliPay", "{\"order\":\"app_id=1&biz_content=%7B%7D\"}"));
        assertTrue(paid.toJSONString(), paid.getString("code").matches("[1-8]\\d{3}"));
        // A parameter that is not JSON sends the module down its exception path.
        JSONObject failed = answer(call("alipay", "aliPay", "not json"));
        assertEquals("9999", failed.getString("code"));
        assertEquals("支付取消", failed.getString("message"));
    }

    /** Every contact with phones and emails under its id; no contacts provider answers 9999. */
    @Test
    public void contactRead() throws Exception {
        assertEquals("9999", answer(call("contact", "read", "{}")).getString("code"));

        // A fake contacts provider: the contacts table has one row with id 7, and the phone and
        // email queries each give one row, only for the selection contact_id=7.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                    MatrixCursor contacts = new MatrixCursor(new String[] {"_id", "display_name"});
                    contacts.addRow(new Object[] {"7", "Li Lei"});
                    return contacts;
                }
                // Any URI other than the contacts table, email data included, gets the same
                // one-column table.
                boolean phones = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                MatrixCursor rows = new MatrixCursor(new String[] {"data1"});
                // The selection is matched as exact text, so the module must put the id inline as
                // contact_id=<id>, not pass it as an argument.
                if (selection.equals("contact_id=7")) {
                    rows.addRow(new Object[] {phones ? "13800000000" : "li@example.com"});
                }
                return rows;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        JSONObject read = answer(call("contact", "read", "{}"));
        // data is keyed by contact id, and each value is one contact in JSON.
        assertEquals(JSON.parseObject("{\"id\":\"7\",\"name\":\"Li Lei\",\"phones\":[\"13800000000\"],"
                + "\"emails\":[\"li@example.com\"]}"), read.getJSONObject("data").getJSONObject("7"));
    }

    /** Choose an image, crop it with uCrop, answer the cropped image. */
    @Test
    public void imageCrop() throws Exception {
        Pages.Answers answers = call("image", "crop", "{}");
        // The first screen started is the image chooser, asked for with request code 8002.
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(8002, chooser.requestCode);
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/1")));

        // Returning a chosen image makes the module start uCrop on it.
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // uCrop's result carries its output URI, and the page must get that same URI as
        // data.image.
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        assertEquals(output.toString(), answer(answers).getJSONObject("data").getString("image"));
    }

    /** The scan screen starts; its result answers {code} (cancel 9999, another screen's result nothing),
     * and callBackCode the same way. */
    @Test
    public void qrCodeScan() throws Exception {
        Pages.Answers answers = call("qrcode", "scan", "{}");
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        // The module opens CustomCaptureActivity, and building that activity checks that the scan
        // screen starts from this intent.
        assertEquals(CustomCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        Robolectric.buildActivity(CustomCaptureActivity.class, scan.intent).setup();
        // A cancel under 8101, the request code the sign test expects, is not the scan's result,
        // so no answer may come.
        page.onActivityResult(8101, Activity.RESULT_CANCELED, null);
        assertTrue(answers.got.isEmpty());
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals("9999", answer(answers).getString("code"));

        // The same collector is reused, so the next replies are its second and third.
        page.callModuleMethod("qrcode", "scan", "{}", answers);
        scan = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "qr-1"));
        assertEquals("qr-1", JSON.parseObject(answers.await(2)).getJSONObject("data").getString("code"));
        // callBackCode on the shared NxpQrCode instance sends the page another code answer without
        // any screen.
        NxpQrCode.getInstance().callBackCode("qr-2");
        assertEquals("qr-2", JSON.parseObject(answers.await(3)).getJSONObject("data").getString("code"));
    }

    /** One dictionary across pages; reRender, startUrl and getParams. */
    @Test
    public void dictionaryAndPageCalls() throws Exception {
        // The value is set from the first page and read from the page of a second screen, so the
        // dictionary must span page instances.
        call("system", "setDict", "{\"token\":\"t1\"}");
        Intent second = new Intent(main, MainActivity.class).putExtra("params", "{\"id\":3}");
        MainActivity other = Robolectric.buildActivity(MainActivity.class, second).setup().get();
        // otherPage is taken after the second screen opened, so its calls go to that screen's
        // page.
        WXSDKInstance otherPage = Pages.page();
        Pages.Answers dict = new Pages.Answers();
        otherPage.callModuleMethod("system", "getDict", "token", dict);
        assertEquals("t1", JSON.parseObject(dict.await(1)).getJSONObject("data").getString("token"));
        // getParams is called synchronously and returns the params extra as a raw string.
        assertEquals("{\"id\":3}", otherPage.callModuleMethod("system", "getParams"));

        otherPage.callModuleMethod("system", "startUrl", "{\"url\":\"https://example.com/a\"}", null);
        assertEquals("https://example.com/a", shadowOf(other).getNextStartedActivity().getDataString());
        // reRender must finish the screen and start a new one that carries the same params extra.
        otherPage.callModuleMethod("system", "reRender");
        assertTrue(other.isFinishing());
        assertEquals("{\"id\":3}", shadowOf(other).getNextStartedActivity().getStringExtra("params"));
    }

    /** The signature screen answers its saved image; leaving it answers 签名失败. */
    @Test
    public void sign() throws Exception {
        Pages.Answers answers = call("system", "sign", "{}");
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(8101, request.requestCode);
        SignActivity signScreen = Robolectric.buildActivity(SignActivity.class, request.intent).setup().get();
        // SignActivity builds its layout in code, so views are reached by position: the content
        // frame holds the vertical layout, whose first child is the drawing view and whose second
        // is the confirm button.
        ViewGroup layout = (ViewGroup) signScreen.findViewById(android.R.id.content);
        ViewGroup screen = (ViewGroup) layout.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A press and then a move draw one stroke from (10,10) to (60,40), giving the view
        // something to save.
        screen.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        screen.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 40, 0));
        screen.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(signScreen).getResultCode());

        // The sign screen's own result intent is fed back to the main screen, which passes it on
        // to the page.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(signScreen).getResultIntent());
        String saved = answer(answers).getJSONObject("data").getString("sign_result");
        // The answer carries the saved file's path, and that file must not be empty.
        assertTrue(new File(saved).length() > 0);

        page.callModuleMethod("system", "sign", "{}", answers);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("签名失败", JSON.parseObject(answers.await(2)).getString("message"));
    }

    /** The navigation intent of the installed map app; with neither, nothing starts. */
    @Test
    public void startNavi() throws Exception {
        String place = "\"poiname\":\"Office\",\"latitude\":\"31.2\",\"longitude\":\"121.4\",\"company\":\"D\"}";
        page.callModuleMethod("system", "startNavi", "{\"map\":\"gaode\"," + place, null);
        assertNull(shadowOf(main).getNextStartedActivity());

        // Installing both package names in the shadow package manager makes each map app count as
        // present.
        for (String map : new String[] {"com.autonavi.minimap", "com.baidu.BaiduMap"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = map;
            shadowOf(main.getPackageManager()).installPackage(info);
        }
        page.callModuleMethod("system", "startNavi", "{\"map\":\"gaode\"," + place, null);
        // The expected URL carries company as sourceApplication, then the name and coordinates,
        // then the fixed dev=0 and t=1.
        assertEquals("androidamap://navi?sourceApplication=D&poiname=Office&lat=31.2&lon=121.4&dev=0&t=1",
                shadowOf(main).getNextStartedActivity().getDataString());
        page.callModuleMethod("system", "startNavi", "{\"map\":\"baidu\"," + place, null);
        // Here the destination is latlng:latitude,longitude followed by the name.
        assertEquals("baidumap://map/direction?destination=latlng:31.2,121.4|name:Office",
                shadowOf(main).getNextStartedActivity().getDataString());
    }
}
