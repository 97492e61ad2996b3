/*
 * Holds one SSL setup (Base64 key and trust stores, their passwords, algorithm names and protocol
 * settings) and turns it into a JDK SSLContext, Netty client or server SslContext, or raw key and
 * trust managers. Each factory call decodes and loads the stores again from the string fields, and
 * nothing is cached, so a setter takes effect on the next call. The same fields travel as a
 * "|"-separated string through serialize and deserialize. nodeKey sums them up as an MD5 hex
 * digest, which toString and logging print in place of the secrets. A blank trust store falls back
 * to the platform's default trust, while a blank key store yields no key manager.
 */
package com.brisavel.remote.net.ssl;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;


import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ssl属性信息
 */
@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public final class SslContextProperties implements Serializable {

    private static final long serialVersionUID = 9212536212756972370L;

    private static final Logger log = LoggerFactory.getLogger(SslContextProperties.class);

    private static final String SIGN_TYPE = "MD5";
    private static final String CHARSET = "UTF-8";
    /**
     * Marker that serialize returns when both stores and both passwords are blank; deserialize
     * maps it back to an all-null instance, not to null.
     */
    private static final String EMPTY_SSL = "DEFAULT_SSL_TRUST_ALL";

    /**
     * key的byte[]
     * 字符串，base64文本
     */
    private String keyByteArrays;
    /**
     * trust的byte[]
     * 字符串，base64文本
     */
    private String trustByteArrays;
    /**
     * key密码
     */
    private String keyPassword;
    /**
     * key的keystore算法[PKCS12]
     */
    private String keyStoreAlgorithm4Key;
    /**
     * key的key factory算法[SunX509]
     */
    private String keyManagerAlgorithm;
    /**
     * trust密码
     */
    private String trustPassword;
    /**
     * trust的keystore算法[PKCS12]
     */
    private String keyStoreAlgorithm4Trust;
    /**
     * trust的trust manager算法
     */
    private String trustManagerAlgorithm;

    /**
     * sslProtocol is the name handed to SSLContext.getInstance in sslContext; supportedProtocols,
     * supportedCipherSuites and hostNameVerifierType are only carried through nodeKey, serialize
     * and deserialize in this class.
     */
    private String sslProtocol;
    private String[] supportedProtocols;
    private String[] supportedCipherSuites;

    private String hostNameVerifierType;

    /**
     * build passes the fields to the Lombok all-args constructor, whose parameters follow the
     * field declaration order, so the argument order in build must match the field list above.
     */
    public static class SslContextPropertiesBuilder {
        private String keyByteArrays;
        private String trustByteArrays;
        private String keyPassword;
        private String keyStoreAlgorithm4Key;
        private String keyManagerAlgorithm;
        private String trustPassword;
        private String keyStoreAlgorithm4Trust;
        private String trustManagerAlgorithm;
        private String sslProtocol;
        private String[] supportedProtocols;
        private String[] supportedCipherSuites;
        private String hostNameVerifierType;

        /**
         * Package-private, so code outside the package gets a builder through builder().
         */
        SslContextPropertiesBuilder() {
        }

        public SslContextPropertiesBuilder keyByteArrays(final String keyByteArrays) {
            this.keyByteArrays = keyByteArrays;
            return this;
        }

        public SslContextPropertiesBuilder trustByteArrays(final String trustByteArrays) {
            this.trustByteArrays = trustByteArrays;
            return this;
        }

        public SslContextPropertiesBuilder keyPassword(final String keyPassword) {
            this.keyPassword = keyPassword;
            return this;
        }

        public SslContextPropertiesBuilder keyStoreAlgorithm4Key(final String keyStoreAlgorithm4Key) {
            this.keyStoreAlgorithm4Key = keyStoreAlgorithm4Key;
            return this;
        }

        public SslContextPropertiesBuilder keyManagerAlgorithm(final String keyManagerAlgorithm) {
            this.keyManagerAlgorithm = keyManagerAlgorithm;
            return this;
        }

        public SslContextPropertiesBuilder trustPassword(final String trustPassword) {
            this.trustPassword = trustPassword;
            return this;
        }

        public SslContextPropertiesBuilder keyStoreAlgorithm4Trust(final String keyStoreAlgorithm4Trust) {
            this.keyStoreAlgorithm4Trust = keyStoreAlgorithm4Trust;
            return this;
        }

        public SslContextPropertiesBuilder trustManagerAlgorithm(final String trustManagerAlgorithm) {
            this.trustManagerAlgorithm = trustManagerAlgorithm;
            return this;
        }

        public SslContextPropertiesBuilder sslProtocol(final String sslProtocol) {
            this.sslProtocol = sslProtocol;
            return this;
        }

        public SslContextPropertiesBuilder supportedProtocols(final String[] supportedProtocols) {
            this.supportedProtocols = supportedProtocols;
            return this;
        }

        public SslContextPropertiesBuilder supportedCipherSuites(final String[] supportedCipherSuites) {
            this.supportedCipherSuites = supportedCipherSuites;
            return this;
        }

        public SslContextPropertiesBuilder hostNameVerifierType(final String hostNameVerifierType) {
            this.hostNameVerifierType = hostNameVerifierType;
            return this;
        }

        public SslContextProperties build() {
            return new SslContextProperties(keyByteArrays, trustByteArrays, keyPassword, keyStoreAlgorithm4Key,
                    keyManagerAlgorithm, trustPassword, keyStoreAlgorithm4Trust, trustManagerAlgorithm, sslProtocol,
                    supportedProtocols, supportedCipherSuites, hostNameVerifierType);
        }

        @Override
        public String toString() {
            // Store bytes and passwords stand only in the digest, never in plain text.
            return "SslContextProperties.SslContextPropertiesBuilder(nodeKey=" + build().nodeKey()
                    + ", keyStoreAlgorithm4Key=" + keyStoreAlgorithm4Key + ", keyManagerAlgorithm="
                    + keyManagerAlgorithm + ", keyStoreAlgorithm4Trust="
                    + keyStoreAlgorithm4Trust + ", trustManagerAlgorithm=" + trustManagerAlgorithm + ", sslProtocol="
                    + sslProtocol + ", supportedProtocols=" + Arrays.deepToString(supportedProtocols)
                    + ", supportedCipherSuites=" + Arrays.deepToString(supportedCipherSuites)
                    + ", hostNameVerifierType=" + hostNameVerifierType + ")";
        }
    }

    /**
     * Puts "ept" in place of a blank value so that nodeKey and serialize never emit an empty
     * field, and deTrim reverses it. A whitespace-only value therefore comes back as "", and so
     * does a real value of "ept".
     */
    private String trim(String source) {
        if (StringUtils.isBlank(source)) return "ept";
        return source;
    }

    private static String deTrim(String source) {
        return "ept".equals(source) ? "" : source;
    }

    /**
     * Joins array items with "&" for nodeKey, with a null or empty array becoming "EMPTIES". Items
     * are not blank-mapped, so a null item shows up as "null" through StringJoiner.
     */
    private static String trim(String[] sources) {
        if (ArrayUtils.isEmpty(sources)) return "EMPTIES";
        StringJoiner js = new StringJoiner("&");
        Arrays.stream(sources).forEach(js::add);
        return js.toString();
    }

    /**
     * With every field null, the digest input is "ept" nine times, then "EMPTIES" twice for the
     * two arrays, then "ept" once more. Two instances with equal field values always get the same
     * key.
     */
    public String nodeKey() {
        String keyArrays = trim(keyByteArrays),
                trustArrays = trim(trustByteArrays),
                keyPassword = trim(this.keyPassword),
                keyStoreAlgorithm4Key = trim(this.keyStoreAlgorithm4Key),
                keyManagerAlgorithm = trim(this.keyManagerAlgorithm),
                trustPassword = trim(this.trustPassword),
                keyStoreAlgorithm4Trust = trim(this.keyStoreAlgorithm4Trust),
                trustManagerAlgorithm = trim(this.trustManagerAlgorithm),
                sslProtocol = trim(this.sslProtocol),
                supportedProtocols = trim(this.supportedProtocols),
                supportedCipherSuites = trim(this.supportedCipherSuites),
                hostNameVerifierType = trim(this.hostNameVerifierType);

        // Fields are concatenated with no separator in a fixed order; reordering them or adding a
        // field changes every key already produced.
        String source = keyArrays + trustArrays + keyPassword + keyStoreAlgorithm4Key + keyManagerAlgorithm +
                trustPassword + keyStoreAlgorithm4Trust + trustManagerAlgorithm + sslProtocol + supportedProtocols +
                supportedCipherSuites + hostNameVerifierType;
        return sign(source);
    }

    private static String sign(String data) {
        try {
            MessageDigest md = MessageDigest.getInstance(SIGN_TYPE);
            byte[] array = md.digest(data.getBytes(CHARSET));
            StringBuilder sb = new StringBuilder();
            // OR-ing with 0x100 forces a three-digit hex string, and the range 1 to 3 keeps the
            // last two digits, so byte 0x0A becomes "10a" and then "0a", keeping the leading zero.
            for (byte item : array)
                sb.append(Integer.toHexString((item & 0xFF) | 0x100), 1, 3);
            // MD5 yields 16 bytes, so the result is always 32 uppercase hex characters.
            return sb.toString().toUpperCase();
        } catch (Exception e) {
            // Wraps both a missing digest algorithm and an unsupported charset as unchecked.
            throw new RuntimeException(e);
        }
    }


    /**
     * Returns null whenever keyManagerFactory gives null, which includes every setup without a key
     * store. Every Throwable, such as an unknown sslProtocol or a trust store that fails to load,
     * also ends as null instead of propagating.
     */
    public SSLContext sslContext() {
        try {
            KeyManagerFactory keyFactory = keyManagerFactory();
            TrustManagerFactory trustFactory = trustManagerFactory();

            if (Objects.isNull(keyFactory) || Objects.isNull(trustFactory)) return null;
            SSLContext sslContext = SSLContext.getInstance(sslProtocol);
            // A new SecureRandom is created for each context.
            sslContext.init(keyFactory.getKeyManagers(), trustFactory.getTrustManagers(), new SecureRandom());
            return sslContext;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Unlike sslContext, this lets SSLException from Netty and the trust store's
     * IllegalArgumentException reach the caller.
     */
    public SslContext clientSslContext() throws SSLException {
        return SslContextBuilder.forClient()
                .keyManager(keyManagerFactory())
                .trustManager(trustManagerFactory())
                .build();
    }

    /**
     * The key manager factory supplies the server's own identity, and the trust factory checks
     * peer certificates.
     */
    public SslContext serverSslContext() throws SSLException {
        return SslContextBuilder.forServer(keyManagerFactory())
                .trustManager(trustManagerFactory())
                .build();
    }

    /**
     * A blank string, or Base64 that decodes to zero bytes, means default trust. Text that is not
     * valid Base64 makes the decoder throw IllegalArgumentException before the try block is
     * reached.
     */
    public TrustManagerFactory trustManagerFactory() {
        if (StringUtils.isBlank(trustByteArrays)) return defaultTrustManagerFactory();

        byte[] decode = Base64.getDecoder().decode(trustByteArrays);

        if (ArrayUtils.isEmpty(decode)) return defaultTrustManagerFactory();

        // Uses the platform's default trust manager algorithm when none is configured.
        String trustManagerFactoryAlgorithm = StringUtils.isNotBlank(trustManagerAlgorithm) ?
                trustManagerAlgorithm : TrustManagerFactory.getDefaultAlgorithm();
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(decode);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(trustManagerFactoryAlgorithm);
            KeyStore keyStore = KeyStore.getInstance(keyStoreAlgorithm4Trust);
            // trustPassword must be non-null here, because toCharArray on null throws
            // NullPointerException, which is not among the caught types.
            keyStore.load(is, trustPassword.toCharArray());
            // Initialising with the loaded store makes its certificates the trust anchors in place
            // of the platform defaults.
            trustManagerFactory.init(keyStore);
            return trustManagerFactory;
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
            // A configured store that fails to load never falls back to the platform's trust.
            throw new IllegalArgumentException("SSL trust store can not be loaded", e);
        } finally {
            if (Objects.nonNull(is)) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Initialising with a null KeyStore makes the factory use the JSSE default trust store. On
     * failure the error is printed and null is returned, which getTrustManager passes on as null.
     */
    private static TrustManagerFactory defaultTrustManagerFactory() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            return factory;
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * One keyPassword is used both to open the store and to recover the private key, so both must
     * share it, and a null keyPassword throws outside the catch. Null here covers both a missing
     * key store and one that failed to load.
     */
    public KeyManagerFactory keyManagerFactory( ) {
        if (StringUtils.isBlank(keyByteArrays)) return null;

        // Text that is not valid Base64 throws IllegalArgumentException from the decoder.
        byte[] decode = Base64.getDecoder().decode(keyByteArrays);

        if (ArrayUtils.isEmpty(decode)) return null;

        String keyManagerFactoryAlgorithm = StringUtils.isNotBlank(keyManagerAlgorithm) ?
                keyManagerAlgorithm : KeyManagerFactory.getDefaultAlgorithm();

        InputStream is = null;
        try {
            is = new ByteArrayInputStream(decode);
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
            KeyStore keyStore = KeyStore.getInstance(keyStoreAlgorithm4Key);
            keyStore.load(is, keyPassword.toCharArray());
            keyManagerFactory.init(keyStore, keyPassword.toCharArray());
            return keyManagerFactory;
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | UnrecoverableKeyException e) {
            e.printStackTrace();
        } finally {
            if (Objects.nonNull(is)) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public TrustManager[] getTrustManager() {
        // Null when the platform's default trust factory could not be built, never an empty array
        // from this path.
        return Optional.ofNullable(trustManagerFactory()).map(TrustManagerFactory::getTrustManagers).orElse(null);
    }

    /**
     * Null whenever keyManagerFactory returned null.
     */
    public KeyManager[] getKeyManagers() {
        return Optional.ofNullable(keyManagerFactory()).map(KeyManagerFactory::getKeyManagers).orElse(null);
    }

    /**
     * 序列化
     *
     * @return 序列化后的值
     */
    public String serialize() {
        // Only these four fields decide the marker, so a setup holding only algorithms or protocol
        // settings serialises as the marker and those settings are dropped.
        if (StringUtils.isAllBlank(keyByteArrays, keyPassword, trustByteArrays, trustPassword))
            return EMPTY_SSL;
        // Twelve fields in a fixed order, which deserialize reads by index 0 to 11. A value
        // holding "|", or a list item holding ",", changes the split count and stops the round
        // trip.
        StringJoiner j = new StringJoiner("|");
        j.add(trim(keyByteArrays));
        j.add(trim(trustByteArrays));
        j.add(trim(keyPassword));
        j.add(trim(keyStoreAlgorithm4Key));
        j.add(trim(keyManagerAlgorithm));
        j.add(trim(trustPassword));
        j.add(trim(keyStoreAlgorithm4Trust));
        j.add(trim(trustManagerAlgorithm));
        j.add(trim(sslProtocol));
        StringJoiner sj = new StringJoiner(",");
        if (ArrayUtils.isNotEmpty(supportedProtocols))
            for (String supportedProtocol : supportedProtocols)
                sj.add(trim(supportedProtocol));
        // An empty or null array gives an empty field here; StringJoiner.toString never returns
        // null.
        j.add(Optional.ofNullable(sj.toString()).orElse(""));

        sj = new StringJoiner(",");
        if (ArrayUtils.isNotEmpty(supportedCipherSuites))
            for (String supportedCipherSuite : supportedCipherSuites)
                sj.add(trim(supportedCipherSuite));
        j.add(Optional.ofNullable(sj.toString()).orElse(""));

        // This last field is never empty because trim gives "ept", so String.split keeps all 12
        // parts even when both list fields are empty.
        j.add(trim(hostNameVerifierType));

        return j.toString();
    }

    /**
     * 重写toString方法
     *
     * @return String
     */
    @Override
    public String toString() {
        // only the digest, keeping key material and passwords out of logs and output
        return "SslContextProperties:[" + nodeKey() + "]";
    }

    /**
     * 反序列化
     *
     * @param serialize 待反序列化的串
     * @return 实例
     */
    public static SslContextProperties deserialize(String serialize) {
        // Blank input gives null, not an empty instance.
        if (StringUtils.isBlank(serialize)) return null;

        // The marker from serialize becomes an instance with every field null.
        if (EMPTY_SSL.equals(serialize))
            return new SslContextProperties();

        String[] split = serialize.split("\\|");
        // Any count other than 12, such as "a|b" giving 2 parts, is rejected with null.
        if (split.length != 12) return null;
        if (StringUtils.isAllBlank(split))
            return null;
        SslContextProperties properties = new SslContextProperties();
        properties.setKeyByteArrays(deTrim(split[0]));
        properties.setTrustByteArrays(deTrim(split[1]));
        properties.setKeyPassword(deTrim(split[2]));
        properties.setKeyStoreAlgorithm4Key(deTrim(split[3]));
        properties.setKeyManagerAlgorithm(deTrim(split[4]));
        properties.setTrustPassword(deTrim(split[5]));
        properties.setKeyStoreAlgorithm4Trust(deTrim(split[6]));
        properties.setTrustManagerAlgorithm(deTrim(split[7]));
        properties.setSslProtocol(deTrim(split[8]));

        String supportedProtocolStr = split[9];
        // An empty field splits to a single "" and deTrim keeps it, so an empty protocol list
        // comes back as a one-element array holding "", while "TLSv1.2,TLSv1.3" comes back as two
        // elements.
        String[] protocols = Arrays.stream(Optional.ofNullable(supportedProtocolStr).orElse("").split(","))
                .map(SslContextProperties::deTrim)
                .toArray(String[]::new);
        properties.setSupportedProtocols(protocols);
        String supportedCipherSuiteStr = split[10];
        String[] suites = Arrays.stream(Optional.ofNullable(supportedCipherSuiteStr).orElse("").split(","))
                .map(SslContextProperties::deTrim)
                .toArray(String[]::new);
        properties.setSupportedCipherSuites(suites);
        properties.setHostNameVerifierType(deTrim(split[11]));

        // A string that holds passwords or settings but neither store yields null here, even
        // though serialize emitted it in full.
        if (StringUtils.isAllBlank(properties.getKeyByteArrays(), properties.getTrustByteArrays()))
            properties = null;

        // only the digest is logged, keeping key material and passwords out of the log
        log.info("\r\n\tSSL-CONTEXT:{}", Objects.isNull(properties) ? null : properties.nodeKey());

        return properties;
    }

    /**
     * 构建sslProperty的构造器
     *
     * @return 构造器
     */
    public static SslContextPropertiesBuilder builder() {
        // The only way to obtain a builder from outside the package, since its constructor is
        // package-private.
        return new SslContextPropertiesBuilder();
    }
}
