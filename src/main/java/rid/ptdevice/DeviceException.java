/*
 * Checked exception that carries an integer error code, so device callers can tell failures apart
 * by number instead of by message. The public constants group codes into communication, protocol,
 * module and function failures, with zero meaning success. Each constructor stores the given code,
 * and getErrorCode hands it back to the handler.
 */
package rid.ptdevice;

/**
 * 设备异常。
 */
public class DeviceException extends Exception
{
	/**
	 * Exception is Serializable, so a fixed version id keeps serialized instances compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	//com error.
	
	/**
	 * 成功
	 */
	static public final int S_OK = 0; 
	
	/**
	 * 通信端口无法打开或没有插入。
	 */
	static public final int ERRCODE_COMM_PORT = 512;
	
	/**
	 * 通信端口无法打开(可能是其他程序占用了端口。)。
	 */
	static public final int ERRCODE_COMM_OPEN = 513;
	
	/**
	 * 通信端口读取失败。
	 */
	static public final int ERRCODE_COMM_READ = 514;
	
	/**
	 * 通信端口写入失败。
	 */
	static public final int ERRCODE_COMM_WRITE = 515;
	
	/**
	 * 通信数据缺失(可能是天线超出范围。)。
	 */
	static public final int ERRCODE_COMM_RESV = 521;
	
	/**
	 * 通信数据发送失败。
	 */
	static public final int ERRCODE_COMM_SEND = 520;
	
	/**
	 * 通信命令返回的数据不对.
	 */
	static public final int ERRCODE_COMM_PACKET = 522;
	
	
	/**
	 * LF命令通信CRC校验错误。
	 */
	static public final int ERRCODE_COMM_CRC = 523;
	
	/**
	 * 读取ttyACM接口的线程出错．
	 */
	static public final int ERRCODE_COMM_THREAD = (524);

	
	/**
	 * 校验ttyACM返回的数据不对。
	 */
	static public final int ERRCODE_PROTOCOL_PACKET = (528);
	
	/**
	 * 校验ttyACM返回的数据不对。
	 */
	static public final int ERRCODE_PROTOCOL_RSP = (529);

	//modules
	
	/**
	 * LF模块返回状态未知
	 */
	static public final int  ERRCODE_LF_UNKNOWN = (768);
	
	//functions
	
	/**
	 * 功能接口非法参数 
	 */
	static public final int ERRCODE_FUNCTION_PARAM = (544); //功能接口参数不合法．
	

	/**
	 * id assistant 错误
	 */
	static public final int ERRCODE_FUNC_ASSISTANT = (769);
	
	/**
	 * Written only by the constructors; it can hold any int, not just the listed constants.
	 */
	int m_iError;

	
	/**
	 * 获取错误码
	 * @return 错误码
	 */
	public int getErrorCode()
	{
		return m_iError;
	}
	
	public DeviceException(int err)
	{
		m_iError = err;
	}
	
	/**
	 * Stores err just as the single-argument constructor does.
	 */
	public DeviceException(int err, String pars)
	{
		m_iError = err;
	}
}
