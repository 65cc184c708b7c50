/*
 * Implements GSSManager by passing mechanism listing and provider ordering to a per-instance
 * MechanismRegistry. It creates GSSNameImpl, GSSCredentialImpl and GSSContextImpl objects and
 * passes this manager into each one. Lower-level methods look up the MechanismFactory for a
 * mechanism Oid and ask it for a name, credential or context element, raising BAD_MECH through
 * I18NException when no factory is found. Mechanism Oids are parsed once by a static initializer
 * from strings built by a two-pass XOR routine, and this initializer needs the string table to be
 * built first.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 *
 * <p>GSSManagerImpl is the implementation of <code>GSSManager</code>
 * abstract class, in other words, <code>GSSManager</code> APIs are
 * implemented here.  This class looks up the proper
 * <code>MechanismFactory</code> and calls the corresponding methods
 * of them when each API method is called.
 *
 * @see GSSManager
 *
 */
public class GSSManagerImpl extends GSSManager
{	

  /**
   * Assigned only in the static initializer; because all five assignments share one try block, a
   * failure at MECH_TYPE_KRB5_RFC1510 leaves it and every later Oid null while MECH_TYPE_KRB5
   * stays set.
   */
  public	static  Oid					MECH_TYPE_KRB5;

  public	static  Oid					MECH_TYPE_KRB5_RFC1510;

  public static Oid					MECH_TYPE_SPKM1;

  public static Oid					MECH_TYPE_SPKM2;

  public static Oid					MECH_TYPE_SPNEGO;

 
  public static final String GSS_PROVIDER_PROPERTY_PREFIX = "";

  /**
   * Shared by both static blocks and by the BAD_MECH errors; the first block fills it before the
   * Oid block reads entries 3 to 7.
   */
  private static final String[] encodedStrings;
  
  static {
 		encodedStrings = new String[] {
 	  		decodeString( decodeChars( "" ) ),
 	  		decodeString( decodeChars( "" ) ),
 	  		decodeString( decodeChars( "" ) ),
 	  		decodeString( decodeChars( "" ) ),
 	  		decodeString( decodeChars( "" ) ),
 	  		decodeString( decodeChars( "" ) ),
 	  		decodeString( decodeChars( "" ) ),
 	  		decodeString( decodeChars( "" ) ), 
 		};
 	}

  /* Static initializer */
  static
  {
	  try 
	  {
    	MECH_TYPE_KRB5         = new Oid(encodedStrings[7]);
        MECH_TYPE_KRB5_RFC1510 = new Oid(encodedStrings[4]);
        MECH_TYPE_SPKM1        = new Oid(encodedStrings[6]);
        MECH_TYPE_SPKM2        = new Oid(encodedStrings[3]);
        MECH_TYPE_SPNEGO       = new Oid(encodedStrings[5]);
	  } 
	  catch (Exception e) 
	  {
		  // A fresh Debug reads the debug property itself, so this failure is printed only when
		  // the credential category or the all category is enabled.
		  Debug debug = new Debug();
		  debug.out( Debug.OPTS_CAT_CREDENTIAL, decodeString( decodeChars( "" ) ) + e );
	  }
  }  
  
  /* Length of the provider property prefix */
  public static final int GSS_PROVIDER_PROPERTY_PREFIX_LEN =
  		GSS_PROVIDER_PROPERTY_PREFIX.length();
	    
  /**
   * Each manager has its own registry, so providers added through one instance do not affect
   * another.
   */
  private MechanismRegistry mechanisms = null;

  /**
   * Construct a default GSSManagerImpl.
   */
  public GSSManagerImpl()
    throws GSSException
  {
    mechanisms = new MechanismRegistry();
  }

  public Oid[] getMechs()
  {
    // The result comes straight from the registry.
    return mechanisms.getMechs();
  }

  public Oid[] getMechsForName( Oid nameType )
  {
    return mechanisms.getMechsForName( nameType );
  }

  public Oid[] getNamesForMech( Oid mechanism )
                                              throws GSSException
  {
    return mechanisms.getNamesForMech( mechanism );
  }

  public GSSName createName( String nameStr, Oid nameType )
                                                          throws GSSException
  {
    // The string and byte overloads differ only in the GSSNameImpl constructor they call; the
    // three-argument forms also fix a mechanism.
    return new GSSNameImpl( this, nameStr, nameType );
  }

