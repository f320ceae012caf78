/*
 * Tests the applet's startup checks: Pagina.abre builds an applet from "NAME=value" parameters,
 * and each test reads getEstado, getMensajeError and isAppletAlive. The cases are an unsupported
 * browser, an unsupported operating system, default parameters and version comparison. LANG
 * selects the message language, and the test with no LANG expects the Spanish message.
 */
package es.seltedor.applets.firma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import navegador.Pagina;

public class AppletTest {

    @Test
    public void navegadorNoSoportadoBloqueaElApplet() {
        Applet applet = Pagina.abre(new String[] { "BROWSER=OPERA", "LANG=en" });
        assertEquals(Applet.ESTADO_NAVEGADOR_NO_SOPORTADO, applet.getEstado());
        assertEquals("Browser not supported: OPERA.", applet.getMensajeError());
        assertFalse(applet.isAppletAlive());

        // Once startup has failed, any operation returns false and replaces the startup state with
        // ESTADO_PETICION_BLOQUEADA.
        assertFalse(applet.firmaTexto("Hola"));
        assertEquals(Applet.ESTADO_PETICION_BLOQUEADA, applet.getEstado());
        assertEquals("The applet is blocked and cannot carry out the operation.", applet.getMensajeError());
        applet.destroy();
    }

    @Test
    public void idiomasYSistemaOperativo() {
        String so = System.getProperty("os.name");
        // Overrides os.name so the applet sees an unsupported system; the finally block restores
        // it for the tests that follow.
        System.setProperty("os.name", "SunOS");
        try {
            Applet applet = Pagina.abre(new String[] { "BROWSER=MOZILLA", "LANG=gl" });
            assertEquals(Applet.ESTADO_SO_NO_SOPORTADO, applet.getEstado());
            assertEquals("Sistema operativo non soportado.", applet.getMensajeError());
            applet.destroy();
        } finally {
            System.setProperty("os.name", so);
        }
        // No LANG parameter, so the message comes out in Spanish.
        Applet applet = Pagina.abre(new String[] { "BROWSER=X" });
        assertEquals("Navegador no soportado: X.", applet.getMensajeError());
        applet.destroy();
    }

    @Test
    public void arrancaConElAlmacenDeWindowsPorDefecto() {
        // With no parameters the applet starts in ESTADO_OK, and destroy makes isAppletAlive
        // false.
        Applet applet = Pagina.abre(new String[0]);
        assertTrue(applet.isAppletAlive());
        assertEquals(Applet.ESTADO_OK, applet.getEstado());
        applet.destroy();
        assertFalse(applet.isAppletAlive());
    }

    @Test
    public void compruebaLaVersion() {
        Applet applet = new Applet();
        // Values up to getAppletVersionCheck pass, while 132 and the dotted form "1.3.1" are
        // rejected.
        assertEquals(131, applet.getAppletVersionCheck());
        assertTrue(applet.checkAppletVersion("131"));
        assertTrue(applet.checkAppletVersion("100"));
        assertFalse(applet.checkAppletVersion("132"));
        assertFalse(applet.checkAppletVersion("1.3.1"));
    }
}
