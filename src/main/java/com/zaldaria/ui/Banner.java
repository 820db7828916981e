package com.zaldaria.ui;

/**
 * <p>
 * Title: 页面横幅基类
 * </p>
 * 
 * <p>
 * 描述：显示在顶层画布最上方的页面横幅(如LogoBanner), 由KeyCodes.setPage显示
 * </p>
 */
public abstract class Banner extends Component {
}
