/*
 * End-to-end test of a token added as an extra module to a dbm: NSS profile. It initializes a
 * SoftHSM token, registers the library with modutil and imports a second certificate into the
 * token with pk12util. It then signs through the applet, entering the PIN in PasswordDialog, and
 * checks that the MOZILLA provider lists certificates from both the profile and the token and
 * verifies the signature. It needs softhsm2-util, modutil, pk12util, the SoftHSM library path and
 * SOFTHSM2_CONF.
 */
package es.seltedor.cripto.x509.proveedor;

import static es.seltedor.pruebas.Entorno.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.junit.Test;

import es.seltedor.applets.firma.Applet;
import es.seltedor.applets.firma.ConfiguradorCriptografico;
import es.seltedor.applets.x509.pantallas.PasswordDialog;
import navegador.Pagina;
import net.iharder.Base64;

/**
 * Una tarjeta (SoftHSM) dada de alta como módulo en la secmod.db del perfil de NSS.
 */
public class TarjetaTest {

    @Test
    public void firmaConLaTarjetaPidiendoSuPinYListaAmbosAlmacenes() throws Exception {
        File home = perfilNSS("dbm:", certificado("CN=JUAN ESPANOL (FIRMA)", 1));
        File perfil = new File(home, "perfil"), tokens = new File(home, "tokens");
        tokens.mkdirs();
        // SoftHSM reads its configuration from SOFTHSM2_CONF; the file is rewritten so tokens go
        // under this test's home.
        File conf = new File(System.getenv("SOFTHSM2_CONF"));
        conf.getParentFile().mkdirs();
        Files.write(conf.toPath(), ("directories.tokendir = " + tokens + "\n").getBytes());
        // Token TARJETA with user PIN 1234, the PIN typed into the dialog later.
        ejecuta("softhsm2-util", "--init-token", "--free", "--label", "TARJETA", "--pin", "1234", "--so-pin", "5678");
        // Una ruta de la librería de 128 bytes o más: su longitud en secmod.db tiene el bit alto puesto.
        File carpeta = new File(home, "modulos_de_la_tarjeta_criptografica_con_un_nombre_largo");
        carpeta.mkdirs();
        File libreria = new File(carpeta, "libsofthsm2_enlazada_desde_una_carpeta_de_nombre_largo.so");
        // Prepends "x" to the file name until the full path reaches 128 characters.
        while (libreria.getPath().length() < 128) {
            libreria = new File(carpeta, "x" + libreria.getName());
        }
        // Symbolic link, so the long path loads the real library.
        Files.createSymbolicLink(libreria.toPath(), new File("/usr/lib/softhsm/libsofthsm2.so").toPath());
        // -force turns off modutil's interactive confirmation.
        ejecuta("modutil", "-dbdir", "dbm:" + perfil, "-add", "Tarjeta", "-libfile", libreria.getPath(), "-force");
        // Imports into token TARJETA (-h) using the token PIN (-K) and the file password CLAVE
        // (-W).
        ejecuta("pk12util", "-i", p12(home, "tarjeta", certificado("CN=ANA GARCIA", 2)).getPath(), "-d",
                "dbm:" + perfil, "-h", "TARJETA", "-K", "1234", "-W", CLAVE);

        final Applet applet = Pagina.abre(new String[] { "BROWSER=MOZILLA" });
        Future<Boolean> resultado = enSegundoPlano(() -> applet.firmaTexto("Hola"));
        final PasswordDialog pin = esperaVentana(PasswordDialog.class);
        // The prompt names the module added with modutil -add.
        assertTrue(componentes(pin, JLabel.class).get(0).getText().endsWith("Tarjeta"));
        enEDT(() -> componentes(pin, JPasswordField.class).get(0).setText("1234"));
        pulsa(pin, "Aceptar");
        // After the PIN is entered, the certificate dialog follows.
        eligeYFirma("ANA");
        assertTrue(resultado.get(60, TimeUnit.SECONDS));
        byte[] firma = Base64.decode(applet.getFirmaBase64());
        assertEquals(Arrays.asList("CN=ANA GARCIA"), firmantes(firma, "Hola".getBytes()));
        applet.destroy();

        Proveedor proveedor = FactoriaProveedor.getProveedor(FactoriaProveedor.PROVEEDOR.MOZILLA);
        // The provider is used directly, outside the applet, to list certificates and verify the
        // signature.
        proveedor.inicializaProveedor(new ConfiguradorCriptografico(null, null));
        List<X509Certificate> certificados = proveedor.getCertificados(null);
        HashSet<String> asuntos = new HashSet<String>();
        for (X509Certificate c : certificados) {
            asuntos.add(c.getSubjectX500Principal().getName());
        }
        // Certificates from the profile and from the token must both be listed, compared as a set
        // of subjects.
        assertEquals(new HashSet<String>(Arrays.asList("CN=JUAN ESPANOL (FIRMA)", "CN=ANA GARCIA")), asuntos);
        assertTrue(proveedor.verificaFirmaTextoCMS("Hola", firma));
        proveedor.liberaProveedor();
    }
}
