package com.dorvovan.libtr34;

public class Tr34JniNative {
	static {
		// Runs once when the class loads, so the native method below is callable only after this
		// succeeds.
		System.loadLibrary("tr34");
	}

	/**
	 * @param port 端口，调用时传 0
	 * @param cmd 需要执行的tr34命令
	 * @param inLen 输入数据长度
	 * @param inData 输入数据
	 * @param outLen 输出数据长度，为 int[] 数组，使用前申请一个元素的数组即可，输出长度存放在 outLen[0]
	 * @param outData 输出数据
	 * @param maxOutLen 输出数据 outData 的最大长度
	 * @return int 错误码，0 表示成功
	 */
	public static native int ddi_security_pinpad_tr34_cmd_deal(int port, int cmd, int inLen, byte[] inData, int[] outLen, byte[] outData, int maxOutLen);
}
