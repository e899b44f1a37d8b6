package com.valrevia.sim.des.impl;

import com.valrevia.sim.des.IDesDALComm;
import com.valrevia.sim.des.IMac;

/**
 * Mac接口类实现
 */
public class MacImpl implements IMac {
	/* MAC算法的业务逻辑层 */
	public IDesDALComm mDesBLLComm;

	/* ======================初始化函数--开始========================= */
	/**
	 * 初始化DesDALComm类
	 */
	public MacImpl() {
		mDesBLLComm = new DesDALComm();
	}

	/* ======================初始化函数--结束========================= */

	/* ======================实现接口方法--开始========================= */

	/**
	 * CBC 算法的具体实现
	 * 
	 * @param indata InArrayOfByte：数据内容
	 * @param key InArrayOfByte：密钥
	 * @param ivSeed InArrayOfByte：ivSeed
	 * @return byte[]
	 */
	@Override
	public byte[] getMac(byte[] indata,byte[] key,byte[] ivSeed) {
		byte[] mMac = new byte[8];
		int mCount = indata.length/8;
		mMac = ivSeed;
		if (indata.length % 8 != 0) {
			return null;
		}
		for (int liv_Count = 0; liv_Count < mCount; liv_Count++) {
			byte[] mTempByte = new byte[8];
			for (int liv_Num = 0; liv_Num < 8; liv_Num++) {
				mTempByte[liv_Num] = indata[8*liv_Count+liv_Num];
			}
			mMac = getCurrentMac(mTempByte,key,mMac);
		}
		return mMac;
	}
	
	/**
	 * getCurrentMac
	 * 
	 * @param indata InArrayOfByte：数据内容
	 * @param key InArrayOfByte：密钥
	 * @param ivSeed InArrayOfByte：ivSeed
	 * @return byte[]
	 */
	public byte[] getCurrentMac(byte[] indata, byte[] key, byte[] ivSeed)
	{
		byte[] mMac = new byte[8];
		if (key.length == 8) {// DES
			mMac = mDesBLLComm.DES_Encrypt(indata, indata.length, key, CBC, ivSeed);
		} else {// 3DES
			mMac = mDesBLLComm.TDES_Encrypt(indata, indata.length, key, key.length, CBC, ivSeed);
		}
		return mMac;
	}
	
	
	/* ======================实现接口方法--结束========================= */
}
