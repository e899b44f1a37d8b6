/*
 * Performs DES and two- or three-key triple-DES encryption and decryption on 8-byte blocks, in ECB
 * mode or with CBC chaining, working internally on arrays that hold one bit per byte. Each public
 * call walks the input block by block: Des_SetKey builds sixteen round subkeys into the shared
 * mSubKey field, then Des_Run runs the sixteen Feistel rounds through F_func, S_func and
 * Transform. The triple-DES methods chain single-block ECB calls to DES_Encrypt and DES_Decrypt
 * and apply CBC chaining once around the whole triple. Because every block rebuilds mSubKey,
 * Des_Run must always follow a Des_SetKey with the intended key.
 */
package com.valrevia.sim.des.impl;

import com.valrevia.sim.des.IDesDALComm;

/**
 * DES算法的数据访问层
 */
public final class DesDALComm implements IDesDALComm
{
	/* 密钥集 */
	private byte[][] mSubKey = new byte[16][48];

	/* ======================私有方法--开始========================= */
	/**
	 * 对2个byte异或运算
	 * @param InA InArrayOfByte：输入字节
	 * @param InB InArrayOfByte：输入字节
	 * @return byte[]
	 */
	private byte[] Xor(byte[] InA, byte[] InB, int len)
	{
		int liv_Count;
		// XORs the first len entries in place, so InA is modified and also returned; callers pass
		// it a fresh array from Transform or F_func.
		for (liv_Count = 0; liv_Count < len; liv_Count++)
		{
			InA[liv_Count] = (byte) (InA[liv_Count] ^ InB[liv_Count]);
		}
		return InA;
	}

	/**
	 * 将byte数组转换成bit数组
	 * @param bytes InArrayOfByte：输入byte数组
	 * @return byte[]
	 */
	private byte[] ByteToBit(byte[] bytes, int num)
	{
		int liv_Count = 0;
		byte[] OutBits = new byte[num];
		// With num 4, only the low nibble of bytes[0] is read, most significant bit first. This is
		// how a 0..15 S-box value becomes four bits, e.g. 11 gives 1,0,1,1.
		if (num == 4)
		{
			for (liv_Count = 0; liv_Count < num; liv_Count++)
			{
				OutBits[liv_Count] = (byte) ((bytes[liv_Count / 8] >> (3 - liv_Count % 8)) & 1);
			}
		}
		else
		{
			for (liv_Count = 0; liv_Count < num; liv_Count++)
			{
				// Otherwise bits are taken most significant first across num/8 bytes, so bytes
				// must hold at least that many entries; DES callers pass 64, which reads exactly
				// the first 8 bytes.
				OutBits[liv_Count] = (byte) ((bytes[liv_Count / 8] >> (7 - liv_Count % 8)) & 1);
			}
		}
		return OutBits;
	}

	/**
	 * 将bit数组转换成byte数组
	 * @param bits InArrayOfByte：输入bit数组
	 * @return byte[]
	 */
	private byte[] BitToByte(byte[] bits, int num)
	{
		byte[] OutBytes = new byte[(num + 7) / 8];
		// Inverse of the general ByteToBit case: bit index 9 lands in byte 1, shifted left by
		// 7-1=6.
		for (int liv_Count = 0; liv_Count < num; liv_Count++)
		{
			// 将bits数组存储在bytes中8位为1 byte
			OutBytes[liv_Count / 8] |= (byte) (bits[liv_Count] << (7 - liv_Count % 8));
		}
		return OutBytes;
	}

