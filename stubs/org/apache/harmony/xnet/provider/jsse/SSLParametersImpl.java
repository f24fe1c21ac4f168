// Stand-in for Android's old platform class org.apache.harmony.xnet.provider.jsse.SSLParametersImpl
// (gone from current Android): the key and trust material a TLS socket is made with.
package org.apache.harmony.xnet.provider.jsse;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SSLParametersImpl {
    private final SSLContext context;

    public SSLParametersImpl(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random)
            throws GeneralSecurityException {
        context = SSLContext.getInstance("TLS");
        context.init(keyManagers, trustManagers, random);
    }

    SSLSocketFactory getSocketFactory() {
        return context.getSocketFactory();
    }
}
