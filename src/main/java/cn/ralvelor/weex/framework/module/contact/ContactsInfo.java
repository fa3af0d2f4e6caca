/*
 * The fields are final, but the lists are stored as given, not copied, so later changes to them
 * show in the JSON.
 */
package cn.ralvelor.weex.framework.module.contact;

import java.util.List;

/**
 * One contact as the page gets it: fastjson turns the public fields into JSON.
 */
public class ContactsInfo {
    public final String id;
    public final String name;
    public final List<String> phones;
    public final List<String> emails;

    public ContactsInfo(String id, String name, List<String> phones, List<String> emails) {
        this.id = id;
        this.name = name;
        this.phones = phones;
        this.emails = emails;
    }
}
