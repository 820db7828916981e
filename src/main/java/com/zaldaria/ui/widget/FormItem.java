/*
 * Implements one form input widget whose byte type selects its size, painting and key handling:
 * single-line text, password, multi-line text, drop-down select, checkbox, radio button, push
 * button, or an inert type 6. Text types hand editing to a full-screen TextBox on FIRE, and
 * commandAction copies its string back when OK is chosen. The drop-down opens a SelectForm with
 * itself as callback, and onEvent stores the outcome as "true"/"false" flags on the option arrays.
 * Radio items coordinate through the shared group Vector, and buttons report FIRE to a
 * ComponentListener with the code and data given to setAction.
 */
package com.zaldaria.ui.widget;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

import com.zaldaria.net.NetworkFactory;
import com.zaldaria.ui.AppManager;
import com.zaldaria.ui.Component;
import com.zaldaria.ui.ComponentListener;
import com.zaldaria.ui.EventListener;
import com.zaldaria.ui.Theme;

public final class FormItem extends Component implements EventListener,
		CommandListener {
	/**
	 * Vector of sibling items supplied by the caller; radio items scan it to uncheck each other.
	 */
	private Vector group = null;

	/**
	 * Widget kind, fixed at construction; it picks the branch in the constructor, paintContent and
	 * handleKey.
	 */
	private byte type = 0;

	private String title = "";

	/**
	 * Edited text for text types and the label for buttons; drop-downs build their value from
	 * options instead.
	 */
	private String value = "";

	private boolean checked = false;

	/**
	 * Capacity handed to the TextBox editor; if the current value does not fit, the editor opens
	 * empty.
	 */
	private int maxLength = 1000;

	private boolean multiSelect = false;

	/**
	 * Each element is a String[] holding value, label and a "true"/"false" selected flag, in that
	 * order.
	 */
	private Vector options = null;

	/**
	 * Most recent editor; commandAction compares against it so commands from other screens are
	 * ignored.
	 */
	private TextBox editor = null;

	private int counter = 0;

	private static Image arrowImage = null;

	private int actionCode = 0;

	private Object actionData = null;

	private ComponentListener listener = null;

	private Image selectedImage = null;

	private Image unselectedImage = null;

	/**
	 * Type 6 never joins the group even when one is given; a radio (type 4) with a null group
	 * throws, because handleKey walks the group.
	 */
	public FormItem(byte type, Vector group) {
		// 类型6不加入组件集合
		if (type != 6) {
			if (group != null) {
				this.group = group;
				group.addElement(this);
			} else if (type == 4) {
				throw new IllegalArgumentException("为单选类型时，输入组件集合不能为空！");
			}
		}
		this.focusable = true;
		this.type = type;

		if (FormItem.arrowImage == null
				&& type == 2) {
			FormItem.arrowImage = IconItem.loadImage("code://#ml18#");
		}

		// size[0] is the screen width: text fields take it minus 8, drop-downs take all of it.
		int[] size = AppManager.getInstance().getRootCanvas().getScreenSize();
		Theme theme = AppManager.getInstance().getTheme();
		// 0：文本，1：密码，7：多行文本
		if (type == 0
				|| type == 1
				|| type == 7) {
			this.setWidth(size[0] - 8);
			this.setHeight(getFont().getHeight() + 10);
			this.setTextColor(0);
			this.setBgColor(0xffffff);
			this.setFocusColor(theme.focusColor);
			this.setFocusBgColor(theme.secondaryColor);
		// 3：复选，4：单选
		} else if (type == 3
				|| type == 4) {
			this.setWidth(20);
			this.setHeight(20);
			this.setTextColor(0);
		// 5：按钮
		} else if (type == 5) {
			this.setWidth(50);
			this.setHeight(getFont().getHeight() + 2);
			this.setTextColor(0);
			this.setBgColor(0xffffff);
			this.setFocusColor(theme.focusColor);
			this.setFocusBgColor(theme.secondaryColor);

			// A missing button image is only logged, which leaves the image fields null.
			try {
				selectedImage = Image.createImage("/buttonselect.png");
				unselectedImage = Image.createImage("/buttonunselect.png");
			} catch (Exception e) {
				e.printStackTrace();
			}
		// 2：下拉选择
		} else if (type == 2) {
			this.setWidth(size[0]);
			this.setHeight(getFont().getHeight() + 10);
			this.setTextColor(0);
			this.setBgColor(0xffffff);
			this.setFocusColor(theme.focusColor);
			this.setFocusBgColor(theme.secondaryColor);
		}
	}

	/**
	 * Stored code and data are passed unchanged to the listener when a button receives FIRE.
	 */
	public final void setAction(int actionCode, Object actionData) {
		this.actionCode = actionCode;
		this.actionData = actionData;
	}

	protected final void paintContent(Graphics g, Theme theme, int screenX,
			int screenY, boolean focused) {
		g.setFont(getFont());

		switch (type) {
		case 0: // 文本
		case 1: // 密码
		case 7: // 多行文本
			if (!this.isActive()) {
				g.setColor(0x45587a);
			} else {
				g.setColor(0x1d2b46);
			}
			// The box is inset 2 pixels at top and bottom, so its height is the item height minus
			// 4.
			g.fillRect(0, 2, this.getWidth(), this.getHeight() - 4);

			if (!this.isActive()) {
				g.setColor(0x101c31);
			} else {
				g.setColor(0xffa800);
			}
			g.drawRect(0, 2, this.getWidth(), this.getHeight() - 4);

			if (this.isActive()) {
				g.setColor(0xffffff);
			} else {
				g.setColor(0xffffff);
			}

			if (value != null) {
				// Passwords are masked with one asterisk per character, so "abc" is drawn as
				// "***".
				if (type == 1) {
					StringBuffer buf = new StringBuffer();
					if (value != null) {
						for (int i = 0; i < value.length(); i++) {
							buf.append('*');
						}
					}
					g.drawString(buf.toString(), 2, 0, 0);
				} else {
					// Wraps value to the item width with NetworkFactory.wrapText; the first
					// wrapped line is drawn at (2, 5).
					Vector lines = NetworkFactory.wrapText(value,
							g.getFont(),
							2,
							g.getFont().getHeight(), getWidth(), g.getFont()
									.getHeight());
					for (int x = 0; x < lines.size(); x++) {
						String line = (String) lines.elementAt(x);
						if (x == 0)
							g.drawString(line, 2, 5, 0);
						else {
							int lineY = getHeight() + getFont().getHeight();
						}
					}
				}
			}
			break;
		case 2: // 下拉选择
			if (!this.isActive()) {
				g.setColor(0x45587a);
			} else {
				g.setColor(0x1d2b46);
			}
			// The fill leaves room on the right for the arrow column.
			g.fillRect(2, 2, this.getWidth() - 16 - arrowImage.getHeight(),
					this.getHeight() - 4);
			if (!this.isActive()) {
				g.setColor(0x101c31);
			} else {
				g.setColor(0xffa800);
			}
			g.drawRect(2, 2, this.getWidth() - 8, this.getHeight() - 4);

			String label = getSelectedLabels();
			if (label != null) {
				g.setColor(0xffffff);
				g.drawString(label, 4, 5, 0);
			}

			// The arrow is rotated 90 degrees, so its height is its drawn width; with item width
			// 240 and a 10-pixel-high arrow, arrowX is 221 and the divider line sits at 216.
			int arrowX = this.getWidth() - 9 - arrowImage.getHeight();
			g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage
					.getHeight(), Sprite.TRANS_ROT90, arrowX, 6, 0);

			g.setColor(0x101c31);
			g.drawLine(arrowX - 5, 3, arrowX - 5, this.getHeight() - 4);
			break;
		case 3: // 复选
			g.setColor(this.textColor);
			g.drawRect(4, 4, 12, 12);
			if (checked) {
				// Draws a check-mark character inside the 12-pixel box when checked.
				g.drawString("\u221a", 4, 2, 0);
			}
			if (this.isActive()) {
				g.drawRect(2, 2, 16, 16);
			}
			break;
		case 4: // 单选
			g.setColor(this.textColor);
			g.drawArc(4, 4, 12, 12, 0, 360);
			// The selected dot is an 8-pixel disc inset 2 pixels inside the 12-pixel circle.
			if (this.checked) {
				g.fillArc(6, 6, 8, 8, 0, 360);
			}
			if (this.isActive()) {
				g.setStrokeStyle(Graphics.DOTTED);
				g.drawRect(2, 2, 16, 16);
				g.setStrokeStyle(Graphics.SOLID);
			}
			break;
		case 5: // 按钮
			if (this.isActive()) {
				g.drawImage(selectedImage, 0, 0, 0);
				g.setColor(0x7b3700);
			} else {
				g.drawImage(unselectedImage, 0, 0, 0);
				g.setColor(0xffffff);
			}

			int labelX = 0;
			int labelY = 0;
			// Centers the label when it is narrower than the button image: a 60-pixel image and a
			// 40-pixel label give labelX 10; wider labels start at 0.
			if (theme.font.stringWidth(value) < selectedImage.getWidth()) {
				labelX = (selectedImage.getWidth() - theme.font.stringWidth(value)) / 2;
			}
			labelY = (selectedImage.getHeight() - theme.font.getHeight()) / 2;

			g.drawString(value, labelX, labelY, 0);
			break;
		case 6:
			break;
		}
	}

	/**
	 * Joins the labels (element 1) of selected options with commas, for example "Apple,Cherry";
	 * with nothing selected it returns the fixed placeholder, so the result is never null.
	 */
	private String getSelectedLabels() {
		StringBuffer label = new StringBuffer("");
		if (options != null) {
			for (int x = 0; x < options.size(); x++) {
				String[] item = (String[]) options.elementAt(x);
				if ("true".equals(item[2])) {
					if (label.length() > 0) {
						label.append(",");
					}
					label.append(item[1]);
				}
			}
		}
		if (label.length() > 0) {
			return label.toString();
		} else {
			return "请选择";
		}
	}

	public final String getTitle() {
		return title;
	}

	/**
	 * Drop-downs return the values (element 0) of selected options joined by commas, for example
	 * "a,c", or an empty string when nothing is selected.
	 */
	public final String getValue() {
		if (type == 2) {
			StringBuffer val = new StringBuffer("");
			if (options != null) {
				for (int x = 0; x < options.size(); x++) {
					String[] item = (String[]) options.elementAt(x);
					if ("true".equals(item[2])) {
						if (val.length() > 0) {
							val.append(",");
						}
						val.append(item[0]);
					}
				}
			}
			return val.toString();
		}
		return value;
	}

	public final void setTitleAndValue(String title, String value) {
		this.title = title;
		this.value = value;
	}

	public final void setChecked(boolean checked) {
		this.checked = checked;
	}

	public final boolean isChecked() {
		return checked;
	}

	public final byte getType() {
		return type;
	}

	public final void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public final void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	/**
	 * The array is stored as given, and onEvent later writes selection flags into its element 2.
	 */
	public final void addOption(String[] opt) {
		if (options == null) {
			options = new Vector();
		}
		options.addElement(opt);
	}

	/**
	 * Returns null when no options were added, and throws for an index outside 0 to count minus 1.
	 */
	public final String[] getOption(int index) {
		if (options == null) {
			return null;
		} else if (index < 0 || index > options.size() - 1) {
			throw new IllegalArgumentException("select标签选项索引越界");
		}
		return (String[]) options.elementAt(index);
	}

	public final int getOptionCount() {
		if (options == null) {
			return 0;
		}
		return options.size();
	}

	public final boolean handleKey(int keyCode) {
		if (type == 2) {
			if (keyCode == Canvas.FIRE) {
				// Mode 1 is multi-select and 0 single-select; the result comes back to this item
				// through onEvent.
				SelectForm select = new SelectForm(
						multiSelect ? 1 : 0, this);
				if (options != null) {
					// add options
					int cnt = 0;
					// index marks selected positions with 1 so a second pass can fill an
					// exact-size array; flags false, true, true give selections {1, 2}.
					int[] index = new int[options.size()];
					for (int i = 0; i < options.size(); i++) {
						String[] option = (String[]) options.elementAt(i);
						if ("true".equals(option[2])) {
							// 已选
							select.addItem(option[1], null, -1, true);
							index[i] = 1;
							cnt++;
						}else {
							// 未选
							select.addItem(option[1], null, -1, false);
						}
					}
					if (cnt > 0) {
						int p = 0;
						int[] selections = new int[cnt];
						for (int i = 0; i < index.length; i++) {
							if (index[i] == 1) {
								selections[p] = i;
								p++;
							}
						}
						select.selectIndexes(selections);
					}
				}
				// Hands the display to the list; nothing more happens here until onEvent runs.
				select.activate();
				return true;
			}
		} else if (type == 7) {
			if (keyCode == Canvas.FIRE) {
				try {
					// The TextBox constructor rejects text longer than maxLength or text that
					// breaks the constraint; the retry starts empty.
					editor = new TextBox("", value, maxLength, TextField.PHONENUMBER);
				} catch (Exception e) {
					editor = new TextBox("", "", maxLength, TextField.PHONENUMBER);
				}
				editor.addCommand(new Command("确定", Command.OK, 1));
				editor.addCommand(new Command("返回", Command.CANCEL, 1));
				editor.setCommandListener(this);
				AppManager.getInstance().setCurrent(editor);
				return true;
			}
		} else if (type == 1 ||
				type == 0) {
			if (keyCode == Canvas.FIRE) {
				// 0 is TextField.ANY, so plain text fields take any input.
				int inputType = 0;
				if (type == 1) {
					inputType = TextField.PASSWORD;
				}
				try {
					editor = new TextBox("", value, maxLength, inputType);
				} catch (Exception e) {
					editor = new TextBox("", "", maxLength, TextField.ANY);
				}
				editor.addCommand(new Command("确定", Command.OK, 1));
				editor.addCommand(new Command("返回", Command.CANCEL, 1));
				editor.setCommandListener(this);
				AppManager.getInstance()
						.setCurrent(editor);
				return true;
			}
		} else if (type == 3) {
			if (keyCode == Canvas.FIRE) {
				checked = !checked;
				return true;
			}
		} else if (type == 4) {
			if (keyCode == Canvas.FIRE) {
				// Clears every radio in the shared group, this one included, and then checks this
				// one, so one radio in the group ends up checked; non-radio members are skipped.
				for (int index = 0; index < group.size(); index++) {
					FormItem input = (FormItem) group.elementAt(index);
					if (input.type == 4) {
						if (input.checked) {
							input.checked = false;
						}
					}
				}
				checked = true;
				return true;
			}
		} else if (type == 5) {
			if (keyCode == Canvas.FIRE) {
				// Without a listener FIRE is not consumed, and the method falls through to return
				// false.
				if (listener != null) {
					listener.onComponentEvent(this, actionCode, actionData);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Called by SelectForm: source 1 means a choice was confirmed and 2 means it was cancelled;
	 * data is the SelectForm itself.
	 */
	public final void onEvent(String eventKey, int source, Object data) {
		SelectForm select = (SelectForm) data;
		if (source == 1) {
			// 选择完毕
			int mode = multiSelect ? 1
					: 0;
			int[] indexes = null;
			// Single mode takes the focused row, multi mode the checked rows.
			if (mode == 0) {
				indexes = new int[1];
				indexes[0] = select.getSelectedIndex();
			} else {
				indexes = select.getSelection();
			}
			// All flags are reset first, so options left unchecked in the list end up "false".
			if (options != null) {
				for (int x = 0; x < options.size(); x++) {
					String[] option = (String[]) options.elementAt(x);
					option[2] = "false";
				}
			}
			if (indexes != null) {
				for (int x = 0; x < indexes.length; x++) {
					String[] option = (String[]) options.elementAt(indexes[x]);
					option[2] = "true";
				}
			}
			// After confirming or cancelling, control returns to the form that contains this item.
			getForm().activate();
		} else if (source == 2) {
			// 取消选择
			getForm().activate();
		}
	}

	public final void commandAction(Command c, Displayable displayable) {
		// Only OK copies the edited text; both commands return to the root canvas.
		if (editor == displayable) {
			if (c.getCommandType() == Command.OK) {
				value = editor.getString();
				AppManager.getInstance().setCurrent(// 设置根画布显示
						AppManager.getInstance().getRootCanvas());
			} else if (c.getCommandType() == Command.CANCEL) {
				AppManager.getInstance().setCurrent(// 设置根画布显示
						AppManager.getInstance().getRootCanvas());
			}
		}
	}

	public final void setListener(ComponentListener listener) {
		this.listener = listener;
	}
}
