/*
 * Full-screen scrolling form that lists the service agreement terms as white text items, with an
 * agree soft key on the left and a quit key on the right. Agreeing sets the acceptance flag in
 * LocalDataStore, saves the config, then activates the MainMenuScreen held by the MIDlet; quitting
 * asks AppManager to quit. On show it sets the root banner caption, and after each key press it
 * shows or hides the absolutely positioned title label depending on how far the content has
 * scrolled.
 */
package com.zaldaria;

import com.zaldaria.ui.AppManager;
import com.zaldaria.ui.Container;
import com.zaldaria.ui.Form2;
import com.zaldaria.ui.Menu;
import com.zaldaria.ui.widget.LogoBanner;
import com.zaldaria.ui.widget.TextItem;

public final class ServiceAgreementDialog extends Form2 {
	/**
	 * The subtitles CLOSE and QUIT are what onCommand matches; the first argument is only the
	 * shown label.
	 */
	private Menu okCommand = new Menu(this, "同意", "CLOSE");
	private Menu quitCommand = new Menu(this, "退出", "QUIT");
	private Container content = new Container();
	private TextItem titleLabel = new TextItem("服务协议");

	/**
	 * Comparing from the literal side means a null subtitle simply matches nothing.
	 */
	public final void onCommand(Menu menuDown) {
		if ("CLOSE".equals(menuDown.getSubtitle())) {
			// The flag is set before saving so the stored config records the acceptance.
			LocalDataStore.INSTANCE.agreementAccepted = true;
			LocalDataStore.INSTANCE.saveConfig();
			((ZaldaRiaMIDlet) AppManager.getInstance().getMidlet()).getApp()
					.activate();
		} else if ("QUIT".equals(menuDown.getSubtitle())) {
			AppManager.getInstance().quit();
		}
	}

	public ServiceAgreementDialog(String title) {
		super(title);
		setBgColor(AppManager.getInstance().getTheme().backgroundColor);
		setLeftMenu(this.okCommand);
		setRightMenu(this.quitCommand);
		// The form fills the screen and scrolls in 40-pixel steps.
		this.type = 1;
		this.setWidth(AppManager.getInstance().getRootCanvas().getScreenSize()[0]);
		this.setHeight(AppManager.getInstance().getRootCanvas().getScreenSize()[1]);
		this.enableScroll(true, 40);

		// Content is 4 pixels narrower than the form: 240 becomes 236.
		this.content.setSize(this.getWidth() - 3 - 1, this.getHeight());
		this.addChild(content);
		// Lone newline items act as blank spacer lines between paragraphs.
		content.addChild(new TextItem("\n"));
		titleLabel.setAbsolute(true);
		titleLabel.setTextColor(0x00ffffff);
		// Centres the title horizontally and places it one font line down: a 240 screen and a
		// 64-pixel title give x=88.
		titleLabel.setPos(
				(this.getWidth() - AppManager.getInstance().getTheme().font
						.stringWidth("服务协议")) / 2, AppManager.getInstance()
						.getTheme().font.getHeight());
		content.addChild(titleLabel);
		content.addChild(new TextItem("\n"));
		content.addChild(new TextItem("\n"));
		TextItem tmp = new TextItem(
				"在您使用“身份通客户端软件”以及身份通服务前，请仔细阅读本协议。如选择 “同意”，表示您接受本协议所有条款：");
		// Each paragraph gets the same white text colour explicitly.
		tmp.setTextColor(0x00ffffff);
		content.addChild(tmp);
		content.addChild(new TextItem("\n"));
		tmp = new TextItem(
				"1、身份通客户端软件由远帆软件公司（“远帆”）开发完成，您仅可以为使用身份通服务之目的而使用，远帆有权随时单方面对您变更、中止、终止本软件的授权，因使用本软件产生的任何风险都将由您自行承担。");
		tmp.setTextColor(0x00ffffff);
		content.addChild(tmp);
		content.addChild(new TextItem("\n"));
		tmp = new TextItem(
				"2、“身份通”服务是远帆与相关权威信息系统运营单位合作，向用户提供的信息核查比对服务。");
		tmp.setTextColor(0x00ffffff);
		content.addChild(tmp);
		content.addChild(new TextItem("\n"));
		tmp = new TextItem(
				"3、本服务所依托的第三方技术或数据发生更新延时、不准确或引发的纠纷远帆不承担任何责任。");
		tmp.setTextColor(0x00ffffff);
		content.addChild(tmp);
		content.addChild(new TextItem("\n"));
		tmp = new TextItem("4、您了解并同意远帆单方修改服务规则无须征得您的同意，服务规则应以您使用服务时的页面提示（或发送到该手机的短信或电话等）为准。");
		tmp.setTextColor(0x00ffffff);
		content.addChild(tmp);
		content.addChild(new TextItem("\n"));
		tmp = new TextItem(
				"5、远帆有权对相关服务是否收费、收费标准、收费方式予以单方的变更而无需征得您的同意。");
		tmp.setTextColor(0x00ffffff);
		content.addChild(tmp);
		content.addChild(new TextItem("\n"));
		tmp = new TextItem("6、您同意远帆通过电信公司及其他方式代收服务费，并授权远帆从代管、代收的款项中扣除费用。");
		tmp.setTextColor(0x00ffffff);
		content.addChild(tmp);
		content.addChild(new TextItem("\n"));
		tmp = new TextItem(
				"7、在使用各项核查比对业务时，您须合法得到被核查比对信息所有人的充分授权，通过该软件和服务获得的任何信息仅供参考，未经被核查人和远帆允许，不得将任何信息予以留存或二次利用，否则，由此带来的一切责任均由您承担。");
		tmp.setTextColor(0x00ffffff);
		content.addChild(tmp);
		content.addChild(new TextItem("\n"));
		tmp = new TextItem("8、本协议适用中国法律，所产生的争议由北京仲裁委员会仲裁解决。");
		tmp.setTextColor(0x00ffffff);
		content.addChild(tmp);
		content.addChild(new TextItem("\n"));
		tmp = new TextItem("9、 远帆对于与本协议有关或引起的任何间接、惩罚性、派生的损失、违约或侵权均不负任何责任。");
		tmp.setTextColor(0x00ffffff);
		content.addChild(tmp);
		content.addChild(new TextItem("\n"));
	}

	public final void onShow() {
		super.onShow();
		((LogoBanner) AppManager.getInstance().getRootPage()).setCaption("服务协议");

	}

	/**
	 * The superclass handles the key first, so offsetY already reflects any scroll it caused.
	 */
	public final boolean handleKey(int keyCode) {
		boolean b = super.handleKey(keyCode);
		// The title stays visible until content scrolls more than two font lines up: with 16-pixel
		// lines the cut-off is -32, so -20 shows it and -40 hides it.
		if (offsetY > (-2 * AppManager.getInstance().getTheme().font.getHeight())) {
			titleLabel.setVisible(true);
		} else {
			titleLabel.setVisible(false);
		}
		return b;
	}
}
