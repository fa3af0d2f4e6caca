/*
 * Lets Weex JavaScript pick an image or video, or pick an image and crop it. pick and crop open a
 * system chooser from the instance's Activity with request codes 8001 and 8002. Their results come
 * back through onActivityResult. A pick (8001) answers JS at once with the content URI string
 * under "image". A crop request (8002) hands the chosen image to uCrop, and JS is answered only
 * when uCrop returns with UCrop.REQUEST_CROP. mCallback is shared, so the callback of the latest
 * pick or crop receives the reply.
 */
package cn.ralvelor.weex.framework.module.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import cn.ralvelor.weex.framework.module.JSResponse;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.HashMap;

public class NxpImage extends WXModule {

    private static final String TAG = "NxpImage";
    private static volatile NxpImage instance;
    private JSCallback mCallback;

    public NxpImage() {
        instance = this;
    }

    public static NxpImage getInstance() {
        if (instance == null) {
            synchronized (NxpImage.class) {
                if (instance == null) {
                    instance = new NxpImage();
                }
            }
        }
        return instance;
    }

    @JSMethod
    public void pick(String dictStr, JSCallback callback) {
        mCallback = callback;
        // This requires the Weex instance's context to be an Activity.
        Activity mActivity = (Activity) mWXSDKInstance.getContext();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
        // Request code 8001 marks a plain pick that is answered directly.
        mActivity.startActivityForResult(Intent.createChooser(intent, "选择"), 8001);
    }

    @JSMethod
    public void crop(String dictStr, JSCallback callback) {
        mCallback = callback;
        Activity mActivity = (Activity) mWXSDKInstance.getContext();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        // Request code 8002 routes the result into startCrop instead of answering JS.
        mActivity.startActivityForResult(Intent.createChooser(intent, "选择照片"), 8002);
    }

    private void startCrop(Uri uri) {
        Activity mActivity = (Activity) mWXSDKInstance.getContext();
        // The timestamp keeps each crop output separate in the cache directory, e.g.
        // crop_<millis>.jpg.
        String destinationFileName = "crop_" + System.currentTimeMillis() + ".jpg";
        UCrop uCrop = UCrop.of(uri, Uri.fromFile(new File(mActivity.getCacheDir(), destinationFileName)));
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        // JPEG output is compressed at quality 80 out of 100.
        options.setCompressionQuality(80);
        options.setMaxBitmapSize(1024);
        // The decoded bitmap is capped at 1024, and the output is capped at 768 wide by 1024 high.
        // Free-style cropping lets the user change the aspect ratio.
        options.withMaxResultSize(768, 1024);
        options.setFreeStyleCropEnabled(true);
        uCrop = uCrop.withOptions(options);
        // uCrop reports back to this activity with UCrop.REQUEST_CROP, which onActivityResult
        // handles.
        uCrop.start(mActivity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        JSResponse resp = new JSResponse();
        final HashMap<String, Object> jsData = new HashMap<>();
        // RESULT_OK with a non-null URI answers the image, and a uCrop error answers 9999. On
        // cancel, nothing is sent to JS.
        if (resultCode == Activity.RESULT_OK) {
            if (8002 == requestCode) {
                final Uri selectedUri = data.getData();
                if (selectedUri != null) {
                    // No reply is sent here; the callback is answered later when the crop
                    // finishes.
                    startCrop(selectedUri);
                }
            } else if (8001 == requestCode) {
                Uri imageUri = data.getData();
                if (imageUri != null) {
                    jsData.put("image", imageUri.toString());
                    resp.setCode("0000");
                    resp.setData(jsData);
                    resp.setMessage("请求成功");
                    mCallback.invoke(resp);
                }
            } else if (UCrop.REQUEST_CROP == requestCode) {
                Uri resultUri = UCrop.getOutput(data);
                if (resultUri != null) {
                    jsData.put("image", resultUri.toString());
                    resp.setCode("0000");
                    resp.setData(jsData);
                    resp.setMessage("请求成功");
                    mCallback.invoke(resp);
                }
            }
        }

        // This is checked outside the RESULT_OK branch because uCrop reports failures with its own
        // result code. If getError gives null, a fixed crop-failure message is sent.
        if (UCrop.RESULT_ERROR == resultCode) {
            final Throwable cropError = UCrop.getError(data);
            resp.setError();
            resp.setCode("9999");
            resp.setMessage(cropError == null ? "裁剪失败" : cropError.getMessage());
            mCallback.invoke(resp);
        }
    }
}
