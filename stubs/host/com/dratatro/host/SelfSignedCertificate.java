/*
 * Host-side piece, not part of the app: makes a self-signed X.509 v3 certificate (SHA256withRSA)
 * for a key pair, for the AndroidKeyStore provider and the loopback TLS server. The DER is written
 * here so that it needs no JDK-internal class and no extra library inside Robolectric's sandbox.
 */
package com.dratatro.host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

public final class SelfSignedCertificate {

    private static final byte[] SHA256_WITH_RSA = {0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0B};
    private static final byte[] SUBJECT_ALT_NAME = {0x55, 0x1D, 0x11};

    private SelfSignedCertificate() {
    }

    /**
     * hosts, when given, go into a subjectAltName extension: IPv4 literals as iPAddress, the rest
     * as dNSName (TLS clients match host names against it).
     */
    public static X509Certificate create(KeyPair pair, X500Principal subject, BigInteger serial,
                                         Date start, Date end, String... hosts)
            throws GeneralSecurityException {
        byte[] algorithm = der(0x30, der(0x06, SHA256_WITH_RSA), new byte[]{0x05, 0x00});
        byte[] extensions = new byte[0];
        if (hosts.length > 0) {
            ByteArrayOutputStream names = new ByteArrayOutputStream();
            for (String host : hosts) {
                byte[] name = host.matches("[0-9.]+")
                        ? der(0x87, address(host))
                        : der(0x82, host.getBytes(StandardCharsets.US_ASCII));
                names.writeBytes(name);
            }
            byte[] san = der(0x30, der(0x06, SUBJECT_ALT_NAME), der(0x04, der(0x30, names.toByteArray())));
            extensions = der(0xA3, der(0x30, san));
        }
        byte[] tbs = der(0x30,
                der(0xA0, der(0x02, BigInteger.TWO.toByteArray())),
                der(0x02, serial.toByteArray()),
                algorithm,
                subject.getEncoded(),
                der(0x30, time(start), time(end)),
                subject.getEncoded(),
                pair.getPublic().getEncoded(),
                extensions);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(pair.getPrivate());
        signature.update(tbs);
        byte[] signed = signature.sign();
        byte[] bits = new byte[signed.length + 1];
        System.arraycopy(signed, 0, bits, 1, signed.length);
        byte[] cert = der(0x30, tbs, algorithm, der(0x03, bits));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(cert));
    }

    private static byte[] address(String host) throws GeneralSecurityException {
        try {
            return InetAddress.getByName(host).getAddress();
        } catch (java.net.UnknownHostException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /** UTCTime up to 2049, GeneralizedTime after, as RFC 5280 asks. */
    private static byte[] time(Date date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        boolean utc = calendar.get(Calendar.YEAR) < 2050;
        SimpleDateFormat format = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(utc ? 0x17 : 0x18, format.format(date).getBytes(StandardCharsets.US_ASCII));
    }

    /** One DER value: the tag, the definite length, then the parts joined. */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.writeBytes(part);
        }
        int length = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (length < 0x80) {
            out.write(length);
        } else {
            int bytes = length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                out.write(length >> (8 * i));
            }
        }
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }
}
