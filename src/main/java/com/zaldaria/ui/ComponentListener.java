package com.zaldaria.ui;

/**
 * <p>
 * Title: 组件事件监听接口
 * </p>
 * 
 * <p>
 * 描述：实现该接口的组件类可监听其它的组件发出的事件
 * </p>
 */
public interface ComponentListener {
	/**
	 * 事件处理方法
	 * 
	 * @param comp
	 *            Component 组件对象
	 * @param type
	 *            int 事件类型
	 * @param param
	 *            Object 参数
	 */
	void onComponentEvent(Component comp, int type, Object param);
}
