package org.jallerex.utils.lang;

/**
 * This class is used to encode binary data into the base64 format.
 * 
 */
public class BASE64
{

	/**
	 * Returns bytes decoded from base64 encoded string
	 * 
	 * @param encoded base64 encoded string
	 * @return bytes encoded in string
	 */
	public static byte[] decode(String encoded)
	{
		return decode(encoded, new byte[0]);
	}

	/**
	 * Returns bytes decoded from base64 encoded string or default value if encoded string not correct
	 * 
	 * @param encoded base64 encoded string
	 * @param def default value
	 * @return bytes encoded in string or default value if decoding fails
	 */
	public static byte[] decode(String encoded, byte[] def)
	{
		try
		{
			// Whitespace, including the line breaks added by encode's wrapping, is stripped before
			// the length check.
			String n = encoded.replaceAll("\\s", "");

			// Empty input, or input whose length is not a multiple of 4, fails and yields def.
			if (n.length() <= 0 || n.length() % 4 != 0)
				throw new IllegalArgumentException("length must be divisible by 4");

			// Each 4-char group gives 3 bytes, less one per trailing '='. For example, "AQI="
			// gives 3 - 1 = 2 bytes.
			int len = 3 * (n.length() / 4);

			if (n.endsWith("=="))
				len -= 2;
			else if (n.endsWith("="))
				len -= 1;

			byte[] data = new byte[len];

			for (int i = 0; i < n.length() / 4; i++)
			{
				int acc = 0;

				for (int j = 0; j < 4; j++)
					acc += (b64index(n.charAt(4 * i + j))) << ((3 - j) * 6);

				for (int j = 0; j < 3; j++)
					if (3 * i + j < len)
						data[3 * i + j] = encodeByte((acc >> ((2 - j) * 8)) & 0xFF);
			}

			return data;
		}
		catch (Throwable e)
		{
		}

		return def;
	}

	public static String encode(byte[] data)
	{
		return encode(data, Integer.MAX_VALUE);
	}

	public static String encode(byte[] data, int WRAP)
	{
		return encode(data, WRAP, "");
	}

	/**
	 * Returns string base64-encoded bytes
	 * 
	 * @param data given bytes
	 * @param wrapWidth desired wrapping width, Integer.MAX_VALUE if no wrapping is desired
	 * @param linePrefix prefix of every line
	 * @return base64 encoded string
	 */
	public static String encode(byte[] data, int wrapWidth, String linePrefix)
	{
		// len is the number of 3-byte groups, rounded up, and pad counts the bytes missing from
		// the last one. For example, 4 bytes give len 2 and pad 2, so the output ends in "==".
		int len = (data.length + 2) / 3;
		StringBuilder b = new StringBuilder(len * 4);
		int pad = len * 3 - data.length;
		int w = 0;
		String eol = "\r\n";

		// Empty data gives just linePrefix.
		b.append(linePrefix);

		for (int i = 0; i < len; i++)
		{
			// w grows in steps of 4, so only a multiple of 4 ever causes a break.
			// Integer.MAX_VALUE never does.
			if (w == (wrapWidth))
			{
				w = 0;
				b.append(eol).append(linePrefix);
			}

			int o1 = decodeByte(data[i * 3]);
			int o2 = i * 3 + 1 < data.length ? decodeByte(data[i * 3 + 1]) : 0;
			int o3 = i * 3 + 2 < data.length ? decodeByte(data[i * 3 + 2]) : 0;
			int acc = o1 * (256 * 256) + o2 * 256 + o3;

			b.append(b64char((acc >> 18) & 0x3F));
			b.append(b64char((acc >> 12) & 0x3F));
			// '=' replaces the third char when two bytes are missing, and the fourth char when one
			// or two are missing.
			b.append(i == len - 1 && pad > 1 ? '=' : b64char((acc >> 6) & 0x3F));
			b.append(i == len - 1 && pad > 0 ? '=' : b64char((acc >> 0) & 0x3F));
			w += 4;
		}

		return b.toString();
	}

	private static int decodeByte(byte b)
	{
		// Maps a signed byte to 0..255, so -1 becomes 255. encodeByte is the inverse.
		return b < 0 ? b + 256 : b;
	}

	private static byte encodeByte(int i)
	{
		return (byte) (i >= 128 ? i - 256 : i);
	}

	private static char b64char(int idx)
	{
		if (idx < 26)
			return (char) ('A' + idx);
		else if (idx < 52)
			return (char) ('a' + idx - 26);
		else if (idx < 62)
			return (char) ('0' + idx - 52);
		else if (idx == 62)
			return '+';
		else if (idx == 63)
			return '/';
		else
			throw new IllegalArgumentException(String.valueOf(idx));
	}

	private static int b64index(char c)
	{
		if (c >= 'A' && c <= 'Z')
			return c - 'A';
		else if (c >= 'a' && c <= 'z')
			return c - 'a' + 26;
		else if (c >= '0' && c <= '9')
			return c - '0' + 52;
		else if (c == '+')
			return 62;
		else if (c == '/' || c == '-')
			return 63;
		else if (c == '=')
			return 0;
		else
			throw new IllegalArgumentException(String.valueOf(c));
	}

	/**
	 * Prints the round trip for sample arrays.
	 */
	public static void main(String[] args)
	{
		test();
	}

	private static void test()
	{
		test(new byte[]
		{ 1 });

		test(new byte[]
		{ 1, 2 });

		test(new byte[]
		{ 1, 2, 3 });

		test(new byte[]
		{ 0 });

		test(new byte[]
		{ 0, 0, 0, 0 });

		test(new byte[]
		{ 0, -1, 0 });

		test(new byte[]
		{ -1, -1, -1 });
	}

	private static void test(byte[] b)
	{
		System.out.println(StringUtils.join(ArrayUtils.asList(b), ", "));
		System.out.println(encode(b));
		System.out.println(StringUtils.join(ArrayUtils.asList(decode(encode(b))), ", "));

	}

}
