/*
 * Encrypts a password so that only a device holding the leaf certificate's private key can read
 * it, after proving that certificate belongs to the expected device. encrypt parses the caller's
 * Base64 leaf certificate and the intermediate and root certificates bundled as raw resources. It
 * then checks the signatures from root to intermediate and from intermediate to leaf, and confirms
 * the leaf subject contains the serial. Only then does it RSA-encrypt the password with the leaf
 * public key and return Base64 text. Each failing step is rethrown as a
 * WirelessOnboardingException whose ConnectionError names that step.
 */
package com.renmetro.shared.WifiModule;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.renmetro.shared.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class SecretEncrypter {

    /**
     * The order of steps matters: each check throws before encryption, so a password is never
     * encrypted under a key whose chain or serial failed.
     */
    public static String encrypt(Context context, final String password, final String certificate, final String mxSerial) throws WirelessOnboardingException {
        CertificateFactory certFactory;
        try {
            // One X.509 factory parses all three certificates.
            certFactory = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            throw new WirelessOnboardingException(ConnectionError.OS_DOES_NOT_SUPPORT_X509_CERT_TYPE, e);
        }

        Certificate leafCertificate = createCertFromEncodedString(certFactory, certificate);
        Certificate intermediateCertificate = createCertFromResource(context, certFactory, R.raw.intermediate_cert);
        Certificate rootCertificate = createCertFromResource(context, certFactory, R.raw.cisco_root_ca);


        try {
            // Confirms the bundled intermediate was signed by the bundled root. Any verify
            // failure, whether a bad signature, wrong key or missing provider, maps to one error
            // code.
            intermediateCertificate.verify(rootCertificate.getPublicKey());
        } catch (Exception e) {
            throw new WirelessOnboardingException(ConnectionError.FAILED_TO_VALIDATE_ROOT_AGAINST_INTERMEDIATE, e);
        }

        try {
            // Binds the caller's leaf to the now-checked intermediate, which completes the chain.
            leafCertificate.verify(intermediateCertificate.getPublicKey());
        } catch (Exception e) {
            throw new WirelessOnboardingException(ConnectionError.FAILED_TO_VALIDATE_LEAF_AGAINST_INTERMEDIATE, e);
        }

        validateSerialNumber(leafCertificate, mxSerial);

        byte[] passwordBytes = encryptSecretUsingCert(leafCertificate, password);

        // NO_WRAP yields one line with no newline characters, matching how the leaf certificate is
        // decoded.
        String encryptedPassword = Base64.encodeToString(passwordBytes, Base64.NO_WRAP);
        return encryptedPassword;
    }

    private static Certificate createCertFromEncodedString(CertificateFactory certFactory, String certificate) throws WirelessOnboardingException {
        // The string must be Base64 without line breaks, holding the DER or PEM bytes of a single
        // certificate.
        byte[] certificateBytes = Base64.decode(certificate, Base64.NO_WRAP);
        InputStream in = new ByteArrayInputStream(certificateBytes);
        try {
            return certFactory.generateCertificate(in);
        } catch (CertificateException e) {
            throw new WirelessOnboardingException(ConnectionError.FAILED_TO_CREATE_LEAF_CERT, e);
        } finally {
            // A close failure is only logged, so the parsed certificate or the thrown exception
            // still reaches the caller.
            try {
                in.close();
            } catch (IOException ex) {
                Log.d("DashboardMobile", "Could not close input stream");
            }
        }
    }

    private static Certificate createCertFromResource(Context context, CertificateFactory certFactory, int certificateResourceId) throws WirelessOnboardingException {
        // Reads the certificate bytes from a raw resource stream, which is closed in the finally
        // block below.
        InputStream in = context.getResources().openRawResource(certificateResourceId);
        try {
            return certFactory.generateCertificate(in);
        } catch (CertificateException e) {
            throw new WirelessOnboardingException(ConnectionError.FAILED_TO_CREATE_ROOT_OR_INTERMEDIATE_CERT, e);
        } finally {
            try {
                in.close();
            } catch (IOException ex) {
                Log.d("DashboardMobile", "Could not close input stream");
            }
        }
    }

    private static void validateSerialNumber(Certificate certificate, String mxSerial) throws WirelessOnboardingException {
        // The cast holds because the factory produced X.509 certificates.
        X509Certificate x509Certificate = (X509Certificate)certificate;
        // This is a substring test on the subject DN text. For example, subject
        // "CN=Q2AB-1234-CDEF, O=Net" passes for serial "Q2AB-1234-CDEF" and fails for
        // "Q2AB-9999-CDEF".
        if (!String.valueOf(x509Certificate.getSubjectDN()).contains(mxSerial))
            throw new WirelessOnboardingException(ConnectionError.MISMATCHED_SERIALS);
    }

    private static byte[] encryptSecretUsingCert(Certificate certificate, String secret) throws WirelessOnboardingException {
        Cipher cipher;
        try {
            // PKCS#1 v1.5 padding limits the plaintext to the key size minus 11 bytes; for a
            // 2048-bit key that is 256 − 11 = 245 bytes.
            cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
        } catch (NoSuchAlgorithmException e) {
            throw new WirelessOnboardingException(ConnectionError.ENCRYPTION_ALGO_NOT_SUPPORTED, e);
        } catch (NoSuchPaddingException e) {
            throw new WirelessOnboardingException(ConnectionError.ENCRYPTION_PADDING_NOT_SUPPORTED, e);
        }

        try {
            cipher.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey());
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        try {
            // The secret is turned into bytes with the platform default charset. A secret too long
            // for the key fails here and is reported as COULD_NOT_ENCRYPT_SECRET.
            return cipher.doFinal(secret.getBytes());
        } catch (Exception e) {
            throw new WirelessOnboardingException(ConnectionError.COULD_NOT_ENCRYPT_SECRET, e);
        }
    }
}
