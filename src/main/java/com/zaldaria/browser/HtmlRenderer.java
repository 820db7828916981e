package com.zaldaria.browser;

import com.zaldaria.net.NetworkFactory;
import com.zaldaria.net.XmlNode;
import com.zaldaria.ui.AppManager;
import com.zaldaria.ui.Component;
import com.zaldaria.ui.ComponentListener;
import com.zaldaria.ui.InputListener;
import com.zaldaria.ui.Menu;
import com.zaldaria.ui.Theme;
import com.zaldaria.ui.widget.FormItem;
import com.zaldaria.ui.widget.IconItem;
import com.zaldaria.ui.widget.LogoBanner;
import com.zaldaria.ui.widget.TextItem;

import java.util.Hashtable;
import java.util.Vector;

public final class HtmlRenderer extends HtmlNode
{
    private Menu menuItem;
    private InputListener menuEntry;
    private Component currentField;
    public HtmlRenderer() {
        this.menuItem = null;
        this.menuEntry = null;
        this.currentField = null;
    }
    
    @Override
	public final void onCloseTag(final ContentForm form) {
        if ("li".equals(this.tagName)) {
            this.newLine(false);
        }
        else if ("menuitem".equals(this.tagName)) {
            if ("menuitem".equals(form.getNode(2).getTagName())) {
                final HtmlRenderer parent = (HtmlRenderer)form.getNode(2);
                if (parent.menuItem != null) {
                    parent.menuItem.addItem(this.menuEntry);
                }
            }
            else if (this.menuItem == null || this.menuItem.getItemCount() <= 0) {
                if (form.getScreen() instanceof BrowserScreen) {
                    ((BrowserScreen)form.getScreen()).items.addElement(this.menuEntry);
                }
            }
            else if (form.getScreen() instanceof BrowserScreen) {
                ((BrowserScreen)form.getScreen()).items.addElement(this.menuItem);
            }
        }
    }
    
