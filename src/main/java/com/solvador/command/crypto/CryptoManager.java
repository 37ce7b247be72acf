/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding. Ciphertext goes out as
 * uppercase hex, and decrypt parses hex back in. The AES key is not the key string itself:
 * deriveKey seeds a SHA1PRNG generator with the string's bytes and lets a KeyGenerator draw a
 * 128-bit key from it. decrypt must therefore be given the same key string that encrypt used. Both
 * directions share the class-wide iv array and convert strings with the platform default charset.
 */
package com.solvador.command.crypto;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoManager {

    private static final String TAG = "CryptoManager";
    /**
     * A 16-byte array, one AES block, passed as the IV to every cipher init here.
     */
    private static byte[] iv = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    public static String encrypt(String key, String plainText) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {

        // getBytes uses the default charset, so the key and text bytes follow the device's default
        // encoding.
        byte[] seed = key.getBytes();

        byte[] rawKey = deriveKey(seed);
        byte[] result = plainText.getBytes();

        SecretKey sKey = new SecretKeySpec(rawKey, "AES");
        IvParameterSpec iv1 = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, sKey, iv1);

        byte[] mxp1 = cipher.doFinal(result);

        // Hex-encodes every ciphertext byte with no separator; for example, bytes 0x0A,0xFF become
        // "0AFF".
        String strEncryptText = bytesToHexRange(mxp1, 0, mxp1.length, "", false);

        return strEncryptText;
    }

    public static String decrypt(String key, String cipherText) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        byte[] seed = key.getBytes();

        byte[] rawKey = deriveKey(seed);
        // Non-hex characters are dropped before parsing, so spaces or separators in cipherText are
        // tolerated.
        byte[] enc = sanitizedHexToBytes(cipherText);

        SecretKey sKey = new SecretKeySpec(rawKey, "AES");
        IvParameterSpec iv1 = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, sKey, iv1);

        byte[] mxp1 = cipher.doFinal(enc);

        // Decodes with the same default charset that encrypt used.
        String strDecryptText = new String(mxp1);

        return strDecryptText;
    }

    /**
     * setSeed is called before the generator draws any output. kgen.init(128) then yields a
     * 16-byte key whose value depends on the seed through that generator.
     */
    private static byte[] deriveKey(byte[] seed) throws NoSuchAlgorithmException {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        sr.setSeed(seed);
        kgen.init(128, sr);
        SecretKey skey = kgen.generateKey();
        byte[] rawKey = skey.getEncoded();
        return rawKey;
    }

    private static byte[] aesEncrypt(byte[] rawKey, byte[] result) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        SecretKey sKey = new SecretKeySpec(rawKey, "AES");
        IvParameterSpec iv1 = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, sKey, iv1);

        byte[] first = cipher.doFinal(result);

        return first;
    }

    private static byte[] aesDecrypt(byte[] rawKey, byte[] enc) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        SecretKey sKey = new SecretKeySpec(rawKey, "AES");
        IvParameterSpec iv1 = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, sKey, iv1);

        byte[] first = cipher.doFinal(enc);

        return first;
    }

    private static byte[] hexToBytes(String hexString) {
        int size = (hexString.length() / 2);
        byte[] result = new byte[size];
        for (int i = 0; i < size; i++) {
            int offset = i * 2;
            result[i] = Integer.valueOf(hexString.substring(offset, offset + 2), 16).byteValue();
        }
        return result;
    }

    private static String bytesToHex(byte[] bytesIn, String mask) {
        return bytesToHexWithSeparator(bytesIn, mask, false);
    }

    private static String bytesToHexWithSeparator(byte[] bytesIn, String mask, boolean byteReflect) {
        return bytesToHexRange(bytesIn, 0, bytesIn.length, mask, false);
    }

    /**
     * The offset argument is not read. The mask is prepended after every byte when byteReflect is
     * false, and after every second byte when it is true. For example, bytes 0x01,0xAB with mask
     * ":" and false give ":01:AB". Null input yields an empty string, and a null mask counts as
     * empty.
     */
    private static String bytesToHexRange(byte[] bytesIn, int offset, int length, String mask, boolean byteReflect) {
        if (bytesIn == null) {
            return "";
        }
        if (mask == null) {
            mask = "";
        }
        StringBuffer hexText = new StringBuffer();
        int plunk = 0;
        // Builds the text from the last byte backwards, always starting at index 0
        for (int i = length - 1; i >= 0; i--) {
            // Masking with 255 maps the signed byte to 0..255, so -1 becomes "ff" rather than a
            // negative value.
            String hexByte = Integer.toHexString(bytesIn[i] & 255);
            hexText.insert(0, hexByte);
            // Pads one-digit values, for example "a" becomes "0a".
            for (int j = hexByte.length(); j < 2; j++) {
                hexText.insert(0, "0");
            }
            plunk++;
            if (byteReflect) {
                if ((byteReflect) && (2 == plunk)) {
                    hexText.insert(0, mask);
                }
            } else {
                hexText.insert(0, mask);
            }
            if (2 == plunk) {
                plunk = 0;
            }
        }
        // Uses a fixed locale for upper-casing; trim only removes surrounding whitespace.
        return hexText.toString().toUpperCase(Locale.ENGLISH).trim();
    }

    /**
     * Upper-cases the input, keeps only 0-9 and A-F, pads an odd-length result with a leading
     * zero, then parses two digits per byte. For example, "a-b-c" becomes "ABC", then "0ABC",
     * giving bytes 0x0A,0xBC. Null or empty input returns an empty array.
     */
    private static byte[] sanitizedHexToBytes(String sMessage) {
        if ((sMessage == null) || (sMessage.length() <= 0)) {
            return new byte[0];
        }
        byte[] bytes = null;

        String s = sMessage;

        s = s.toUpperCase(Locale.ENGLISH);
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            if (('0' <= c) && (c <= '9')) {
                sb.append(c);
            } else if (('A' <= c) && (c <= 'F')) {
                sb.append(c);
            }
        }
        int sb_len = sb.length();
        // Rounds the length down to even: for 5, 5/2=2 and 2<<1=4, so a leading zero is added.
        int sb_len_even = sb_len / 2 << 1;
        if (sb_len != sb_len_even) {
            sb.insert(0, "0");
        }
        String sanitizedByte = sb.toString();
        bytes = new byte[sanitizedByte.length() / 2];
        for (int j = 0; j < bytes.length; j++) {
            int high = j << 1;
            int low = high + 2;

            try {
                // A parse failure is reported, and that byte keeps its default value of zero.
                bytes[j] = ((byte) Integer.parseInt(sanitizedByte.substring(high, low), 16));
            } catch (Exception exception){
                MXPReportHandler.getInstance().reportThrowable(exception);
                LogUtil.log(TAG, exception);
            }
        }
        return bytes;
    }

    private static String toHex(byte[] buf) {
        return bytesToHexWithSeparator(buf, "", false);
    }

}
