// Stand-in for the uni-app runtime's module registry (a host program served by no registry).
package com.taobao.weex;

import com.taobao.weex.common.WXException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each registered module class under the name that page scripts use for it.
 */
public class WXSDKEngine {
    private static final Map<String, Class<?>> MODULES = new ConcurrentHashMap<>();

    public static void registerModule(String moduleName, Class<?> moduleClass) throws WXException {
        if (moduleName == null || moduleName.isEmpty() || moduleClass == null) {
            throw new WXException("invalid module " + moduleName);
        }
        MODULES.put(moduleName, moduleClass);
    }

    public static Class<?> getModuleClass(String moduleName) {
        return MODULES.get(moduleName);
    }
}
