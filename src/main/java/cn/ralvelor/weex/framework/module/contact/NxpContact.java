/*
 * Reads the device address book for Weex JavaScript. Each row of the Contacts table triggers two
 * further queries, filtered by that contact's id, for phone numbers and for email addresses. The
 * results are stored as a ContactsInfo in a map keyed by contact id. The callback is invoked once
 * from finally, with either the filled map and code 0000 or code 9999 with an error message.
 */
package cn.ralvelor.weex.framework.module.contact;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import cn.ralvelor.weex.framework.module.JSResponse;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.ArrayList;
import java.util.HashMap;

public class NxpContact extends WXModule {

    private static final String TAG = "NxpContact";
    private static volatile NxpContact instance;
    private JSCallback mCallback;
    private Context mContext;

    protected WXSDKInstance mInstance;
    public NxpContact(Context context) {
        mContext = context;
    }
    /**
     * The context is used only when the first instance is created; later calls return that
     * instance with its original context.
     */
    public static NxpContact getInstance(Context context) {
        if (instance == null) {
            synchronized (NxpContact.class) {
                if (instance == null) {
                    instance = new NxpContact(context);
                }
            }
        }
        return instance;
    }

    /**
     * uiThread = false lets Weex run this off the UI thread, since it makes two queries per
     * contact.
     */
    @JSMethod(uiThread = false)
    public void read(String param, JSCallback callback) {
        mCallback = callback;
        JSResponse resp = new JSResponse();
        HashMap<String, Object> data = new HashMap<>();
        try {
            // 取得联系人名字
            Cursor cursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
                    null, null, null);
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                Cursor phone = mContext.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id, null, null);
                ArrayList<String> phones = new ArrayList<>();
                while (phone.moveToNext()) {
                    phones.add(phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                }
                phone.close();
                Cursor email = mContext.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + id, null, null);
                ArrayList<String> emails = new ArrayList<>();
                while (email.moveToNext()) {
                    // DATA1 holds the address itself for email rows.
                    emails.add(email.getString(email.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1)));
                }
                email.close();
                ContactsInfo contactsInfo = new ContactsInfo(id, name, phones, emails);
                // Keying by id keeps contacts that share a display name apart, and the HashMap
                // does not preserve the cursor's order.
                data.put(id, contactsInfo);
                // These are set inside the loop, so with zero contacts the response keeps whatever
                // JSResponse starts with.
                resp.setCode("0000");
                resp.setData(data);
                resp.setMessage("读取成功");
            }
            cursor.close();
        } catch (Exception e) {
            e.getStackTrace();
            resp.setCode("9999");
            resp.setError();
            resp.setMessage("通讯录读取错误");
        } finally {
            // Runs whether the loop completed or threw, so JS gets exactly one reply per read
            // call.
            mCallback.invoke(resp);
        }
    }
}
