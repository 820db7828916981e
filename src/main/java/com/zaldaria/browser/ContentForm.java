/*
 * Scrollable page area that fetches an address on a separate request thread and builds the page
 * while the response is still being parsed. load drives HttpClient with this object as both
 * progress listener and tag listener. The first tag of a response clears the old page, each later
 * tag pushes a renderer onto the node stack, and text goes to the renderer on top. Link,
 * form-submit and message events from the built components start new loads or open the composer.
 * onComplete commits the loaded address as current and, when asked, pushes it onto the shared
 * history stack.
 */
package com.zaldaria.browser;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import com.zaldaria.MessageComposer;
import com.zaldaria.net.HttpClient;
import com.zaldaria.net.HttpListener;
import com.zaldaria.net.TagListener;
import com.zaldaria.ui.AppManager;
import com.zaldaria.ui.Component;
import com.zaldaria.ui.ComponentListener;
import com.zaldaria.ui.Container;
import com.zaldaria.ui.Form2;
import com.zaldaria.ui.widget.FormItem;
import com.zaldaria.ui.widget.IconItem;

/**
 * <p>
 * Title: 浏览器内容区域
 * </p>
 * 
 * <p>
 * 描述：可滚动的页面区域。通过HttpClient读取页面, 边读边由HtmlRenderer构建页面组件;
 * 处理页面中链接、表单提交和写信息等组件事件, 并维护浏览历史
 * </p>
 */
