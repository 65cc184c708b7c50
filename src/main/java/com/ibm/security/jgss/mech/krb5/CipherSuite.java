package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;

import org.ietf.jgss.GSSException;

/**
 * A suite of algorithm identifiers which specify the algorithms
 * which will be used to protect the krb5.
 * They in turn break down into corresponding algorithm/algorithm
 * identifier pairs that can be used to uniquely identify the
 * MIC and wrap token.
 * <p>
 * It specifies the
 * checksum and encryption algorithms which will be used in the
 * protection of the message.
 *
 */
class CipherSuite {

  /**
   * Id Key Algorithm 1.
   * When encoded, its encoding is 0x01.
   */
  public static final int ID_ONE = 1;

  /**
   * Id Key Algorithm 2.  When encoded,
   * its encoding is 0x00.
   */
  public static final int ID_TWO = 2;

   /**
   * Id Key Algorithm 3.  When encoded, its encoding is 0x02.
   */
  public static final int ID_THREE = 3;

   /**
   * Id Key Algorithm 4.  When encoded, its encoding is 0x11.
   */
  public static final int ID_FOUR = 4;

   /**
   * Id Key Algorithm 5.  When encoded, its encoding is 0x04.
   */
  public static final int ID_FIVE = 5;

    /**
   * Id Cipher Algorithm 6.
   * When encoded, its encoding is 0x0000.
   */
  public static final int ID_SIX = 6;

    /**
   * Id Cipher Algorithm 7.
   * When encoded, its encoding is 0x1000.
   */
  public static final int ID_SEVEN = 7;

   /**
   * Id Cipher Algorithm 8.  When encoded, its encoding is 0x0200.
   */
  public static final int ID_EIGHT = 8;

    /**
   * Id Cipher Algorithm 9.  When encoded, its encoding is 0xFFFF.
   */
  public static final int ID_NINE = 9;

  /**
   * The default key algorithm.  Currently, this is set to
   * ID_FIVE
   */
  public static final int DEFAULT_KEY_ID = ID_FIVE;

  /**
   * The default cipher algorithm.  Currently, this is set to
   * ID_EIGHT
   */
  public static final int DEFAULT_CIPHER_ID = ID_EIGHT;

    /**
     * The minimum encryption algorithm which can be used with
     * this mechanism.
     */
    static final int MIN_KEY_ID = ID_TWO;

  /**
   * The minimum cipher id supported
   */

  static final int MIN_CIPHER_ID = ID_TWO;

  private int keyAlgorithm;
  private int cipherAlgorithm;

  private static final Debug debug =
    new Debug();

