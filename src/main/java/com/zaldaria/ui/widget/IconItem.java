package com.zaldaria.ui.widget;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.zaldaria.net.HttpClient;
import com.zaldaria.net.NetworkFactory;
import com.zaldaria.ui.AppManager;
import com.zaldaria.ui.Component;
import com.zaldaria.ui.ComponentListener;
import com.zaldaria.ui.Theme;

/**
 * 图标类部件<br>
 * 展示位图或文字，位图聚焦时绘制边框
 */
public final class IconItem extends Component {
	
	/**
	 * When set, the image takes precedence over text for both size and painting.
	 */
	private Image image = null;
	
	private String text = null;
	
	/**
	 * Source string loaded by loadIfNeeded; the Image constructor leaves it null.
	 */
	private String source = null;
	
	private String description = null;
	
	private String alignment = null;
	
	private int actionCode = 0;
	
	private Object actionData = null;
	
	private ComponentListener listener = null;
	
	private static String[] emojiCodes = { "#em1#", "#em2#", "#em3#", "#em4#",
			"#em5#", "#em6#", "#em7#", "#em8#", "#em9#", "#em10#", "#em11#",
			"#em12#", "#em13#", "#em14#", "#em15#", "#gm1#", "#gm2#", "#gm3#",
			"#gm4#", "#gm5#", "#gm6#", "#gm7#", "#gm8#", "#gm9#", "#gm10#",
			"#gm11#", "#gm12#", "#gm13#", "#gm14#", "#gm15#" };
	
	
	private static final String[] mlIconKeys = { "#ml1#", "#ml2#", "#ml3#",
		"#ml4#", "#ml5#", "#ml6#", "#ml7#", "#ml8#", "#ml9#", "#ml10#",
		"#ml11#", "#ml12#", "#ml13#", "#ml14#", "#ml15#", "#ml16#", "#ml17#",
		"#ml18#", "#ml19#", "#ml20#", "#ml21#" };
	
	private static final String[] mdIconKeys = { "#md1#", "#md2#", "#md3#",
		"#md4#", "#md5#", "#md6#", "#md7#", "#md8#", "#md9#", "#md10#" };
	
	private static final String[] msIconKeys = { "#ms1#", "#ms2#", "#ms3#",
		"#ms4#", "#ms5#", "#ms6#", "#ms7#", "#ms8#", "#ms9#", "#ms10#",
		"#ms11#", "#ms12#", "#ms13#", "#ms14#" };

	

	/**
	 * The static block maps each code to its array position as a string, for example "#em3#" to
	 * "2".
	 */
	private static Hashtable emojiIndex = new Hashtable();
	
	/**
	 * /mlgIcon.png
	 */
	private static Hashtable mlIndex = new Hashtable();
	
	/**
	 * /skin0/toolicon.png
	 */
	private static Hashtable msIndex = new Hashtable();
	
	
	private static Hashtable mdIndex = new Hashtable();

	private Timer timer = null;

	private TimerTask timerTask = null;

	private boolean timerRunning = false;

	static {
		for (int index = 0; index < emojiCodes.length; index++) {
			emojiIndex.put(emojiCodes[index], String.valueOf(index));
		}
		for (int index = 0; index < mlIconKeys.length; index++) {
			mlIndex.put(mlIconKeys[index], String.valueOf(index));
		}
		for (int index = 0; index < mdIconKeys.length; index++) {
			mdIndex.put(mdIconKeys[index], String.valueOf(index));
		}
		for (int index = 0; index < msIconKeys.length; index++) {
			msIndex.put(msIconKeys[index], String.valueOf(index));
		}
	}
	
	
	/**
	 * Size comes from the image, or from the text if the image is null.
	 */
	public IconItem(Image image, String description) {
		super();
		this.text = description;
		this.image = image;
		updateSize();
	}
	
	/**
	 * No image is loaded here, so the size comes from the text until loadIfNeeded succeeds.
	 */
	public IconItem(String source, String text) {
		super();
		this.source = source;
		this.text = text;
		updateSize();
	}
	
	/**
	 * 为center时居中绘制位图
	 */
	public final void setAlignment(String alignment) {
		this.alignment = alignment;
	}

	protected final void paintContent(Graphics g, Theme theme, int screenX, int screenY,
			boolean focused) {
		// 显示聚焦
		if (image != null) {
			// The focus border is drawn 2 pixels outside the item bounds, and only for images.
			if (this.isActive()) {
				g.setColor(theme.focusColor);
				g.drawRect(0 - 2, 0 - 2, this.getWidth() + 2, this.getHeight() + 2);
			}
		}
		if (image != null) {
			if(this.alignment != null && this.alignment.equals("center")){
				int centerX = 0;
				// Centering uses the application width, not the item width.
				centerX = (AppManager.getInstance().getWidth() - image.getWidth()) / 2;
				 g.drawImage(image, centerX, 0, 0);
			}else{
				 g.drawImage(image, 0, 0, 0);
			}
		} else if (text != null) {
			g.setColor(this.getTextColor());
			g.drawString(text, 0, 0, 0);
		}
	}

	public final void onShow() {}

