/*
 * Provides static conversions between integers, byte arrays, hex strings and BCD, plus pair
 * swapping and money formatting. Multi-byte conversions come in big-endian and little-endian
 * forms. Methods that read byte arrays expect each array to be at least as long as the highest
 * index they read.
 */
package com.valrevia.sim.util;

public final class ToolUtil {

	// --------------------------------高位在前---------------------------------
	// int转换成byte
	public static byte[] IntToByte(long num) {
		// Keeps only the low 32 bits, so 0x12345678 gives {12, 34, 56, 78}.
		byte[] mBytes = new byte[4];
		mBytes[3] = (byte) (num & 0xFFL);
		mBytes[2] = (byte) ((num >> 8) & 0xFFL);
		mBytes[1] = (byte) ((num >> 16) & 0xFFL);
		mBytes[0] = (byte) ((num >> 24) & 0xFFL);

		return mBytes;
	}

	// byte[]转成(long)int
	public static long Byte0ToInt(byte[] bytes) {
		// Casting the first byte to long before shifting keeps results up to 0xFFFFFFFF positive.
		long mNum = ((long) (bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16)
				| ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);

		return mNum;
	}

	// byte[]转成(long)int
	public static long Byte1ToInt(byte[] bytes) {
		// Ignores bytes[0] and returns the low 24 bits.
		long mNum = ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8)
				| (bytes[3] & 0xFF);

