package es.seltedor.cripto.x509.validador;

import es.seltedor.applets.operations.AppletsOperations;
import es.seltedor.cripto.x509.proveedor.FiltroCertificados;

import java.security.cert.X509Certificate;

public interface ValidadorCA {

    public void setLog(AppletsOperations.SimpleLogger log);
    /**
     * Asigna el filtro que se debe de utilizar en la validación de los certificados
     * @param filtro Filtro de certificados
     */
    public void setFiltro(FiltroCertificados filtro);

    /**
     * Indica si el certificado cumple las características de validación por esta AC
     * @param certificado Certificado a verificar
     * @return Si se verifica, o no, el certificado
     */
    public boolean isValid(X509Certificate certificado);
}
