package cz.galrirex.security;

import android.content.Context;

import java.security.MessageDigest;
import java.util.Arrays;

public class GalrirexSecurity {

	private static AESObfuscator _obfuscator = null;
	private static byte[] _vec;
	private static String _passa;
	
	private static String departialize() 
	{
		// Appends the twenty constants with each pair swapped, odd index before even: 1, 0, 3, 2
		// and so on up to 19, 18.
		StringBuffer sb1 = new StringBuffer();
		
		sb1.append( (char) keyPart1);
		sb1.append( (char) keyPart0);
		sb1.append( (char) keyPart3);
		sb1.append( (char) keyPart2);
		sb1.append( (char) keyPart5);
		sb1.append( (char) keyPart4);
		sb1.append( (char) keyPart7);
		sb1.append( (char) keyPart6);
		sb1.append( (char) keyPart9);
		sb1.append( (char) keyPart8);
		sb1.append( (char) keyPart11);
		sb1.append( (char) keyPart10);
		sb1.append( (char) keyPart13);
		sb1.append( (char) keyPart12);
		sb1.append( (char) keyPart15);
		sb1.append( (char) keyPart14);
		sb1.append( (char) keyPart17);
		sb1.append( (char) keyPart16);
		sb1.append( (char) keyPart19);
		sb1.append( (char) keyPart18);
		
		return sb1.toString();
	}
	
	static final int keyPart0 = 'r';
	static final int keyPart1 = 't';
	static final int keyPart2 = 'T';
	static final int keyPart3 = 'Y';
	static final int keyPart4 = 'F';
	static final int keyPart5 = 'H';
	static final int keyPart6 = 'D';
	static final int keyPart7 = '#';
	static final int keyPart8 = '9';
	static final int keyPart9 = 'S';
	static final int keyPart10 = '5';
	static final int keyPart11 = '4';
	static final int keyPart12 = '1';
	static final int keyPart13 = '0';
	static final int keyPart14 = '4';
	static final int keyPart15 = '.';
	static final int keyPart16 = 'F';
	static final int keyPart17 = 'S';
	static final int keyPart18 = 'F';
	static final int keyPart19 = '6';


	public static String vratSpravnyPublicKey(String obfuscated, Context c)
	{
		String tajnaVec = getSalt();
		// The same salt string salts the key derivation, as its default-charset bytes, and also
		// feeds the MD5 input, so changing one constant changes salt and password together.
		String base8079 = udelejNeco(GalrirexSecurity.md5("cz.galrirex.vzpouramozku" + tajnaVec));
		return GalrirexSecurity.unobfuscate(tajnaVec.getBytes(), obfuscated, base8079);
	}
	
	
	private static String getSalt()
	{
		String kek = switchCase(departialize());
		return kek;
	}
	
	
	private static String switchCase(String x)
	{
		StringBuffer vysledek = new StringBuffer();
		
		for(int i = 0; i < x.length(); i++)
		{
			char p = x.charAt(i);
			// Only ASCII letters flip case, using the 32 between the codes of a and A; digits and
			// punctuation pass through, so aB3 becomes Ab3.
			if (p >= 'a' && p <= 'z')
				p -= 32;
			else if (p >= 'A' && p <= 'Z')
				p += 32;
			vysledek.append(p);
		}
		return vysledek.toString();
	}

	private static String udelejNeco(String source)
	{
		int neco = 7;
		// Needs a source of at least 10 characters. With source 0123456789abcdef..., this is 789 +
		// 012 + the source, cut to 7890120123456789abcd, giving a187890120123456789abcd17, always
		// 25 characters.
		String prozkoumej = "" + source.substring(neco, 10) + source.substring(0, 3) + source;
		prozkoumej = prozkoumej.substring(0, 20);
		
		String result = "a18" + prozkoumej + "17";
		return result;
	}
	
	
	public static String md5(String string) 
	{
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(string.getBytes());
			byte[] messageDigest = md.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i=0; i<messageDigest.length; i++)
				hexString.append(Integer.toHexString(0xFF & messageDigest[i] ));
			
			return hexString.toString();
		} catch (Exception e) {
			e.printStackTrace();			
			return "";
		}
	}
	
	public static String obfuscate(byte[] vec, String original, String nejakaPassa)
	{
		AESObfuscator o = getObfuscator(vec, nejakaPassa);
		return o.obfuscate(original);
	}

	private static AESObfuscator getObfuscator(byte[] vec, String nejakaPassa)
	{
		// Reused while the salt and password stay the same; other ones get their own obfuscator.
		if (_obfuscator == null || !Arrays.equals(vec, _vec) || !nejakaPassa.equals(_passa)) {
			_obfuscator = new AESObfuscator(vec, nejakaPassa);
			_vec = vec.clone();
			_passa = nejakaPassa;
		}
		return _obfuscator;
	}

	public static String unobfuscate(byte[] vec, String obfuscated, String nejakaPassa)
	{
		AESObfuscator o = getObfuscator(vec, nejakaPassa);
		
		String u = null;
		try {
			u = o.unobfuscate(obfuscated);
		} catch(AESObfuscator.ValidationException e) {
			// A validation failure is only printed, and the caller gets null, the same as for a
			// null input.
			e.printStackTrace();
		}
		return u;
	}
	
}
