/*
 * Modal dialog asking for a password, with a prompt that names the given module or, when the
 * module name is null, uses a separate bundle message. Callers show it with setVisible(true) and
 * then read getPassword. Aceptar, which is also the root pane's default button, copies the field
 * into password before hiding. Cancelar and closing the window leave password as it was.
 */
package es.seltedor.applets.x509.pantallas;

import es.seltedor.applets.operations.AppletsOperations;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Diálogo modal que pide la contraseña (PIN) de un módulo PKCS#11. Sin nombre de módulo se
 * pide la del almacén propio del navegador. Cerrar la ventana equivale a cancelar.
 */
public class PasswordDialog extends JDialog {

    /**
     * Default logger, kept when the constructor receives a null logger.
     */
    private AppletsOperations.SimpleLogger log = new AppletsOperations.SimplePrintStreamLog(AppletsOperations.LOGLEVEL_INFO, System.out);
    protected ResourceBundle resourceBundle = new AppletsOperations.DummyResourceBundle();
    private JPasswordField txtPassword = new JPasswordField(20);
    /**
     * Stays null unless Aceptar is pressed, so null means cancelled or closed; it is never reset,
     * so an instance accepted once and shown again keeps the earlier value if then cancelled.
     */
    private char[] password = null;

    public PasswordDialog(Frame owner, boolean modal, String nombreModulo, AppletsOperations.SimpleLogger log,
            ResourceBundle bundle) {
        super(owner, modal);
        if (log != null) this.log = log;
        if (bundle != null) this.resourceBundle = bundle;
        setTitle(resourceBundle.getString("password.titulo"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // A null module selects password.mensajeNavegador; otherwise the prompt is
        // password.mensaje, a space and the name, e.g. module "Tarjeta" gives "<message> Tarjeta".
        String mensaje = nombreModulo == null ? resourceBundle.getString("password.mensajeNavegador")
                : resourceBundle.getString("password.mensaje") + " " + nombreModulo;
        JPanel panelPassword = new JPanel(new BorderLayout(5, 5));
        panelPassword.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panelPassword.add(new JLabel(mensaje), BorderLayout.NORTH);
        panelPassword.add(txtPassword, BorderLayout.CENTER);

        JButton btnAceptar = new JButton(resourceBundle.getString("password.aceptar"));
        btnAceptar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // JPasswordField.getPassword returns a new array, so the caller owns it and can
                // clear it without touching the field.
                password = txtPassword.getPassword();
                setVisible(false);
            }
        });
        JButton btnCancelar = new JButton(resourceBundle.getString("password.cancelar"));
        btnCancelar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancelling only logs at debug level and hides the dialog; password is not
                // written.
                if (PasswordDialog.this.log != null && PasswordDialog.this.log.isDebugEnabled()) {
                    PasswordDialog.this.log.debug(".cancelar() Contraseña no introducida.");
                }
                setVisible(false);
            }
        });
        JPanel panelBotones = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panelBotones.add(btnAceptar);
        panelBotones.add(btnCancelar);
        // Pressing Enter while the password field has focus triggers Aceptar.
        getRootPane().setDefaultButton(btnAceptar);

        getContentPane().add(panelPassword, BorderLayout.CENTER);
        getContentPane().add(panelBotones, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Returns the stored array itself, not a copy; it is null if the dialog was cancelled or
     * closed without any earlier accept.
     */
    public char[] getPassword() {
        return password;
    }
}