public final class ContentForm extends Container implements HttpListener,
		TagListener, ComponentListener {
	/**
	 * 当前页面地址
	 */
	String currentUrl = null;

	/**
	 * 是否正在返回上一页
	 */
	boolean goingBack = false;

	/**
	 * 页面中的表单输入组件
	 */
	Vector container = new Vector();

	/**
	 * 页面组件的容器
	 */
	Container contentComponent = null;

	/**
	 * 请求进度的监听者
	 */
	private HttpListener listener = null;

	/**
	 * 浏览历史
	 */
	private Stack history = null;

	/**
	 * 标签节点栈(栈底为根节点)
	 */
	private Stack nodes = new Stack();

	/**
	 * 页面读取完后再加载图片的组件
	 */
	private Vector images = new Vector();

	/**
	 * 正在进行的请求
	 */
	private HttpClient client = null;

	/**
	 * 正在请求的地址及是否加入历史
	 */
	private String loadingUrl = null;

	/**
	 * History is pushed only from onComplete, which reads this flag together with loadingUrl.
	 */
	private boolean loadingRefer = false;

	/**
	 * 是否尚未收到正在请求的页面的标签
	 */
	private boolean fresh = false;

	/**
	 * Set this before the first loadUrl: every HttpListener callback below forwards to it without
	 * a null check.
	 */
	public final void setListener(HttpListener listener) {
		this.listener = listener;
	}

	/**
	 * Needed before any load with addRefer true, because onComplete pushes onto it directly.
	 */
	public final void setHistory(Stack history) {
		this.history = history;
	}

	/**
	 * 在新线程中访问URL
	 * 
	 * @param url
	 *            地址
	 * @param post
	 *            是否POST
	 * @param body
	 *            POST的内容
	 * @param addRefer
	 *            是否加入浏览历史
	 */
	public final void loadUrl(String url, boolean post, String body,
			boolean addRefer) {
		// Returns at once; the request itself runs on the RequestThread started here.
		new RequestThread(this, url, post, body, addRefer).start();
	}

	/**
	 * 读取页面(在请求线程中执行), 301/302时跟随一次跳转
	 */
	static void load(ContentForm form, String url, boolean post, String body,
			boolean addRefer) throws Exception {
		HttpClient client = new HttpClient();
		client.enableHeaders(true);
		// Stored on the form so stop() can close the request in progress.
		form.client = client;
		form.loadingUrl = url;
		form.loadingRefer = addRefer;
		// The old page stays visible until the first tag of the new response arrives; onTagStart
		// then clears it because of this flag.
		form.fresh = true;
		client.request(url, url, body == null ? null : body.getBytes("UTF-8"),
				post ? "POST" : "GET", false, form, null);
		if ((client.statusCode == HttpConnection.HTTP_MOVED_PERM
				|| client.statusCode == HttpConnection.HTTP_MOVED_TEMP)
				&& client.redirectUrl != null) {
			url = resolve(url, client.redirectUrl);
			// Updated so that onComplete records the redirected address as currentUrl and in
			// history.
			form.loadingUrl = url;
			client.request(url, url, null, "GET", false, form, null);
		}
		// Images registered while the page was built are loaded only after the whole page is read,
		// and only when the request ended without an error code.
		if (client.errorCode == 0) {
			for (int i = 0; i < form.images.size(); i++) {
				((IconItem) form.images.elementAt(i)).loadIfNeeded();
			}
		}
	}

	/**
	 * 停止正在进行的请求
	 */
	final void stop() {
		if (client != null) {
			client.close();
		}
	}

	/**
	 * 开始一个新页面: 清除旧页面的组件
	 */
	private void newPage() {
		// Resets every per-page collection before the first component of the new page is added, so
		// form inputs and images from the old page are not carried over.
		clearChildren();
		container.removeAllElements();
		images.removeAllElements();
		contentComponent = new Container();
		contentComponent.setLayoutMode((byte) 1);
		contentComponent.setWidth(getContentWidth());
		// Scrolls back to the top for the new page.
		offsetY = 0;
		addChild(contentComponent);
		HtmlRenderer root = new HtmlRenderer();
		root.color = AppManager.getInstance().getTheme().textColor;
		root.block = new HtmlBlock(this);
		// The root renderer carries the theme text colour and the block for this form, and it
		// stays at the bottom of the stack because onTagEnd never pops the last entry.
		nodes.removeAllElements();
		nodes.push(root);
	}

	/**
	 * 按文档顺序把组件加入页面
	 */
	final void add(Component component) {
		contentComponent.addChild(component);
	}

	/**
	 * 登记页面读取完后需要加载图片的组件
	 */
	final void register(Component component) {
		images.addElement(component);
	}

	final HtmlNode currentNode() {
		return getNode(1);
	}

	/**
	 * 获取节点栈中的节点
	 * 
	 * @param n
	 *            1 为栈顶, 2 为其父节点, 依此类推
	 */
	final HtmlNode getNode(int n) {
		// Counts down from the top. With the stack [root, body, a], getNode(1) is a and getNode(3)
		// is root.
		return (HtmlNode) nodes.elementAt(nodes.size() - n);
	}

	final Form2 getScreen() {
		return getForm();
	}

	final int getContentWidth() {
		return getWidth() - 3;
	}

	/**
	 * 把相对地址转换为绝对地址(相对于base地址)
	 */
	private static String resolve(String base, String href) {
		if (href.indexOf("://") > 0 || base == null) {
			return href;
		}
		if (base.indexOf('?') >= 0) {
			base = base.substring(0, base.indexOf('?'));
		}
		if (href.startsWith("/")) {
			// Finds the first slash after the scheme's "://", so the prefix kept is scheme plus
			// host.
			int host = base.indexOf('/', base.indexOf("://") + 3);
			return (host < 0 ? base : base.substring(0, host)) + href;
		}
		return base.substring(0, base.lastIndexOf('/') + 1) + href;
	}

	/**
	 * URL编码(UTF-8)
	 */
	private static void encode(StringBuffer out, String text) throws Exception {
		// A null value is encoded as an empty string, so the field is still sent with an empty
		// value.
		byte[] bytes = (text == null ? "" : text).getBytes("UTF-8");
		for (int i = 0; i < bytes.length; i++) {
			// Masked because Java bytes are signed. Without the mask, UTF-8 bytes of 0x80 and
			// above would be negative and b >> 4 would index outside the hex digits.
			int b = bytes[i] & 0xff;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z')
					|| (b >= '0' && b <= '9') || b == '-' || b == '_'
					|| b == '.' || b == '*') {
				out.append((char) b);
			} else if (b == ' ') {
				out.append('+');
			} else {
				out.append('%');
				out.append("0123456789ABCDEF".charAt(b >> 4));
				out.append("0123456789ABCDEF".charAt(b & 0xf));
			}
		}
	}

	private static void appendField(StringBuffer out, FormItem field)
			throws Exception {
		// Fields without a title have no name and are left out completely.
		if (field.getTitle() == null) {
			return;
		}
		// The '&' separator goes only between pairs, never before the first one.
		if (out.length() > 0) {
			out.append('&');
		}
		encode(out, field.getTitle());
		out.append('=');
		encode(out, field.getValue());
	}

	// ComponentListener:

	public final void onComponentEvent(Component comp, int type, Object param) {
		try {
			// For type 1 the param is a Hashtable whose "href" is resolved against the current
			// page; the link is fetched with GET and added to history.
			if (type == 1) {
				String href = (String) ((Hashtable) param).get("href");
				loadUrl(resolve(currentUrl, href), false, null, true);
			} else if (type == 2) {
				// For type 2 the param is a Vector of the action address and a Vector of hidden
				// fields. Visible inputs are sent first; types 3 and 4 are included only when
				// checked, and every other type is always included.
				Vector data = (Vector) param;
				StringBuffer body = new StringBuffer();
				for (int i = 0; i < container.size(); i++) {
					FormItem field = (FormItem) container.elementAt(i);
					if ((field.getType() != 3 && field.getType() != 4)
							|| field.isChecked()) {
						appendField(body, field);
					}
				}
				Vector hidden = (Vector) data.elementAt(1);
				for (int i = 0; i < hidden.size(); i++) {
					appendField(body, (FormItem) hidden.elementAt(i));
				}
				loadUrl(resolve(currentUrl, (String) data.elementAt(0)), true, body
						.toString(), true);
			} else if (type == 10) {
				// A "text" value replaces the stored draft only when present; the composer is
				// opened with the stored draft either way.
				String text = (String) ((Hashtable) param).get("text");
				if (text != null) {
					MessageComposer.draftMessage = text;
				}
				AppManager.getInstance().setCurrent(
						new MessageComposer(MessageComposer.draftMessage, ""));
			}
		} catch (Exception e) {
			// Failures are printed and swallowed, so a bad event leaves the current page in place.
			e.printStackTrace();
		}
	}

	// TagListener:

	public final void onTagStart(String name, Hashtable attrs) {
		if (fresh) {
			fresh = false;
			newPage();
		}
		HtmlRenderer node = new HtmlRenderer();
		// Lowercased so that renderers see a single spelling of each tag name.
		node.tagName = name.toLowerCase();
		// onOpenTag runs before the push, so during it currentNode() is still the parent; this is
		// what lets a child read its parent's state.
		node.onOpenTag(this, attrs);
		nodes.push(node);
	}

	public final void onTagText(String text) {
		HtmlNode node = currentNode();
		node.onText(this, text, node);
	}

	public final void onTagEnd(String name) {
		// The root is never popped, and the end tag's name is not compared with the top node, so
		// any end tag closes whatever node is on top.
		if (nodes.size() > 1) {
			currentNode().onCloseTag(this);
			nodes.pop();
		}
	}

	// HttpListener:

	public final TagListener getTagListener() {
		return this;
	}

	public final void onRequestStart(String url) {
		listener.onRequestStart(url);
	}

	public final void onConnected(String url, int rspCode, int action) {
		listener.onConnected(url, rspCode, action);
	}

	public final void onSent(String url, int total, int finished) {
		listener.onSent(url, total, finished);
	}

	public final void onFailure(String url, int code, Throwable cause) {
		listener.onFailure(url, code, cause);
	}

	public final void onComplete(String url, byte[] data, Object refId) {
		// currentUrl and history change only here, once a load completes.
		currentUrl = loadingUrl;
		if (loadingRefer) {
			history.push(loadingUrl);
		}
		goingBack = false;
		// 新页面没有指定焦点时, 由第一个可选择的组件获得焦点
		Component focused = getCurrent();
		if (contentComponent != null
				&& (focused == null || focused.getParent() != contentComponent)) {
			contentComponent.navigate(0);
		}
		listener.onComplete(url, data, refId);
	}
}