	/**
	 * S盒压缩运算
	 * @param bytes OutArrayOfByte：运算bit数组
	 * @return byte[]
	 */
	public byte[] S_func(byte[] bytes)
	{
		int i;
		int mnj = 0;
		int mnk = 0;
		int mi = 0;
		int mj = 0;
		byte mTemps1Byte[] = new byte[1];
		byte mTemps3Byte[] = new byte[4];
		// return result
		byte OutBytes[] = new byte[32];
		// Splits 48 bits into eight groups of six. For a group 1,0,1,1,0,1, the row is (1<<1)+1=3
		// and the column is 0*8+1*4+1*2+0=6, so each group yields four output bits at offset mj.
		for (i = 0; i < 8; i++) // 8个s盒循环
		{
			// 行数由2位二进制拼成；第１位６位第６位在第i个S盒
			mnj = (bytes[mi] << 1) + bytes[mi + 5];
			// 列数由4位二进制拼成
			mnk = (bytes[mi + 1] << 3) + (bytes[mi + 2] << 2) + (bytes[mi + 3] << 1) + bytes[mi + 4];
			// 取得该S盒数据，为4位二进制
			mTemps1Byte[0] = S_BOX[i][mnj][mnk];
			// change Byte to Bit
			mTemps3Byte = ByteToBit(mTemps1Byte, 4);
			// OutBytes ==TempsBytes
			System.arraycopy(mTemps3Byte, 0, OutBytes, mj, 4); // 移位
			mi += 6; // 输入字节循环
			mj += 4; // 输出字节循环
		}
		return OutBytes;
	}

	/**
	 * 数据转换
	 * @param bytes InArrayOfByte：转换数据
	 * @param table InArrayOfByte：转换表格
	 * @param num InInt32：输出数据长度
	 * @return byte[]
	 */
	private byte[] Transform(byte[] bytes, byte[] table, int num)
	{
		byte mTempBytes[] = new byte[64];
		byte mOutBytes[] = new byte[num];
		// 进行置换
		for (int liv_Count = 0; liv_Count < num; liv_Count++)
		{
			// Table entries are 1-based bit positions, hence the -1. The 64-entry scratch array
			// limits num to 64.
			mTempBytes[liv_Count] = bytes[table[liv_Count] - 1];
		}
		// 调整输出
		System.arraycopy(mTempBytes, 0, mOutBytes, 0, num);
		return mOutBytes;
	}

	/**
	 * 密钥加密
	 * @param bytes InArrayOfByte：加密数据
	 * @param Ki InArrayOfByte：子密钥
	 * @return byte[]
	 */
	public byte[] F_func(byte[] bytes, byte[] Ki)
	{
		byte mTempBytes[] = new byte[48];
		// Expands the 32-bit half to 48 bits so it can be combined with the 48-bit subkey, then
		// S_func compresses back to 32 and P_TABLE permutes.
		mTempBytes = Transform(bytes, E_TABLE, 48);
		// change R's Length to 48 by E_BOX
		mTempBytes = Xor(mTempBytes, Ki, 48);
		bytes = S_func(mTempBytes);
		bytes = Transform(bytes, P_TABLE, 32);
		return bytes;
	}

