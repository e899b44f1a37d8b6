package com.valrevia.sim.des;

/**
 * Mac接口类
 */
public interface IMac {
	/** 电子密码算法 */
	static final int ECB = 0x00;
	/** 密码分组连接算法 */
	static final int CBC = 0x01;

	/**
	 * 对数据进行MAC计算 64位任意倍数
	 * 
	 * @param InBytes InArrayOfByte：数据内容
	 * @param Key InArrayOfByte：密钥
	 * @param ivSeed InArrayOfByte：ivSeed
	 * @return byte[]
	 */
	byte[] getMac(byte[] InBytes, byte[] Key, byte[] ivSeed);
}
