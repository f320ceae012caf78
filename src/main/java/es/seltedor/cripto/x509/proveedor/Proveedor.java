/*
 * Declares what every certificate provider offers: setup and release, listing certificates with an
 * optional filter, CMS signing and co-signing of text or files, and checking CMS signatures.
 * Shorter overloads sit beside fuller ones; in ProveedorBase they pass null for the missing alias
 * or filter.
 */
package es.seltedor.cripto.x509.proveedor;

import java.io.File;
import java.util.ArrayList;

public interface Proveedor {
     void inicializaProveedor(ConfiguradorProveedores configurador);
     void liberaProveedor();
     ArrayList getCertificados()throws ProveedorException;
     ArrayList getCertificados(FiltroCertificados filtroCertificados) throws ProveedorException;
     byte[] firmaTextoCMS(String texto) throws ProveedorException;
     byte[] firmaTextoCMS(String texto, String aliasCertificado) throws ProveedorException;
     byte[] firmaTextoCMS(String texto, String aliasCertificado, FiltroCertificados filtroCertificados) throws ProveedorException;
     byte[] firmaFicheroCMS(File fichero) throws ProveedorException;
     byte[] coFirmaTextoCMS(String texto, byte[] firmaOriginal) throws ProveedorException;
     byte[] coFirmaTextoCMS(String texto, byte[] firmaOriginal, String aliasCertificado) throws ProveedorException;
     byte[] coFirmaFicheroCMS(File fichero, byte[] firmaOriginal) throws ProveedorException;
     boolean verificaFirmaFicheroCMS(File fichero, byte[] firmaCMS) throws ProveedorException;
     boolean verificaFirmaTextoCMS(String texto, byte[] firmaCMS) throws ProveedorException;
}