  public GSSName createName( byte [] name, Oid nameType )
                                               throws GSSException
  {
    return new GSSNameImpl( this, name, nameType );
  }


  public GSSName createName( String nameStr, Oid nameType,
                             Oid mech )
                                      throws GSSException
  {
    return new GSSNameImpl( this, nameStr, nameType, mech );
  }

  public GSSName createName( byte[] name, Oid nameType,
                             Oid mech )
                                      throws GSSException
  {
    return new GSSNameImpl( this, name, nameType, mech );
  }

  public GSSCredential createCredential( int usage )
                                                  throws GSSException
  {
    // Every credential and context factory method below passes this manager to the new object, so
    // that object uses this instance's registry.
    return new GSSCredentialImpl( this, usage );
  }


  public GSSCredential createCredential( GSSName name,
                                         int lifetime,
                                         Oid mech,
                                         int usage )
                                                   throws GSSException
  {
    return new GSSCredentialImpl( this, name, lifetime, mech, usage );
  }

  public GSSCredential createCredential( GSSName name,
                                         int lifetime,
                                         Oid [] mechs,
                                         int usage )
                                                   throws GSSException
  {
    return new GSSCredentialImpl( this, name, lifetime, mechs, usage );
  }

  public GSSContext createContext( GSSName peer,
                                   Oid mech,
                                   GSSCredential myCred,
                                   int lifetime )
                                               throws GSSException
  {
    return new GSSContextImpl( this, peer, mech, myCred, lifetime );
  }

  public GSSContext createContext( GSSCredential myCred )
                                                        throws GSSException
  {
    return new GSSContextImpl( this, myCred );
  }

  public GSSContext createContext( byte [] exportedContext )
    throws GSSException
  {
    return new GSSContextImpl( this, exportedContext );
  }

  public void addProviderAtFront( Provider p, Oid mech )
    throws GSSException
  {
    // Provider placement is handled only in the registry; this manager adds no checks or state.
    mechanisms.addProviderAtFront(p, mech);
  }

  public void addProviderAtEnd( Provider p, Oid mech )
    throws GSSException
  {
    mechanisms.addProviderAtEnd(p, mech);
  }

  /**
   * static method to retrieve the boolean property indicating
   * whether the subject's private credentials sets should be used to
   * acquire credentials.  The default value is true.
   *
   * @return boolean value indicating whether a cred must be present within
   * the subject to acquire/establish.
   */
  public static boolean useSubjectCredsOnly()
  {
      // Read under doPrivileged through SubjectCredsPropertyAction; a missing value means true.
      String p = (String) AccessController.doPrivileged(new SubjectCredsPropertyAction());
      if (p == null)
	  return true;
      else
	  return new Boolean(p).booleanValue();
  }
  
  static final Oid getKrb5MechType()
  {
    // Returns null if the static initializer failed before this Oid was assigned.
    return GSSManagerImpl.MECH_TYPE_KRB5;
  }

  /*
   * MechanismFactory methods
   */

  MechanismFactory getMechanismFactory( Oid oid )
  {
    // Gives null when no factory is registered for the Oid; each caller below checks for that
    // before use.
    return mechanisms.getMechanismFactory( oid );
  }

  GSSNameSpi createNameElement( String nameStr,
				Oid nameType,
				Oid mech )
                                           throws GSSException
  {
    MechanismFactory factory = getMechanismFactory( mech );

    if (factory == null) {
    // The error carries the mechanism Oid's text as the message argument for the localized
    // resource in encodedStrings[0].
    I18NException.throwGSSException
      (GSSException.BAD_MECH, 0, encodedStrings[0],
       new String [] { mech.toString() });   
    }
	
    // The name is built by the chosen mechanism from its string form; the byte-array method below
    // differs only in passing raw bytes.
    return factory.getNameElement( nameStr, nameType );
  }

  GSSNameSpi createNameElementFromBytes( byte [] name,
				Oid nameType,
				Oid mech )
                                          throws GSSException
  {
    MechanismFactory factory = getMechanismFactory( mech );

    if (factory == null) {
    I18NException.throwGSSException
      (GSSException.BAD_MECH, 0, encodedStrings[0],
       new String [] { mech.toString() });   
    }
	
    return factory.getNameElement( name, nameType );
  }

