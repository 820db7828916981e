/*
 * Main menu form: a grid of link icons, an ad image below it, and a soft-key menu built from
 * server-supplied XML plus fixed system entries. Grid picks, ad clicks and menu items are handled
 * the same way: links of type "mlg" load in an in-app BrowserScreen, and other links go to the
 * device through platformRequest. The online-update check shares the updating flag, progressDialog
 * and updateUrl across itemSelected, onSuccess, onError, onCommand and onEvent. itemSelected
 * starts the check, CANCEL clears updating so later replies show no dialog, and a type 1 C_VER
 * event in onEvent opens updateUrl.
 */
package com.zaldaria;

import com.zaldaria.ui.Form2;
import com.zaldaria.ui.InputListener;
import com.zaldaria.ui.Menu;
import com.zaldaria.ui.MessageDialog;
import com.zaldaria.ui.StatusBar;
import com.zaldaria.ui.widget.IconItem;
import com.zaldaria.ui.widget.LogoBanner;
import com.zaldaria.ui.widget.ProgressBar;
import com.zaldaria.ui.widget.GridView;
import com.zaldaria.ui.widget.SelectionListener;
import com.zaldaria.ui.AppManager;
import com.zaldaria.ui.Component;
import com.zaldaria.ui.ComponentListener;
import com.zaldaria.ui.EventListener;
import com.zaldaria.browser.BrowserScreen;
import com.zaldaria.net.HttpClient;
import com.zaldaria.net.XmlNode;
import com.zaldaria.net.NetManager;
import com.zaldaria.net.NetAdapter;
import com.zaldaria.net.NetException;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MainMenuScreen extends Form2 
implements SelectionListener, EventListener, ComponentListener, Callback {
	
	private GridView iconGrid;
	private IconItem logo;
	/**
	 * Download address from the last reply that reported a newer version; read when a C_VER event
	 * of type 1 arrives.
	 */
	private String updateUrl = null;
	/**
	 * True from the moment the user starts an update check until CANCEL; onSuccess shows its
	 * result dialogs only while it is set.
	 */
	private boolean updating = false;
	/**
	 * Created lazily by the first update request and reset to null on cancel or error, so a
	 * repeated request while one is showing reuses it.
	 */
	private ProgressBar progressDialog;
	private Menu menuCommand;
	private Menu exitCommand;
	private Menu cancelCommand;
	/**
	 * Fallback icons for grid slots 0 to 5 whose stored image is missing; later slots have no
	 * fallback.
	 */
	private String[] iconPaths = new String[] {
		"/g1.png", "/g2.png", "/g3.png", "/g4.png", "/g5.png", "/g6.png"
	};
	
	public MainMenuScreen() {
		super("main");
		setBgColor(0x2B3B58);
		setWidth(AppManager.getInstance().getRootCanvas().getScreenSize()[0]);
		setHeight(AppManager.getInstance().getHeight() - AppManager.getInstance().getPage().getHeight() - StatusBar.barHeight);
		selected = 0;
		
		// left menu
		menuCommand = new Menu(this, "菜单", "SELECT");
		exitCommand = new Menu(this, "退出", "EXIT");
		// Must run after menuCommand exists, because it adds server and system items to it.
		buildMenuItem();
		cancelCommand = new Menu(this, "取消", "CANCEL");
		cancelCommand.setVisible(false);
		menuCommand.setVisible(false);
		exitCommand.setVisible(false);
		setLeftMenu(menuCommand);
		setRightMenu(exitCommand);
		
		// main screen elements
		setLayoutMode((byte) 2);
		enableScroll(true, 100);
		// The grid is built first because the ad image is placed 10 pixels below its bottom edge.
		// If loadIcons failed, iconGrid is null, the logo block throws, and the catch leaves the
		// screen without the image.
		loadIcons();
		try {
			byte[] logoData = LocalDataStore.getAdImageData();
			logo = new IconItem(Image.createImage(logoData,0,logoData.length), "");
			logo.setPosX((getWidth() - logo.getWidth())/2);
			logo.setPosY(iconGrid.getPosY() + iconGrid.getHeight()+10);
			logo.setFocusable(true);
			logo.setListener(this);
			addChild(logo);
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Pairs images with LocalDataStore link items. A null image in slots 0–5 is replaced by the
	 * matching default file, and a null image further on is dropped: with 8 links and slot 7
	 * empty, the grid gets 7 icons for 8 items.
	 */
	private void loadIcons() {
		try {
			Vector icons = new Vector();
			Image[] cimgs = LocalDataStore.getImages(LocalDataStore.INSTANCE.linkItems.size());
			for (int i=0; i<cimgs.length; i++) {
				if (cimgs[i] != null) {
					icons.addElement(cimgs[i]);
				}
				else if (cimgs[i] == null && i < 6) {
					// use default icons
					cimgs[i] = Image.createImage(iconPaths[i]);
					icons.addElement(cimgs[i]);
				}
			}
			
			iconGrid = new GridView();
			iconGrid.setListener(this);
			// interconnection of iconGrid and Store
			iconGrid.setItems(icons, LocalDataStore.INSTANCE.linkItems);
			addChild(iconGrid);
			iconGrid.setFocusable(true);
			iconGrid.show();
			iconGrid.layout();
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Only the EXIT and CANCEL subtitles are handled. EXIT asks for confirmation, and onEvent
	 * handles the answer under the command EXIT.
	 */
	public final void onCommand(Menu menu) {
		if ("EXIT".equals(menu.getSubtitle())) {
			MessageDialog exitDialog = new MessageDialog(0, "您是否要退出身份通？", this, "EXIT");
			exitDialog.activate();
		}
		else if ("CANCEL".equals(menu.getSubtitle())) {
			updating = false;
			if (progressDialog != null) {
				progressDialog.stop();
				progressDialog.setVisible(false);
				removeChild(progressDialog);
				progressDialog = null;
			}
			setLeftMenu(menuCommand);
			setRightMenu(exitCommand);
		}
	}
	
	// event handlers
	public final void itemSelected(InputListener item) {
		// Dispatches on the item's action string. Server menu items carry their open attribute as
		// action and their path as URL, while system items use fixed action keys.
		if ("ABOUT".equals(item.getAction())) {
			openLink("mlg", "http://m.portal.example/sftong/Cms.mvc?page=ABOUT_US");
		}
		else if ("HELP".equals(item.getAction())) {
			openLink("mlg", "http://m.portal.example/sftong/Cms.mvc?page=HELP");
		}
		else if ("EXIT".equals(item.getAction())) {
			MessageDialog d = new MessageDialog(0, "您是否要退出身份通？", this, "EXIT");
			d.activate();
		}
		else if ("mlg".equals(item.getAction())) {
			openLink("mlg", item.getPath());
		}
		else if ("browser".equals(item.getAction())) {
			openLink("browser", item.getPath());
		}
		else if ("ZALDARIA".equals(item.getAction())) {
			openLink("browser", "http://go.downloads.example/dld/download.asp?PID=60003388");
		}
		else if ("UPDATE_ONLINE".equals(item.getAction())) {
			// While the check runs, the soft keys are reduced to Cancel; CANCEL, onError or
			// onEvent restore them.
			updating = true;
			setRightMenu(cancelCommand);
			setLeftMenu(null);
			if (progressDialog == null) {
				progressDialog = new ProgressBar("连接中..", 5, getWidth()-4, true);
				addChild(progressDialog);
				progressDialog.reset(0);
				progressDialog.setWidth(getWidth()-1);
				progressDialog.setPos(0, getHeight()-progressDialog.getHeight()-1);
				progressDialog.setDelay(100);
				progressDialog.setAbsolute(true);
				progressDialog.start();
			}
			NetAdapter n = new NetAdapter(this, "C_VER");
			n.start();
		} else if ("KEY".equals(item.getAction())) {
			com.zaldaria.ui.KeySetupCanvas k = new com.zaldaria.ui.KeySetupCanvas();
			AppManager.getInstance().getDisplay().setCurrent(k);
		}
	}
	
	/**
	 * Type mlg clears history and loads the URL in a new BrowserScreen. Type browser hands the URL
	 * to the device and quits when platformRequest returns true, which means the app must exit
	 * before the request is served. Other types do nothing.
	 */
	private void openLink(String type, String url) {
		if ("mlg".equals(type)) {
			clearHistory();
			BrowserScreen b = new BrowserScreen("Browser");
			b.activate();
			b.loadUrl(url, false, null, true);
		}
		else if ("browser".equals(type)) {
			boolean b;
			try {
				b = AppManager.getInstance().getMidlet().platformRequest(url);
				if (b) AppManager.getInstance().quit();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * The grid index selects the link at the same position in linkTypes and linkUrls; an index
	 * outside linkItems loads nothing.
	 */
	public final void onSelect(int index) {
		clearHistory();
		BrowserScreen b = new BrowserScreen("Browser");
		b.activate();
		if (index >= 0 && index < LocalDataStore.INSTANCE.linkItems.size()) {
			if ("mlg".equals(LocalDataStore.INSTANCE.linkTypes.elementAt(index))) {				
				b.loadUrl((String)LocalDataStore.INSTANCE.linkUrls.elementAt(index), false, null, true);
			}
			else {
				boolean ok;
				try {
					ok = AppManager.getInstance().getMidlet().platformRequest(
							(String)LocalDataStore.INSTANCE.linkUrls.elementAt(index));
					if (ok) {
						AppManager.getInstance().quit();
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Only clicks on the ad image are acted on. Its target comes from adType and adUrl and is
	 * handled like a grid link.
	 */
	public final void onComponentEvent(Component source, int type, Object data) {
		if (source == logo) {
			if ("mlg".equals(LocalDataStore.INSTANCE.adType)) {				
				clearHistory();
				BrowserScreen b = new BrowserScreen("Browser");
				b.activate();
				b.loadUrl(LocalDataStore.INSTANCE.adUrl, false, null, true);
			}
			else {
				boolean ok;
				try {
					ok = AppManager.getInstance().getMidlet().platformRequest(
							LocalDataStore.INSTANCE.adUrl);
					if (ok) {
						AppManager.getInstance().quit();
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads the children of the first node in LocalDataStore.items. A child with no path becomes a
	 * hidden submenu keyed by its id. A child with a path goes to the top menu when parent_id is
	 * 0, or into the submenu already registered under its parent_id. Example: id 5 without a path,
	 * followed by parent_id 5 with a path, nests the item; in the reverse order the item is
	 * dropped.
	 */
	private void buildMenuItem() {
		Vector cs = LocalDataStore.INSTANCE.items;
		if (cs != null && cs.size() > 0) {
			Hashtable submenu = new Hashtable();
			XmlNode r = (XmlNode)cs.elementAt(0);
			for (int i=0; i<r.getChildCount(); i++) {
				XmlNode sub = (XmlNode)r.getChildren().elementAt(i);
				String text = sub.getValue();
				String id  = (String)sub.selectNodes("@id", 2);
				String path  = (String)sub.selectNodes("@path", 2);
				String openAction  = (String)sub.selectNodes("@open", 2);
				String parentId = (String)sub.selectNodes("@parent_id", 2);
				if (path != null && !"".equals(path)) {
					if (path != null && parentId != null && "0".equals(parentId)) {
						InputListener l = new InputListener(menuCommand, text, openAction);
						l.setPath(path);
						menuCommand.addItem(l);
					}
					else if (path != null && parentId != null && !"0".equals(parentId)) {
						Menu item = (Menu)submenu.get(parentId);
						if (item != null) {
							InputListener l = new InputListener(item, text, openAction);
							l.setPath(path);
							item.addItem(l);
						}
					}
				}
				else {
					Menu sm = new Menu(this);
					sm.setVisible(false);
					menuCommand.addSubmenuItem(sm, text, "");
					submenu.put(id, sm);
				}
			}
		}
		// sys menu item
		menuCommand.addTextItem("使用帮助", "HELP");
		menuCommand.addTextItem("在线升级", "UPDATE_ONLINE");
		menuCommand.addTextItem("关于星联讯", "ABOUT");
		menuCommand.addTextItem("下载Lumaco", "ZALDARIA");
		menuCommand.addTextItem("按键适配", "KEY");
		menuCommand.addTextItem("退出软件", "EXIT");
	}
	
	public final void activate() {
		super.activate();
		((LogoBanner)AppManager.getInstance().getRootPage()).setCaption("身份通");
	}
	
	/**
	 * Builds the lastest_ver request by string concatenation, with the account token as msg_id and
	 * the server key as sid, then posts it as UTF-8. It parses the reply's ret attribute: 0 means
	 * up to date, and 1 means a resp element with ver and url follows.
	 */
	public final void onSuccess(Object attachment) {
		String st = "<pd ver=\"1.0\" c_ver=\"J30000\" pid=\""+AppConfig.productId+"\"" +
		" pcode="+"\""+AppConfig.productCode+"\""+" sid="+"\""+LocalDataStore.INSTANCE.serverKey+"\""+">";
		st += "<req name=\"";
		String API = "lastest_ver";
		st += API+"\"";
		st += " msg_id=\"";
		String random = LocalDataStore.INSTANCE.accountToken;
		st += random+"\"";
		st += ">";
		st += "</req>";
		st += "</pd>";
		byte[] data = null;
		try {
			data = st.getBytes("UTF-8");
		}
		catch (Exception ex) {
		}
		HttpClient lc = new HttpClient();
		byte[] resp = lc.request("cmnet", "http://m.portal.example/sftong/Home.mvc/Protocol", data, "POST", true, null, null);	
		XmlNode root;
		if (resp != null && resp.length > 3) {
			root = null;
			try {
				root = NetManager.create().parse(resp, "UTF-8");
			}
			catch (NetException e) {
				e.printStackTrace();
			}
			if (root == null) {
				// An unparseable reply raises an exception out of onSuccess instead of being
				// reported in a dialog.
				throw new RuntimeException("net登录失败!");
			}
			if (root != null && "0".equals(root.selectNodes("@ret", 2))) {
				// no update found
				if (updating) {
					MessageDialog noC_VERDlg = new MessageDialog(2, "您使用的已是最新版本。", this, "noC_VER");
					noC_VERDlg.activate();
				}
				return;
			}
			else if (root != null && "1".equals(root.selectNodes("@ret", 2))) {
				XmlNode resp1 = (XmlNode)root.selectNodes("resp", 1);
				if (resp1 == null) return;
				XmlNode newVer = (XmlNode)resp1.selectNodes("ver", 1);
				// Any version string other than the one this build sends as c_ver counts as newer,
				// so an older server value also triggers the upgrade offer.
				if (newVer != null && !"J30000".equals(newVer.getValue())) {
					// update found
					XmlNode downloadUrl = (XmlNode)resp1.selectNodes("url", 1);
					if (downloadUrl != null) {
						updateUrl = downloadUrl.getValue();
					}
					if (updating) {
						MessageDialog updateDlg = new MessageDialog(0, "有新版本是否立即升级？", this, "C_VER");
						updateDlg.activate();
					}
					return;
				}
				else if (newVer != null && "J30000".equals(newVer.getValue())) {
					// no update found
					if (updating) {
						MessageDialog noC_VERDlg = new MessageDialog(2, "您使用的已是最新版本。", this, "noC_VER");
						noC_VERDlg.activate();
					}
					return;
				}
			}
		}
	}
	
	public final void onError(Object attachment,Throwable error) {
		if (progressDialog != null) {
			progressDialog.stop();
			progressDialog.setVisible(false);
			removeChild(progressDialog);
			progressDialog = null;
		}
		// an error, or a reply that brought up no dialog: the check is over
		if (error != null || AppManager.getInstance().getCurrentForm() == this) {
			setLeftMenu(menuCommand);
			setRightMenu(exitCommand);
		}
	}

	public final void onEvent(String command, int type, Object data) {
		// Type 1 on EXIT quits. Type 2 restores the main soft keys for any command, so the
		// explicit EXIT case and the final branch behave the same.
		if (1 == type && "EXIT".equals(command)) {
			AppManager.getInstance().quit();
		}
		else if (2 == type && "EXIT".equals(command)) {
			setLeftMenu(menuCommand);
			setRightMenu(exitCommand);
		}
		else if (1 == type && "C_VER".equals(command)) {
			try {
				// The app quits after the request whatever platformRequest returns, unlike
				// openLink.
				AppManager.getInstance().getMidlet().platformRequest(updateUrl);
				AppManager.getInstance().quit();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		else if (1 == type && "noC_VER".equals(command)) {
			setLeftMenu(menuCommand);
			setRightMenu(exitCommand);
		}
		else if (2 == type) {
			setLeftMenu(menuCommand);
			setRightMenu(exitCommand);
		}
	}
}
