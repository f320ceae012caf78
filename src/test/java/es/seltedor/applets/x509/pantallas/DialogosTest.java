/*
 * Drives both dialogs directly. Each is shown modally on a background thread through
 * enSegundoPlano. The test waits for it with esperaVentana, acts on its components on the event
 * dispatch thread through enEDT or pulsa, and then reads the value the background thread returned
 * once setVisible(true) came back. Null logger and bundle select the dialogs' defaults, and
 * buttons are found by their bundle keys.
 */
package es.seltedor.applets.x509.pantallas;

import static es.seltedor.pruebas.Entorno.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;

import org.junit.Test;

import es.seltedor.applets.x509.vo.CertificadoVO;

public class DialogosTest {

    /**
     * Wraps a generated certificate with the given subject and serial in a CertificadoVO.
     */
    private static CertificadoVO vo(String dn, long serie) throws Exception {
        CertificadoVO vo = new CertificadoVO();
        vo.setCertificado(x509(certificado(dn, serie)));
        return vo;
    }

    @Test
    public void certificadosDialogDevuelveElElegidoOCancela() throws Exception {
        CertificadoVO juan = vo("CN=JUAN", 1), ana = vo("CN=ANA", 255);
        final CertificadosDialog d = new CertificadosDialog(null, true, null, null);
        d.setContenido("Hola mundo", "text/plain");
        d.setCertificados(Arrays.asList(juan, ana));
        // setVisible(true) blocks on a modal dialog, so it runs in the background and the future
        // yields the action after the dialog hides.
        Future<Integer> accion = enSegundoPlano(() -> {
            d.setVisible(true);
            return d.getAccionSolicitada();
        });
        esperaVentana(CertificadosDialog.class);
        JList lista = componentes(d, JList.class).get(0);
        // Only the first nine characters of the second entry's toString are compared.
        assertEquals("ANA - ANA", lista.getModel().getElementAt(1).toString().substring(0, 9));
        assertTrue(componentes(d, JLabel.class).get(0).getText().endsWith("text/plain"));
        AbstractButton firmar = boton(d, "certificados.firmar");
        // Nothing is selected yet.
        assertFalse("sin certificado elegido no se firma", firmar.isEnabled());
        // Selecting on the EDT fires the selection listener, which enables Firmar.
        enEDT(() -> lista.setSelectedIndex(1));
        pulsa(d, "certificados.firmar");
        assertEquals(CertificadosDialog.ACCION_FIRMAR, accion.get(10, TimeUnit.SECONDS).intValue());
        // The selection must be the very instance passed to setCertificados.
        assertSame(ana, d.getCertificadoSeleccionado());

        final CertificadosDialog d2 = new CertificadosDialog(null, true, null, null);
        d2.setCertificados(Arrays.asList(juan));
        accion = enSegundoPlano(() -> {
            d2.setVisible(true);
            return d2.getAccionSolicitada();
        });
        esperaVentana(CertificadosDialog.class);
        // WINDOW_CLOSING goes through DISPOSE_ON_CLOSE and never reaches cierra, so the initial
        // ACCION_CANCELAR comes back.
        enEDT(() -> d2.dispatchEvent(new WindowEvent(d2, WindowEvent.WINDOW_CLOSING)));
        assertEquals(CertificadosDialog.ACCION_CANCELAR, accion.get(10, TimeUnit.SECONDS).intValue());
    }

    /**
     * Shows a password dialog for module "Tarjeta", types "1234", presses the button with the
     * given key and returns what getPassword gave after the dialog closed.
     */
    private static char[] pide(final String boton) throws Exception {
        final PasswordDialog d = new PasswordDialog(null, true, "Tarjeta", null, null);
        Future<char[]> password = enSegundoPlano(() -> {
            d.setVisible(true);
            return d.getPassword();
        });
        esperaVentana(PasswordDialog.class);
        assertTrue(componentes(d, JLabel.class).get(0).getText().endsWith("Tarjeta"));
        enEDT(() -> componentes(d, JPasswordField.class).get(0).setText("1234"));
        pulsa(d, boton);
        return password.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void passwordDialogDevuelveLaClaveSoloAlAceptar() throws Exception {
        assertArrayEquals("1234".toCharArray(), pide("password.aceptar"));
        // Cancelling returns null even though text was typed.
        assertNull(pide("password.cancelar"));
    }
}
