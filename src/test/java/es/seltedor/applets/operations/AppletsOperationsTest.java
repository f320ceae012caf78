/*
 * Unit tests of static helpers in AppletsOperations: DN, date, number and locale conversions with
 * fallbacks, hexadecimal encoding, hashing, AES key generation and round-trip encryption,
 * localized bundle lookup, and the print-stream logger's level checks and output format.
 */
package es.seltedor.applets.operations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.junit.Test;

public class AppletsOperationsTest {

    @Test
    public void conversiones() {
        // getCN returns only the CN value, and null when there is no CN or the text is not a DN.
        assertEquals("Juan Español", AppletsOperations.getCN("CN=Juan Español,O=Empresa,C=ES"));
        assertNull(AppletsOperations.getCN("O=Empresa,C=ES"));
        assertNull(AppletsOperations.getCN("no es un DN"));

        assertEquals("1970-01-01", AppletsOperations.formatDate(new Date(0), "yyyy-MM-dd", "--"));
        // A null date and an invalid pattern both give the fallback string instead of throwing.
        assertEquals("--", AppletsOperations.formatDate(null, "yyyy-MM-dd", "--"));
        assertEquals("--", AppletsOperations.formatDate(new Date(0), "patrón inválido", "--"));

        assertEquals(Integer.valueOf(3), AppletsOperations.toInteger("3", 0));
        // Null or non-numeric text gives the default.
        assertEquals(Integer.valueOf(0), AppletsOperations.toInteger(null, 0));
        assertEquals(Integer.valueOf(0), AppletsOperations.toInteger("DEBUG", 0));

        // Only "language_country" is parsed; "gl" alone gives the fallback locale.
        assertEquals(new Locale("gl", "ES"), AppletsOperations.toLocale("gl_ES", Locale.ENGLISH));
        assertEquals(Locale.ENGLISH, AppletsOperations.toLocale("gl", Locale.ENGLISH));

        // Two uppercase digits per byte, with negative bytes written unsigned (-1 as FF);
        // parseHexString accepts lowercase.
        assertEquals("00FF10", AppletsOperations.hex2String(new byte[] { 0, -1, 16 }));
        assertArrayEquals(new byte[] { 0, -1, 16 }, AppletsOperations.parseHexString("00ff10"));
        // The expected digest has 40 hex digits, i.e. 20 bytes.
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", AppletsOperations.hex2String(
                AppletsOperations.hash("abc".getBytes(), AppletsOperations.newDigest_SHA())));
    }

    @Test
    public void cifradoAES() {
        SecretKey clave = AppletsOperations.generateKey_AES();
        byte[] texto = "Texto confidencial".getBytes();
        // The same key encrypts and decrypts; the ciphertext must differ from the text and decrypt
        // back to it.
        byte[] cifrado = AppletsOperations.encrypt(texto,
                AppletsOperations.newCipher_AES(clave.getEncoded(), Cipher.ENCRYPT_MODE));
        assertFalse(Arrays.equals(texto, cifrado));
        assertArrayEquals(texto, AppletsOperations.decrypt(cifrado,
                AppletsOperations.newCipher_AES(clave.getEncoded(), Cipher.DECRYPT_MODE)));
        // Five bytes is not an AES key length (16, 24 or 32), so newCipher_AES returns null
        // instead of throwing.
        assertNull(AppletsOperations.newCipher_AES(new byte[5], Cipher.ENCRYPT_MODE));
    }

    @Test
    public void mensajesYLog() {
        // Languages for which bundles exist; "gl_ES" must resolve to the Galician bundle.
        HashSet<String> idiomas = new HashSet<String>(Arrays.asList("es", "gl", "en"));
        assertEquals("Cancel", AppletsOperations.getBundle("es.seltedor.applets.firma.messages", idiomas,
                new Locale("en")).getString("certificados.cancelar"));
        assertEquals("Asinar", AppletsOperations.getBundle("es.seltedor.applets.firma.messages", idiomas,
                new Locale("gl", "ES")).getString("certificados.firmar"));

        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        // At WARN level, info is disabled and warn is enabled.
        AppletsOperations.SimpleLogger log = new AppletsOperations.SimplePrintStreamLog("[Prueba]",
                AppletsOperations.LOGLEVEL_WARN, new PrintStream(salida));
        assertFalse(log.isInfoEnabled());
        assertTrue(log.isWarnEnabled());
        log.error("fallo", new IllegalStateException("causa"));
        String linea = new String(salida.toByteArray(), StandardCharsets.UTF_8);
        // The line holds the prefix, two spaces, the level tag and the message, followed by the
        // exception's class name.
        assertTrue(linea, linea.contains("[Prueba]  [ERROR] fallo"));
        assertTrue(linea, linea.contains("IllegalStateException"));
    }
}