	/**
	 * DES加密/解密操作
	 * @param bytes InArrayOfByte：数据内容
	 * @param Type InInt32：Type=加密/解密
	 * @return byte[]
	 */
	private byte[] Des_Run(byte[] bytes, int Type)
	{
		byte mOutBytes[] = new byte[8];
		byte mCodeBytes[] = new byte[64]; // 64bit code
		byte mTempBytes[] = new byte[32]; // 32bit

		int i;
		// Reads only the first 8 bytes of the input, even when the caller passes a longer array.
		mCodeBytes = ByteToBit(bytes, 64);
		mCodeBytes = Transform(mCodeBytes, IP_TABLE, 64);
		// 将64位二进制存入Temps=InputData
		// O=ArrayCode，先取前32位Left，后32位为Right,都是32位
		// deal with left and right
		byte l[] = new byte[32];
		byte r[] = new byte[32];

		System.arraycopy(mCodeBytes, 0, l, 0, 32);
		System.arraycopy(mCodeBytes, 32, r, 0, 32);
		if (Type == 0) // 加密
		{
			for (i = 0; i < 16; i++)// 加密的16次迭代循环
			{
				// Keeps the old right half so it becomes the new left half after r is replaced by
				// F(r, K) XOR l.
				System.arraycopy(r, 0, mTempBytes, 0, 32);
				// 右边32位放在ArrayTemps里
				// 先把输入计算为E盒输出的48位，再压缩为S盒输出的32位
				r = F_func(r, mSubKey[i]);
				r = Xor(r, l, 32);
				System.arraycopy(mTempBytes, 0, l, 0, 32);
			}
		}
		else if (Type == 1) // 解密
		{
			// Decryption is the same rounds with the subkeys applied in reverse order.
			for (i = 15; i >= 0; i--) // 解密的16次迭代循环
			{
				System.arraycopy(r, 0, mTempBytes, 0, 32);
				r = F_func(r, mSubKey[i]);
				r = Xor(r, l, 32);
				System.arraycopy(mTempBytes, 0, l, 0, 32);
			}
		}
		// 合并数据
		System.arraycopy(l, 0, mCodeBytes, 0, 32); // copy left part to output
		System.arraycopy(r, 0, mCodeBytes, 32, 32); // copy right part to output
		
		// do switch
		System.arraycopy(mCodeBytes, 0, mTempBytes, 0, 32);
		// 交换Left，Right，Left->>Temp,Right->Left,Temp->Right
		System.arraycopy(mCodeBytes, 32, mCodeBytes, 0, 32);
		// Swaps the halves after round 16 before applying the final permutation.
		System.arraycopy(mTempBytes, 0, mCodeBytes, 32, 32);
		// do 8x4 replace
		mCodeBytes = Transform(mCodeBytes, IP1_TABLE, 64);
		mOutBytes = BitToByte(mCodeBytes, 64);
		return mOutBytes;
	}

	/**
	 * 建立DES密钥调度
	 * */
	private void Des_SetKey(byte[] mKey)
	{
		int i;
		byte mTransKey[] = new byte[64]; // 64bit
		
		// Only the first 8 key bytes are read, so a 16- or 24-byte key passed here acts as its
		// first 8 bytes.
		mTransKey = ByteToBit(mKey, 64);
		mTransKey = Transform(mTransKey, PCA_TABLE, 56);

		byte mKeyLeft[] = new byte[28];
		byte mKeyRight[] = new byte[28];

		System.arraycopy(mTransKey, 0, mKeyLeft, 0, 28);
		System.arraycopy(mTransKey, 28, mKeyRight, 0, 28);

		for (i = 0; i < 16; i++) // 16 generate child-keys
		{
			// The rotations accumulate: each round rotates the already rotated halves by that
			// round's LOOP_TABLE amount.
			mKeyLeft = RotateL(mKeyLeft, 28, LOOP_TABLE[i]);
			mKeyRight = RotateL(mKeyRight, 28, LOOP_TABLE[i]);
			/* 通过LOOP_TABLE中的左移位数表获得循环左移位数 */
			System.arraycopy(mKeyLeft, 0, mTransKey, 0, 28);
			System.arraycopy(mKeyRight, 0, mTransKey, 28, 28);
			mSubKey[i] = Transform(mTransKey, PC2_TABLE, 48);
		}
	}

	/**
	 * Key循环左移
	 * @param bytes InArrayOfByte：输入数据
	 * @param mlen InInt32：数据长度
	 * @param mLoopnum：循环左移位数
	 * @return byte[]
	 */
	private static byte[] RotateL(byte[] bytes, int mlen, int mLoopnum)
	{
		byte mTempBytes[] = new byte[mlen];
		// keep
		System.arraycopy(bytes, 0, mTempBytes, 0, mlen);
		// Rotates left in place. With mlen 28 and mLoopnum 2, entries 2..27 move to 0..25 and the
		// saved entries 0..1 go to 26..27.
		System.arraycopy(bytes, mLoopnum, bytes, 0, mlen - mLoopnum);// 未循环部分
		System.arraycopy(mTempBytes, 0, bytes, mlen - mLoopnum, mLoopnum);// 循环部分
		return bytes;
	}

