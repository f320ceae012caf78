/*
 * Exercises signing, co-signing, verification and certificate filters through the applet against
 * an NSS profile that perfilNSS builds once with two certificates. Calls that open the certificate
 * dialog run in the background through enSegundoPlano or firma, while the test thread waits for
 * the dialog and drives it. Results are checked by decoding getFirmaBase64 and listing the signers
 * against the signed bytes. Each test opens its applet through abre, and cierra stops and destroys
 * the last one after the test.
 */
package es.seltedor.applets.firma;

import static es.seltedor.pruebas.Entorno.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformationStore;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import es.seltedor.applets.x509.pantallas.CertificadosDialog;
import navegador.Pagina;
import net.iharder.Base64;

/**
 * Los trabajos del applet sobre el almacén de NSS, como los pide la página.
 */
public class FirmaNSSTest {

    private static final String JUAN = "CN=JUAN ESPANOL (FIRMA)", ANA = "CN=ANA GARCIA";
    /**
     * Kept so filtrosEligenSinPreguntar can filter by this certificate's serial.
     */
    private static KeyStore.PrivateKeyEntry ana;
    /**
     * Profile directory, also used as the place for the files that are signed and verified.
     */
    private static File home;
    private Applet applet;

    @BeforeClass
    public static void perfil() throws Exception {
        ana = certificado(ANA, 4242);
        home = perfilNSS("", certificado(JUAN, 7), ana);
    }

    @After
    public void cierra() {
        // Acts only on the last applet opened; tests that open a second applet destroy the first
        // themselves.
        applet.stop();
        applet.destroy();
    }

    private Applet abre(String... parametros) {
        applet = Pagina.abre(parametros);
        // A failed startup stops the test here rather than at the first operation.
        assertTrue(applet.isAppletAlive());
        return applet;
    }

    private byte[] firmaActual() throws Exception {
        return Base64.decode(applet.getFirmaBase64());
    }

    @Test
    public void firmaTextoConElCertificadoElegidoOCancela() throws Exception {
        abre("BROWSER=MOZILLA");
        // The call blocks until the modal dialog closes, so it runs off the test thread while the
        // test drives the dialog.
        Future<Boolean> resultado = enSegundoPlano(
                () -> applet.firmaTextoFormato("Hola mundo", "text/plain"));
        CertificadosDialog d = esperaVentana(CertificadosDialog.class);
        assertEquals("Hola mundo", componentes(d, JTextArea.class).get(0).getText());
        assertTrue(componentes(d, JLabel.class).get(0).getText().endsWith("text/plain"));
        // Both profile certificates must be offered.
        assertEquals(2, componentes(d, JList.class).get(0).getModel().getSize());
        eligeYFirma("ANA");
        assertTrue(resultado.get(60, TimeUnit.SECONDS));
        assertEquals(Applet.ESTADO_OK, applet.getEstado());
        assertEquals(Arrays.asList(ANA), firmantes(firmaActual(), "Hola mundo".getBytes()));

        resultado = enSegundoPlano(() -> applet.firmaTexto("Hola"));
        final CertificadosDialog d2 = esperaVentana(CertificadosDialog.class);
        // Cancelling makes the call return false, with ESTADO_ERROR and the "not signed" message.
        pulsa(d2, "Cancelar");
        assertFalse(resultado.get(60, TimeUnit.SECONDS));
        assertEquals(Applet.ESTADO_ERROR, applet.getEstado());
        assertEquals("No se ha realizado la firma.", applet.getMensajeError());
    }

