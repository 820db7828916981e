package com.zaldaria.ui;

/**
 * <p>Title: 组件事件处理接口</p>
 */
public interface EventListener {
  /**
   * 组件事件处理方法
   * @param compId String 组件ID
   * @param type int 操作类型
   * @param event Object 组件事件参数
   */
  public void onEvent(String compId, int type, Object event);
}
