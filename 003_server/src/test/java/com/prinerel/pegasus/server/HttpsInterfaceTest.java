package com.prinerel.pegasus.server;

import static org.junit.Assert.assertEquals;

import com.prinerel.pegasus.server.rpc.registry.ServiceRegistry;

import java.io.File;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

public class HttpsInterfaceTest {

    @Test
    public void httpsServesWithTheKeyStoreOfTheStandardProperties() throws Exception {
        File keyStore = File.createTempFile("pegasus", ".p12");
        keyStore.delete();
        keyStore.deleteOnExit();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "pegasus", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "1",
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        System.setProperty("javax.net.ssl.keyStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        System.setProperty("javax.net.ssl.keyStoreType", "PKCS12");

        int port = TestServers.freePort();
        ServiceRegistry registry = TestServers.start("https", TestServers.freePort(), port, null);
        try {
            SSLContext trustAll = SSLContext.getInstance("TLS");
            trustAll.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + port
                    + "/rpc.json?_service=demoService_1.0.0&_method=hello&name=tls").openConnection();
            connection.setSSLSocketFactory(trustAll.getSocketFactory());
            assertEquals("hello tls", com.prinerel.pegasus.server.util.JsonBinder.getNonNullBinder().toMap(HttpJsonInterfaceTest.read(connection)).get("result"));
        } finally {
            registry.destroy();
        }
    }
}
