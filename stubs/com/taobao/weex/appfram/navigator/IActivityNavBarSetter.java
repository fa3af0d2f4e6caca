// Stand-in for the Weex SDK (not served by a registry): a host's own handling of navigator.push.
package com.taobao.weex.appfram.navigator;

/**
 * Lacks Weex's pop and nav-bar item methods.
 */
public interface IActivityNavBarSetter {
    boolean push(String param);
}
