/*
 * Hosts a full-screen browser page in which a scrollable ContentForm fills the screen, while this
 * form swaps the soft-key menus and a bottom progress bar as a page load moves through its network
 * callbacks. loadUrl shows the bar and a cancel key, then hands the fetch to the content area. The
 * HttpListener callbacks relabel the bar, then on completion or failure remove it and restore
 * option, back or close menus according to the history depth. The history stack is shared with the
 * content area and drives the back command. A separate update check posts a version request from
 * onSuccess and routes the user's dialog answer back through onEvent.
 */
package com.zaldaria.browser;

import com.zaldaria.AppConfig;
import com.zaldaria.Callback;
import com.zaldaria.ZaldaRiaMIDlet;
import com.zaldaria.LocalDataStore;
import com.zaldaria.net.HttpClient;
import com.zaldaria.net.HttpListener;
import com.zaldaria.net.NetAdapter;
import com.zaldaria.net.NetException;
import com.zaldaria.net.NetManager;
import com.zaldaria.net.TagListener;
import com.zaldaria.net.XmlNode;
import com.zaldaria.ui.AppManager;
import com.zaldaria.ui.Component;
import com.zaldaria.ui.EventListener;
import com.zaldaria.ui.Form2;
import com.zaldaria.ui.InputListener;
import com.zaldaria.ui.Menu;
import com.zaldaria.ui.MessageDialog;
import com.zaldaria.ui.Theme;
import com.zaldaria.ui.widget.ProgressBar;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * 浏览器窗体
 * 
 */
public final class BrowserScreen extends Form2 implements EventListener, HttpListener, Callback
{
	/**
	 * 内容区域
	 */
	private ContentForm content;

	/**
	 * 历史栈
	 */
	private Stack history;

	/**
	 * 加载条
	 */
	private ProgressBar loadingBar;

	/**
	 * 按钮组
	 */
	private Menu optionCommand, closeCommand, backCommand, cancelCommand;

	/**
	 * Page-specific entries, each a Menu or an InputListener, that onComplete merges into the left
	 * menu; onRequestStart clears them for every new request.
	 */
	protected Vector items;

	/**
	 * When set, replaces the right soft key after a page completes; reset to null at each request
	 * start.
	 */
	protected Menu defaultCommand;

	/**
	 * Title for the page menu built in onComplete; null keeps the menu's own title.
	 */
	protected String pageLabel;
	/**
	 * First URL ever loaded; back falls back to it when the history holds at most one entry.
	 */
	private String homeUrl;

	/**
	 * Download address taken from the version reply and opened by platformRequest when the user
	 * accepts the upgrade dialog.
	 */
	private String updateUrl;

	/**
	 * Set when the user starts an update check; onSuccess shows its result dialogs only while this
	 * is true.
	 */
	private boolean checkingUpdate;

	/**
	 * 缺省构造
	 */
	public BrowserScreen(String caption)
	{
		super(caption);

		this.history = new Stack();

		this.items = new Vector();
		this.defaultCommand = null;
		this.pageLabel = null;

		this.updateUrl = null;
		this.checkingUpdate = false;

		// The soft-key swaps in loadUrl and in the callbacks run only while mode is 1.
		this.mode = 1;
		// The form and its content area both take the whole screen size reported by the root
		// canvas.
		int[] size = AppManager.getInstance().getRootCanvas().getScreenSize();

		this.setWidth(size[0]);
		this.setHeight(size[1]);
		this.setPos(0, 0);
		// 内容显示区域
		this.content = new ContentForm();

		this.content.setSize(this.getWidth(), this.getHeight());
		this.content.setPos(0, 0);
		this.content.setListener(this);

		// 设置历史
		this.content.setHistory(this.history);

		// 选项按钮组
		this.optionCommand = new Menu(this, "选项", "OPTION");

		this.optionCommand.addTextItem("刷新页面", "REFRESH");
		this.optionCommand.addTextItem("在线升级", "UPDATE_ONLINE");
		this.optionCommand.addTextItem("关于北辰", "ABOUT");
		this.optionCommand.addTextItem("下载Nimbus", "ZaldaRia");
		this.optionCommand.addTextItem("返回主界面", "MAIN");

		this.optionCommand.setVisible(false);

		// Idle layout puts options on the left and close on the right; back replaces close once
		// history has more than one entry, and cancel replaces both while loading.
		this.setLeftMenu(this.optionCommand);

		// 关闭按钮组
		this.closeCommand = new Menu(this, "返回", "CLOSE");
		this.closeCommand.setVisible(false);

		this.setRightMenu(this.closeCommand);

		// 返回按钮组
		this.backCommand = new Menu(this, "返回", "BACK");
		this.backCommand.setVisible(false);

		// 取消按钮组
		this.cancelCommand = new Menu(this, "取消", "CANCEL");

		this.cancelCommand.setVisible(false);

		// 添加背景
		Theme theme = AppManager.getInstance().getTheme();

		// 内容区可滚动
		this.content.enableScroll(true, theme.font.getHeight());

		this.content.setBgColor(theme.backgroundColor);

		this.setBgColor(0x2b3b58);

		this.addChild(this.content);

		this.setFocused(this.content);

		this.setFixedLayout(1);
	}

