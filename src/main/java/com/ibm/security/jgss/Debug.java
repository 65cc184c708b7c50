/*
 * Keeps a per-instance set of trace categories in a BitSet indexed by the OPTS_ constants, and
 * prints text or hex dumps of byte tokens to standard output only when that category or the
 * OPTS_ALL bit is set. The set comes either from a caller's BitSet or from parsing a debug
 * property that a static initializer reads once under a privileged action. Labels and per-category
 * prefixes are built in static initializers by two XOR passes, and the first block must run before
 * anything reads them. If printing fails, all categories are switched off for that instance.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.io.PrintStream;
import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug
{
	/**
	 * OPTS_ALL and OPTS_OFF act on the whole set rather than being printable categories: out
	 * ignores both, and set/unset treat them specially. Index 0 is never used.
	 */
	public static final int OPTS_ALL = 1;
	public static final int OPTS_OFF = 2;
	public static final int OPTS_CAT_APPLICATION = 3;
	public static final int OPTS_CAT_CONTEXT = 4;
	public static final int OPTS_CAT_CREDENTIAL = 5;
	public static final int OPTS_CAT_MARSHAL = 6;
	public static final int OPTS_CAT_MIC = 7;
	public static final int OPTS_CAT_PROVIDER = 8;
	public static final int OPTS_CAT_WRAP = 9;
	public static final int OPTS_CAT_UNMARSHAL = 10;
	public static final int OPTS_CAT_QOP = 11;
	
	/**
	 * Twelve bits cover indices 0 to 11, so the highest category, OPTS_CAT_QOP, fits in the
	 * initial size.
	 */
	private final int optionCount = 12;
	private BitSet options;
	private PrintStream output;
	private HexDumpEncoder hexEncoder;	
	private static String debugProperty;
	private static String exitMessage;
	/**
	 * Indexed by category number, so prefixes[OPTS_CAT_QOP] is its last entry; an index of 12 or
	 * more set through set() would overflow this array when printed.
	 */
	private static final String[] prefixes;
	private static final String[] encodedStrings;
	
	static {
		encodedStrings = new String[]
		{
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),	
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
		};
		
		prefixes = new String[]
		{
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) ),
			decodeString( decodeChars( "" ) )
		};
	}
	public Debug()
	{
		// The default constructor always takes its categories from the static debug property,
		// never from a caller.
		this.options = new BitSet(optionCount);
		this.output = System.out;
		this.hexEncoder = new HexDumpEncoder();

		try
		{
			loadOptions();
		}
		catch (Exception e)
		{
			// If parsing fails, a message is printed and the instance starts with no category
			// enabled, so out prints nothing.
			System.out.println( encodedStrings[34] + e.toString());
			this.options = new BitSet(optionCount);
		}
	}
	
	/**
	 * A non-null BitSet is kept by reference, not copied, so later set/unset calls change the
	 * caller's object until set(OPTS_OFF) or unset(OPTS_ALL) replaces it.
	 */
	public Debug(BitSet bitset)
	{	
		this.options = new BitSet(optionCount);
		this.output = System.out;
		this.hexEncoder = new HexDumpEncoder();

		try
		{
			if (bitset != null)
			{
				this.options = bitset;
			}
			else
			{
				loadOptions();
			}
		}
		catch (Exception e)
		{
			System.out.println( encodedStrings[34] + e.toString());
			new BitSet(optionCount);
		}
	}
	
	public void out(int prefixIndex, String msg)
	{
		// Pseudo-categories never print, even when their bit is set.
		if( prefixIndex == OPTS_ALL || prefixIndex == OPTS_OFF ) return;
		
		try
		{
			if ( !on( prefixIndex ) ) return;
			System.out.println( prefixes[prefixIndex] + msg );
			System.out.flush();
		}
		catch (Exception e)
		{	
			// After any failure, such as an out-of-range prefix index, a message is printed and
			// every category is cleared, so this instance stays silent from then on.
			System.out.println( encodedStrings[0] + e.toString());
			this.options = new BitSet(optionCount);
		}	
	}
	
	public void out(int prefixIndex, byte[] token)
	{
		if( prefixIndex == OPTS_ALL || prefixIndex == OPTS_OFF ) return;
		
		try					
		{
			if( !on( prefixIndex ) ) return;
							
		  	// A null token still prints the prefix followed by a fixed label instead of a dump.
		  	if (token != null)
		  	{
		  		String hexToken = hexEncoder.encodeBuffer(token);		  	
				System.out.println(prefixes[prefixIndex] + hexToken);
				System.out.flush();
		  	}
		  	else
		  	{
		  		System.out.println(prefixes[prefixIndex] + encodedStrings[36]);
		  		System.out.flush();
		  	}		  	
				
		}
		catch (Throwable e)
		{	
			// Any Throwable here, including an Error, silently clears all categories instead of
			// printing a message.
			this.options = new BitSet(optionCount);
		}	
	}
	
	
	/**
	 * Prints the message first and then the bytes, both under the same category check.
	 */
	void outWithBytes(int prefixIndex, byte[] bytes, String msg)
	{
		out(prefixIndex, msg);
		out(prefixIndex, bytes);
	}
	
	public boolean on()
	{  	
	  // The OPTS_OFF bit and bit 0 are not consulted; any real category or OPTS_ALL counts as on.
	  return (this.options.get(OPTS_ALL)	   ||
		      this.options.get(OPTS_CAT_APPLICATION)  ||
		      this.options.get(OPTS_CAT_CONTEXT)      ||
		      this.options.get(OPTS_CAT_CREDENTIAL)   ||
		      this.options.get(OPTS_CAT_MARSHAL)      ||
		      this.options.get(OPTS_CAT_MIC)          ||
		      this.options.get(OPTS_CAT_PROVIDER)     ||
		      this.options.get(OPTS_CAT_WRAP)         ||
		      this.options.get(OPTS_CAT_UNMARSHAL)    ||
		      this.options.get(OPTS_CAT_QOP));	
	}
	
	public boolean on( int category )
	{
		// OPTS_ALL acts as a wildcard, so on(OPTS_CAT_MIC) is true when only bit 1 is set.
		return (this.options.get( category ) || this.options.get( OPTS_ALL ));
	}
	
	public void set(int category)
	{
		// set(OPTS_OFF) does not set bit 2; it replaces the set with an empty one.
		if (category == OPTS_OFF)
		{
			this.options = new BitSet( optionCount );
		}
		else
		{
			this.options.set( category );
		}
	}
	
	public void unset(int category)
	{
		// unset(OPTS_OFF) does nothing, and unset(OPTS_ALL) clears every category, not just bit 1.
		if (category == OPTS_OFF)
		{
			return;
		}
		else if (category == OPTS_ALL)
		{
			this.options = new BitSet( optionCount );
		}
		else
		{
			this.options.clear( category );
		}
	}	

	public String toString()
	{	    	  
	  String temp = this.getClass().getName() + "";
		
	  // OPTS_ALL is checked first, so a set with bits 1 and 5 reports only the localized "all"
	  // label.
	  if (this.options.get( OPTS_ALL ))
	  {
	    PropertyResource pr = PropertyResource.getGeneralInstance();
	    temp += pr.getString( encodedStrings[1] ) + "";
	    return temp;
	  }
	  else if (!this.on())
	  {
	    PropertyResource pr = PropertyResource.getGeneralInstance();
	    temp += pr.getString( encodedStrings[6] ) + "";
	    return temp;
	  }
	  else
	  {
		  // Each enabled category adds its label in this fixed order, whatever order the bits were
		  // set in.
		  if (this.options.get( OPTS_CAT_APPLICATION ))
		      temp += encodedStrings[3];
	        
	      if (this.options.get( OPTS_CAT_CONTEXT ))
		      temp += encodedStrings[10];
	    
		  if( this.options.get( OPTS_CAT_CREDENTIAL ))
			  temp+= encodedStrings[7];
	        
	      if (this.options.get( OPTS_CAT_MARSHAL ))
		      temp += encodedStrings[4];
	    
		  if( this.options.get( OPTS_CAT_MIC ))
			  temp+= encodedStrings[11];
	        
	      if (this.options.get( OPTS_CAT_PROVIDER))
		      temp += encodedStrings[8];
	          
	      if (this.options.get( OPTS_CAT_WRAP ))
		      temp += encodedStrings[5];
	    
	      if( this.options.get( OPTS_CAT_UNMARSHAL ))
	 		  temp+= encodedStrings[2];
	 	      
	      if( this.options.get( OPTS_CAT_QOP ))
			  temp+=encodedStrings[9];
	    
	
	    temp += "";
	
	    return temp;
	  }
	}
	
	private void loadOptions()
	{
		// With no property, only the application category is enabled.
		if( debugProperty == null )
	  {
	   	this.options.set( OPTS_CAT_APPLICATION );
		  return;
	   }
		
		// Tokens are split on the delimiter characters in encodedStrings[26] and compared ignoring
		// case; unknown tokens are skipped.
		StringTokenizer st = new StringTokenizer( debugProperty, encodedStrings[26] );
		String token = null;
		
		while (st.hasMoreTokens())
		{
			token = st.nextToken();
			
			if( token.equalsIgnoreCase( encodedStrings[20] ) )
			{			
				// The off keyword clears everything and returns at once, so later tokens are
				// ignored and the empty-set fallback below is skipped, leaving tracing fully
				// disabled.
				this.options = new BitSet( optionCount );
				return;
			}
			else if( token.equalsIgnoreCase( encodedStrings[14] ) )
			{				
				// The all keyword returns at once, keeping bits already set by earlier tokens.
				this.options.set( OPTS_ALL );
				return;
			}
			else if( token.equalsIgnoreCase( encodedStrings[30] ) ||
				     token.equalsIgnoreCase( encodedStrings[3] ) )
			{				
				this.options.set( OPTS_CAT_APPLICATION );
			}
			else if( token.equalsIgnoreCase( encodedStrings[23] ) ||
				     token.equalsIgnoreCase( encodedStrings[16] ) )
			{
				this.options.set( OPTS_CAT_CONTEXT );
			}
			else if( token.equalsIgnoreCase( encodedStrings[32] ) )
			{
				this.options.set( OPTS_CAT_WRAP );
			}
			else if( token.equalsIgnoreCase( encodedStrings[25] ) )
			{
				this.options.set( OPTS_CAT_MIC);
			}
			else if( token.equalsIgnoreCase( encodedStrings[19] ) ||
					 token.equalsIgnoreCase( encodedStrings[13]	) )
			{
				this.options.set( OPTS_CAT_MARSHAL );
			}
			else if( token.equalsIgnoreCase( encodedStrings[29] ) ||
					 token.equalsIgnoreCase( encodedStrings[18] ) )
			{
				this.options.set( OPTS_CAT_UNMARSHAL );
			}
			else if( token.equalsIgnoreCase( encodedStrings[12] ) ||
				     token.equalsIgnoreCase( encodedStrings[28] ) ||
				     token.equalsIgnoreCase( encodedStrings[22] ) ||
				     token.equalsIgnoreCase( encodedStrings[15] ) )
			{
				this.options.set( OPTS_CAT_PROVIDER );
			}
			else if( token.equalsIgnoreCase( encodedStrings[31] ) ||
					 token.equalsIgnoreCase( encodedStrings[24] ) ||
					 token.equalsIgnoreCase( encodedStrings[17] ) ||
					 token.equalsIgnoreCase( encodedStrings[33] ) )
			{
				this.options.set( OPTS_CAT_CREDENTIAL );
			}
			else if( token.equalsIgnoreCase( encodedStrings[27] ))
			{
				this.options.set( OPTS_CAT_QOP );
			}
			else if( token.equalsIgnoreCase( encodedStrings[21] ))
			{
				// This keyword prints exitMessage and ends the whole JVM with status 1 during
				// construction.
				System.out.println( exitMessage );
				System.out.flush();
				System.exit( 1 );
			}
			
		}
				
		// If no token matched a category, the application category is enabled by default.
		if( this.options.isEmpty())
	    {
	    	this.options.set( OPTS_CAT_APPLICATION );
	    }
	}
	
	private static String getPackageVersion( String packageName )
	{
		// Falls back to the default text if the class cannot be loaded or has no implementation
		// version, because the resulting exception is caught.
		String version = encodedStrings[35];
		
		try
		{
			Package pack = Class.forName( packageName ).getPackage();
			String fullVersion = pack.getImplementationVersion();
  		
  			// When the separator is absent, indexOf gives -1 and -1 + 1 = 0, so the whole version
  			// string is kept.
  			version = fullVersion.substring(fullVersion.indexOf( "" ) + 1);
  		}
  		catch ( Exception e ) {}
  	
  		return version;
	}

    static 
	{
		try
        {  
            // Reading the property inside doPrivileged lets it succeed under a security manager
            // even when calling code lacks permission.
            debugProperty = (String) AccessController.doPrivileged(new DebugPropertyAction());
        }
        catch (Exception e)
		{
        	// On failure the property is treated as absent, so new instances default to the
        	// application category.
        	System.err.println( decodeString( decodeChars( "" ) ) + e.toString());
		   	debugProperty = null;       	   
		}
        exitMessage = decodeString( decodeChars( "" ) );
        // equalsIgnoreCase(null) is false, so the version banner prints only when the whole
        // property equals the all keyword.
        if( encodedStrings[14].equalsIgnoreCase( debugProperty ))
        	System.out.println( decodeString( decodeChars( "" ) ) + Debug.getPackageVersion( decodeString( decodeChars( "" ) ) ) );	
	}
	
	// First decoding step for string constants: a single character is masked on its own.
	private static char[] decodeChars( String s )
	{
		// toCharArray returns a new array, so the in-place XOR never touches the input string.
		char[] enc = s.toCharArray();
		
		// Only one-character input is changed; empty arrays and arrays of two or more chars are
		// returned as they are.
		if( enc.length < 2 )
		{
			if( enc.length == 0 )
				return enc;
			
			enc[0] ^= (char) 43;
		}
		
		return enc;
	}
	
	// Second decoding step: each character is XORed with a repeating five-value key.
	private static String decodeString(char[] ca)
	{
		for (int i = 0; i < ca.length; i++)
		{
			int key;
			// The key repeats every five characters, so index 7 uses 7 % 5 = 2 and key 99;
			// one-character input is XORed with 43 twice, which restores the original char.
			switch (i % 5)
			{
				case 0:
					key = 43;
					break;
				case 1:
					key = 16;
					break;
				case 2:
					key = 99;
					break;
				case 3:
					key = 1;
					break;
				default:
					key = 43;
					break;
			}
			ca[i] ^= key;
		}
	 			
	 	// Interning returns the canonical shared instance for equal text.
	 	return new String(ca).intern();
	}
}
