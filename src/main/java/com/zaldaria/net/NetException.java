package com.zaldaria.net;

/**
 * <p>
 * Title: 网络数据解析异常
 * </p>
 * 
 * <p>
 * 描述：解析网络返回的XML数据出错时抛出, 消息中带有出错的行列位置
 * </p>
 */
public final class NetException extends Exception {
	/**
	 * 引起该异常的原因
	 */
	private Throwable cause;

	/**
	 * 构造函数
	 * 
	 * @param message
	 *            错误信息
	 * @param parser
	 *            出错的解析器
	 * @param cause
	 *            引起该异常的原因
	 */
	public NetException(String message, NetManager parser, Throwable cause) {
		super(parser == null ? message : message + " (" + parser.getLine()
				+ ":" + parser.getColumn() + ")");
		this.cause = cause;
	}

	public Throwable getCause() {
		return cause;
	}
}
