/*
 * Holds a certificate with the alias and key store name it was found under, and turns it into a
 * one-line label of subject, issuer, expiry and serial.
 */
package es.seltedor.applets.x509.vo;

import es.seltedor.applets.operations.AppletsOperations;

import java.security.cert.X509Certificate;

public class CertificadoVO {
  private X509Certificate certificado;
  private String alias;
  private String keyStore;

  public String getKeyStore() {
      return keyStore;
  }

  public void setKeyStore(String keyStore) {
          this.keyStore = keyStore;
  }

  public X509Certificate getCertificado() {
    return certificado;
  }

  public void setCertificado(X509Certificate certificado) {
    this.certificado = certificado;
  }

  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }
  @Override
  public String toString(){
    // Without a certificate the label is empty, whatever alias and key store hold.
    if (certificado==null) return "";
    StringBuffer buff = new StringBuffer();

    String subject = AppletsOperations.getCN(certificado.getSubjectX500Principal().getName());
    // The common name is preferred; when getCN gives null, the full subject name stands in.
    if (subject==null) subject = certificado.getSubjectX500Principal().getName();
    buff.append(subject);

    String issuer = AppletsOperations.getCN(certificado.getIssuerX500Principal().getName());
    // The issuer's fallback comes from getIssuerDN rather than the X500 principal used for the
    // subject.
    if (issuer==null) issuer = certificado.getIssuerDN().getName();
    if (issuer!=null)
      buff.append(" - ").append(issuer);

    buff.append(" (").append(AppletsOperations.formatDate(certificado.getNotAfter(), "yyyy-MM-dd", "--")).append(")");
    // toString(16) gives unpadded lowercase hex, so a serial of 255 shows as [SN/ff].
    buff.append(" - [SN/").append(certificado.getSerialNumber().toString(16)).append("]");

    return buff.toString();
  }
}
