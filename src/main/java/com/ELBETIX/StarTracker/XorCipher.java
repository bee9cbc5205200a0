package com.ELBETIX.StarTracker;

import android.util.Base64;

public final class XorCipher {
    public  static String encode(String s, String key)
    {
        // getBytes uses the default charset, so encode and decode must run with the same one.
        return Base64.encodeToString(xorBytes(s.getBytes(), key.getBytes()), Base64.NO_WRAP);
    }
    private static byte[] decodeBase64(String s)
    {
        byte[] bytes = null;
        // On a decode failure bytes stays null, and decode then throws NullPointerException in
        // xorBytes.
        try{ bytes = Base64.decode(s, Base64.DEFAULT); }catch(Exception e){ }
        return bytes;
    }
    private static byte[] xorBytes(byte[] data, byte[] key)
    {
        byte[] out = new byte[data.length];
        // Key bytes repeat: data byte i uses key[i % key.length], so a 3-byte key covers bytes 0,
        // 3, 6 alike.
        for(int i=0; i<data.length; i++)out[i] = (byte)(data[i] ^ key[i%key.length]);
        return out;
    }
    public static String decode(String s, String key)
    {
        return new String(xorBytes(decodeBase64(s), key.getBytes()));
    }
}
