/*
 * Static helpers for an applet-side toolkit: lenient parsing of integers and locales, privileged
 * system-property and file-permission checks, random bytes, 128-bit AES keys and ciphers with
 * stream encryption, SHA digests, hex conversion, certificate DN parsing, date formatting and
 * cached properties bundles. Nearly every helper reports failure by logging and returning null,
 * false or a caller-supplied default instead of throwing. All logging goes through one shared
 * static SimpleLogger, which setSimpleLogger can replace or set to null. Callers check the
 * matching isXxxEnabled method before building a message, because the SimpleLogger write methods
 * themselves never filter by level.
 */
package es.seltedor.applets.operations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.PushbackInputStream;
import java.io.StringWriter;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class AppletsOperations {

  public static final int LOGLEVEL_DEBUG = 0;
  public static final int LOGLEVEL_INFO = 1;
  public static final int LOGLEVEL_WARN = 2;
  public static final int LOGLEVEL_ERROR = 3;
  /**
   * srnd is initialized before _log, so when initSecureRandom runs during class initialization
   * _log is still null and its logging calls are skipped.
   */
  private static SecureRandom srnd = initSecureRandom();
  /**
   * Default logger at INFO, so trace and debug messages are dropped until setSimpleLogger installs
   * a lower-level logger.
   */
  private static SimpleLogger _log = new SimplePrintStreamLog(LOGLEVEL_INFO, System.out);
  private static final String CLSNAME = "AppletsOperations";
  
  /**
   * Cache keyed by the language-suffixed bundle name; entries are never evicted. All access is
   * synchronized on the map itself.
   */
  private static final Map<String, ResourceBundle> BUNDLES = new HashMap<String, ResourceBundle>();

  public static final String JAVAPROPERTY_BROWSERID = "browser";
  public static final String JAVAPROPERTY_BROWSERVERSION = "browser.version";

  public static final String JAVAPROPERTY_JREVERSION = "java.runtime.version";
  public static final String JAVAPROPERTY_JAVAVERSION = "java.specification.version";
  public static final String JAVAPROPERTY_JAVAVENDOR = "java.specification.vendor";

  public static final String JAVAPROPERTY_FILESEPARATOR = "file.separator";
  public static final String JAVAPROPERTY_LINESEPARATOR = "line.separator";
  public static final String JAVAPROPERTY_OSNAME = "os.name";
  public static final String JAVAPROPERTY_PATHSEPARATOR = "path.separator";

  public static final String JAVAPROPERTY_PRIVILEDGED_USERHOMEDIR = "user.home";
  public static final String JAVAPROPERTY_PRIVILEDGED_TMPDIR = "java.io.tmpdir";

  
  /**
   * Any parse failure returns defaultValue: null, "12a" and "" all do, while "42" gives 42.
   */
  public static Integer toInteger(String item, Integer defaultValue) {
     try {
        return new Integer(item);
     }
     catch (Exception e) {
       return defaultValue;
     }
  }

  /**
   * Parses "language_country" strings, for example "es_ES" gives language "es" and country "ES".
   * Null, or a string with no underscore such as "es", returns defaultValue; "default" in any case
   * returns the JVM default locale.
   */
  public static Locale toLocale(String localeString, Locale defaultValue) {
    if (localeString == null) {
      return defaultValue;
    } else if (localeString.toLowerCase().equals("default")) {
      return Locale.getDefault();
    }
    int languageIndex = localeString.indexOf('_');
    if (languageIndex == -1) {
      return defaultValue;
    }
    int countryIndex = localeString.indexOf('_', languageIndex + 1);
    String country = null;
    if (countryIndex == -1) {
      if (localeString.length() <= languageIndex) {
        return defaultValue;
      }
      country = localeString.substring(languageIndex + 1, localeString.length());
    } else {
      country = localeString.substring(languageIndex + 1, countryIndex);
    }
    int variantIndex = -1;
    if (countryIndex != -1) {
      variantIndex = localeString.indexOf('_', countryIndex + 1);
    }

    String language = localeString.substring(0, languageIndex);
    String variant = null;
    if (variantIndex != -1) {
      variant = localeString.substring(variantIndex + 1, localeString.length());
    }

    // Any exception from the Locale constructor falls back to defaultValue.
    Locale result = null;
    try {
      if (variant != null) {
        result = new Locale(language, country, variant);
      } else {
        result = new Locale(language, country);
      }
    } catch (Exception e) {
      result = defaultValue;
    }

    if (result == null) {
      result = defaultValue;
    }

    return result;
  }
  
  
  
  
  /**
   * Reads the property inside doPrivileged, so the check is made against this class's own
   * permissions instead of every caller on the stack. Returns null when the property is unset or
   * when a PrivilegedActionException is caught.
   */
  public static String getPrivilegedSystemProperty(final String propKey) {
    final String METHNAME = CLSNAME + ".getPrivilegedSystemProperty()";
    if ((_log != null) && (_log.isTraceEnabled())) {
      _log.trace(new StringBuffer(CLSNAME).append(".getPrivilegedSystemProperty(").append(propKey).append(")"));
    }

    String result = null;
    try {
      result = (String) AccessController.doPrivileged(new PrivilegedExceptionAction() {

        public Object run()  {
          return System.getProperty(propKey);
        }
      });
    } catch (PrivilegedActionException e) {
      if ((_log != null) && (_log.isWarnEnabled())) {
        _log.warn(
            new StringBuffer(METHNAME)
            .append(" Error de permisos al comprobar propiedad del sistema '")
            .append(propKey)
            .append("'"),
            e);
      }
    }

    return result;
  }


  /**
   * Returns true only when the current access control context grants the FilePermission, for
   * example action "read" on fileName. A denial is logged at INFO and returns false.
   */
  public static boolean checkFilePermission(String fileName, String action) {
    final String METHNAME = CLSNAME + ".checkFilePermission()";
    if ((_log != null) && (_log.isTraceEnabled())) {
      _log.trace(new StringBuffer(CLSNAME)
      .append(".checkFilePermission('")
      .append(fileName)
      .append("', '")
      .append(action)
      .append("')"));
    }

    boolean result = false;

    try {
      FilePermission perm = new FilePermission(fileName, action);
      AccessController.checkPermission(perm);
      result = true;
    } catch (AccessControlException e) {
      if ((_log != null) && (_log.isInfoEnabled())) {
        _log.info(new StringBuffer(METHNAME).append(" Excepción al comprobar permisos sobre ficheros."), e);
      }
      result = false;
    }


    return result;
  }
  

   
  /**
   * A negative length is clamped to 0, giving an empty array.
   */
  public static byte[] randomBytes(int length) {
    if ((_log != null) && (_log.isTraceEnabled())) {
      _log.trace(new StringBuffer(CLSNAME).append(".randomBytes(").append(length).append(")"));
    }
    if (length < 0) {
      length = 0;
    }

    byte[] result = new byte[length];

    srnd.nextBytes(result);

    return result;
  }

  
  /**
   * Returns null if the SHA1PRNG algorithm is unavailable.
   */
  private static SecureRandom initSecureRandom() {
    final String METHNAME = CLSNAME + ".initSecureRandom()";
    if ((_log != null) && (_log.isTraceEnabled())) {
      _log.trace(new StringBuffer(CLSNAME).append(".initSecureRandom()"));
    }

    SecureRandom result = null;
    try {
      result = SecureRandom.getInstance("SHA1PRNG");
    } catch (NoSuchAlgorithmException e) {
      if ((_log != null) && (_log.isErrorEnabled())) {
        _log.error(new StringBuffer(METHNAME).append(" Algoritmo no disponible. Devolviendo null"), e);
      }
    }

    return result;
  }

  /**
   * Produces a 128-bit key, so its encoded form is 16 bytes and can be passed straight to
   * newCipher_AES.
   */
  public static SecretKey generateKey_AES() {
    final String METHNAME = CLSNAME + ".generateKey_AES()";
    if ((_log != null) && (_log.isTraceEnabled())) {
      _log.trace(new StringBuffer(CLSNAME).append(".generateKey_AES()"));
    }


    SecretKey result = null;
    try {
      KeyGenerator kgen = KeyGenerator.getInstance("AES");
      kgen.init(128);
      result = kgen.generateKey();

    } catch (NoSuchAlgorithmException e) {
      if ((_log != null) && (_log.isErrorEnabled())) {
        _log.error(new StringBuffer(METHNAME).append(" Algoritmo no disponible. Devolviendo null"), e);
      }
    }

    return result;
  }

  /**
   * ciphermode is Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE. skey must be a valid AES key length
   * (16, 24 or 32 bytes), otherwise InvalidKeyException is logged and null returned.
   */
  public static Cipher newCipher_AES(byte[] skey, int ciphermode) {
    final String METHNAME = CLSNAME + ".newCipher_AES()";
    if ((_log != null) && (_log.isTraceEnabled())) {
      _log.trace(new StringBuffer(CLSNAME)
      .append(".newCipher_AES(")
      .append(skey != null ? "****" : "null")
      .append(", ")
      .append(ciphermode)
      .append(")"));
    }

    Cipher result = null;
    try {
      SecretKeySpec skeySpec = new SecretKeySpec(skey, "AES");
      // The bare "AES" name lets the provider choose its default mode and padding, so both ends
      // must run on providers with the same default.
      Cipher cipher = Cipher.getInstance("AES");

      cipher.init(ciphermode, skeySpec);
      result = cipher;

    } catch (NoSuchAlgorithmException e) {
      if ((_log != null) && (_log.isErrorEnabled())) {
        _log.error(new StringBuffer(METHNAME).append(" Algoritmo no disponible. Devolviendo null"), e);
      }
    } catch (NoSuchPaddingException e) {
      if ((_log != null) && (_log.isErrorEnabled())) {
        _log.error(new StringBuffer(METHNAME).append(" Algoritmo no disponible (padding). Devolviendo null"), e);
      }
    } catch (InvalidKeyException e) {
      if ((_log != null) && (_log.isErrorEnabled())) {
        _log.error(new StringBuffer(METHNAME).append(" Clave no válida para el algoritmo. Devolviendo null"), e);
      }
    }

    return result;
  }

  /**
   * Byte-array wrapper over the stream version. Returns null if the stream encryption reports
   * failure.
   */
  public static byte[] encrypt(byte[] in, Cipher ecipher) {
    if ((_log != null) && (_log.isTraceEnabled())) {
      _log.trace(new StringBuffer(CLSNAME)
      .append(".encrypt(")
      .append(in != null ? in.length : 0)
      .append(" bytes with ")
      .append(ecipher.getAlgorithm())
      .append(")"));
    }

    ByteArrayInputStream bais = new ByteArrayInputStream(in);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    boolean ok = encrypt(bais, ecipher, baos);
    if (ok) {
      return baos.toByteArray();
    } else {
      return null;
    }
  }
  
  /**
   * Streams in through the cipher into out in 1024-byte chunks. Returns false on any IOException,
   * in which case out may already hold partial output.
   */
  public static boolean encrypt(InputStream in, Cipher ecipher, OutputStream out) {
    final String METHNAME = CLSNAME + ".encrypt()";
    if ((_log != null) && (_log.isTraceEnabled())) {
      _log.trace(new StringBuffer(CLSNAME)
      .append(".encrypt(")
      .append("InputStream with ")
      .append(ecipher.getAlgorithm())
      .append(")"));
    }

    boolean result = true;
    byte[] buf = new byte[1024];
    try {
      // Wrapping out means closing it below also closes the caller's stream.
      out = new CipherOutputStream(out, ecipher);


      int numRead = 0;
      while ((numRead = in.read(buf)) >= 0) {
        out.write(buf, 0, numRead);
      }
      out.flush();
      // close() is what finishes the cipher and writes the final padded block; flush alone leaves
      // that block out.
      out.close();
    } catch (java.io.IOException e) {
      if ((_log != null) && (_log.isErrorEnabled())) {
        _log.error(new StringBuffer(METHNAME)
        .append(" Error de E/S. Resultado no predecible. Devolviendo FALSE"), e);
      }
      result = false;
    }

    return result;
  }
  
  /**
   * Byte-array wrapper over the stream decryption. Returns null when it reports failure.
   */
  public static byte[] decrypt(byte[] in, Cipher dcipher) {
    if ((_log != null) && (_log.isTraceEnabled())) {
      _log.trace(new StringBuffer(CLSNAME)
      .append(".decrypt(")
      .append(in != null ? in.length : 0)
      .append(" bytes with ")
      .append(dcipher.getAlgorithm())
      .append(")"));
    }

    ByteArrayInputStream bais = new ByteArrayInputStream(in);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    boolean ok = decrypt(bais, dcipher, baos);
    if (ok) {
      return baos.toByteArray();
    } else {
      return null;
    }
  }
  
  /**
   * Reads plaintext through a CipherInputStream in 1024-byte chunks and copies it to out. Closes
   * out but not in; returns false on IOException.
   */
  public static boolean decrypt(InputStream in, Cipher dcipher, OutputStream out) {
    final String METHNAME = CLSNAME + ".decrypt()";
    if ((_log != null) && (_log.isTraceEnabled())) {
      _log.trace(new StringBuffer(CLSNAME)
      .append(".decrypt(")
      .append("InputStream with ")
      .append(dcipher.getAlgorithm())
      .append(")"));
    }


    boolean result = true;
    byte[] buf = new byte[1024];
    try {
      in = new CipherInputStream(in, dcipher);

      int numRead = 0;
      while ((numRead = in.read(buf)) >= 0) {
        out.write(buf, 0, numRead);
      }
      out.flush();
      out.close();
    } catch (java.io.IOException e) {
      if ((_log != null) && (_log.isErrorEnabled())) {
        _log.error(new StringBuffer(METHNAME)
        .append(" Error de E/S. Resultado no predecible. Devolviendo FALSE"), e);
      }
      result = false;
    }

    return result;
  }

  /**
   * "SHA" names SHA-1 in standard providers, giving 20-byte digests. Returns null if unavailable.
   */
  public static MessageDigest newDigest_SHA() {
    final String METHNAME = CLSNAME + ".newDigest_SHA()";
    if ((_log != null) && (_log.isTraceEnabled())) {
      _log.trace(new StringBuffer(CLSNAME).append(".newDigest_SHA()"));
    }

    MessageDigest result = null;
    try {
      result = MessageDigest.getInstance("SHA");
    } catch (NoSuchAlgorithmException e) {
      if ((_log != null) && (_log.isErrorEnabled())) {
        _log.error(new StringBuffer(METHNAME).append(" Algoritmo no disponible. "), e);
      }
    }

    return result;
  }

  
  /**
   * reset first discards any earlier partial update, and digest() resets it again. The instance is
   * mutated, so two threads must not share one at the same time.
   */
  public static byte[] hash(byte[] in, MessageDigest hashFunction) {


    hashFunction.reset();
    hashFunction.update(in);


    return hashFunction.digest();
  }

  /**
   * Lowercase nibble table; hex2String uppercases the final string.
   */
  private static char[] hexChar = {
    '0', '1', '2', '3',
    '4', '5', '6', '7',
    '8', '9', 'a', 'b',
    'c', 'd', 'e', 'f'};

  /**
   * Two uppercase hex characters per byte, for example {0x3C, -1} gives "3CFF". Null or empty
   * input gives "".
   */
  public static String hex2String(byte b[]) {
    if (b == null || b.length == 0) {
      return "";
    }
    StringBuffer sb = new StringBuffer(b.length * 2);
    for (int i = 0; i < b.length; i++) {
      // Masking with 0xff keeps a negative byte from sign-extending: -1 becomes 255, and 255 >>> 4
      // = 15 selects 'f'.
      sb.append(hexChar[(b[i] & 0xff) >>> 4]);
      sb.append(hexChar[b[i] & 0xf]);
    }
    return sb.toString().toUpperCase();
  }

  /**
   * Expects an even-length string of hex digit pairs in either case; for example "0A1b" gives {10,
   * 27}. Pairs above 7F wrap to negative bytes, so "FF" gives -1, the inverse of hex2String.
   */
  public static byte[] parseHexString(String byteString) {
    byte[] result = new byte[byteString.length() / 2];
    for (int i = 0; i < byteString.length(); i += 2) {
      String toParse = byteString.substring(i, i + 2);
      result[i / 2] = (byte) Integer.parseInt(toParse, 16);
    }
    return result;
  }
	
	/**
	 * Reads the whole stream one byte at a time into memory and does not close it. Returns null on
	 * IOException.
	 */
	public static byte[] toByteArray (InputStream is) {
		PushbackInputStream input;
		ByteArrayOutputStream baos;

		byte[] result = null;
		try {
			input = new PushbackInputStream(is, 128);
			baos = new ByteArrayOutputStream();

			int c;
			while ((c = input.read()) >= 0) {
				baos.write(c);
			}

			result = baos.toByteArray();
		} catch (java.io.IOException e) {
			if ((_log != null) && (_log.isErrorEnabled())) {
				_log.error(new StringBuffer(CLSNAME)
				.append(".toByteArray() Error de E/S. Resultado no predecible. Devolviendo NULL")
				, e);
			}
		}

		return result;
	}

	
  /**
   * Replaces the shared logger used by every helper here; null turns all logging off, since each
   * call site checks for null.
   */
  public static void setSimpleLogger(SimpleLogger log) {
    _log = log;
  }

  public static String getStackTraceAsString(Throwable ex) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    ex.printStackTrace(pw);

    return sw.getBuffer().toString();
  }

  /**
   * Message, class name and full stack trace, plus one nested RootCause block for the deepest
   * cause only. For A caused by B caused by C, only C gets its own block; B appears only inside
   * A's printed trace.
   */
  public static String getDetailedMessage(Throwable e) {

    StringBuffer result = new StringBuffer();
    result.append("[Throwable:");
    result.append("\n| Message=").append(e.getMessage());
    result.append("\n| ExceptionClass=").append(e.getClass().getName());
    result.append("\n| StackTrace=").append(getStackTraceAsString(e));
    Throwable t = e.getCause();
    // Stops at the last Throwable whose getCause is null, so the recursive call below finds no
    // cause and goes only one level deep.
    while (t != null && t.getCause() != null) {
      t = t.getCause();
    }
    if (t != null) {
      result.append("\n| RootCause=").append(getDetailedMessage(t));
    }

    result.append("\n|]");

    return result.toString();
  }

  /**
   * Guards against exceptions thrown by a toString implementation as well as null.
   */
  public static String safeToString(Object obj, String defaultValue) {
    if (obj == null) {
      return defaultValue;
    } else {
      try {
        return obj.toString();
      } catch (Throwable t) {
        return defaultValue;
      }
    }
  }

  /**
   * Returns the RDNs of an LDAP distinguished name, or null for null or malformed input. LdapName
   * lists them right to left, so index 0 is the last component in the text.
   */
  public static List getRdns(String dn) {
    if (dn == null) {
      return null;
    }
    try {
      LdapName ldapName = new LdapName(dn);
      return ldapName.getRdns();
    } catch (InvalidNameException e) {
      if ((_log != null) && (_log.isErrorEnabled())) {
        _log.error(new StringBuffer(CLSNAME)
        .append(".getRdns() Invalid DN in certificate ")
        .append(dn));
      }
    }
    return null;
  }

  /**
   * Bundle that echoes the key back for every lookup, so getString("x") returns "x". Its key set
   * is empty, so getKeys enumerates nothing.
   */
  public static class DummyResourceBundle extends ResourceBundle {
    public Object handleGetObject(String key) {
      return key;
    }

    public Enumeration<String> getKeys() {
      return Collections.enumeration(keySet());
    }

    protected Set<String> handleKeySet() {
      return new HashSet<String>();
    }
  }
  
  /**
   * Returns the first CN in LdapName order, which is the rightmost one in the text:
   * "CN=a,OU=x,CN=b" gives "b". Returns null when no CN is present or the DN is invalid.
   */
  public static String getCN(String dn) {
    List lstRdns = getRdns(dn);
    
    if ((lstRdns != null) && (!lstRdns.isEmpty())) {
      Iterator iterator = lstRdns.iterator();

      while (iterator.hasNext()) {
        Rdn rdn = (Rdn) iterator.next();
        String rdnKey = rdn.getType();

        if ((rdnKey != null) && (rdnKey.equalsIgnoreCase("CN"))) {
          return String.valueOf(rdn.getValue());
        }
      }
    }

    return null;
  }

  /**
   * Returns defaultValue for a null date or when the pattern is rejected, including a null fmt.
   */
  public static String formatDate(Date dt, String fmt, String defaultValue ) {
    if (dt == null) { 
      return defaultValue; 
    }
    try {
      SimpleDateFormat formatter = new SimpleDateFormat(fmt);

      formatter.setLenient(false);
      return formatter.format(dt);
    } catch (Exception e) {
      return defaultValue;
    }
  }
  
  
  /**
   * languages holds the language codes that have their own file. With name "es.x.msgs", languages
   * {"es"} and a Spanish locale, the key becomes "es.x.msgs_es" and the resource
   * "es/x/msgs_es.properties". Otherwise the unsuffixed file is used, with no further fallback.
   */
  public static ResourceBundle getBundle(String name, Set languages, Locale locale) {
    if ((_log != null) && (_log.isDebugEnabled())) {
      _log.debug(new StringBuilder(".getBundle(").append(name).append(", ").append(locale).append(")"));
    }

    if (locale == null) {
      locale = Locale.getDefault();
    }

    if (languages.contains(locale.getLanguage())) {
      name = name + "_" + locale.getLanguage();
    }

    // Holding the lock across the load makes concurrent first calls for one name load it once.
    synchronized (BUNDLES) {
      ResourceBundle bundle = BUNDLES.get(name);
      if (bundle == null) {
        ClassLoader loader = getContextClassLoader();
        bundle = loadBundle(loader, name.replace('.', '/') + ".properties");
        BUNDLES.put(name, bundle);
      }
      return bundle;
    }
  }

  /**
   * Tries the thread context loader, then this class's loader, then the system loader.
   */
  public static ClassLoader getContextClassLoader() {
    return Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader() : AppletsOperations.class.getClassLoader() != null ? AppletsOperations.class.getClassLoader() : ClassLoader.getSystemClassLoader();
  }

  /**
   * Loads a properties resource into a bundle, closing the stream afterwards. An IOException is
   * rethrown as IllegalStateException.
   */
  private static ResourceBundle loadBundle(ClassLoader loader, String res) {
    if ((_log != null) && (_log.isDebugEnabled())) {
      _log.debug(new StringBuilder(".loadBundle(").append(res).append(")"));
    }

    try {
      InputStream in = loader.getResourceAsStream(res);
      try {
        return new PropertyResourceBundle(in);
      } finally {
        if (in != null) {
          in.close();
        }
      }
    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  /**
   * Minimal logger base: subclasses supply only doLog. level is a threshold: isEnabledFor(x) is
   * true when x >= level, so at INFO (1) debug and trace checks are false while info, warn and
   * error are true. The write methods do not check the level, so callers must.
   */
  public abstract static class SimpleLogger {

    private DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    protected int level = LOGLEVEL_INFO;
    protected String prefix = null;

    public SimpleLogger() {
      super();
    }

    public boolean isEnabledFor(int theLevel) {
      if (level <= theLevel) {
        return true;
      }
      return false;
    }

    public boolean isDebugEnabled() {
      if (level <= LOGLEVEL_DEBUG) {
        return true;
      }
      return false;
    }

    public boolean isErrorEnabled() {
      if (level <= LOGLEVEL_ERROR) {
        return true;
      }
      return false;
    }

    public boolean isFatalEnabled() {
      if (level <= LOGLEVEL_ERROR) {
        return true;
      }
      return false;
    }

    public boolean isInfoEnabled() {
      if (level <= LOGLEVEL_INFO) {
        return true;
      }
      return false;
    }

    public boolean isTraceEnabled() {
      if (level <= LOGLEVEL_DEBUG) {
        return true;
      }
      return false;
    }

    public boolean isWarnEnabled() {
      if (level <= LOGLEVEL_WARN) {
        return true;
      }
      return false;
    }

    public void trace(Object o) {
      trace(o, null);
    }

    public void debug(Object o) {
      debug(o, null);
    }

    public void info(Object o) {
      info(o, null);
    }

    public void warn(Object o) {
      warn(o, null);
    }

    public void error(Object o) {
      error(o, null);
    }

    public void fatal(Object o) {
      fatal(o, null);
    }

    /**
     * Trace has no level of its own and is written as DEBUG; fatal below is written as ERROR.
     */
    public void trace(Object o, Throwable throwable) {
      debug(o, throwable);
    }

    public void fatal(Object o, Throwable throwable) {
      error(o, throwable);
    }

    public void debug(Object o, Throwable throwable) {
      String logLine = getLogLine("DEBUG", o, throwable);
      doLog(logLine);
    }

    public void info(Object o, Throwable throwable) {
      String logLine = getLogLine("INFO ", o, throwable);
      doLog(logLine);
    }

    public void warn(Object o, Throwable throwable) {
      String logLine = getLogLine("WARN ", o, throwable);
      doLog(logLine);
    }

    public void error(Object o, Throwable throwable) {
      String logLine = getLogLine("ERROR", o, throwable);
      doLog(logLine);
    }

    /**
     * Builds "timestamp [LEVEL] message", with the prefix between timestamp and level when set.
     * Labels are padded to five characters so columns line up, and a throwable adds its class name
     * and getDetailedMessage text.
     */
    private String getLogLine(String level, Object obj, Throwable throwable) {
      StringBuffer buff = new StringBuffer();
      buff.append(df.format(new Date()));
      if (prefix != null) {
        buff.append(" ").append(prefix).append(" ");
      }
      buff.append(" [").append(level).append("] ");
      buff.append(obj);
      if (throwable != null) {
        buff.append("     - Throwable: (").append(throwable.getClass().getName()).append(") ").append(getDetailedMessage(throwable));
      }
      return buff.toString();
    }

    protected abstract void doLog(String logLine);

    public String toString() {
      return "SimpleLogger{level=" + level + "}";
    }
  }

  /**
   * Logger that prints each line to a PrintStream; a null stream makes doLog do nothing.
   */
  public static class SimplePrintStreamLog extends SimpleLogger {

    private PrintStream out = System.out;


    public SimplePrintStreamLog(int logLevel, PrintStream out) {
      this.level = logLevel;
      this.out = out;
      this.prefix = null;
    }

    public SimplePrintStreamLog(String prefix, int logLevel, PrintStream out) {
      this.level = logLevel;
      this.out = out;
      this.prefix = prefix;
    }

    protected void doLog(String logLine) {
      if (out != null) {
        out.println(logLine);
      }
    }

    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("SimplePrintStreamLog");
      sb.append("{level=").append(level);
      sb.append(",prefix=").append(prefix);
      // Reports only whether a stream is set, not which one.
      sb.append(",out=").append(out != null);
      sb.append('}');
      return sb.toString();
    }

  }
}