	/**
	 * Runs in the caller's thread, so for http sources it waits on the network; it does nothing if
	 * an image is already set, and a failed load leaves the size unchanged.
	 */
	public final void loadIfNeeded() {
		if (image == null) {
			image = loadImage(source);
			if (image != null) {		
				updateSize();

				AppManager.getInstance().repaint();
			}
		}
	}
	
	public static Image loadImage(String source) {
		Image img = null;
		if (source != null) {
			// 判断是否base64协议
			if (source.toLowerCase().startsWith("base64://")) {
				String temp = source.substring("base64://".length());
				if (temp.length() > 0) {
					// An empty payload after the prefix is skipped and yields null.
					byte[] data = NetworkFactory.decodeBase64(temp);
					if (data != null) {
						try {
							img = Image.createImage(data, 0, data.length);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} // end try
					}
				}
			} else if (source.toLowerCase().startsWith("http://")) {
				HttpClient http = new HttpClient();
				byte[] data = http.request(null,
						source, null, "GET", true, null, null);
				if (data != null) {
					try {
						img = Image.createImage(data, 0, data.length);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} // end try
				}
			} else if (source.toLowerCase().startsWith("code://")) {
				img = loadCodeImage(source);

			} else if (source.toLowerCase().startsWith("file://")) {
				try {
					img = Image.createImage(source.substring("file://"
							.length()));
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} else {
				img = null;
			}
		}
		return img;
	}
	
	/**
	 * Only codes starting with #ml or #ms choose a sheet; any other code returns null. The slot
	 * counts 21 and 14 equal the lengths of the matching key arrays, so "#ms3#" is slot 2 of 14 in
	 * the tool icon sheet.
	 */
	private static Image loadCodeImage(String url) {
		Image img = null;
		// code协议，编写code显示业务
		if (url != null && url.toLowerCase().startsWith("code://")) {
			Image table = null;
			String code = url.substring("code://".length());
			if (code.length() > 0) {
				// 获取指定图标在图片表的索引
				int index = -1;
				Hashtable table1 = null;
				String path = null;
				int rowcount = 0;
				if (code.startsWith("#ml")) {
					table1 = mlIndex;
					path = "/mlgIcon.png";
					rowcount = 21;
				} else if (code.startsWith("#ms")) {
					table1 = msIndex;
					path = "/skin0/toolicon.png";
					rowcount = 14;
				}
				if (table1 == null) {
					return null;
				}
				Object temp = table1.get(code);
				if (temp != null) {
					index = Integer.parseInt((String) temp);
				}
				// 本地地址直接获取
				try {
					// Failing to read the sheet is only logged.
					table = Image.createImage(path);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				// 添加剪切区域
				if ((temp = table1.get(index + "")) != null) {
					int[] rec = (int[]) temp;
					img = Image.createImage(table, rec[0], rec[1], rec[2],
							rec[3], Sprite.TRANS_NONE);
				} else {
					// Passes the sheet, 1, the slot count and the index to
					// NetworkFactory.sliceImage to get the single icon.
					img = NetworkFactory.sliceImage(table, 1, rowcount,
							index);
				}
			}
		} else {
			throw new IllegalArgumentException("url 为空或不为code协议！");
		}
		return img;
	}
	
	/**
	 * With neither image nor text, the size is left unchanged.
	 */
	private void updateSize() {
		if (image != null) {
			// 根据图片大小设置组件大小
			setWidth(image.getWidth());
			setHeight(image.getHeight());
		} else if (text != null) {
			setWidth(this.getFont().stringWidth(text));
			setHeight(this.getFont().getHeight());
		}
	}
	
	/**
	 * 动感线条
	 */
	public static IconItem createHeaderBar(int width) {
		// The image is 15 pixels high: rows 0 to 6 and 9 to 14 use the base color, row 7 a darker
		// line and row 8 a lighter one.
		Image image = Image.createImage(width, 15);
		Graphics g = image.getGraphics();
		g.setColor(0x2b3b58);
		g.drawLine(0, 0, width, 0);
		g.drawLine(0, 1, width, 1);
		g.drawLine(0, 2, width, 2);
		g.drawLine(0, 3, width, 3);
		g.drawLine(0, 4, width, 4);
		g.drawLine(0, 5, width, 5);
		g.drawLine(0, 6, width, 6);
		g.setColor(0x1f2e48);
		g.drawLine(0, 7, width, 7);
		g.setColor(0x384969);
		g.drawLine(0, 8, width, 8);
		g.setColor(0x2b3b58);
		g.drawLine(0, 9, width, 9);
		g.drawLine(0, 10, width, 10);
		
		g.drawLine(0, 11, width, 11);
		g.drawLine(0, 12, width, 12);
		
		g.drawLine(0, 13, width, 13);
		g.drawLine(0, 14, width, 14);
		
		return new IconItem(image, "");
	}

	public final void setListener(ComponentListener listener) {
		this.listener = listener;
	}
	
	public final boolean handleKey(int keyCode) {
		// 判断进入目标
		if (keyCode == Canvas.FIRE) {
			if (listener != null) {
				listener.onComponentEvent(this, actionCode, actionData);
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the code that handleKey reports to 1; nodeIndex does not affect it.
	 */
	public final void markActivated(int nodeIndex) {
		actionCode = 1;
	}


	/**
	 * Payload passed to the listener along with the action code.
	 */
	public final void setData(Object object) {
		this.actionData = object;
	}

}
