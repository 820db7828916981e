/*
 * Shows a splash screen with a logo, title, company name and an animated points bar while the app
 * probes the network, registers and logs in. onSuccess and onError act as steps of one chain keyed
 * by tag strings. An adapt_net probe comes first. A reg_client request follows when no server key
 * is stored. A login step then fetches config_data, caches menu, link and image data in
 * LocalDataStore and opens the main menu. onFailure turns network faults into dialogs, switching
 * the shared HttpClient.connectionMode once for the probe before giving up.
 */
package com.zaldaria;

import com.zaldaria.net.HttpClient;
import com.zaldaria.net.HttpListener;
import com.zaldaria.net.NetAdapter;
import com.zaldaria.net.NetException;
import com.zaldaria.net.NetManager;
import com.zaldaria.net.NetworkFactory;
import com.zaldaria.net.TagListener;
import com.zaldaria.net.XmlNode;
import com.zaldaria.ui.AppManager;
import com.zaldaria.ui.Component;
import com.zaldaria.ui.ComponentListener;
import com.zaldaria.ui.EventListener;
import com.zaldaria.ui.Form2;
import com.zaldaria.ui.KeySetupCanvas;
import com.zaldaria.ui.Menu;
import com.zaldaria.ui.MessageDialog;
import com.zaldaria.ui.widget.IconItem;
import com.zaldaria.ui.widget.LogoBanner;
import com.zaldaria.ui.widget.TextItem;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Image;