    @Test
    public void cofirmaTexto() throws Exception {
        abre("BROWSER=MOZILLA");
        // Runs on the test thread, so the Base64 check must fail before any dialog opens, or this
        // call would block.
        assertFalse(applet.coFirmaTexto("Hola", "%%% no es Base64 %%%"));
        assertEquals(Applet.ESTADO_ERROR, applet.getEstado());
        assertEquals("La firma indicada no está codificada en Base64.", applet.getMensajeError());

        // El texto se firma en UTF-8, sea cual sea el juego de caracteres de la máquina.
        assertTrue(firma(() -> applet.firmaTexto("Año"), "JUAN"));
        final String previa = applet.getFirmaBase64();
        // Co-signs the earlier signature with an explicit format; the result must hold both
        // signers.
        assertTrue(firma(() -> applet.coFirmaTextoFormato("Año", previa, "text/plain"), "ANA"));
        assertEquals(new HashSet<String>(Arrays.asList(JUAN, ANA)),
                new HashSet<String>(firmantes(firmaActual(), "Año".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void firmaYCofirmaFichero() throws Exception {
        abre("BROWSER=MOZILLA");
        final File f = new File(home, "documento.txt");
        Files.write(f.toPath(), "Contenido del documento".getBytes());
        assertTrue(firma(() -> applet.firmaFichero(f.getPath()), "JUAN"));
        assertEquals(Arrays.asList(JUAN), firmantes(firmaActual(), Files.readAllBytes(f.toPath())));
        final String previa = applet.getFirmaBase64();
        assertTrue(firma(() -> applet.coFirmaFichero(f.getPath(), previa), "ANA"));
        // Only the signer count is checked after co-signing: two.
        assertEquals(2, firmantes(firmaActual(), Files.readAllBytes(f.toPath())).size());

        // A missing file fails at once with ESTADO_FICHERO_NO_EXISTE and no dialog.
        assertFalse(applet.firmaFichero(new File(home, "no_existe.txt").getPath()));
        assertEquals(Applet.ESTADO_FICHERO_NO_EXISTE, applet.getEstado());
    }

    @Test
    public void verificaFirmaFichero() throws Exception {
        abre("BROWSER=MOZILLA");
        final File f = new File(home, "contrato.txt");
        Files.write(f.toPath(), "Contrato".getBytes());
        // With no current signature, verification returns false with a message.
        assertFalse(applet.verificaFirmaFichero(f.getPath()));
        assertEquals("No se ha indicado la firma a verificar.", applet.getMensajeError());

        assertTrue(firma(() -> applet.firmaFichero(f.getPath()), "ANA"));
        String firmaContrato = applet.getFirmaBase64();
        // Verifies the signature just produced, which getFirmaBase64 still holds.
        assertTrue(applet.verificaFirmaFichero(f.getPath()));
        assertEquals(Applet.ESTADO_OK, applet.getEstado());

        Files.write(f.toPath(), "Contrato cambiado".getBytes());
        // After the file changes the call still returns true; the mismatch shows only in
        // ESTADO_ERROR and the message.
        assertTrue(applet.verificaFirmaFichero(f.getPath()));
        assertEquals(Applet.ESTADO_ERROR, applet.getEstado());
        assertEquals("El documento no se corresponde con la firma.", applet.getMensajeError());

        // Invalid Base64 is rejected and also clears the current signature to "".
        assertFalse(applet.setFirmaBase64("%%% no es Base64 %%%"));
        assertEquals(Applet.ESTADO_ERROR, applet.getEstado());
        assertEquals("", applet.getFirmaBase64());
        Files.write(f.toPath(), "Contrato".getBytes());
        // Restoring the original bytes and signature makes verification pass again.
        assertTrue(applet.setFirmaBase64(firmaContrato));
        assertTrue(applet.verificaFirmaFichero(f.getPath()));
        assertEquals(Applet.ESTADO_OK, applet.getEstado());

        // Copy of the signature with an empty signer set; verifying it returns true but leaves
        // ESTADO_ERROR.
        CMSSignedData sinFirmantes = CMSSignedData.replaceSigners(new CMSSignedData(Base64.decode(firmaContrato)),
                new SignerInformationStore(new ArrayList<Object>()));
        assertTrue(applet.setFirmaBase64(Base64.encodeBytes(sinFirmantes.getEncoded())));
        assertTrue(applet.verificaFirmaFichero(f.getPath()));
        assertEquals(Applet.ESTADO_ERROR, applet.getEstado());
    }

    @Test
    public void chromeEnLinuxFirmaConNSS() throws Exception {
        abre("BROWSER=CHROME");
        assertTrue(firma(() -> applet.firmaTexto("Hola"), "JUAN"));
        assertEquals(Arrays.asList(JUAN), firmantes(firmaActual(), "Hola".getBytes()));
    }

    @Test
    public void recargarLaPaginaFirmaDeNuevo() throws Exception {
        // Destroying one applet and opening another, as a page reload does, must leave the new one
        // able to sign.
        abre("BROWSER=MOZILLA").destroy();
        abre("BROWSER=MOZILLA");
        assertTrue(firma(() -> applet.firmaTexto("Hola"), "ANA"));
        assertEquals(Arrays.asList(ANA), firmantes(firmaActual(), "Hola".getBytes()));
    }

    @Test
    public void filtrosEligenSinPreguntar() throws Exception {
        // Lowercase "juan" matches the uppercase subject, and with a single match
        // FILTRO_NOPREGUNTARSIUNO=S lets the call finish with no dialog, so the future completes
        // on its own.
        abre("BROWSER=MOZILLA", "FILTRO_ASUNTO=juan", "FILTRO_NOPREGUNTARSIUNO=S");
        assertTrue(enSegundoPlano(() -> applet.firmaTexto("Hola")).get(60, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(JUAN), firmantes(firmaActual(), "Hola".getBytes()));
        applet.destroy();

        abre("BROWSER=MOZILLA");
        // The serial is passed in decimal, the form the serial filter accepts.
        String serie = x509(ana).getSerialNumber().toString();
        // Only the serial and Boolean.TRUE are set; with one match the signature completes without
        // a dialog.
        assertTrue(enSegundoPlano(() -> applet.firmaTextoFiltrada("Hola", null, null, null, serie, null, Boolean.TRUE))
                .get(60, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(ANA), firmantes(firmaActual(), "Hola".getBytes()));
        // Los filtros de la llamada no quedan para las siguientes.
        assertTrue(firma(() -> applet.firmaTexto("Hola"), "JUAN"));
        assertEquals(Arrays.asList(JUAN), firmantes(firmaActual(), "Hola".getBytes()));
    }
}