    @Override
	public final void onOpenTag(final ContentForm form, final Hashtable attrs) {
        final Theme theme = AppManager.getInstance().getTheme();
        final HtmlNode parentNode = form.currentNode();
        this.inherit(parentNode);
        if ("a".equals(this.tagName)) {
            String href;
            if ((href = (String)attrs.get("href")) != null) {
                this.color = theme.linkColor;
                this.actionType = 1;
                this.actionData = attrs;
            }
        }
        else if ("br".equals(this.tagName)) {
            this.newLine(true);
        }
        else if ("font".equals(this.tagName)) {
            final String color = (String)attrs.get("color");
            if (color != null) {
                if (color.startsWith("#")) {
                    try {
                        this.color = Integer.parseInt(color.substring(1), 16);
                        return;
                    }
                    catch (NumberFormatException ex) {}
                }
                return;
            }
        }
        else if ("img".equals(this.tagName)) {
            final String src = (String)attrs.get("src");
            final String alt = (String)attrs.get("alt");
            final String align = (String)attrs.get("align");
            final IconItem component = new IconItem(src, NetworkFactory.isEmpty(alt) ? "[图]" : alt);
            component.setTextColor(this.color);
            if (align != null) {
                component.setAlignment(align);
            }
            this.block.layout.add(component);
            form.register(component);
            if ("a".equals(parentNode.getTagName())) {
                component.setFocusable(true);
                component.setData(parentNode.actionData);
                component.markActivated(1);
                component.setListener((ComponentListener)form);
            }
            if ("true".equals((String)attrs.get("defaultfocus"))) {
                component.show();
            }
            this.currentField = component;
        }
        else if ("form".equals(this.tagName)) {
            this.actionType = 2;
            final Vector formData = new Vector();
            formData.addElement(attrs.get("action"));
            formData.addElement(new Vector());
            this.actionData = formData;
        }
        else if ("input".equals(this.tagName)) {
            final String type = (String)attrs.get("type");
            final String name = (String)attrs.get("name");
            final String value = (String)attrs.get("value");
            final String maxLength = (String)attrs.get("maxlength");
            final String checked = (String)attrs.get("checked");
            FormItem o = null;
            if ("text".equals(type) || "password".equals(type) || "tel".equals(type)) {
                byte fieldType = 0;
                if ("text".equals(type)) {
                    fieldType = 0;
                }
                else if ("password".equals(type)) {
                    fieldType = 1;
                }
                else if ("tel".equals(type)) {
                    fieldType = 7;
                }
                o = new FormItem(fieldType, form.container);
                o.setTitleAndValue(name, value);
                if (maxLength != null) {
                    try {
                        o.setMaxLength(Integer.parseInt(maxLength));
                    }
                    catch (NumberFormatException ex2) {}
                }
                this.block.layout.add(o);
                this.newLine(false);
                this.currentField = o;
            }
            else if ("checkbox".equals(type) || "radio".equals(type)) {
                final int fieldType = "checkbox".equals(type) ? 3 : 4;
                (o = new FormItem((byte)fieldType, form.container)).setTitleAndValue(name, value);
                o.setChecked(checked != null);
                this.block.layout.add(o);
                this.currentField = o;
            }
            else if ("submit".equals(type) || "sms_submit".equals(type)) {
                o = new FormItem((byte)5, form.container);
                o.setTitleAndValue(name, value == null ? "" : value);
                o.setWidth(o.getFont().stringWidth(o.getValue()) + 6);
                this.block.layout.add(o);
                if ("submit".equals(type)) {
                    o.setAction(this.actionType, this.actionData);
                }
                else {
                    ((Vector)this.actionData).addElement(attrs);
                    o.setAction(this.actionType, this.actionData);
                }
                o.setListener((ComponentListener)form);
                this.currentField = o;
            }
            else if ("hidden".equals(type)) {
                (o = new FormItem((byte)6, form.container)).setTitleAndValue(name, value);
                ((Vector)((Vector)this.actionData).elementAt(1)).addElement(o);
                this.currentField = o;
            }
            if (o != null && "true".equals((String)attrs.get("defaultfocus"))) {
                o.show();
            }
        }
        else if ("select".equals(this.tagName)) {
            final FormItem formItem;
            (formItem = new FormItem((byte)2, form.container)).setTitleAndValue((String)attrs.get("name"), (String)attrs.get("value"));
            formItem.setMultiSelect("true".equals((String)attrs.get("multiple")));
            this.block.layout.add(formItem);
            this.currentField = formItem;
            if ("true".equals((String)attrs.get("defaultfocus"))) {
                formItem.show();
            }
        }
        else if ("option".equals(this.tagName)) {
            final FormItem select = (FormItem)((HtmlRenderer)parentNode).currentField;
            final String[] option = new String[3];
            option[0] = (String)attrs.get("value");
            option[2] = (String)attrs.get("selected");
            if (option[2] == null) {
                option[2] = "false";
            }
            select.addOption(option);
        }
        else if ("hr".equals(this.tagName)) {
            this.newLine(false);
            final IconItem headerBar;
            this.block.layout.add(headerBar = IconItem.createHeaderBar(form.getContentWidth()));
            form.register((Component)headerBar);
            this.currentField = headerBar;
        }
        else if ("ea".equals(this.tagName)) {
            this.color = theme.linkColor;
            this.actionType = 10;
            this.actionData = attrs;
            final String text = (String)attrs.get("text");
            final StringBuffer sb = new StringBuffer();
            sb.append("唠叨一下：");
            sb.append(text);
            final TextItem textItem;
            (textItem = new TextItem(sb.toString(), this.actionType, this.actionData)).setListener((ComponentListener)form);
            this.block.layout.add((Component)textItem);
            if ("true".equals((String)attrs.get("defaultfocus"))) {
                textItem.show();
            }
        }
        else if ("money".equals(this.tagName)) {
            this.color = theme.linkColor;
            this.actionType = 11;
            this.actionData = attrs;
            final String label = (String)attrs.get("label");
            final TextItem textItem;
            (textItem = new TextItem(label, this.actionType, this.actionData)).setListener((ComponentListener)form);
            this.block.layout.add((Component)textItem);
            if ("true".equals((String)attrs.get("defaultfocus"))) {
                textItem.show();
            }
        }
        else if ("menu".equals(this.tagName)) {
            // the menu tag itself creates nothing; its children are handled on their own
        }
        else if ("leftmenu".equals(this.tagName)) {
            final String title = (String)attrs.get("title");
            if (title != null && form.getScreen() instanceof BrowserScreen) {
                ((BrowserScreen)form.getScreen()).pageLabel = title;
            }
        }
        else if ("rightmenu".equals(this.tagName)) {
            final String title = (String)attrs.get("title");
            final String url = (String)attrs.get("url");
            if (url != null && form.getScreen() instanceof BrowserScreen) {
                (((BrowserScreen)form.getScreen()).defaultCommand = new Menu(form.getScreen())).setTitle(title);
                ((BrowserScreen)form.getScreen()).defaultCommand.setSubtitle("BRO_OPEN");
                ((BrowserScreen)form.getScreen()).defaultCommand.setPath(url);
            }
        }
        else if ("menuitem".equals(this.tagName)) {
            final String parentTag = parentNode.getTagName();
            final String title = (String)attrs.get("title");
            final String url = (String)attrs.get("url");
            if (!"menuitem".equals(parentTag)) {
                this.menuItem = new Menu(form.getScreen(), title, "BRO_OPEN");
                this.menuItem.setVisible(false);
                this.menuEntry = new InputListener(null, title, "BRO_OPEN");
            }
            else {
                this.menuEntry = new InputListener(((HtmlRenderer)parentNode).menuItem, title, "BRO_OPEN");
            }
            if (url != null) {
                this.menuEntry.setPath(url);
            }
        }
        else if (("para".equals(this.tagName) || "failed".equals(this.tagName)) && "callback".equals(parentNode.getTagName())) {
            this.xmlNode = new XmlNode();
            this.xmlNode.setName(this.tagName);
            this.xmlNode.setAttributes(attrs);
            if (parentNode.xmlNode != null) {
                parentNode.xmlNode.addChild('\u0002', this.xmlNode);
            }
        }
    }
    
    @Override
	public final void onText(final ContentForm form, String text, final HtmlNode node) {
        if ("title".equals(this.tagName)) {
            if (text == null) {
                text = "";
            }
            ((LogoBanner)AppManager.getInstance().getPage()).setCaption(text);
        }
        else if (this.block != null) {
            if ("option".equals(this.tagName)) {
                final FormItem formItem;
                (formItem = (FormItem)((HtmlRenderer)form.getNode(2)).currentField).getOption(formItem.getOptionCount() - 1)[1] = text;
            }
            else {
                this.block.onText(form, text, node);
            }
        }
    }
}
