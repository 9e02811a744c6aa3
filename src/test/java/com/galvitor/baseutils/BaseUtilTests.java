/*
 * Loads the native shim through ShimLoader when a subclass test class is first initialised.
 */
package com.galvitor.baseutils;

import com.galvitor.fs.ShimLoader;

public class BaseUtilTests {
    static {
        ShimLoader.load();
    }
}
