/*
 * A form for writing a text message to one or more recipients and sending it to the server. A send
 * command checks the fields, builds a sendmsg XML body and starts a NetAdapter with the sendSmS
 * tag. onSuccess then posts that body, and onComplete reads the ret attribute of the reply to
 * report the result. Two static strings outlive each form: pendingRecipients collects
 * comma-separated recipient lists until Back clears it, and draftMessage keeps the text while a
 * friend is picked.
 */
package com.zaldaria;

import com.zaldaria.net.HttpClient;
import com.zaldaria.net.HttpListener;
import com.zaldaria.net.NetAdapter;
import com.zaldaria.net.NetException;
import com.zaldaria.net.NetManager;
import com.zaldaria.net.TagListener;
import com.zaldaria.net.XmlNode;
import com.zaldaria.ui.AppManager;
import com.zaldaria.ui.MessageDialog;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class MessageComposer
extends Form
implements HttpListener, Callback, CommandListener {

	private TextField recipientField;
	private TextField messageField;
	private Command sendCommand;
	private Command sendOnlineCommand;
	private Command pickFriendCommand;
	private Command backCommand;
	private Command pickServiceCommand;
	private String messageText;
	private String recipient;
	/**
	 * Built in commandAction and read by onSuccess, so it must be set before the sendSmS adapter
	 * runs.
	 */
	private String requestXml;
	private static String pendingRecipients = "";
	public static String draftMessage = "";

	/**
	 * The recipient's form decides the field. A value starting with 44 gets a read-only field and
	 * no pick-friend command. A comma after the first character appends the value to
	 * pendingRecipients and shows the whole list in a free-text field. Anything else goes into a
	 * 15-character phone number field.
	 */
	public MessageComposer(String content, String recipient) {
		super("\u5199\u4fe1\u606f");
		if (recipient == null) {
			recipient = "";
		}
		this.messageField = new TextField("\u5199\u4fe1\u606f", content, 2000, TextField.ANY);
		String tmp = "\u624b\u673a\u53f7\u7801\u6216MemberID";
		if (recipient.indexOf("44") == 0) {
			this.recipientField = new TextField(tmp, recipient, 1000, TextField.UNEDITABLE);
		} else if (recipient.indexOf(",") > 0) {
			pendingRecipients = pendingRecipients + recipient;
			this.recipientField = new TextField(tmp, pendingRecipients, 1000, TextField.ANY);
		} else {
			// A leading 010- loses its dash, so 010-12345678 becomes 01012345678.
			if (recipient.startsWith("010-")) {
				recipient = "010" + recipient.substring(4);
			}
			this.recipientField = new TextField(tmp, recipient, 15, TextField.PHONENUMBER);
		}
		this.sendCommand = new Command("\u53d1\u9001", Command.OK, 1);
		this.sendOnlineCommand = new Command("\u4ec5\u53d1\u9001\u5728\u7ebf\u6d88\u606f", Command.OK, 2);
		this.pickFriendCommand = new Command("\u9009\u62e9\u597d\u53cb", Command.OK, 3);
		this.pickServiceCommand = new Command("\u9009\u62e9\u5ba2\u670d", Command.OK, 4);
		this.backCommand = new Command("\u8fd4\u56de", Command.BACK, 5);
		this.append(this.recipientField);
		this.append(this.messageField);
		this.addCommand(this.sendCommand);
		this.addCommand(this.sendOnlineCommand);
		this.addCommand(this.pickServiceCommand);
		if (recipient.indexOf("44") != 0) {
			this.addCommand(this.pickFriendCommand);
		}
		this.addCommand(this.backCommand);
		this.setCommandListener(this);
	}

	/**
	 * Every command first reads both fields. One trailing comma is dropped from the recipient, so
	 * a,b, becomes a,b.
	 */
	public final void commandAction(Command cmd, Displayable displayable) {
		this.recipient = this.recipientField.getString();
		if (this.recipient != null && this.recipient.endsWith(",")) {
			this.recipient = this.recipient.substring(0, this.recipient.length() - 1);
		}
		this.messageText = this.messageField.getString();
		if (cmd == this.sendCommand || cmd == this.sendOnlineCommand) {
			// Sending needs a non-empty recipient and text, and text with no character of value
			// 255; otherwise a warning Alert is shown.
			if (this.recipient.length() > 0 && this.messageText.length() > 0 && this.messageText.indexOf(255) < 0 && this.messageText != null) {
				this.requestXml = "<sendmsg sid=\"" + LocalDataStore.INSTANCE.serverKey + "\" type=\"";
				String tmp = "0";
				// Send gives type 0 and send-online gives type 1; reply and tid are always 0.
				if (cmd == this.sendCommand) {
					tmp = "0";
				} else if (cmd == this.sendOnlineCommand) {
					tmp = "1";
				}
				// Recipient and text are escaped, while the server key goes in as is. A finished
				// body looks like <sendmsg sid="K" type="0"
				// reply="0"><tid>0</tid><to>123</to><txt>hi</txt></sendmsg>.
				this.requestXml = this.requestXml + tmp + "\" reply=\"" + 0 + "\"" + ">" + "<tid>" + 0 + "</tid>" + "<to>" + escapeXml(this.recipient) + "</to>";
				this.requestXml = this.requestXml + "<txt>" + escapeXml(this.messageText) + "</txt>";
				this.requestXml = this.requestXml + "</sendmsg>";
				NetAdapter adapter = new NetAdapter(this, "sendSmS");
				adapter.start();
			} else {
				Alert alert = new Alert("\u8b66\u544a", "\u7535\u8bdd\u6216\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a", null, AlertType.INFO);
				AppManager.getInstance().getDisplay().setCurrent(alert);
			}
		} else if (cmd == this.pickServiceCommand) {
			// The service command always puts 1100 in the recipient field, replacing what was
			// typed.
			if (this.recipient != null) {
				this.recipient = "1100";
				this.recipientField.setString(this.recipient);
			}
		} else if (cmd == this.pickFriendCommand) {
			// Non-empty text is kept in draftMessage before the list dialog opens on the root
			// canvas. Empty text leaves any earlier draft in place.
			if (this.messageText != null && this.messageText.length() > 0) {
				MessageComposer.draftMessage = this.messageText;
			}
			ListDialog listDialog = new ListDialog(null);
			listDialog.activate();
			AppManager.getInstance().getDisplay().setCurrent(AppManager.getInstance().getRootCanvas());
		} else if (cmd == this.backCommand) {
			AppManager.getInstance().getDisplay().setCurrent(AppManager.getInstance().getRootCanvas());
			// Back clears the collected recipient list, so the next comma-separated list starts
			// fresh.
			MessageComposer.pendingRecipients = "";
		}
		return;
	}

	// escapes characters that would break the XML request body
	private static String escapeXml(String text) {
		// Each character is handled once, so an ampersand added by a replacement is never escaped
		// again: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Apostrophes pass through unchanged.
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < text.length(); ++i) {
			char ch = text.charAt(i);
			if (ch == '&') {
				buffer.append("&amp;");
			} else if (ch == '<') {
				buffer.append("&lt;");
			} else if (ch == '>') {
				buffer.append("&gt;");
			} else if (ch == '"') {
				buffer.append("&quot;");
			} else {
				buffer.append(ch);
			}
		}
		return buffer.toString();
	}

	/**
	 * For the sendSmS tag, posts the stored body as UTF-8 to the server URL plus
	 * sendmessage/default.aspx, with this form as listener for the reply.
	 */
	public final void onSuccess(Object object) {
		if ("sendSmS".equals(object)) {
			HttpClient httpClient = new HttpClient();
			try {
				httpClient.request("sendSmS", LocalDataStore.INSTANCE.getServerUrl() + "sendmessage/default.aspx", this.requestXml.getBytes("UTF-8"), "POST", true, this, null);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	public final void onError(Object object, Throwable th) {
		return;
	}

	public final TagListener getTagListener() {
		return null;
	}

	public final void onRequestStart(String string) {
		return;
	}

	/**
	 * Only ret 1 or 0 shows a dialog, returns to the root canvas and clears draftMessage; any
	 * other value leaves the form showing. A parse failure goes to AppManager.handleError.
	 */
	public final void onComplete(String string, byte[] data, Object object) {
		try {
			XmlNode response = NetManager.create().parse(data, "UTF-8");
			String ret = (String) response.selectNodes("@ret", 2);
			if ("1".equals(ret)) {
				AppManager.getInstance().getDisplay().setCurrent(AppManager.getInstance().getRootCanvas());
				MessageDialog message = new MessageDialog(2, "\u4fe1\u606f\u5df2\u7ecf\u6210\u529f\u53d1\u9001", null, null);
				message.activate();
				MessageComposer.draftMessage = "";
			} else if ("0".equals(ret)) {
				AppManager.getInstance().getDisplay().setCurrent(AppManager.getInstance().getRootCanvas());
				MessageDialog message = new MessageDialog(2, "\u4fe1\u606f\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5!", null, null);
				message.activate();
				MessageComposer.draftMessage = "";
			}
		} catch (NetException e) {
			e.printStackTrace();
			AppManager.handleError(e);
		}
	}

	/**
	 * Any request failure shows an error Alert over the form, whose fields keep their text.
	 */
	public final void onFailure(String string, int i, Throwable th) {
		th.printStackTrace();
		Alert alert = new Alert("\u8b66\u544a", "\u4fe1\u606f\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5!", null, AlertType.ERROR);
		AppManager.getInstance().getDisplay().setCurrent(alert);
	}

	public final void onSent(String string, int n, int i) {
		return;
	}

	public final void onConnected(String string, int i, int j) {
		return;
	}
}
