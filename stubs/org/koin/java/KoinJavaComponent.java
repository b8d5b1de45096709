// Stand-in for koin-java's KoinJavaComponent (koin-java 2.1.x is not served here): Java access to
// the started Koin graph of the served koin-core 2.1.6.
package org.koin.java;

import org.koin.core.context.KoinContextHandler;

import kotlin.jvm.JvmClassMappingKt;

public class KoinJavaComponent {

    /**
     * koin-java also offers qualifier and parameter overloads.
     */
    public static <T> T get(Class<T> clazz) {
        return KoinContextHandler.INSTANCE.get().get(JvmClassMappingKt.getKotlinClass(clazz), null, null);
    }
}