public final class LoadingScreen
extends Form2
implements EventListener, ComponentListener, HttpListener, Callback {

	private Image logoImage = null;
	private IconItem logoView = null;
	private IconItem brandView = null;
	private TextItem titleLabel = null;
	private TextItem companyLabel = null;
	private PointsBar progressGauge = null;

	/**
	 * Number of times the adapt_net probe has been retried after error code -6. At 0 one retry in
	 * the other connection mode is still allowed; after that the failure dialog is shown.
	 */
	private int retryCount = 0;

	public LoadingScreen() {
		super("Loading");
		enableScroll(true, 5);
		setBgColor(0x1f2c43);
		setLayoutMode((byte) 2);
		// Children are added only after every image and widget is built. If either PNG fails to
		// load, nothing is added, fields set before the failure keep their values, and the error
		// is only printed.
		try {
			logoImage = Image.createImage("/loadinglogo.png");
			logoView = new IconItem(logoImage, "");
			brandView = new IconItem(Image.createImage("/sft.png"), "");
			titleLabel = new TextItem("\u8bc1\u4ef6\u4fe1\u606f\u5b9e\u65f6\u6838\u67e5\u6bd4\u5bf9");
			titleLabel.setAutoSized(false);
			companyLabel = new TextItem("Example Systems");
			companyLabel.setAutoSized(false);
			companyLabel.setTextColor(0x8893ad);
			progressGauge = new PointsBar("", 1, 5, false);
			progressGauge.setDelay(500);
			addChild(logoView);
			addChild(brandView);
			addChild(titleLabel);
			addChild(companyLabel);
			addChild(progressGauge);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return;
	}

	/**
	 * Sizes the form to the full screen and places each widget relative to the screen and to the
	 * logo, then starts the points bar. It relies on the widgets the constructor created.
	 */
	public final void layoutContent() {
		activate();
		setPos(0, 0);
		setWidth(AppManager.getInstance().getRootCanvas().getScreenSize()[0]);
		setHeight(AppManager.getInstance().getRootCanvas().getScreenSize()[1]);
		if (logoView != null) {
			// The logo is centred both ways: on a 240x320 screen a 100x80 logo lands at (70, 120).
			logoView.setPos((getWidth() - logoView.getWidth()) / 2, (getHeight() - logoView.getHeight()) / 2);
		}
		if (brandView != null) {
			// The brand image is centred horizontally at one fifth of the height, which is y 64 on
			// a 320 high screen.
			brandView.setPos((getWidth() - brandView.getWidth()) / 2, getHeight() / 5);
		}
		titleLabel.setTextColor(0xffffff);
		// Text narrower than the screen is centred and wider text starts at x 10. Either way it
		// sits 10 below the logo's bottom edge.
		if (titleLabel.getTextWidth() < getWidth()) {
			titleLabel.setPos((getWidth() - titleLabel.getTextWidth()) / 2, logoView.getPosY() + logoView.getHeight() + 10);
		} else {
			titleLabel.setPos(10, logoView.getPosY() + logoView.getHeight() + 10);
		}
		if (companyLabel.getTextWidth() < getWidth()) {
			// Centred text sits 5 lower than the fallback. With height 320 and label height 20 the
			// y is 320 - 40 + 5 = 285, versus 280 when the text is too wide.
			companyLabel.setPos((getWidth() - companyLabel.getTextWidth()) / 2, getHeight() - (companyLabel.getHeight() << 1) + 5);
		} else {
			companyLabel.setPos(10, getHeight() - (companyLabel.getHeight() << 1));
		}
		// The bar is centred three of its own heights above the company label, so the label must
		// be positioned first.
		progressGauge.setPos((getWidth() - progressGauge.getWidth()) / 2, companyLabel.getPosY() - progressGauge.getHeight() * 3);
		super.repaint();
		progressGauge.start();
	}

	public final void onEvent(Menu menu) {
		return;
	}

	/**
	 * Does the network work for the tag handed back by NetAdapter: adapt_net sends a probe, and
	 * login fetches config_data and opens the main menu. Other tags are ignored.
	 */
	public final void onSuccess(Object object) {
		if ("adapt_net".equals(object)) {
			// The static mode is read before the client is built and written back after, so the
			// probe runs in the mode that was current. The mode also travels as the request's tag
			// object.
			int mode = HttpClient.connectionMode;
			String url = "http://m.service.example/sftong/Home.mvc/Index";
			HttpClient httpClient = new HttpClient(30);
			HttpClient.connectionMode = mode;
			httpClient.request("adapt_net", url, "n".getBytes(), "POST", true, this, new Integer(mode));
			// A non-zero errorCode after the probe becomes a RuntimeException for the caller.
			if (httpClient.errorCode != 0) {
				throw new RuntimeException("\u9002\u914d\u7f51\u7edc\u5931\u8d25!");
			}
		} else if ("login".equals(object)) {
			// Builds the config_data request from the product id and code, server key, account
			// token, screen width and last sync id, with the image format fixed to png.
			String data = "<pd ver=\"1.0\" c_ver=\"J30000\" pid=\"" + AppConfig.productId + "\"" + " pcode=" + "\"" + AppConfig.productCode + "\"" + " sid=" + "\"" + LocalDataStore.INSTANCE.serverKey + "\"" + ">" + "<req " + "name=" + "\"" + "config_data" + "\"" + " msg_id=" + "\"" + LocalDataStore.INSTANCE.accountToken + "\"" + ">" + "<param " + "name=" + "\"" + "format" + "\"" + " value=" + "\"" + "png" + "\"" + "/>" + "<param " + "name=" + "\"" + "width" + "\"" + " value=" + "\"" + AppManager.getInstance().getWidth() + "\"" + "/>" + "<param " + "name=" + "\"" + "timestamp" + "\"" + " value=" + "\"" + LocalDataStore.INSTANCE.lastSyncId + "\"" + "/>" + "</req>" + "</pd>";
			
			byte[] body = null;
			try {
				// If UTF-8 encoding fails, the body stays null and the post still goes out.
				body = data.getBytes("UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpClient httpClient = new HttpClient();
			byte[] netrep = httpClient.request("cmnet", "http://m.service.example/sftong/Home.mvc/Protocol", body, "POST", true, this, null);
			XmlNode tmp = null;
			try {
				tmp = NetManager.create().parse(netrep, "UTF-8");
			} catch (NetException e) {
				e.printStackTrace();
			}
			// The reply is the byte array request returns. A reply that is missing or cannot be
			// parsed aborts with a RuntimeException instead of a dialog.
			if (tmp == null) {
				throw new RuntimeException("net\u767b\u5f55\u5931\u8d25!");
			}
			// When ret is 0, the server's info text, if present, is shown in a dialog and the
			// splash stays up. A ret other than 0 or 1 does nothing.
			if (tmp != null && "0".equals(tmp.selectNodes("@ret", 2))) {
				if (tmp.selectNodes("@info", 2) != null) {
					MessageDialog dialog = new MessageDialog(3, (String) tmp.selectNodes("@info", 2), this, null);
					dialog.activate();
				}
			} else if (tmp != null && "1".equals(tmp.selectNodes("@ret", 2))) {
				// Only resp nodes named config_data with their own ret of 1 are used; the rest are
				// skipped.
				Vector res = (Vector) tmp.selectNodes("resp", 0);
				for (int i = 0; i < res.size(); ++i) {
					XmlNode item = (XmlNode) res.elementAt(i);
					if (item == null || !"config_data".equals(item.selectNodes("@name", 2)) || !"1".equals(item.selectNodes("@ret", 2))) continue;
					Vector menuData = (Vector) item.selectNodes("menu", 0);
					LocalDataStore.INSTANCE.items = menuData;
					XmlNode logo = (XmlNode) item.selectNodes("layout", 1);
					if (logo != null) {
						// Each layout child appends its path, text, icon and open values to four
						// parallel lists, so one index refers to the same link in all four.
						Vector logoSources = logo.getChildren();
						for (int j = 0; j < logo.getChildCount(); ++j) {
							synchronized (this) {
								XmlNode logoItem = (XmlNode) logoSources.elementAt(j);
								LocalDataStore.INSTANCE.linkUrls.addElement(logoItem.selectNodes("@path", 2));
								LocalDataStore.INSTANCE.linkItems.addElement(logoItem.getValue());
								LocalDataStore.INSTANCE.linkIcons.addElement(logoItem.selectNodes("@icon", 2));
								LocalDataStore.INSTANCE.linkTypes.addElement(logoItem.selectNodes("@open", 2));
							}
						}
						// Icons are read from index 0 of linkIcons, which lines up with this
						// layout only when the link lists were empty before this response was
						// appended.
						String[] prevTitles = LocalDataStore.getImageTitles(logo.getChildCount());
						Hashtable bannerImages = new Hashtable();
						Hashtable imageCache = new Hashtable();
						Vector imageIndexes = new Vector();
						int changed = 0;
						HttpClient imageClient = new HttpClient();
						for (int k = 0; k < logo.getChildCount(); ++k) {
							String logoIconUrl = (String) LocalDataStore.INSTANCE.linkIcons.elementAt(k);
							// The file name is the text after the last slash, so img/banner2.png
							// gives banner2.png. With no slash, the whole string is used.
							String titleToken = logoIconUrl.substring(logoIconUrl.lastIndexOf('/') + 1);
							// download only icons whose file name differs from the stored one
							if (titleToken != null && !titleToken.equals(prevTitles[k]) && (netrep = imageClient.request("getImage", logoIconUrl, null, "GET", true, null, null)) != null) {
								bannerImages.put(String.valueOf(k), logoIconUrl.substring(logoIconUrl.lastIndexOf('/') + 1));
								imageCache.put(String.valueOf(k), netrep);
								// The three collections share the index as a string key, which
								// keeps title, bytes and the list of changed indexes matched.
								imageIndexes.addElement(String.valueOf(k));
								changed = 1;
							}
						}
						// Titles and images are written only when at least one download returned
						// data, and only for the indexes that changed.
						if (changed == 1) {
							LocalDataStore.saveImageTitles(bannerImages, imageIndexes);
							LocalDataStore.saveImages(imageCache, imageIndexes);
						}
					}
					XmlNode adData = (XmlNode) item.selectNodes("ad", 1);
					// Each ad child overwrites adUrl and adType, so the last ad node wins. Its
					// icon is fetched only when the file name differs from the saved ad image
					// name, and saved only when the download returns data.
					for (int l = 0; adData != null && l < adData.getChildCount(); ++l) {
						XmlNode adNode = (XmlNode) adData.getChildren().elementAt(l);
						LocalDataStore.INSTANCE.adUrl = (String) adNode.selectNodes("@path", 2);
						LocalDataStore.INSTANCE.adType = (String) adNode.selectNodes("@open", 2);
						String adIconUrl = (String) adNode.selectNodes("@icon", 2);
						if (adIconUrl == null) continue;
						String adIconName = adIconUrl.substring(adIconUrl.lastIndexOf('/') + 1);
						if (adIconName.equals(LocalDataStore.getAdImageName()) || (netrep = new HttpClient().request("getImage", adIconUrl, null, "GET", true, null, null)) == null) continue;
						LocalDataStore.saveAdImage(adIconName, netrep);
					}
				}
				// When both stored key codes are 0, the key setup canvas is made current first.
				if (LocalDataStore.selectKey == 0 && LocalDataStore.backKey == 0) {
					KeySetupCanvas gslCanvas = new KeySetupCanvas();
					AppManager.getInstance().getDisplay().setCurrent(gslCanvas);
				}
				MainMenuScreen app = null;
				// An empty, hidden LogoBanner page is shown before MainMenuScreen is built. If
				// either step throws, a dialog replaces the dismissed splash and nothing is saved.
				try {
					LogoBanner logoContent = new LogoBanner();
					logoContent.setVisible(false);
					logoContent.setWidth(AppManager.getInstance().getWidth());
					AppManager.getInstance().setPage(logoContent);
					AppManager.getInstance().showPage();
					app = new MainMenuScreen();
				} catch (Exception e) {
					e.printStackTrace();
					MessageDialog mbox = new MessageDialog(10, "\u767b\u5f55\u5931\u8d25,\u8bf7\u60a8\u9000\u51fa\u540e\u91cd\u65b0\u542f\u52a8\u8f6f\u4ef6\uff01", this, null);
					dismiss();
					mbox.activate();
					return;
				}
				if (progressGauge != null) {
					progressGauge.stop();
				}
				repaint();
				dismiss();
				// Until the agreement is accepted, its dialog is shown instead of the main menu;
				// the menu is still handed to the MIDlet either way.
				if (!LocalDataStore.INSTANCE.agreementAccepted) {
					ServiceAgreementDialog dialog = new ServiceAgreementDialog("\u670d\u52a1\u534f\u8bae");
					dialog.activate();
				} else {
					app.activate();
				}
				((ZaldaRiaMIDlet) AppManager.getInstance().getMidlet()).setApp(app);
				AppManager.getInstance().repaint();
				// The connection mode in use when login succeeded is stored in the config.
				LocalDataStore.INSTANCE.connectionMode = HttpClient.connectionMode;
				LocalDataStore.INSTANCE.saveConfig();
			}
		}
	}

	/**
	 * Called with the adapt_net tag and no throwable, it continues startup. With no server key it
	 * registers the client and then starts login; otherwise it starts login at once. Any other
	 * tag, or a throwable, does nothing.
	 */
	public final void onError(Object object, Throwable th) {
		if ("adapt_net".equals(object) && th == null && LocalDataStore.INSTANCE.serverKey == null) {
			LocalDataStore.INSTANCE.initImageStores();
			if (HttpClient.connectionMode == 1) {
				// In mode 1 the first entry of getHosts(2) becomes the mobile number. A null array
				// leaves the stored number unchanged.
				String[] hosts = NetworkFactory.getHosts(2);
				if (hosts != null) {
					LocalDataStore.INSTANCE.mobileNumber = hosts[0];
				}
			}
			// The screen is sent as height*width, for example 320*240. serverKey is null in this
			// branch, so the sid attribute carries the text null.
			String message = "<pd ver=\"1.0\" c_ver=\"J30000\" pid=\"" + AppConfig.productId + "\"" + " pcode=" + "\"" + AppConfig.productCode + "\"" + " sid=" + "\"" + LocalDataStore.INSTANCE.serverKey + "\"" + ">" + "<req " + "name=" + "\"" + "reg_client" + "\"" + " msg_id=" + "\"" + LocalDataStore.INSTANCE.accountToken + "\"" + ">" + "<param " + "name=" + "\"" + "mobile_number" + "\"" + " value=" + "\"" + LocalDataStore.INSTANCE.mobileNumber + "\"" + "/>" + "<param " + "name=" + "\"" + "screen" + "\"" + " value=" + "\"" + AppManager.getInstance().getHeight() + "*" + AppManager.getInstance().getWidth() + "\"" + "/>" + "</req>" + "</pd>";
			
			byte[] body = null;
			try {
				body = message.getBytes("UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpClient httpClient = new HttpClient();
			byte[] netrep = httpClient.request("cmnet", "http://m.service.example/sftong/Home.mvc/Protocol", body, "POST", true, this, null);
			XmlNode tmp = null;
			try {
				tmp = NetManager.create().parse(netrep, "UTF-8");
			} catch (NetException e) {
				e.printStackTrace();
			}
			if (tmp == null) {
				throw new RuntimeException("net\u6ce8\u518c\u5931\u8d25!");
			}
			if (tmp != null && "0".equals(tmp.selectNodes("@ret", 2))) {
				if (tmp.selectNodes("@info", 2) != null) {
					MessageDialog dialog = new MessageDialog(10, (String) tmp.selectNodes("@info", 2), this, null);
					dialog.activate();
				}
			} else if (tmp != null && "1".equals(tmp.selectNodes("@ret", 2))) {
				Vector res = (Vector) tmp.selectNodes("resp", 0);
				// The first reg_client resp with ret 1 sets the server key from its sid child and
				// ends the loop.
				for (int i = 0; i < res.size(); ++i) {
					XmlNode item = (XmlNode) res.elementAt(i);
					if (item == null || !"reg_client".equals(item.selectNodes("@name", 2)) || !"1".equals(item.selectNodes("@ret", 2))) continue;
					XmlNode sidNode = (XmlNode) item.selectNodes("sid", 1);
					LocalDataStore.INSTANCE.serverKey = sidNode.getValue();
					break;
				}
				// Login starts on a new NetAdapter only when a key was obtained; otherwise no
				// further request is made and the splash stays up.
				if (LocalDataStore.INSTANCE.serverKey != null) {
					NetAdapter adapter = new NetAdapter(this, "login");
					adapter.start();
				}
			}
		} else if ("adapt_net".equals(object) && th == null && LocalDataStore.INSTANCE.serverKey != null) {
			NetAdapter adapter = new NetAdapter(this, "login");
			adapter.start();
		}
		return;
	}

	public final TagListener getTagListener() {
		return null;
	}

	public final void onComponentEvent(Component component, int i, Object object) {
		return;
	}

	public final void onEvent(String string, int i, Object object) {
		return;
	}

	public final void onConnected(String string, int i, int j) {
		return;
	}

	public final void onSent(String string, int n, int i) {
		return;
	}

	public final void onRequestStart(String string) {
		return;
	}

	/**
	 * Progress and completion callbacks do nothing here, because each response is taken from the
	 * value request returns.
	 */
	public final void onComplete(String string, byte[] data, Object object) {
		return;
	}

	/**
	 * Turns connection faults into dialogs that dismiss the splash. This covers a
	 * SecurityException for any tag, a ConnectionNotFoundException for tags other than adapt_net,
	 * and code -6 on adapt_net once the retry is used up. Other failures are ignored.
	 */
	public final void onFailure(String string, int i, Throwable th) {
		if (th instanceof SecurityException) {
			MessageDialog mbox = new MessageDialog(10, "\u60a8\u5df2\u7ecf\u53d6\u6d88\u4e86\u7f51\u7edc\u94fe\u63a5,\u7f51\u7edc\u4e0d\u53ef\u7528,\u9000\u51fa\u540e\u91cd\u8bd5\uff01", this, null);
			dismiss();
			mbox.activate();
			return;
		}
		if (!"adapt_net".equals(string) && th instanceof ConnectionNotFoundException) {
			MessageDialog mbox = new MessageDialog(10, "\u5f53\u524d\u7684\u63a5\u5165\u70b9\u4e0d\u7528,\u8bf7\u60a8\u9000\u51fa\u540e\u91cd\u65b0\u542f\u52a8\u8f6f\u4ef6\uff01", this, null);
			dismiss();
			mbox.activate();
			return;
		}
		// on the first failure switch the connection mode and retry once
		if ("adapt_net".equals(string) && i == -6 && this.retryCount <= 0) {
			// The mode toggles between 1 and 2, and any other value becomes 2. A new adapter
			// restarts the probe after a delay of 200.
			if (HttpClient.connectionMode == 2) {
				HttpClient.connectionMode = 1;
			} else {
				HttpClient.connectionMode = 2;
			}
			++this.retryCount;
			NetAdapter adapter = new NetAdapter(this, "adapt_net");
			adapter.startDelayed(200);
			return;
		}
		if ("adapt_net".equals(string) && i == -6) {
			MessageDialog mbox = new MessageDialog(10, "\u7f51\u7edc\u4e0d\u53ef\u7528,\u8bf7\u60a8\u9000\u51fa\u540e\u91cd\u65b0\u542f\u52a8\u8f6f\u4ef6\uff01", this, null);
			dismiss();
			mbox.activate();
		}
		return;
	}
}