	/**
	 * 访问URL
	 * 
	 * @param addRefer
	 *            是否添加Refer
	 */
	public final void loadUrl(String url, boolean post, String postBody, boolean addRefer)
	{
		// A null URL is ignored, so homeUrl and the menus stay untouched.
		if (url == null)
		{
			return;
		}

		// Only the first non-null URL becomes the home page; later calls never change it.
		if (this.homeUrl == null)
		{
			this.homeUrl = url;
		}

		// While loading, the right key cancels and the left key is removed; the completion,
		// failure and cancel paths put them back.
		if (this.mode == 1)
		{
			this.setRightMenu(this.cancelCommand);
			this.setLeftMenu(null);
		}

		this.showLoading();

		this.content.loadUrl(url, post, postBody, addRefer);
	}

	// --------------------------------------

	// EventListener:

	public final void onCommand(Menu m)
	{
		if ("BACK".equals(m.getSubtitle()))
		{
			this.content.goingBack = true;

			// Example: history [A, B] with current page B pops B, then pops A and loads it with a
			// referer; if the top entry is not the current page, that top entry itself is popped
			// and loaded.
			if (this.history.size() > 1)
			{
				if (this.content.currentUrl != null
					&& this.content.currentUrl.equals((String) this.history.elementAt(this.history.size() - 1)))
				{
					this.history.pop();

				}

				this.loadUrl((String) this.history.pop(), false, null, true);
			}
			else
			{
				// With one entry or none left, the home page is reloaded without a referer.
				this.loadUrl(this.homeUrl, false, null, false);
			}
		}
		else if ("CLOSE".equals(m.getSubtitle()))
		{
			((ZaldaRiaMIDlet) AppManager.getInstance().getMidlet()).getApp().activate();
		}
		else if ("BRO_OPEN".equals(m.getSubtitle()))
		{
			// The menu's path holds the target URL.
			this.loadUrl(m.getPath(), false, null, false);
		}
		else if ("CANCEL".equals(m.getSubtitle()))
		{
			// Cancel removes the progress bar, restores the idle soft keys and hides the rendered
			// page before starting a CancelThread with this screen.
			if (this.loadingBar != null)
			{
				this.loadingBar.stop();

				this.loadingBar.setVisible(false);

				this.removeChild(this.loadingBar);

				this.loadingBar = null;
			}

			if (this.history.size() > 1)
			{
				this.setRightMenu(this.backCommand);
			}
			else
			{
				this.setRightMenu(this.closeCommand);
			}

			this.setLeftMenu(this.optionCommand);

			if (this.content.contentComponent != null)
			{
				this.content.contentComponent.setVisible(false);
			}

			(new CancelThread(this)).start();
		}
	}

