/*
 * Defines the exception for Kerberos crypto failures. Both constructors pass KrbException a class
 * name, built once in the static block by a position-based XOR over a char array, together with
 * the message and either arguments or a detail flag.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

public class KrbCryptoException extends KrbException {
	
	private final static long	serialVersionUID = 2197903121180605165L;
	
	private static final String className;
	
	static {
		char[] chars = ""
				.toCharArray();
		int length = chars.length;
		while (length > 0) {
			for (int i = 0; i < length; i++)
				chars[i] = (char) (chars[i] ^ ((i % 5 == 2) ? 0x4a
						: (i % 5 == 3) ? 0x76
								: (i % 5 == 4) ? 0x41 : (i % 5 == 0) ? 0x14 : 0x66));

			break;
		}

		className = new String(chars).intern();
	}
	
	public KrbCryptoException(String msg, Object[] objects) {
		super(className, msg, objects);
	}
	
	public KrbCryptoException(String msg, boolean detail) {
		super(className, msg, detail);
	}
}