	/* ======================私有方法--结束========================= */

	/* ======================公有方法--开始========================= */
	
	/**
	 * DES加密操作
	 * @param InBytes InArrayOfByte：输入字节
	 * @param Len InInt32：字节长度
	 * @param Key InArrayOfByte：密钥
	 * @param Mode InInt32：加密模式
	 * @param ivSeed InArrayOfByte：ivSeed
	 * @return byte[]
	 */
	@Override
	public byte[] DES_Encrypt(byte[] InBytes, int Len, byte[] Key, int Mode, byte[] ivSeed)
	{
		// 1 code 8byte
		int i = 0;
		byte[] OutBytes = new byte[Len];
		byte[] mResultBytes = new byte[8];
		byte[] mDataBytes = new byte[8];
		byte[] mTempBytes = new byte[Len];
		// Without an IV the chaining value stays all zero; with one, ivSeed needs at least 8
		// bytes.
		if (ivSeed != null)
		{
			System.arraycopy(ivSeed, 0, mResultBytes, 0, 8);
		}
		// Len is stepped in blocks of 8, and each step copies 8 bytes, so InBytes must hold every
		// full block it reaches.
		for (i = 0; i < Len; i += 8)
		{
			System.arraycopy(InBytes, i, mDataBytes, 0, 8);
			// Mode=CBC
			if (Mode == 1)
			{
				for (int liv_Count = 0; liv_Count < 8; liv_Count++)
				{
					mDataBytes[liv_Count] = (byte) (mDataBytes[liv_Count] ^ mResultBytes[liv_Count]);
				}
			}
			Des_SetKey(Key);
			mTempBytes = Des_Run(mDataBytes, 0);
			System.arraycopy(mTempBytes, 0, OutBytes, i, 8);
			// The ciphertext just produced becomes the XOR input for the next block in CBC mode.
			System.arraycopy(OutBytes, i, mResultBytes, 0, 8);
		}
		return OutBytes;
	}

	/**
	 * DES解密操作
	 * @param InBytes InArrayOfByte：输入字节
	 * @param Len InInt32：字节长度
	 * @param Key InArrayOfByte：密钥
	 * @param Mode InInt32：加密模式
	 * @param ivSeed InArrayOfByte：ivSeed
	 * @return byte[]
	 */
	@Override
	public byte[] DES_Decrypt(byte[] InBytes, int Len, byte[] Key, int Mode, byte[] ivSeed)
	{
		// 1 code 8byte
		int i = 0;
		byte[] mResultBytes = new byte[8];
		byte[] OutBytes = new byte[Len];

		if (ivSeed != null)
		{
			System.arraycopy(ivSeed, 0, mResultBytes, 0, 8);
		}

		for (i = 0; i < Len; i += 8)
		{
			// Only the first 8 of the Len-i copied bytes are decrypted; Des_Run ignores the rest.
			Des_SetKey(Key);
			byte mTempBytes[] = new byte[Len - i];
			byte mTempOutBytes[] = new byte[Len - i];
			System.arraycopy(InBytes, i, mTempBytes, 0, Len - i);
			mTempOutBytes = Des_Run(mTempBytes, 1);
			System.arraycopy(mTempOutBytes, 0, OutBytes, i, 8);
			if (Mode == 1)
			{
				for (int liv_Count = 0; liv_Count < 8; liv_Count++)
				{
					OutBytes[i + liv_Count] = (byte) (OutBytes[i + liv_Count] ^ mResultBytes[liv_Count]);
				}
			}
			// This runs after the XOR, so the current ciphertext block chains into the next block,
			// not the one just decrypted.
			System.arraycopy(InBytes, i, mResultBytes, 0, 8);
		}
		return OutBytes;
	}