    private static final String[] strings = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };

    // The names of the algorithms, indexed by identifier
    private static final String[] names = {
      strings[4],
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars(""))};

   /**
    *
    * Constructs a suite with the indicated key and cipher algorithms.  One
    * of the identifiers corresponding to the enumerated values must be
    * indicated for each.
    * @throws GSSException  Generated if an invalid algorithm is selected
    *
    */

    public CipherSuite(int keyAlg, int cipherAlg) throws GSSException {
       // First check to make sure the revision algorithm is in bounds
      if (!isValidKeyAlgorithm(keyAlg)) {
        I18NException.throwGSSException(
        GSSException.BAD_QOP,
	0,
        strings[1],
        new Integer[] {new Integer(keyAlg)}
        );
      } // if

      if (!isValidCipherAlgorithm(cipherAlg)) {
        I18NException.throwGSSException(
            GSSException.BAD_QOP,
	    0,
            strings[12],
            new Integer[] {new Integer(cipherAlg)});
      } // if

      keyAlgorithm = keyAlg;
      cipherAlgorithm = cipherAlg;

      debug.out(Debug.OPTS_CAT_QOP, strings[11]
        + names[keyAlgorithm] + strings[10]
        + names[cipherAlgorithm]);

    } // constructor

    // Gets the encryption algorithm
    public int getKeyAlgorithm() {
      return keyAlgorithm;
    } // getKeyAlgorithm

    public int getCipherAlgorithm() {
	return cipherAlgorithm;
    } // getCipherAlgorithm

    /**
     * A convenience method.  Returns as a string
     * the value of the checksum and algorithm
     * When the string is created, the properties are used to
     * give words to the algorithm names.
     *
     * @return a string
     *
     */

     @Override
     public String toString() {
      PropertyResource template = PropertyResource.getGeneralInstance();
      String key = names[keyAlgorithm];
      String cipher = names[cipherAlgorithm];
      return template.getFormattedString( strings[9], new String[]
                { key, cipher } );
     } // toString

    /**
     * Get the string describing the algorithm.
     * @param alg The id of the algorithm to be described.
     *		This uses the identifiers of the key algorithm,
     *		which are also used as a subset for the cipher
     *		algorithm identifiers.
     */
     public static String describeAlgorithm(int alg) {
	if (isValidCipherAlgorithm(alg) ||
	    isValidKeyAlgorithm(alg)) {
            return names[alg];
        } else {
 	    return PropertyResource.getGeneralInstance().getString(strings[4]);
        }
      }


    /**
     * Get the identifier of the default key algorithm.
     * @return an integer corresponding to the default
     *		key algorithm.
     */
     public int getDefaultKeyAlgorithm() {
       return DEFAULT_KEY_ID;
     } // getDefaultKeyAlgorithm()

    /**
     * Get the identifier of the default cipher algorithm.
     * @return an integer corresponding to the default
     *		cipher algorithm.
     */
     public int getDefaultCipherAlgorithm() {
       return DEFAULT_CIPHER_ID;
     } // getDefaultCipherAlgorithm()


    /**
     * Checks to see if the key id is supported by this implementation of Krb5.
     * @param id The id of the algorithm to check.
     * @return true if the id is supported, false if it is not
     */

     public static boolean isValidKeyAlgorithm(int id) {
         return (id == ID_FIVE || id == ID_TWO || id == ID_FOUR);
     } // isValidKeyAlgorithm


    /**
     * Checks to see if the cipher id is supported by this implementation of Krb5.
     * @param id The id of the algorithm to check.
     * @return true if the id is supported, false if it is not
     */

     public static boolean isValidCipherAlgorithm(int id) {
	return (id == ID_EIGHT || id == ID_SIX || id == ID_SEVEN || id == ID_NINE);
     } // isValidCipherAlgorithm


    /**
     * Get the description of the identifer
     * of the key algorithm.
     */
     public static String describeKeyAlgorithm(int id) {
         if (isValidKeyAlgorithm(id)) {
           return names[id];
         } else {
           return strings[14] + id;
         } // if
     } // describeKeyAlgorithm

    /**
     * Get the description of the identifer
     * of the key algorithm of this suite.
     */
     public String getKeyAlgorithmName() {
         return CipherSuite.describeKeyAlgorithm(keyAlgorithm);
     } // getKeyAlgorithmName


    /**
     * Get the description of the identifer
     * of the cipher algorithm.
     */
     public static String describeCipherAlgorithm(int id) {
         if (isValidCipherAlgorithm(id)) {
           return names[id];
         } else {
           return strings[3] + id;
         } // if
     } // describeCipherAlgorithm


    /**
     * Get the description of the identifer
     * of the cipher algorithm of this suite.
     */
     public String getCipherAlgorithmName() {
         return CipherSuite.describeCipherAlgorithm(cipherAlgorithm);
     } // getCipherAlgorithmName

  /**
   * Encodes the key algorithm into a two element byte array.
   * The algorithm is carried in the first element; the second is zero.
   */

   byte[] encodeKeyAlgorithm()  throws GSSException {
     byte[] retVal = new byte[2];
     retVal[1] = (byte)0x00;

     switch (keyAlgorithm) {
       case ID_ONE:
         retVal[0] = 1; break;
       case ID_TWO:
         retVal[0] = 0; break;
       case ID_THREE:
         retVal[0] = 2; break;
       case ID_FOUR:
         retVal[0] = 17; break;
       case ID_FIVE:
         retVal[0] = 4; break;
       default:
         I18NException.throwGSSException(
           GSSException.BAD_QOP,
	   0,
           strings[1],
           new Integer[] {new Integer(keyAlgorithm)}
           );
     } // switch

     debug.out(Debug.OPTS_CAT_QOP, strings[2]
        + keyAlgorithm + strings[0]);
     debug.out(Debug.OPTS_CAT_QOP, retVal);

     return retVal;
   } // encode

  /**
   * Decodes the specified algorithm.
   * @param value A two element byte array.
   * @return an integer corresponding to the specified algorithm
   * @throws GSSException if the end algorithm cannot be correctly decoded from the byte array, or is invalidly formatted.
   *
   */
   static int decodeKeyAlgorithm(byte[] value) throws GSSException {
      int retVal = -1;

      if (value == null) {
        I18NException.throwGSSException(
          GSSException.BAD_QOP,
	  0,
          strings[7]
        ); // if
      }

      if (value.length < 2) {
        I18NException.throwGSSException(
          GSSException.BAD_QOP,
	  0,
          strings[5],
          new Integer[] {
            new Integer(value.length),
            new Integer(2)
          }
        ); // if
      } // if

      // The second byte of the value must be 0
      if (value[1] != 0x00) {
	I18NException.throwGSSException(
	GSSException.BAD_QOP,
	0,
	strings[6],
	new String[] { Byte.toString(value[0])
	  + Byte.toString(value[1]) }
	); // throwGSSException
      }

       switch (value[0]) {
         case 0:
           retVal = ID_TWO; break;
         case 1:
           retVal = ID_ONE; break;
         case 2:
           retVal = ID_THREE; break;
         case 4:
           retVal = ID_FIVE; break;
         case 17:
           retVal = ID_FOUR; break;
         default:
           I18NException.throwGSSException(
	      GSSException.BAD_QOP,
	      0,
	      strings[6],
	      new String[] { Byte.toString(value[0])
		+ Byte.toString(value[1]) }
	      ); // throwGSSException
       } // switch

       debug.out(Debug.OPTS_CAT_QOP, strings[2]
          + retVal + strings[8]);
       debug.out(Debug.OPTS_CAT_QOP, value);
       return retVal;
    } // decode

   /**
   * Encodes the cipher algorithm into a two element byte array.
   */
    byte[] encodeCipherAlgorithm() throws GSSException {
        byte[] retVal = new byte[2];

        if (cipherAlgorithm == ID_EIGHT) {
          retVal[0] = 2;
          retVal[1] = 0;
        } else if (cipherAlgorithm == ID_SIX) {
          retVal[0] = 0;
          retVal[1] = 0;
        } else if (cipherAlgorithm == ID_SEVEN) {
          retVal[0] = (byte) 0x10;
          retVal[1] = 0x00;

	} else if (cipherAlgorithm == ID_NINE) {
	  retVal[0] = (byte)0xFF;
	  retVal[1] = (byte)0xFF;

        } else {
          I18NException.throwGSSException(
          GSSException.BAD_QOP,
	  0,
          strings[12],
          new Integer[] { new Integer(cipherAlgorithm) }
          );
        }

        debug.out(Debug.OPTS_CAT_QOP, strings[13]
           + cipherAlgorithm + strings[0]);
         debug.out(Debug.OPTS_CAT_QOP, retVal);
        return retVal;
    } // encodeCipherAlgorithm

  /**
   * Decodes the specified cipher algorithm.
   * @param value A two element byte array.
   * @return an integer corresponding to the specified algorithm
   * @throws GSSException if the cipher algorithm cannot be correctly decoded from the byte array, or is invalidly formatted.
   *
   */
   static int decodeCipherAlgorithm(byte[] value) throws GSSException {
       int retVal = -1;
       if (value == null) {
        I18NException.throwGSSException(
          GSSException.BAD_QOP,
	  0,
          strings[7]
        ); // if
      }

      if (value.length < 2) {
        I18NException.throwGSSException(
          GSSException.BAD_QOP,
	  0,
          strings[5],
          new Integer[] {
            new Integer(value.length),
            new Integer(2)
          }
        ); // if
      } // if

      if (value[0] == 2 && value[1] == 0)
          retVal = ID_EIGHT;
      else if (value[0] == 0 && value[1] == 0)
          retVal = ID_SIX;
      else if (value[0] == 16 && value[1] == 0)
         retVal = ID_SEVEN;
     else if (value[0] == (byte)0xFF && value[1] == (byte)0xFF)
	 retVal = ID_NINE;
      else  {
        I18NException.throwGSSException(
	GSSException.BAD_QOP,
	0,
	strings[15],
	new String[] { Byte.toString(value[0])
	  + Byte.toString(value[1]) }
	); // throwGSSException
      } // else

       debug.out(Debug.OPTS_CAT_QOP, strings[13]
          + retVal + strings[8]);
       debug.out(Debug.OPTS_CAT_QOP, value);
       return retVal;
   } // decodeCipherAlgorithm

    // First decoding step: only single-character strings are changed.
    private static char[] decodeChars(String str) {
        char[] crypted = str.toCharArray();
        if (crypted.length == 1) {
            crypted[0] = (char) ((int) crypted[0] ^ 118);
        }
        return crypted;
    }

    // Second decoding step: every character is xored with a rotating mask.
    private static String decodeString(char[] crypted) {
        char[] working = crypted;
        int i = 0;
        while (i < working.length) {
            int xorMask;
            switch (i % 5) {
                case 0: xorMask = 108; break;
                case 1: xorMask = 23; break;
                case 2: xorMask = 67; break;
                case 3: xorMask = 4; break;
                default: xorMask = 118;
            }
            working[i] = (char) ((int) working[i] ^ xorMask); i++;
        }
        return new String(working).intern();
    }
}