		return mNum;
	}

	// 获取负数(先取反，然后加1)
	public static long IntToNeg(long num) {
		// Flips only the binary digits up to the highest set bit, so a positive num of k bits
		// gives 2^k - num: 5 is "101", flipped to "010" = 2, plus 1 gives 3. A negative num has
		// all 64 digits, which gives ordinary negation; for example, -5 gives 5.
		StringBuilder mStrBuilder = new StringBuilder(Long.toBinaryString(num));

		// 取反
		for (int liv_Count = 0; liv_Count < mStrBuilder.length(); liv_Count++) {
			if (mStrBuilder.charAt(liv_Count) == '1') {
				mStrBuilder.setCharAt(liv_Count, '0');
			} else {
				mStrBuilder.setCharAt(liv_Count, '1');
			}
		}

		// 加1
		Long mNum = Long.parseLong(mStrBuilder.toString(), 2) + 1;

		return mNum;
	}

	// --------------------------------------2-----------------------------------------
	// byte[]转成(long)int，2个字节
	public static int Byte2ToInt(byte[] bytes) {
		int mNum = ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);

		return mNum;
	}

	// int转换成byte，2个字节
	public static byte[] IntToByte2(int num) {
		byte[] mBytes = new byte[2];
		mBytes[1] = (byte) (num & 0xFF);
		mBytes[0] = (byte) ((num >> 8) & 0xFF);

		return mBytes;
	}

	// --------------------------------低位在前---------------------------------------
	// byte[]转成(long)int，2个字节
	public static int Byte2ToIntSmall(byte[] bytes) {
		// Little-endian, so {0x34, 0x12} gives 0x1234.
		int mNum = ((bytes[1] & 0xFF) << 8) | (bytes[0] & 0xFF);

		return mNum;
	}

	// int转换成byte，2个字节
	public static byte[] IntToByte2Small(int num) {
		byte[] mBytes = new byte[2];
		mBytes[0] = (byte) (num & 0xFF);
		mBytes[1] = (byte) ((num >> 8) & 0xFF);

		return mBytes;
	}

	// ----------------------------------------------------------------------------
	// BCD转换成字符串 如：BCD{0x12,0x34......} -> ASCII{"1234...."}
	public static String BcdToStr(byte[] bytes) {
		StringBuffer mStrBuffer = new StringBuffer(bytes.length * 2);

		for (int liv_Count = 0; liv_Count < bytes.length; liv_Count++) {
			// Appending a byte adds its decimal text, so each nibble from 0 to 9 adds one digit
			// and {0x01, 0x23} builds "0123". Only a single leading '0' is then removed, giving
			// "123", and an empty array makes substring throw.
			mStrBuffer
					.append((byte) ((bytes[liv_Count] & 0xf0) >>> 4));
			mStrBuffer.append((byte) (bytes[liv_Count] & 0x0f));
		}

		// 如果第一个数为0，则去除0
		return mStrBuffer.toString().substring(0, 1).equalsIgnoreCase("0") ? mStrBuffer
				.toString().substring(1) : mStrBuffer.toString();
	}

	// 整形 到 BCD byte ,不加符号
	public static byte[] IntToBcdByte(int num) {
		// Pads to 12 decimal digits so that the hex decoder yields 6 BCD bytes: 1234 becomes
		// "000000001234", then {00, 00, 00, 00, 12, 34}.
		String mStr = Integer.toString(num);
		StringBuilder mStrBuilder = new StringBuilder();

		// 拼12个0
		while (mStrBuilder.length() < 12 - mStr.length()) {
			mStrBuilder.append("0");
		}

		// 拼上实际要传的数
		mStrBuilder.append(mStr);

		// BCD转换
		return StringHexToByteHex(mStrBuilder.toString());
	}

	// --------------------------------------字符串转换成Byte
	// [][]---------------------------------------------------------
	// String截断2位，转成Byte[]
	public static byte[] StringToByteHex(String str) {
		byte[] mByte = new byte[str.length() / 2];
		String mTempStr = null;

		for (int liv_Count = 0; liv_Count < str.length() / 2; liv_Count++) {
			mTempStr = str.substring(liv_Count * 2, liv_Count * 2 + 2);
			// "80" to "ff" give the bytes 0x80 to 0xFF. An odd last character is ignored.
			mByte[liv_Count] = (byte) Integer.parseInt(mTempStr, 16);
		}

		return mByte;
	}

	// String截断2位，转成Byte[]
	public static byte[] StringToByte(String str) {
		// Integer.parseInt throws NumberFormatException on a non-hex pair, and an odd trailing
		// character is dropped.
		byte[] mByte = new byte[str.length() / 2];
		String mTempStr = null;

		for (int liv_Count = 0; liv_Count < str.length() / 2; liv_Count++) {
			mTempStr = str.substring(liv_Count * 2, liv_Count * 2 + 2);
			mByte[liv_Count] = (byte) Integer.parseInt(mTempStr, 16);
		}

		return mByte;
	}

	// String转成byte
	public static byte[] StringHexToByteHex(String str) {
		// An odd length drops the last character.
		int mLength = str.length() / 2;
		char mChar = 0;
		byte[] mByte = new byte[mLength];
		int mNum_First = 0;
		int mNum_Second = 0;

		for (int liv_Count = 0; liv_Count < mLength; liv_Count++) {
			// 取第一个ASCII的值
			mChar = str.charAt(liv_Count * 2 + 0);
			// A character outside 0-9, a-f and A-F matches no branch, so that nibble keeps its
			// value from the previous pair, or 0 on the first pair.
			if ('0' <= mChar && mChar <= '9') {
				mNum_First = mChar - '0';
			} else if ('a' <= mChar && mChar <= 'f') {
				mNum_First = mChar - 'a' + 10;
			} else if ('A' <= mChar && mChar <= 'F') {
				mNum_First = mChar - 'A' + 10;
			}

			// 取第二个ASCII的值
			mChar = str.charAt(liv_Count * 2 + 1);
			if ('0' <= mChar && mChar <= '9') {
				mNum_Second = mChar - '0';
			} else if ('a' <= mChar && mChar <= 'f') {
				mNum_Second = mChar - 'a' + 10;
			} else if ('A' <= mChar && mChar <= 'F') {
				mNum_Second = mChar - 'A' + 10;
			}

			// For example, "aB" gives 10*16 + 11 = 171, which is stored as (byte)0xAB.
			mByte[liv_Count] = (byte) (mNum_First * 16 + mNum_Second);
		}

		return mByte;
	}

	// ---------------------------------------------------------------------------------------------
	// byte转换成String，AA转换成"aa"
	public static String ByteHexToStringHex(byte[] bytes) {
		StringBuilder mStrBuilder = new StringBuilder(bytes.length);
		// %02x formats a Byte argument as its unsigned value, so (byte)0xAA gives "aa" rather than
		// a sign-extended string.
		for (byte mByteChar : bytes)
			mStrBuilder.append(String.format("%02x", mByteChar));

		return mStrBuilder.toString();
	}

	// 字符串两两交换，String[A1B2C3D4] -> [1A2B3C4D]
	public static String StringReversal(String str) {
		StringBuilder mStrBuilder = new StringBuilder();

		// An odd length skips the first character, so "ABC" gives "CB", while "A1B2" gives "1A2B".
		for (int liv_Count = (str.length() % 2 == 0 ? 0 : 1); liv_Count < str
				.length() - 1; liv_Count += 2) {
			mStrBuilder.append(str.charAt(liv_Count + 1));
			mStrBuilder.append(str.charAt(liv_Count));
		}

		return mStrBuilder.toString();
	}

	// 消费金额转成正常显示的金额
	public static String intToMoneyStr(int num) {
		final char mChZero = '0';
		final char mChSymbol = '.';
		StringBuilder mMoneyStr = new StringBuilder("");

		// Treats num as hundredths: 5 gives "0.05", 42 gives "0.42", and 12345 has '.' inserted
		// before its last two digits, giving "123.45".
		String mStr = Integer.toString(num);
		int mLength = mStr.length();

		// 消费金额长度为1
		if (mLength == 1) {
			mMoneyStr.append(mChZero).append(mChSymbol).append(mChZero)
					.append(mStr);
		}
		// 消费金额长度为2
		else if (mLength == 2) {
			mMoneyStr.append(mChZero).append(mChSymbol).append(mStr);
		}
		// 消费金额长度大于2
		else {
			mMoneyStr.append(mStr);
			mMoneyStr.insert(mLength - 2, mChSymbol);
		}

		return mMoneyStr.toString();
	}
}
