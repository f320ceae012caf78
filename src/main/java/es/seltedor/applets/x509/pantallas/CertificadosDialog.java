/*
 * Modal Swing dialog that shows the content to be signed above a single-selection list of
 * certificates, and records which button closed it and which list entry was selected. Callers fill
 * it with setContenido and setCertificados, then call setVisible(true), which blocks while the
 * modal dialog is open; cierra records the action and hides it, and afterwards getAccionSolicitada
 * and getCertificadoSeleccionado read the outcome. Firmar can only be pressed while the list has a
 * selection. Closing the window never runs cierra, so the action stays at its initial
 * ACCION_CANCELAR.
 */
package es.seltedor.applets.x509.pantallas;

import es.seltedor.applets.operations.AppletsOperations;
import es.seltedor.applets.x509.vo.CertificadoVO;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Diálogo modal que muestra lo que se va a firmar y los certificados disponibles, y recoge
 * el certificado elegido y la acción solicitada. Cerrar la ventana equivale a cancelar.
 */
public class CertificadosDialog extends JDialog {

    public static final int ACCION_CANCELAR = 0;
    public static final int ACCION_FIRMAR = 1;

    /**
     * Default logger, kept when the constructor receives a null logger.
     */
    private AppletsOperations.SimpleLogger log = new AppletsOperations.SimplePrintStreamLog(AppletsOperations.LOGLEVEL_INFO, System.out);
    /**
     * Default bundle, kept when the constructor receives a null bundle; every title and label is
     * read from it by key, so a bundle passed in must define all the certificados.* keys used
     * here.
     */
    protected ResourceBundle resourceBundle = new AppletsOperations.DummyResourceBundle();
    /**
     * Only cierra writes this, so closing the window reads as a cancellation; it is never reset,
     * so a dialog shown again keeps the previous action until a button is pressed.
     */
    private int accionSolicitada = ACCION_CANCELAR;

    private JTextArea txtContenido = new JTextArea(6, 50);
    private JLabel lblFormato = new JLabel();
    /**
     * Backing model for the list; setCertificados replaces its contents, and the default list
     * renderer shows each element through its toString.
     */
    private DefaultListModel modeloCertificados = new DefaultListModel();
    private JList lstCertificados = new JList(modeloCertificados);
    private JButton btnFirmar;

    /**
     * A null log or bundle leaves the field default in place; the layout is built and packed here,
     * once, before any content is set.
     */
    public CertificadosDialog(Frame owner, boolean modal, AppletsOperations.SimpleLogger log, ResourceBundle bundle) {
        super(owner, modal);
        if (log != null) this.log = log;
        if (bundle != null) this.resourceBundle = bundle;
        setTitle(resourceBundle.getString("certificados.titulo"));
        // Closing from the title bar hides and disposes the dialog without calling cierra, which
        // leaves accionSolicitada unchanged.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Read-only, so the user can read the content but cannot alter it.
        txtContenido.setEditable(false);
        txtContenido.setLineWrap(true);
        JPanel panelContenido = new JPanel(new BorderLayout());
        panelContenido.setBorder(BorderFactory.createTitledBorder(resourceBundle.getString("certificados.contenido")));
        panelContenido.add(new JScrollPane(txtContenido), BorderLayout.CENTER);
        panelContenido.add(lblFormato, BorderLayout.SOUTH);

        // Single selection keeps getCertificadoSeleccionado to one entry.
        lstCertificados.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JPanel panelCertificados = new JPanel(new BorderLayout());
        panelCertificados.setBorder(BorderFactory.createTitledBorder(resourceBundle.getString("certificados.lista")));
        panelCertificados.add(new JScrollPane(lstCertificados), BorderLayout.CENTER);

        // GridLayout(2, 1) gives the content panel and the certificate panel cells of equal
        // height.
        JPanel panelCentral = new JPanel(new GridLayout(2, 1));
        panelCentral.add(panelContenido);
        panelCentral.add(panelCertificados);

        // Firmar solo se habilita con un certificado elegido.
        btnFirmar = new JButton(resourceBundle.getString("certificados.firmar"));
        btnFirmar.setEnabled(false);
        lstCertificados.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Re-evaluated on every selection change, so deselecting the last entry disables
                // Firmar again.
                btnFirmar.setEnabled(lstCertificados.getSelectedValue() != null);
            }
        });
        btnFirmar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cierra(ACCION_FIRMAR);
            }
        });
        JButton btnCancelar = new JButton(resourceBundle.getString("certificados.cancelar"));
        btnCancelar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cierra(ACCION_CANCELAR);
            }
        });
        JPanel panelBotones = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panelBotones.add(btnFirmar);
        panelBotones.add(btnCancelar);

        getContentPane().add(panelCentral, BorderLayout.CENTER);
        getContentPane().add(panelBotones, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Stores the action and hides the dialog without disposing it; for a modal dialog this returns
     * control to the code blocked in setVisible(true), which can then read both getters.
     */
    private void cierra(int accion) {
        accionSolicitada = accion;
        if (log != null && log.isDebugEnabled()) {
            log.debug(".cierra() accion = " + accion);
        }
        setVisible(false);
    }

    public void setContenido(String contenido, String formato) {
        txtContenido.setText(contenido);
        // Puts the caret at the start so the scroll pane opens at the beginning of long content.
        txtContenido.setCaretPosition(0);
        // A null format blanks the label; otherwise the label is the bundle prefix, a space and
        // the format, e.g. "text/plain" becomes "<prefix> text/plain".
        lblFormato.setText(formato != null ? resourceBundle.getString("certificados.formato") + " " + formato : "");
    }

    /**
     * Clears the model first, so each call replaces the list rather than appending; elements keep
     * list order, a null list throws NullPointerException at size(), and every element must be a
     * CertificadoVO for getCertificadoSeleccionado's cast.
     */
    public void setCertificados(List certificados) {
        modeloCertificados.clear();
        for (int i = 0; i < certificados.size(); i++) {
            modeloCertificados.addElement(certificados.get(i));
        }
    }

    public int getAccionSolicitada() {
        return accionSolicitada;
    }

    /**
     * Returns null while nothing is selected; an element that is not a CertificadoVO fails the
     * cast with ClassCastException.
     */
    public CertificadoVO getCertificadoSeleccionado() {
        return (CertificadoVO) lstCertificados.getSelectedValue();
    }
}