	/**
	 * 3DES加密操作
	 */
	@Override
	public byte[] TDES_Encrypt(byte[] InBytes, int Len, byte[] Key, int Keylen, int Mode, byte[] ivSeed)
	{
		// 1 code 8byte
		int i = 0;
		byte[][] mTempResultBytes = new byte[2][8];
		byte[] mResultBytes = new byte[8];
		byte[] mDataBytes = new byte[8];
		byte[] OutBytes = new byte[Len];
		byte[] mTempoutBytes = new byte[8];

		if (ivSeed != null)
		{
			System.arraycopy(ivSeed, 0, mResultBytes, 0, 8);
		}

		// size=16,3DES
		if (Keylen == 16)
		{
			// do 3 times
			for (i = 0; i < Len; i += 8)
			{
				// copy 8 byte
				System.arraycopy(InBytes, i, mDataBytes, 0, 8);
				// CBC is applied around the whole triple; the inner calls use mode 0, so the
				// ivSeed they receive only fills their unused chaining buffer.
				if (Mode == 1) // 按位异或
				{
					for (int liv_Count = 0; liv_Count < 8; liv_Count++)
					{
						mDataBytes[liv_Count] = (byte) (mDataBytes[liv_Count] ^ mResultBytes[liv_Count]);
					}
				}
				// Encrypt-decrypt-encrypt: K1 is Key[0..7] (DES_Encrypt reads only the first 8
				// bytes) and K2 is Key[8..15]; K1 is reused for the third step.
				mTempResultBytes[0] = DES_Encrypt(mDataBytes, 8, Key, 0, ivSeed);
				byte[] mTempKeyBytes = new byte[Keylen - 8];
				System.arraycopy(Key, 8, mTempKeyBytes, 0, Keylen - 8);
				// 第一次加密，结果直接保存到mTempResultBytes[0];第二次解密，
				mTempResultBytes[1] = DES_Decrypt(mTempResultBytes[0], 8, mTempKeyBytes, 0, ivSeed);
				mTempoutBytes = DES_Encrypt(mTempResultBytes[1], 8, Key, 0, ivSeed);
				System.arraycopy(mTempoutBytes, 0, OutBytes, i, 8);
				// 初始向量更新
				System.arraycopy(OutBytes, i, mResultBytes, 0, 8);
			}
		}

		// size=24,3DES24
		if (Keylen == 24)
		{
			for (i = 0; i < Len; i += 8)
			{
				System.arraycopy(InBytes, i, mDataBytes, 0, 8);
				if (Mode == 1) // 按位异或
				{
					for (int liv_Count = 0; liv_Count < 8; liv_Count++)
					{
						mDataBytes[liv_Count] = (byte) (mDataBytes[liv_Count] ^ mResultBytes[liv_Count]);
					}
				}
				mTempResultBytes[0] = DES_Encrypt(mDataBytes, 8, Key, 0, ivSeed);
				byte[] mTempKeyBytes = new byte[Keylen - 8];
				// Copies Key[8..23]; the inner DES reads only the first 8 of these, so this acts
				// as K2.
				System.arraycopy(Key, 8, mTempKeyBytes, 0, Keylen - 8);
				mTempResultBytes[1] = DES_Decrypt(mTempResultBytes[0], 8, mTempKeyBytes, 0, ivSeed);
				mTempoutBytes = new byte[Len - i];
				System.arraycopy(OutBytes, i, mTempoutBytes, 0, Len - i);
				byte[] mEncryptKey = new byte[Keylen - 16];
				System.arraycopy(Key, 16, mEncryptKey, 0, Keylen - 16);
				// The third stage uses K3, Key[16..23].
				mTempoutBytes = DES_Encrypt(mTempResultBytes[1], 8, mEncryptKey, 0, ivSeed);// 第三次加密
				System.arraycopy(mTempoutBytes, 0, OutBytes, i, 8);
				System.arraycopy(OutBytes, i, mResultBytes, 0, 8);
			}
			return OutBytes;
		}
		// A Keylen other than 16 or 24 returns a zero-filled array of Len bytes.
		return OutBytes;
	}

