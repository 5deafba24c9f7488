package com.ixsania.birdland.gimbal;

/**
 * 数据帧数据结构
 */
public class VciCanObj {
	private int id;		    //帧ID
	private int timeStamp;	//接收到信息帧时的时间标识，从CAN控制器初始化开始计时,单位微秒
	/*
	 * 是否使用时间标识
	 * 在使用VCI_Transmit发送函数时，此值为0则发送帧不使用CAN控制器内部定义的发送时间，
	 * 为1时则使用内部时间作为发送时间（发送帧信息结构中的TimeStamp参数不起作用。）
	 */
	private byte timeFlag;	//是否使用时间标识
	/*
	 * 发送帧类型
	 * =0时为正常发送（发送失败会自动重发，预设的发送次数3次发送未成功便不再发送）
	 * =1时为单次发送（仅发送一次，不管是否成功，发送次数减1）
	 * =2时为自发自收（表示发送的帧自己可以接收到，用于测试）
	 * =3时为单次自发自收（发送一次，发送次数减1，可用于自测）
	 */
	private byte sendType;
    /*
     * 帧信息 1
     * RemoteFlag是指远程帧标识，
     * =0时为数据帧（或者叫数据段帧）
     * =1时为远程帧
     */
	private byte remoteFlag;//帧类型
	/*
	 * 帧信息 2
	 * ExternFlag是指扩展帧标识，
	 * =0时为标准帧（11位的ID号，即CAN2.0A协议）
	 * =1时为扩展帧（29位的ID号，即CAN2.0B协议）
	 */
	private byte externFlag;//是否使用扩展帧（CanID一共29位）
	//帧信息 3
	/*
	 * DataLen为本帧所发送数据的字节数
	 * 取值0~8（因为一帧数据最大为8个字节）
	 */
	private byte dataLen;	//数据长度DLC
	/*
	 * CanData代表本帧所发送的数据
	 * 一个会话发送8个字节或者1个字节或着其它为长度的字节，
	 * 剩余字节置0即可（软件对传入的数组只取前8个字节，即使传入的数组大于8个元素）
	 */
	private byte[] data = new byte[8];	//数据
	//帧信息 5 
	/*
	 * Reserved为系统保留字节
	 * 应该设置每个元素为0
	 */
	private byte[] reserved = new byte[3];//系统保留

	/**
	 * 
	 * @param id				       帧ID
	 * @param timeStamp			       接收到信息帧时的时间标识，从CAN控制器初始化开始计时,单位微秒
	 * @param timeFlag			       //是否使用时间标识
	 * @param sendType			       //发送帧类型
	 * @param remoteFlag		       //是否是远程帧
	 * @param externFlag		       //是否是扩展帧
	 * @param dataLen			       //数据长度
	 * @param data init指定为长度为8的数组		   //数据
	 * @param reserved init指定为长度为3的数组 //系统保留
	 */
	public void VciCanObj(int id, int timeStamp, byte timeFlag, byte sendType, byte remoteFlag, byte externFlag
			, byte dataLen, byte[] data, byte[] reserved) {
		// Copies data and reserved into new 8- and 3-byte arrays. Shorter input leaves zeros (3
		// data bytes leave bytes 3 to 7 zero), longer input is cut, and a null array throws
		// NullPointerException.
		this.id = id;
		this.timeStamp = timeStamp;
		this.timeFlag = timeFlag;
		this.sendType = sendType;
		this.remoteFlag = remoteFlag;
		this.externFlag = externFlag;
		// dataLen is stored as given and is not checked against data or the 0 to 8 range.
		this.dataLen = dataLen;
		this.data = new byte[8];
		//填充数组
		System.arraycopy(data, 0, this.data, 0, Math.min(data.length, 8));
		this.reserved = new byte[3];
		System.arraycopy(reserved, 0, this.reserved, 0, Math.min(reserved.length, 3));
	}
	
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(int timeStamp) {
		this.timeStamp = timeStamp;
	}

	public byte getTimeFlag() {
		return timeFlag;
	}

	public void setTimeFlag(byte timeFlag) {
		this.timeFlag = timeFlag;
	}

	public byte getSendType() {
		return sendType;
	}

	public void setSendType(byte sendType) {
		this.sendType = sendType;
	}

	public byte getRemoteFlag() {
		return remoteFlag;
	}

	public void setRemoteFlag(byte remoteFlag) {
		this.remoteFlag = remoteFlag;
	}

	public byte getExternFlag() {
		return externFlag;
	}

	public void setExternFlag(byte externFlag) {
		this.externFlag = externFlag;
	}

	public byte getDataLen() {
		return dataLen;
	}

	public void setDataLen(byte dataLen) {
		this.dataLen = dataLen;
	}

	/**
	 * Returns the internal array, so writes by the caller change this frame.
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * Overwrites only the first min(length, 8) bytes; later bytes keep their old values.
	 */
	public void setData(byte[] data) {
		System.arraycopy(data, 0, this.data, 0, Math.min(data.length, 8));
	}

	public byte[] getReserved() {
		return reserved;
	}

	/**
	 * Same rule as setData, for the 3 reserved bytes.
	 */
	public void setReserved(byte[] reserved) {
        System.arraycopy(reserved, 0, this.reserved, 0, Math.min(reserved.length, 3));
    }
}
