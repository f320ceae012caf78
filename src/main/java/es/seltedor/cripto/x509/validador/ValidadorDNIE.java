/*
 * Narrows ValidadorBasico: a certificate passes only if the basic filter and key-usage checks pass
 * and its subject string contains "(FIRMA)".
 */
package es.seltedor.cripto.x509.validador;

import java.security.cert.X509Certificate;

public class ValidadorDNIE extends ValidadorBasico {

    private final static String INDICADOR_CERT_FIRMA = "(FIRMA)";

    @Override
    public boolean isValid(X509Certificate cert) {
        boolean result = super.isValid(cert);
        if (result) {
            String subject = cert.getSubjectX500Principal().toString();
            if (this.log != null) {
                log.debug(".isValid() Validando certificado ->" + subject);
            }

            // Case-sensitive substring test on the subject's toString form.
            result = subject.contains(INDICADOR_CERT_FIRMA); 
        }

        return result;
    }
}
