/*
 * Holds product settings as public mutable statics that other classes read directly;
 * MainMenuScreen puts productId and productCode into its version-check request. The static block
 * builds two local arrays of user-facing tip and login-error strings.
 */
package com.zaldaria;

public abstract class AppConfig {
	public static String productCode = "10010000";
	public static String productId = "1";
	/**
	 * Two option switches, both false unless some caller assigns them.
	 */
	public static boolean optionEnabled = false;
	public static boolean extraOptionEnabled = false;
	
	static {		
		String[] INFO = new String[] {	
			"联络朋友，了解他们的最新动态",
			"用照片和日记记录生活",
			"找到老同学结识新朋友",
			"分享你的照片、心情和快乐",
			"一起开心的打发时间",
			"使用提示：按1提取消息",
			"使用提示：按0关闭打开铃声"
		};
		
		String[] ERROR = new String[] {
			"不能连接到Lumaco登录服务器,网络不可用。请确认手机GPRS或者访问接入点是否可用!^_^",
			"登录失败,用户不存在!请使用正确的用户名和密码进行登录!^_^",
			"您输入的手机号或者密码有误！\n如果你忘记了密码，请选择“忘记密码”!^_^",
			"您已经被加入黑名单中,如有疑问请咨询客户(电话010-55550100)!^_^",
			"连续五次密码错误，帐户被锁定五分钟!如有疑问请咨询客服(电话010-55550100)!^_^",
			"服务器忙,请稍后重试。如有疑问请咨询客服(电话010-55550100)!^_^",
			"登录服务器忙,请稍后重试。如有疑问请咨询客服(电话010-55550100)!^_^",
			"登录时出现未知问题,请联系我们的客户电话(010-55550100),反映问题出现的原因和您所使用的版本,我们会尽快改进,谢谢!^_^"
		};
	}
	
}