  public GSSCredentialSpi createMechCredential( GSSNameSpi name,
                                                int lifetime,
						                        int usage,
                                                int impMechs,  
                                                Oid mech )
                                                                throws GSSException
  {
    // The credential path uses its own message key, encodedStrings[1], while every context path
    // uses encodedStrings[2].
    MechanismFactory factory = getMechanismFactory( mech );

    if (factory == null) {
      I18NException.throwGSSException
	(GSSException.BAD_MECH, 0, encodedStrings[1],
	 new String [] { mech.toString() });
    }

    // impMechs and usage are passed through unchanged; this method does not interpret them.
    return factory.getCredentialElement( name, lifetime, usage, impMechs );
  }

  public GSSContextSpi createMechContext( GSSNameSpi peer,
				       GSSCredentialSpi myCred,
				       int lifetime,
				       Oid mech )
                                                 throws GSSException
  {
    MechanismFactory factory = getMechanismFactory( mech );

    if (factory == null) {
      I18NException.throwGSSException
	(GSSException.BAD_MECH, 0, encodedStrings[2],
	 new String [] { mech.toString() });
    }

    // Each of the four createMechContext overloads uses the same lookup and error, and differs
    // only in which factory call it makes: peer, credential and lifetime here, then exported
    // bytes, a credential alone, or a credential plus a GSSContext.
    return factory.getMechanismContext( peer, myCred, lifetime );
  }

  public GSSContextSpi createMechContext( byte [] exportedContext, Oid mech )
    throws GSSException
  {
    MechanismFactory factory = getMechanismFactory( mech );

    if (factory == null) {
      I18NException.throwGSSException
	(GSSException.BAD_MECH, 0, encodedStrings[2],
	 new String [] { mech.toString() });
    }

    // Rebuilds a mechanism context from the bytes of an exported context.
    return factory.getMechanismContext( exportedContext );
  }
  
  public GSSContextSpi createMechContext( GSSCredentialSpi cred, Oid mech )
	throws GSSException
  {
	  MechanismFactory factory = getMechanismFactory( mech );
	  
	  if( factory == null )
	  {
		  I18NException.throwGSSException
		(GSSException.BAD_MECH, 0, encodedStrings[2],
		 new String [] { mech.toString() });
	  }
	  
	  return factory.getMechanismContext( cred );
  }
  
  public GSSContextSpi createMechContext( GSSCredentialSpi cred, Oid mech, GSSContext ctx )
  	throws GSSException
  {
	  MechanismFactory factory = getMechanismFactory( mech );
	  
	  if( factory == null )
	  {
		  I18NException.throwGSSException
		(GSSException.BAD_MECH, 0, encodedStrings[2],
		 new String [] { mech.toString() });
	  }
	  
	  // The enclosing GSSContext goes to the factory together with the credential.
	  return factory.getMechanismContext( cred, ctx );
  }

  public GSSNameImpl createName( GSSNameSpi nameElement )
                                                        throws GSSException
  {
    // Wraps an existing mechanism name element rather than parsing text.
    return new GSSNameImpl( this, nameElement );
  }

  /**
    * Creates a GSSCredentialImpl with the given GSSCredentialSpi
    * @param credElement
    * @return GSSCredentialImpl
    * @throws GSSException
    */
  
  GSSCredentialImpl createCredentialImpl( GSSCredentialSpi credElement )
	throws GSSException
  {
	// Package-private, so only code in this package can wrap a mechanism credential element.
	return new GSSCredentialImpl(this, credElement); 
  }
  
  // First decoding step for string constants: a single character is masked on its own.
  private static char[] decodeChars(String s)
  {
  	char[] ca = s.toCharArray();
   	// Only one-character input is masked here; 'n' is code 110, the same key used at position 4
   	// below.
   	if( ca.length < 2 )
	{
		if( ca.length != 0 )
		{
			ca[0] = (char)(ca[0] ^ 'n');
		}
	}
	
   	return ca;
  }

  // Second decoding step: each character is XORed with a repeating five-value key.
  private static String decodeString(char[] ca)
  {
  	for (int i = 0; i < ca.length; i++)
  	{
  		int key;
  		// The key repeats every five characters, so index 6 gives 6 % 5 = 1 and key 72.
  		switch (i % 5)
  		{
  			case 0:
  				key = 15;
  				break;
  			case 1:
  				key = 72;
  				break;
  			case 2:
  				key = 57;
  				break;
  			case 3:
  				key = 22;
  				break;
  			default:
  				key = 110;
  				break;
  		}
  		ca[i] ^= key;
  	}
  			
  	// Interning lets equal decoded strings share one instance.
  	return new String(ca).intern();
  }
}
