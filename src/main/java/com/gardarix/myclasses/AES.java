package com.gardarix.myclasses;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AES {
    //размер блока шифрования
    public static byte block_size = 16;

    //Ключ шифрования и алгоритм шифрования
    private SecretKey key;
    //Параметры шифрования, чтобы обеспечить нужный алгоритм
    private Cipher cipher;

    //Конструктор, в нем создается ключ шифрования а также параметры кодирования чтобы добиться поставленной задачи.
    public AES(byte[] keyFile) throws Exception {
        key = new SecretKeySpec(keyFile, "AES");
        cipher = Cipher.getInstance("AES/ECB/NoPadding");
    }

    //(Encrypt the message)Шифруем данные
    public byte[] encrypt(byte[] plaintextBytes) throws Exception {
        //TODO Включить проверку на длину файла и если она не кратна 16 байтам, добавить нужное количество байт.
        if (plaintextBytes.length == 0) return null;
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(plaintextBytes);
    }

    //(Decrypt the message)Дешифруем данные
    public byte[] decrypt(byte[] ciphertextBytes) throws Exception {
        if (ciphertextBytes.length == 0) return null;
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(ciphertextBytes);
    }

}
