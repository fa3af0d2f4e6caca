package cn.ralvelor.weex.framework.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The scan screen that NxpQrCode hands to zxing's IntentIntegrator: zxing's capture activity, declared in
 * the app's manifest under this name.
 */
public class CustomCaptureActivity extends CaptureActivity {
}