	public final void itemSelected(InputListener item)
	{
		// 打开链接
		if ("OPEN".equals(item.getAction()))
		{
			// OPEN forwards a FIRE key press to the focused component, as if the centre key had
			// been pressed.
			Component c = this.getCurrent();

			if (c != null)
			{
				c.handleKey(Canvas.FIRE);
			}
		}
		else if ("REFRESH".equals(item.getAction()))
		{
			// Refresh reloads the current URL without a referer; it does nothing before any page
			// has loaded.
			if (this.content.currentUrl != null)
			{
				this.loadUrl(this.content.currentUrl, false, null, false);
			}
		}
		else if ("BRO_OPEN".equals(item.getAction()))
		{
			if (item.getPath() != null)
			{
				this.loadUrl(item.getPath(), false, null, false);
			}
		}
		else if ("UPDATE_ONLINE".equals(item.getAction()))
		{
			// The flag lets onSuccess show its result dialogs; the keys switch to cancel-only as
			// during a page load.
			this.checkingUpdate = true;

			// 检测版本

			this.setRightMenu(this.cancelCommand);

			this.setLeftMenu(null);

			this.showLoading();

			NetAdapter na = new NetAdapter(this, "C_VER");

			na.start();
		}
		// 关闭当前窗口
		else if ("CLOSE".equals(item.getAction()))
		{
			// 释放资源
			this.dismiss();

			((ZaldaRiaMIDlet) AppManager.getInstance().getMidlet()).getApp().activate();
		}
		else if ("ABOUT".equals(item.getAction()))
		{
			this.loadUrl("http://m.portal.example/app/Cms.mvc?page=ABOUT_US", false, null, true);
		}
		else if ("MAIN".equals(item.getAction()))
		{
			// 释放资源
			this.dismiss();

			((ZaldaRiaMIDlet) AppManager.getInstance().getMidlet()).getApp().activate();
		}
		else if ("ZaldaRia".equals(item.getAction()))
		{
			// In MIDP, platformRequest returning true means the request can only be served after
			// the MIDlet exits, so the app quits.
			try
			{
				boolean result =
					AppManager.getInstance().getMidlet().platformRequest("http://wap.vendor.example");

				if (result)
				{
					AppManager.getInstance().quit();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	// -----------------------------------

	/**
	 * 显示加载动画
	 */
	private void showLoading()
	{
		// Creating the bar only when it is absent keeps repeated calls from stacking bars; it is
		// pinned to the bottom edge, full width minus one pixel, with a 100 ms delay.
		if (this.loadingBar == null)
		{
			this.loadingBar = new ProgressBar("连接中..", 5, getWidth() - 4, true);

			this.addChild(loadingBar);

			this.loadingBar.reset(0);

			this.loadingBar.setWidth(this.getWidth() - 1);

			this.loadingBar.setPos(0, this.getHeight() - loadingBar.getHeight());

			this.loadingBar.setDelay(100);

			this.loadingBar.setAbsolute(true);

			this.loadingBar.start();
		}
	}

	// HttpListener:

	public final TagListener getTagListener()
	{
		return null;
	}

	public final void onRequestStart(String url)
	{
		if (this.mode == 1)
		{
			this.setRightMenu(this.cancelCommand);
			this.setLeftMenu(null);
		}

		// showLoading runs first, so loadingBar is non-null for setCaption even if no bar existed
		// yet.
		this.showLoading();
		this.loadingBar.setCaption("正在连接网络");
		this.repaint();

		// Extras left from the previous page are dropped, so onComplete merges only what this
		// request produces.
		this.items.removeAllElements();

		this.defaultCommand = null;

		this.pageLabel = null;
	}

	public final void onConnected(String url, int rspCode, int action)
	{
		if (this.loadingBar != null)
		{
			this.loadingBar.setCaption("正在发送请求");
			this.repaint();
		}
	}

	public final void onFailure(String url, int rspCode, Throwable cause)
	{
		if (this.loadingBar != null)
		{
			this.loadingBar.stop();

			this.loadingBar.setVisible(false);

			this.removeChild(this.loadingBar);

			this.loadingBar = null;
		}

		if (this.mode == 1)
		{
			if (this.history.size() > 1)
			{
				this.setRightMenu(this.backCommand);
			}
			else
			{
				this.setRightMenu(this.closeCommand);
			}

			this.setLeftMenu(this.optionCommand);
		}

		this.repaint();
	}

	public final void onReset()
	{
		this.pendingData = null;
	}

	public final void onSent(String url, int totalJobs, int finishedJobs)
	{
		// Progress is finishedJobs as a percentage of totalJobs, for example 3 of 4 gives 75; a
		// zero total or a negative count keeps the value and shows the waiting caption, which also
		// avoids dividing by zero.
		if (this.loadingBar != null && totalJobs > 0 && finishedJobs >= 0)
		{
			this.loadingBar.setCaption("正在接收数据");
			this.loadingBar.setValue(finishedJobs * 100 / totalJobs);
		}
		else if (this.loadingBar != null)
		{
			this.loadingBar.setCaption("页面读取中，请稍后…");
		}
	}

	public final void onComplete(String type, byte[] packet, Object refId)
	{
		if (this.loadingBar != null)
		{
			this.loadingBar.stop();

			this.loadingBar.setVisible(false);

			this.removeChild(this.loadingBar);

			this.loadingBar = null;
		}

		if (this.mode == 1)
		{
			if (this.history.size() > 1)
			{
				this.setRightMenu(this.backCommand);
			}
			else
			{
				this.setRightMenu(this.closeCommand);
			}

			// Pages that supplied items get a fresh left menu with open, share (left out when the
			// title is "message"), refresh and close, and the i-th item inserted at index i + 1.
			if (this.items.size() > 0)
			{
				Menu menuCommand = new Menu(this, "选项", "OPTION");

				menuCommand.addTextItem("打开", "OPEN");

				if (!"message".equals(this.getTitle()))
				{
					menuCommand.addTextItem("分享", "SHARE");
				}

				menuCommand.addTextItem("刷新", "REFRESH");

				menuCommand.addTextItem("关闭", "CLOSE");

				menuCommand.setVisible(false);

				for (int i = 0; i < this.items.size(); i++)
				{
					// Elements must be Menu or InputListener; anything else fails the cast.
					if (this.items.elementAt(i) instanceof Menu)
					{
						menuCommand.insertSubmenu((Menu) this.items.elementAt(i), i + 1);
					}
					else
					{
						menuCommand.insertItem((InputListener) this.items.elementAt(i), i + 1);
					}
				}

				if (this.pageLabel != null)
				{
					menuCommand.setTitle(this.pageLabel);
				}

				this.setLeftMenu(menuCommand);
			}
			else
			{
				this.setLeftMenu(this.optionCommand);
			}

			// A page-provided default command overrides the back or close choice made above.
			if (this.defaultCommand != null)
			{
				this.setRightMenu(this.defaultCommand);
			}
		}

		this.repaint();

		// For type "25" the packet is parsed as UTF-8 XML, and the dialog reports success only
		// when @ret selects "1"; a parse error leaves node null and shows the failure text.
		if ("25".equals(type))
		{
			XmlNode node = null;

			try
			{
				node = NetManager.create().parse(packet, "UTF-8");
			}
			catch (NetException e)
			{
				e.printStackTrace();
			}

			MessageDialog dialog;

			String msg = "分享失败";

			if (node != null && "1".equals(node.selectNodes("@ret", 2)))
			{
				msg = "分享成功";

				dialog = new MessageDialog(2, msg, null, null);
			}
			else
			{
				dialog = new MessageDialog(2, msg, null, null);
			}

			dialog.activate();
		}
	}

	public final void onSuccess(Object result)
	{
		// The version request carries the product id and code from AppConfig and the server key
		// and account token from the local store.
		String body =
			"<pd ver=\"1.0\" c_ver=\"J30000\" pid=\"" + AppConfig.productId + "\""
				+ " pcode=" + "\"" + AppConfig.productCode + "\"" + " sid=" + "\""
				+ LocalDataStore.INSTANCE.serverKey + "\"" + ">" + "<req " + "name="
				+ "\"" + "lastest_ver" + "\"" + " msg_id=" + "\""
				+ LocalDataStore.INSTANCE.accountToken + "\"" + ">" + "</req>" + "</pd>";

		byte[] contentByte = null;

		try
		{
			// If UTF-8 encoding fails, the body stays null and is still posted.
			contentByte = body.getBytes("UTF-8");
		}
		catch (Exception e1)
		{

		}

		HttpClient client = new HttpClient();

		// The POST blocks until the reply bytes are returned.
		byte[] sarRet =
			client.request("cmnet", "http://m.portal.example/app/Home.mvc/Protocol", contentByte, "POST", true,
				null, null);

		// A null reply, or one of three bytes or fewer, ends the check without any dialog.
		if (sarRet == null || sarRet.length <= 3)
		{
			return;
		}

		XmlNode node = null;

		try
		{
			node = NetManager.create().parse(sarRet, "UTF-8");
		}
		catch (NetException e)
		{
			e.printStackTrace();
		}

		// An unparsable reply surfaces as a RuntimeException to the caller.
		if (node == null)
		{
			throw new RuntimeException("net登录失败!");
		}
		// 更新版本
		if (node != null && "0".equals(node.selectNodes("@ret", 2)))
		{
			if (this.checkingUpdate)
			{
				MessageDialog dialog =
					new MessageDialog(2, "您使用的已是最新版本。", this, "noC_VER");

				dialog.activate();
			}

			return;
		}
		else if (node != null && "1".equals(node.selectNodes("@ret", 2)))
		{
			// For ret "1", a resp/ver value that differs from "J30000", the c_ver sent in the
			// request, stores resp/url and asks to upgrade through a C_VER dialog; an equal value
			// gets the up-to-date dialog, and a missing resp or ver ends with no dialog.
			XmlNode resp = (XmlNode) node.selectNodes("resp", 1);

			if (resp == null)
			{
				return;
			}

			XmlNode verNode = (XmlNode) resp.selectNodes("ver", 1);

			if (verNode != null && !"J30000".equals(verNode.getValue()))
			{
				XmlNode urlNode = (XmlNode) resp.selectNodes("url", 1);

				if (urlNode != null)
				{
					this.updateUrl = urlNode.getValue();
				}

				if (this.checkingUpdate)
				{
					MessageDialog dialog =
						new MessageDialog(0, "有新版本是否立即升级？", this, "C_VER");

					dialog.activate();
				}

				return;
			}
			else if (verNode != null && "J30000".equals(verNode.getValue()))
			{

				if (this.checkingUpdate)
				{
					MessageDialog dialog =
						new MessageDialog(2, "您使用的已是最新版本。", this, "noC_VER");

					dialog.activate();
				}

				return;
			}
		}
	}

	public final void onError(Object code, Throwable cause)
	{
		if (this.loadingBar != null)
		{
			this.loadingBar.stop();

			this.loadingBar.setVisible(false);

			this.removeChild(this.loadingBar);

			this.loadingBar = null;
		}

		// 出错, 或应答未显示对话框: 检测结束, 恢复软键
		if (cause != null || AppManager.getInstance().getCurrentForm() == this)
		{
			// While a dialog from onSuccess is showing, this form is not current, so the keys are
			// restored later by onEvent instead.
			this.setLeftMenu(this.optionCommand);

			if (this.history.size() > 1)
			{
				this.setRightMenu(this.backCommand);
			}
			else
			{
				this.setRightMenu(this.closeCommand);
			}
		}
	}

	public final void onEvent(String eventId, int eventType, Object data)
	{
		// Event type 1 with EXIT quits the application; type 2 with EXIT, type 1 with noC_VER, and
		// any other type 2 event restore the idle soft keys.
		if (1 == eventType
			&& "EXIT".equals(eventId))
		{
			AppManager.getInstance().quit();
		}
		else if (2 == eventType
			&& "EXIT".equals(eventId))
		{
			this.setLeftMenu(this.optionCommand);

			if (this.history.size() > 1)
			{
				this.setRightMenu(this.backCommand);
			}
			else
			{
				this.setRightMenu(this.closeCommand);
			}
		}
		else if (1 == eventType && "C_VER".equals(eventId))
		{
			// C_VER with type 1 opens updateUrl through the platform and then quits whatever
			// platformRequest returns; exceptions are only printed.
			try
			{
				AppManager.getInstance().getMidlet().platformRequest(this.updateUrl);

				AppManager.getInstance().quit();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (1 == eventType && "noC_VER".equals(eventId))
		{
			this.setLeftMenu(this.optionCommand);

			if (this.history.size() > 1)
			{
				this.setRightMenu(this.backCommand);
			}
			else
			{
				this.setRightMenu(this.closeCommand);
			}
		}
		else if (2 == eventType)
		{
			this.setLeftMenu(this.optionCommand);

			if (this.history.size() > 1)
			{
				this.setRightMenu(this.backCommand);
			}
			else
			{
				this.setRightMenu(this.closeCommand);
			}
		}
	}

	// 供取消线程访问内容区域
	static ContentForm getContent(BrowserScreen screen)
	{
		return screen.content;
	}
}
