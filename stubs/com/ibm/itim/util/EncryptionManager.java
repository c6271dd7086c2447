/*
 * Stand-in for the identity server's com.ibm.itim.util.EncryptionManager, which is not available
 * here. decrypt() takes the Base64 of AES-128/ECB/PKCS5Padding ciphertext; the key is the first
 * 16 bytes of the SHA-256 of the system property encryption.key (UTF-8).
 */
package com.ibm.itim.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionManager {

   private static final EncryptionManager INSTANCE = new EncryptionManager();

   public static EncryptionManager getInstance() {
      return INSTANCE;
   }

   public String decrypt(String encrypted) {
      String key = System.getProperty("encryption.key");
      if (key == null) {
         throw new IllegalStateException("Unable to decrypt: system property encryption.key is not set");
      }
      try {
         byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
         Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
         cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
         return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
      } catch (GeneralSecurityException | IllegalArgumentException ex) {
         throw new IllegalStateException("Unable to decrypt the database password with encryption.key: " + ex, ex);
      }
   }
}
