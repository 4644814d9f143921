/*
 * Registers the DFP digest, filtered RIPEMD-160 and SHA-256 digests and a signature class under
 * the provider name "bcs", and offers static helpers for RSA public keys and signature files.
 * Exponent and modulus are scaled to 128 bytes before hashing. getHash uses DFP for moduli up to
 * 768 bits and RIPEMD-160 above that. buildSignatureFile lays out a fixed 512-byte record. The two
 * convertX509Data methods turn concatenated certificate encodings into a list and back.
 */
package de.garvovio.security.jce;

import de.garvovio.zkasecurity.DirectSecurity;
import de.garvovio.zkasecurity.KeyFactory;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;

public class Provider extends java.security.Provider
{
	/**
	 * Public exponent 0x010001 is 65537.
	 */
	public static final RSAKeyGenParameterSpec A003_KEYGEN_PARAMETER=new RSAKeyGenParameterSpec(768, new BigInteger("010001", 16));
	public static final RSAKeyGenParameterSpec A004_KEYGEN_PARAMETER=new RSAKeyGenParameterSpec(1024, new BigInteger("010001", 16));
	/**
	 * Exponent 0x010000000F is 2^32 + 15.
	 */
	public static final RSAKeyGenParameterSpec V001_KEYGEN_PARAMETER=new RSAKeyGenParameterSpec(768, new BigInteger("010000000F", 16));

	private static final long serialVersionUID = -93837045264446106L;

		public Provider()
		{
			super("bcs", 1.0, "bcs specific cryptographic functions");
			put("MessageDigest.DFP", DFP.class.getName());
			put("MessageDigest.DFP/BCS", de.garvovio.security.jce.DFP_BCS.class.getName());
			put("MessageDigest.RIPEMD160/BCS", de.garvovio.security.jce.RIPEMD160_BCS.class.getName());
			put("MessageDigest.SHA-256/BCS", de.garvovio.security.jce.SHA256_BCS.class.getName());

			put("Signature.BCS", de.garvovio.security.jce.BcsSignature.class.getName());
		}
		
		
		public static byte[] getExponent(java.security.interfaces.RSAPublicKey pubKey)
		{
			// BigInteger gives big-endian two's-complement bytes; scale pads them at the front or
			// drops a leading zero sign byte to reach 128.
			return scale(pubKey.getPublicExponent().toByteArray(), 128);
		}
		
		public static byte[] getHash(byte[] exp, byte[] mod) throws GeneralSecurityException
		{
			// Unlike the key overload, both arrays are hashed as given, without scaling to 128
			// bytes.
			DFP dfp=new DFP();
			dfp.update(exp);
			dfp.update(mod);

			return dfp.engineDigest();
		}
		
		public static byte[] getHash(java.security.interfaces.RSAPublicKey pubKey)
		{
			// Example: a 1024-bit modulus yields a 20-byte RIPEMD-160 value, a 768-bit one a
			// 16-byte DFP value.
			if(pubKey.getModulus().bitLength()>768)
			{
				return getRipeMdHash(pubKey);
			}
			
			DFP dfp=new DFP();
			dfp.update(scale(pubKey.getPublicExponent().toByteArray(), 128));
			// A modulus of at most 768 bits gives at most 97 bytes from toByteArray, padded at the
			// front to 128.
			dfp.update(scale(pubKey.getModulus().toByteArray(), 128));

			return dfp.engineDigest();
		}
		
		public static byte[] getRipeMdHash(java.security.interfaces.RSAPublicKey pubKey)
		{
			org.bouncycastle.crypto.digests.RIPEMD160Digest md=new org.bouncycastle.crypto.digests.RIPEMD160Digest();
			// Exponent then modulus, each exactly 128 bytes, so 256 bytes are hashed.
			md.update(scale(pubKey.getPublicExponent().toByteArray(), 128), 0, 128);
			md.update(scale(pubKey.getModulus().toByteArray(), 128), 0, 128);
			byte[] toReturn=new byte[20];
			md.doFinal(toReturn, 0);
			return toReturn;
			
			
		}
		
