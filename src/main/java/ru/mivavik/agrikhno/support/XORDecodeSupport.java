/*
 * Decodes a Base64 string and XORs each resulting byte with the key bytes, repeating the key
 * cyclically, then builds a String with the platform default charset.
 */
package ru.mivavik.agrikhno.support;

import android.util.Base64;

/**
 * Для расшифровки достаточно запустить метод decodeFromBase64(String src) с необходимой закодированной строкой
 */
public class XORDecodeSupport {

    private static String key = "";

    public static String decodeFromBase64(String src) {

        byte[] arr = Base64.decode(src, Base64.DEFAULT);
        byte[] res;

        byte[] keyArr = key.getBytes();
        res = new byte[arr.length];

        if (src.length() > keyArr.length) {
            String ins = new String(keyArr);
            ins = ins.concat(ins);
            keyArr = ins.getBytes();
        }

        for (int i = 0; i < arr.length; i++) {
            // Byte i uses key byte i modulo the key length, e.g. with a 3-byte key, byte 4 uses
            // key byte 1.
            res[i] = (byte) (arr[i] ^ keyArr[i % keyArr.length]);
        }

        return new String(res);
    }
}
