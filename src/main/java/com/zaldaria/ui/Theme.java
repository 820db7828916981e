/*
 * Holds the fonts, colours and small white icons shared by the UI. The constructor builds the
 * fonts and draws the two triangle icons at a size taken from the menu font. select fills in the
 * colour fields of the shared instance obtained from AppManager.
 */
package com.zaldaria.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>
 * Title: 主题
 * </p>
 * 
 * <p>
 * 描述：界面组件共用的字体、颜色和小图标; 由AppManager创建, select方法选择配色方案
 * </p>
 */
public final class Theme {
	/**
	 * 正文字体
	 */
	public Font font;

	/**
	 * 菜单及软键字体
	 */
	public Font menuFont;

	public int backgroundColor;

	public int textColor;

	public int linkColor;

	public int focusColor;

	public int secondaryColor;

	public int accentColor;

	public int borderColor;

	public int highlightBackground;

	public int highlightText;

	public int titleBgColor;

	/**
	 * 标题文字颜色
	 */
	public int titleTextColor;

	/**
	 * 状态栏背景色
	 */
	public int barColor;

	/**
	 * 滚动条底色
	 */
	public int tip;

	/**
	 * 滚动条滑块颜色
	 */
	public int thumb;

	/**
	 * 菜单滚动箭头(向下)
	 */
	public Image scrollArrow;

	/**
	 * 子菜单标记(向右)
	 */
	public Image submenuIcon;

	/**
	 * 构造函数
	 */
	public Theme() {
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);
		menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);
		// The icons scale with the menu font. For a font height of 16, size is 8: the scroll arrow
		// is 15×8 with a downward triangle (0,0),(14,0),(7,7), and the submenu mark is 8×8 with a
		// right-pointing triangle (0,0),(0,7),(4,4).
		int size = menuFont.getHeight() / 2;
		scrollArrow = createIcon(size * 2 - 1, size, new int[] { 0,
				size * 2 - 2, size - 1 }, new int[] { 0, 0, size - 1 });
		submenuIcon = createIcon(size, size, new int[] { 0, 0, size - 1 },
				new int[] { 0, size - 1, size / 2 });
	}

	/**
	 * 选择配色方案
	 * 
	 * @param scheme
	 *            方案编号(1: 深蓝)
	 */
	public static void select(int scheme) {
		Theme theme = AppManager.getInstance().getTheme();
		// Only scheme 1 assigns colours; any other value leaves the current colour fields as they
		// are.
		if (scheme == 1) {
			theme.backgroundColor = 0x2b3b58;
			theme.textColor = 0xffffff;
			theme.linkColor = 0x5680ce;
			theme.focusColor = 0xffa800;
			theme.secondaryColor = 0x45587a;
			theme.accentColor = 0xffeec8;
			theme.borderColor = 0xffffff;
			theme.highlightBackground = 0x5680ce;
			theme.highlightText = 0xffffff;
			theme.titleBgColor = 0x335490;
			theme.titleTextColor = 0xffffff;
			theme.barColor = 0x1f2c43;
			theme.tip = 0x1f2c43;
			theme.thumb = 0x5680ce;
		}
	}

	/**
	 * 获取一个对勾图标(透明背景)
	 * 
	 * @param size
	 *            图标边长
	 * @return 图标
	 */
	public static Image getCheckImage(int size) {
		Image image = Image.createImage(size, size);
		Graphics g = image.getGraphics();
		g.setColor(0x000000);
		g.fillRect(0, 0, size, size);
		g.setColor(0xffffff);
		// Draws each stroke twice, one pixel lower the second time, to give the tick a 2-pixel
		// thickness.
		for (int i = 0; i < 2; i++) {
			g.drawLine(1, size / 2 + i, size / 3, size - 2 + i - 1);
			g.drawLine(size / 3, size - 2 + i - 1, size - 2, 1 + i);
		}
		return transparent(image);
	}

	/**
	 * 创建一个白色三角形图标(透明背景)
	 */
	private static Image createIcon(int width, int height, int[] xs, int[] ys) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		g.setColor(0xffffff);
		g.fillTriangle(xs[0], ys[0], xs[1], ys[1], xs[2], ys[2]);
		return transparent(image);
	}

	/**
	 * 把图标中黑色的背景像素变为透明
	 */
	private static Image transparent(Image image) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, 0, 0, width, height);
		for (int i = 0; i < rgb.length; i++) {
			// Every pixel whose colour is pure black becomes fully transparent, so shapes drawn on
			// these icons must avoid black or they vanish too.
			if ((rgb[i] & 0xffffff) == 0) {
				rgb[i] = 0;
			}
		}
		// Passing true makes the alpha channel of the array take effect.
		return Image.createRGBImage(rgb, width, height, true);
	}
}
