/*
 * Pairs a validator class name with a classpath resource holding a CA certificate. The certificate
 * starts as null, and Validador fills it in after loading the resource.
 */
package es.seltedor.cripto.x509.validador;

import java.security.cert.X509Certificate;

public class InfoCA {

    /**
     * Fully qualified class name, instantiated by reflection in Validador.isValid.
     */
    private String validador;
    private X509Certificate certificado;
    private String recurso;

    public String getValidador() {
        return validador;
    }

    public String getRecurso() {
        return recurso;
    }

    public void setCertificado(X509Certificate cert) {
        this.certificado = cert;
    }

    public X509Certificate getCertificado() {
        return certificado;
    }

    public InfoCA(String validador, String recurso) {
        this.validador = validador;
        this.recurso = recurso;
    }
}
