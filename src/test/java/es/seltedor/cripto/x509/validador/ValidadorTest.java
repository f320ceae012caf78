/*
 * Tests certificate validation rules. ValidadorBasico is checked with no filter and with each
 * FiltroCertificados setting. The Validador instance is checked for the CA certificates it loads
 * and for applying a subject filter. ValidadorDNIE is checked to accept a subject marked as
 * signing and reject one marked as authentication.
 */
package es.seltedor.cripto.x509.validador;

import static es.seltedor.pruebas.Entorno.certificado;
import static es.seltedor.pruebas.Entorno.x509;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Test;

import es.seltedor.applets.operations.AppletsOperations;
import es.seltedor.cripto.x509.proveedor.FiltroCertificados;

public class ValidadorTest {

    /**
     * A fresh validator per check, so filters never carry over between cases.
     */
    private static boolean valido(FiltroCertificados filtro, X509Certificate cert) {
        ValidadorBasico v = new ValidadorBasico();
        v.setFiltro(filtro);
        return v.isValid(cert);
    }

    @Test
    public void reglasDelValidadorBasico() throws Exception {
        X509Certificate juan = x509(certificado("CN=JUAN ESPANOL (FIRMA),O=AC PRUEBAS", 255));
        X509Certificate caducado = x509(certificado("CN=CADUCADO", 2, -1, KeyUsage.digitalSignature));
        X509Certificate soloCifrado = x509(certificado("CN=CIFRADO", 3, 365, KeyUsage.keyEncipherment));
        X509Certificate sinUsos = x509(certificado("CN=SIN USOS", 4, 365, null));

        // Without a filter, caducado and a certificate with no key usage pass, a key usage without
        // digitalSignature fails, and null is rejected.
        assertTrue(valido(null, juan));
        assertTrue(valido(null, caducado));
        assertTrue(valido(null, sinUsos));
        assertFalse("sin digitalSignature", valido(null, soloCifrado));
        assertFalse(valido(null, null));

        FiltroCertificados vigentes = new FiltroCertificados();
        vigentes.setFiltroSoloVigentes(true);
        assertTrue(valido(vigentes, juan));
        // setFiltroSoloVigentes is what rejects caducado.
        assertFalse(valido(vigentes, caducado));

        FiltroCertificados cas = new FiltroCertificados();
        // Filtering on juan's issuer name lets juan through and rejects sinUsos.
        cas.setFiltroCAs(new String[] { juan.getIssuerDN().getName() });
        assertTrue(valido(cas, juan));
        assertFalse(valido(cas, sinUsos));

        FiltroCertificados asunto = new FiltroCertificados();
        // Lowercase "espanol" matches the uppercase subject.
        asunto.setFiltroAsuntoContiene("espanol");
        assertTrue(valido(asunto, juan));
        assertFalse(valido(asunto, sinUsos));

        FiltroCertificados serie = new FiltroCertificados();
        // Serials compare in decimal: "255" matches serial 255, while "ff" and "4" do not match.
        serie.setFiltroSerial("255");
        assertTrue(valido(serie, juan));
        serie.setFiltroSerial("ff");
        assertFalse("una serie no decimal no deja pasar ninguno", valido(serie, sinUsos));
        serie.setFiltroSerial("4");
        assertFalse(valido(serie, juan));
    }

    @Test
    public void cargaLasCAsDelDNIeYSinEllasAplicaElFiltro() throws Exception {
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        // Logger writing into a buffer, so the loading messages can be counted.
        Validador.setLogger(new AppletsOperations.SimplePrintStreamLog(0, new PrintStream(salida)));
        FiltroCertificados asunto = new FiltroCertificados();
        asunto.setFiltroAsuntoContiene("JUAN");
        Validador v = Validador.getInstance(asunto);
        String log = salida.toString();
        assertFalse(log, log.contains("Recurso no cargado"));
        // Splitting on the phrase yields its occurrences plus one, so exactly three certificates
        // must have been loaded.
        assertEquals(3, log.split("Cargando certificado").length - 1);

        assertTrue(v.isValid(x509(certificado("CN=JUAN", 1))));
        assertFalse(v.isValid(x509(certificado("CN=ANA", 2))));
        // getInstance(null) applies no subject filter, so ANA passes.
        assertTrue(Validador.getInstance(null).isValid(x509(certificado("CN=ANA", 2))));
    }

    @Test
    public void elValidadorDNIeSoloAdmiteCertificadosDeFirma() throws Exception {
        ValidadorDNIE v = new ValidadorDNIE();
        assertTrue(v.isValid(x509(certificado("CN=ESPANOL ESPANOL JUAN (FIRMA)", 1))));
        assertFalse(v.isValid(x509(certificado("CN=ESPANOL ESPANOL JUAN (AUTENTICACION)", 2))));
    }
}