		public static byte[] getModulus(java.security.interfaces.RSAPublicKey pubKey)
		{
			return scale(pubKey.getModulus().toByteArray(), 128);
		}
		
		
		public static void addProvider()
		{
			java.security.Security.addProvider(new de.garvovio.security.jce.Provider());
		}
		
		
		/**
		 * Takes the modulus first and the exponent second, the reverse of the order in
		 * getHash(exp, mod).
		 */
		public static java.security.interfaces.RSAPublicKey buildKey(byte[] mod, byte[] exp) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException
		{
			// A missing part gives null instead of an exception.
			if(mod==null || exp==null)
				return null;
			
			KeyFactory f=DirectSecurity.getRSAKeyFactory();

			// Signum 1 reads both arrays as unsigned magnitudes, so a first byte of 0x80 or more
			// is not taken as negative.
			return (java.security.interfaces.RSAPublicKey)f.generatePublic(new java.security.spec.RSAPublicKeySpec(new BigInteger(1,mod),new BigInteger(1,exp)));
		}
		
		/**
		 * 
		 * create a signature file which can be used for signing files
		 * written using bcs' proprietary security scheme
		 * 
		 * @param signature the bcs signature
		 * @param orderType the three character order type (i.e. MEC...)
		 * @param userId the user id
		 * @param filename (just the name - no path!)
		 * @param fileCreation creation time of the file
		 * @param signatureCreation signature creation time
		 * @return bcs signature file content
		 */
		public static byte[] buildSignatureFile(byte[] signature, String orderType, String userId, String filename, java.util.Date fileCreation, java.util.Date signatureCreation)
		{
			byte[] toReturn=new byte[512];
			
			
			// check if A004 or A003
			boolean a004=false;
			// Precondition: signature has at least 32 bytes and at most 128. A 96-byte value
			// right-aligned in a 128-byte array has its first 32 bytes zero and gets the A0030768
			// header; any nonzero byte among them selects A0041024.
			for(int i=0;i<32;i++)
			{
				if(signature[i]!=0)
				{
					a004=true;
					break;
				}
			}
			
			if(a004)
			{
				toReturn[0]=(byte)'A';
				toReturn[1]=(byte)'0';
				toReturn[2]=(byte)'0';
				toReturn[3]=(byte)'4';
				toReturn[4]=(byte)'1';
				toReturn[5]=(byte)'0';
				toReturn[6]=(byte)'2';
				toReturn[7]=(byte)'4';
			}
			else
			{
				toReturn[0]=(byte)'A';
				toReturn[1]=(byte)'0';
				toReturn[2]=(byte)'0';
				toReturn[3]=(byte)'3';
				toReturn[4]=(byte)'0';
				toReturn[5]=(byte)'7';
				toReturn[6]=(byte)'6';
				toReturn[7]=(byte)'8';
			}


			byte[] order=orderType.getBytes();

			// Order type field is bytes 8..10, space-padded and cut to 3 bytes.
			Arrays.fill(toReturn, 8, 11, (byte)0x20);
			System.arraycopy(order,0,toReturn,8, java.lang.Math.min(3, order.length));

			Arrays.fill(toReturn, 11, 139, (byte)0);
			// The signature is right-aligned in bytes 11..138 behind zeros; a 96-byte signature
			// starts at byte 43.
			System.arraycopy(signature,0,toReturn,139-signature.length, signature.length);
			
			// getBytes uses the platform default charset, here and for the file name and dates.
			byte[] user=userId.getBytes();
			// User id field is bytes 139..146, space-padded and cut to 8 bytes.
			Arrays.fill(toReturn, 139, 147, (byte)0x20);
			System.arraycopy(user, 0, toReturn, 139, java.lang.Math.min(8, user.length));

			byte[] file=filename.getBytes();
			// File name field is bytes 147..274, 128 bytes.
			Arrays.fill(toReturn, 147, 275, (byte)0x20);
			System.arraycopy(file, 0, toReturn, 147, java.lang.Math.min(128, file.length));
			
			// The pattern gives 16 characters (8 for the date, a space, 6 for the time, a trailing
			// space), matching the 16-byte fields at 275 and 291.
			java.text.SimpleDateFormat df=new java.text.SimpleDateFormat("yyyyMMdd HHmmss ");
			
			byte[] ftime=df.format(fileCreation).getBytes();
			System.arraycopy(ftime, 0, toReturn, 275, 16);
			byte[] stime=df.format(signatureCreation).getBytes();
			System.arraycopy(stime, 0, toReturn, 291, 16);

			// Bytes 307..511 stay zero.
			Arrays.fill(toReturn, 307, toReturn.length, (byte)0);

			return toReturn;
		}
		
		
		public static byte[] scale(byte[] in, int len)
		{
			// Returns the same array, not a copy, when it already has the requested length.
			if(in.length==len)
				return in;
			if(in.length<len)
			{
				byte[] out=new byte[len];
				Arrays.fill(out, 0, len-in.length, (byte)0);
				System.arraycopy(in, 0, out, len-in.length, in.length);
				return out;
			}
		
			// Longer input keeps its last len bytes; 129 bytes with a leading zero sign byte
			// become 128. A nonzero byte among the dropped ones raises a RuntimeException.
			byte[] out=new byte[len];
			System.arraycopy(in,in.length-len,out,0,len);
			
			for(int i=0;i<in.length-len;i++)
			{
				if(in[i]!=0)
				{
					throw new RuntimeException("found a non zero byte");
				}
			}
			
			return out;
		}
		

