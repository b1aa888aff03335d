package com.dorvovan.oaf.api;

/**
 * Mpos 交易指令同步回调
 */
public interface MposInstructListener{
	
	/**
	 * PBOC交易流程开始处理回调<BR>
	 * 设备返回当前的交易步骤和金额<BR>
	 * @param paras
	 * <BR>A.交易阶段<BR>01读卡及选择应用参数<BR>03第一次卡片验证参数<BR>
										05现在持卡人密码<BR>07联机处理<BR>09第二次卡片验证<BR>
									      11交易完成<BR>98流程终止（终止 交易流程 ）<BR>99 CAPK 数据包异常	
			<BR>B.步骤结果<BR>00 流程开始 <BR>01 交易处理交给持卡人 <BR>02 交易处理转密文问题<BR>03 处理完成<BR>04 电子签名提交服务器问题<BR>05 断网
			<BR>C.金额<BR>
     */
	void onPBOCData(byte[] paras);
	
	/**
	 * QPBOC交易流程开始处理回调<BR>
	 * 设备返回当前的交易步骤和金额
	 * @param paras<BR>
	 * A.交易阶段<BR>
	01 优先选择应用流程<BR>
	03 第一次GPO,处理限制处理完成<BR>
	05 持卡人验证完成<BR>
	09 联机处理转密文流程<BR>
	10 电子签名<BR>
	12 联机处理完成(可以发电子签<BR>
	名直接联机),或脱机通过<BR>
	14 完美交易<BR>
	16 二次授权的55域重新送到后台处理<BR>
	98 流程终止（终止 交易流程）<BR>
	99 CAPK 数据包异常<BR>
	100 检测交易卡拔出<BR>
	101 余额不足<BR>
	102 拍卡过快只能走 IC 交易<BR>
	B.步骤结果<BR>	
	00 流程开始<BR>	
	01 转 IC 交易<BR>	
	02 联机处理<BR>	
	03 处理完成<BR>	
	04 重置<BR>	
	C.金额<BR>	
     */
	void onQPBOCData(byte[] paras);
	
	/**
	 * MPOS中卡片处理流程开始时自动进入该回调函数<BR>
	 * 终端向后台发起交易请求 <BR>
	 * @param paras
	类型 XX:输入的类型<BR>
    0x00 选择方式（选择持卡人现金卡/贷记卡/存折账户）<BR>
    0x01 交易金额<BR>
    0x02 单价和数量<BR>
     */
	void onInputData(byte[] paras,int type);

	/**需要手动选择应用时，该回调函数会返回应用列表数据<BR>交易或者管理操作中
	 * <BR>需要商户选择应用时会自动调用该接口<BR>
	   <BR>针对一卡多应用的情况，可能需要手动选择应用<BR>
     */
	void onSelApp(byte[] paras);
	
	/**
	 * 需要确认卡号（一般是卡上的敏感数据确认）时，该回调函数会返回卡号的校验信息<BR>
	 * @param paras <BR>
1 byte LL 储存内容长度最大 19<BR>
nbyte VAR 储存卡号内容<BR>

     */
	void onConfirmCardNo(byte[] paras);
	
	
	/**
	 * 键盘输入时，该回调函数可以实时获取键盘按键，以便商户做相关处理<BR>
			<BR>示例显示*<BR>		
	<BR>商户获取后可以自动做显示<BR>
     */
	void onPinPress(byte[] paras);
	
	/**
	 * 卡认证完成该回调<BR>
	 * @param paras<BR>
		1 byte SW1<BR>
		1 byte SW2<BR>
		2 byte L<BR>
		NBYTE VAR 认证失败为用谁知发行姑娘脚本<BR>
认证成功就是 Bbytevar 55 域的其他信息<BR>

     */
	 void onCertVerify(byte[] paras);
	 
	 
	 /**
	  * 联机处理回调<BR>
	  * @param paras <BR>
	1 byte SW1<BR>
	1 byte SW2<BR>
	2 byte L<BR>
	NByteVar 认证失败为用谁知发行姑娘脚本<BR>
	认证成功就是 Bbytevar 55 域的其他信息<BR>

	  */
	 void onOnlineProc(byte[] paras);
	 
	 
	/**
	 * 交易结束回调<BR>
     */
	void onFinish(byte[] paras);
	

	/**
	 * 设置发卡行AID<BR>
     */
	 void onSetAIDParameter(byte[] paras);
	
	 /**
	  * 设置CA公钥<BR>
      */
	 void onSetCAPubkey(byte[] paras);
	 
	 /**
	  * Like every callback here, this receives the raw device bytes, and the implementation has to
	  * parse them itself. Nothing in this interface describes the layout of paras for this call.
	  * Callers should also not assume anything about when it fires relative to the other
	  * callbacks.
	  */
	 void onTRiskManage(byte[] paras);

}