	/**
	 * 3DES解密操作
	 */
	@Override
	public byte[] TDES_Decrypt(byte[] InBytes, int Len, byte[] Key, int Keylen, int Mode, byte[] ivSeed)
	{
		// 1 code 8byte
		int i = 0;
		byte[][] mTempResultBytes = new byte[2][8];
		byte[] mResultBytes = new byte[8];
		byte[] OutBytes = new byte[Len];
		if (ivSeed != null)
		{
			System.arraycopy(ivSeed, 0, mResultBytes, 0, 8);
		}
		if (Keylen == 16)
		{
			for (i = 0; i < Len; i += 8)
			{
				byte mTempBytes[] = new byte[Len - i];
				System.arraycopy(InBytes, i, mTempBytes, 0, Len - i);
				// Reverses the 16-byte encryption as decrypt K1, encrypt K2, decrypt K1, then
				// removes the CBC XOR.
				mTempResultBytes[0] = DES_Decrypt(mTempBytes, 8, Key, 0, ivSeed);
				byte[] mTempKeyBytes = new byte[Keylen - 8];
				System.arraycopy(Key, 8, mTempKeyBytes, 0, Keylen - 8);
				mTempResultBytes[1] = DES_Encrypt(mTempResultBytes[0], 8, mTempKeyBytes, 0, ivSeed);
				byte[] mTempOutBytes = new byte[Len - i];
				System.arraycopy(OutBytes, i, mTempOutBytes, 0, Len - i);
				mTempOutBytes = DES_Decrypt(mTempResultBytes[1], 8, Key, 0, ivSeed);
				System.arraycopy(mTempOutBytes, 0, OutBytes, i, 8);
				if (Mode == 1)
				{
					for (int liv_Count = 0; liv_Count < 8; liv_Count++)
					{
						OutBytes[i + liv_Count] = (byte) (OutBytes[i + liv_Count] ^ mResultBytes[liv_Count]);
					}
				}
				System.arraycopy(InBytes, i, mResultBytes, 0, 8);
			}
		}

		if (Keylen == 24)
		{
			// do 3 times
			for (i = 0; i < Len; i += 8)
			{
				byte mTempBytes[] = new byte[Len - i];
				System.arraycopy(InBytes, i, mTempBytes, 0, Len - i);
				byte[] mTempKeyBytes = new byte[Keylen - 16];
				System.arraycopy(Key, 16, mTempKeyBytes, 0, Keylen - 16);
				// For 24-byte keys the order is decrypt K3, encrypt K2 (first 8 of Key[8..23]),
				// decrypt K1.
				mTempResultBytes[0] = DES_Decrypt(mTempBytes, 8, mTempKeyBytes, 0, ivSeed);
				byte[] mEncryptKey = new byte[Keylen - 8];
				System.arraycopy(Key, 8, mEncryptKey, 0, Keylen - 8);
				mTempResultBytes[1] = DES_Encrypt(mTempResultBytes[0], 8, mEncryptKey, 0, ivSeed);
				byte[] mTempOutBytes = new byte[Len - i];
				System.arraycopy(OutBytes, i, mTempOutBytes, 0, Len - i);
				mTempOutBytes = DES_Decrypt(mTempResultBytes[1], 8, Key, 0, ivSeed);
				System.arraycopy(mTempOutBytes, 0, OutBytes, i, 8);
				if (Mode == 1)
				{
					for (int liv_Count = 0; liv_Count < 8; liv_Count++)
					{
						OutBytes[i + liv_Count] = (byte) (OutBytes[i + liv_Count] ^ mResultBytes[liv_Count]);
					}
				}
				// The ciphertext block is saved only after the XOR so the next block chains on it.
				System.arraycopy(InBytes, i, mResultBytes, 0, 8);
			}
			return OutBytes;
		}
		return OutBytes;
	}

	/* ======================公有方法--结束========================= */
}
