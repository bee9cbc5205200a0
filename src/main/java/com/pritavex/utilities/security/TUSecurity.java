/*
 * Keeps two certificates for two jobs. An upload certificate, held in memory, is used to build TLS
 * socket factories. A PEM configuration certificate, kept in preferences, is used to check
 * downloaded configuration signatures. The raw-resource setter must run before getSSLFactory(null)
 * can use the upload certificate, and setCertificate must run before verifySignature can return
 * true.
 */
package com.pritavex.utilities.security;

import android.content.Context;
import android.util.Base64;

import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The certificates the host app gives the SDK: one that upload connections trust, and one that
 * signs the dynamic configuration. There is no built-in configuration certificate, so without one
 * no configuration checks.
 */
public final class TUSecurity {
    private static final String TAG = "TUSecurity";
    private static final String DSC_CERTIFICATE_KEY = "DSCCertificate";
    /**
     * Volatile so that a certificate set on one thread is seen by connections built on another. It
     * lasts only as long as the process.
     */
    private static volatile Certificate uploadCertificate = null;

    private TUSecurity() {
    }

    /**
     * Reads an X.509 certificate from a raw resource for uploads to trust.
     */
    public static void setNonTutelaUploadCertificate(Context context, int rawCertResID) {
        try (InputStream in = context.getResources().openRawResource(rawCertResID)) {
            // Assigned only after parsing succeeds, so a bad resource keeps the previous
            // certificate. The stream is closed either way.
            uploadCertificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Upload certificate not read: " + e.getMessage(), e);
        }
    }

    /**
     * Stores the X.509 certificate (PEM) that configuration signatures are checked against.
     */
    public static void setCertificate(Context context, String cert) {
        // Stored as text and parsed again at every check, so a malformed PEM shows up only as a
        // failed verification.
        TUConfiguration.setValueFromPreferenceKey(context, DSC_CERTIFICATE_KEY, cert);
    }

    /**
     * A factory trusting the given certificate, or with null the upload certificate; with neither,
     * the platform's.
     */
    public static SSLSocketFactory getSSLFactory(Certificate certificate) {
        Certificate trusted = certificate != null ? certificate : uploadCertificate;
        try {
            if (trusted != null) {
                KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null creates an empty key store, so the single entry set next is
                // the only trust anchor. A server chain that does not lead to it fails the
                // handshake.
                store.load(null, null);
                store.setCertificateEntry("trusted", trusted);
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(store);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(null, tmf.getTrustManagers(), null);
                return ssl.getSocketFactory();
            }
        } catch (Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Trusted certificate not usable: " + e.getMessage(), e);
        }
        // Reached when no certificate is given or set, or when building the trusting factory
        // throws; in that case the platform's factory is used.
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    /**
     * Does the Base64 SHA256withRSA signature of the data check against the configuration
     * certificate?
     */
    public static boolean verifySignature(Context context, byte[] data, String signature) {
        String cert = TUConfiguration.getValueFromPreferenceKey(context, DSC_CERTIFICATE_KEY);
        // Without a stored certificate or a signature header nothing can be checked, so the
        // configuration is refused.
        if (cert == null || signature == null) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(cert.getBytes(Charset.forName("UTF-8")))));
            verifier.update(data);
            // Malformed Base64, a bad certificate or a wrong-length signature throws, is logged,
            // and returns false instead of propagating.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Signature not checked: " + e.getMessage(), e);
            return false;
        }
    }
}