		public static boolean equals(byte[] first, byte[] second)
		{
			// Compares the arrays as big-endian numbers, ignoring leading zeros in the longer one,
			// so {0, 1, 2} equals {1, 2}. The swap makes first the longer array.
			int diff=first.length-second.length;
			
			if(diff<0)
			{
				byte[] b=first;
				first=second;
				second=b;
				
				diff=-diff;
			}
			
			int i=diff;
			// The leading diff bytes of the longer array must all be zero.
			while(--i>=0)
			{
				if(first[i]!=0)
					return false;
			}
			
			for(i=0;i<second.length;i++)
			{
				// diff walks first while i walks second, which aligns the ends of both arrays.
				if(first[diff++] != second[i])
					return false;
			}
			
			return true;
		}
		
		
	/**
	 * Converts a byte-array x509-data bcs field to a list X509Certificates. May return null in case not data was in the byte-array.
	 */
	public static java.util.List<java.security.cert.X509Certificate> convertX509Data(byte[] b)
	{
		if( b == null )
			return null;
		
		java.util.List<java.security.cert.X509Certificate> certificates = new java.util.ArrayList<java.security.cert.X509Certificate>(1);
		try {
			java.io.ByteArrayInputStream bis = new java.io.ByteArrayInputStream(b);
			java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
			// Reads certificates one after another until the stream is exhausted, so the input may
			// hold several encodings back to back.
			while( bis.available() > 0 ) {
				Certificate c = cf.generateCertificate(bis);
				certificates.add((java.security.cert.X509Certificate)c);
			}
		} catch (Exception e) {
			de.garvovio.util.SystemUtils.throwRuntimeException(e);
		}
		
		// An empty array yields no certificates and so returns null rather than an empty list.
		if( certificates.isEmpty() )
			return null;
		return certificates;
	}

	public static byte[] convertX509Data(java.util.List<java.security.cert.X509Certificate> certificates)
	{
		if( certificates == null || certificates.isEmpty() )
			return null;
		
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		try {
			// Encodings are written back to back, the form the byte-array overload reads.
			for( X509Certificate c : certificates ) 
				bos.write( c.getEncoded() );
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		return bos.toByteArray();
	}
}
