/*
 * Signs and co-signs through the applet with BROWSER=IE, and with BROWSER=CHROME under a Windows
 * os.name. The key store behind both is a file built by p12, which setup assigns to the
 * mscapi.almacen and mscapi.clave properties. Each result is checked by decoding getFirmaBase64
 * and listing its signers with firmantes against the signed bytes.
 */
package es.seltedor.applets.firma;

import static es.seltedor.pruebas.Entorno.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import javax.swing.UIManager;

import org.junit.BeforeClass;
import org.junit.Test;

import navegador.Pagina;
import net.iharder.Base64;

/**
 * BROWSER=IE y CHROME en Windows, sobre el sustituto del almacén de Windows.
 */
public class FirmaIETest {

    private static final String JUAN = "CN=JUAN ESPANOL (FIRMA)", ANA = "CN=ANA GARCIA";

    @BeforeClass
    public static void almacen() throws Exception {
        File dir = Files.createTempDirectory("windows").toFile();
        // Both certificates go into one store file, with serials 1 and 2.
        System.setProperty("mscapi.almacen", p12(dir, "almacen", certificado(JUAN, 1), certificado(ANA, 2)).getPath());
        System.setProperty("mscapi.clave", CLAVE);
        // Swing se inicia con el os.name real, antes de que una prueba lo cambie.
        UIManager.getLookAndFeel();
    }

    /**
     * Asserts that firma reports success for the call and the given certificate name, then returns
     * the applet's latest signature decoded from Base64.
     */
    private static byte[] firmaCon(Applet applet, String certificado, Callable<Boolean> llamada)
            throws Exception {
        assertTrue(firma(llamada, certificado));
        return Base64.decode(applet.getFirmaBase64());
    }

    @Test
    public void firmaYCofirmaConElAlmacenDeWindows() throws Exception {
        final Applet applet = Pagina.abre(new String[] { "BROWSER=IE" });
        byte[] previa = firmaCon(applet, "JUAN", () -> applet.firmaTexto("Hola"));
        assertEquals(Arrays.asList(JUAN), firmantes(previa, "Hola".getBytes()));
        // The first signature's Base64 is passed back as the existing signature to co-sign;
        // signers are compared as sets because their order is not asserted.
        final String previaBase64 = applet.getFirmaBase64();
        byte[] cofirma = firmaCon(applet, "ANA", () -> applet.coFirmaTexto("Hola", previaBase64));
        assertEquals(new HashSet<String>(Arrays.asList(JUAN, ANA)), new HashSet<String>(firmantes(cofirma, "Hola".getBytes())));
        applet.destroy();
    }

    @Test
    public void chromeEnWindowsUsaElAlmacenDeWindows() throws Exception {
        String so = System.getProperty("os.name");
        // A Windows os.name is what makes BROWSER=CHROME use the Windows store here; finally
        // restores the real value.
        System.setProperty("os.name", "Windows 10");
        try {
            final Applet applet = Pagina.abre(new String[] { "BROWSER=CHROME" });
            byte[] firma = firmaCon(applet, "ANA", () -> applet.firmaTexto("Hola"));
            assertEquals(Arrays.asList(ANA), firmantes(firma, "Hola".getBytes()));
            applet.destroy();
        } finally {
            System.setProperty("os.name", so);
        }
    }
}
