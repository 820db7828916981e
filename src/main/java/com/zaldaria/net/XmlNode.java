/*
 * Holds a parsed element tree in which each node keeps a name, a text value, an attribute table, a
 * parent link and ordered children with one marker character per child. addChild builds the tree
 * and sets parent links, findChildren matches child names case-insensitively, and selectNodes
 * walks relative slash-separated paths over those matches, ending in an element list, a single
 * element or an attribute value.
 */
package com.zaldaria.net;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class XmlNode
{
    private Hashtable attributes;
    private String name;
    private String value;
    private XmlNode parent;
    private Vector children;
    /**
     * Holds one char per child, at the same index as that child, as passed to addChild.
     */
    private StringBuffer childTags;
    
    /**
     * Null when the node has no attribute table or the key is absent.
     */
    public final String getAttribute(final String key) {
        if (this.attributes == null) {
            return null;
        }
        return (String)this.attributes.get(key);
    }
    
    public XmlNode() {
        this.attributes = null;
        this.name = "";
        this.value = "";
        this.parent = null;
        this.children = null;
        this.childTags = new StringBuffer();
    }
    
    public final String getName() {
        return this.name;
    }
    
    public final void setName(final String name) {
        this.name = name;
    }

    public final String getValue() {
        return this.value;
    }
    
    public final void setValue(final String value) {
        this.value = value;
    }
    
    public final XmlNode getParent() {
        return this.parent;
    }
    
    public final void setParent(final XmlNode parent) {
        this.parent = parent;
    }
    
    /**
     * With no children a new empty Vector is returned, so adding to it attaches nothing to this
     * node.
     */
    public final Vector getChildren() {
        if (this.children == null) {
            return new Vector(0);
        }
        return this.children;
    }
    
    /**
     * Compares lowercased names, so "Item" matches "item"; children that are not XmlNode are
     * skipped and the original order is kept.
     */
    private Vector findChildren(final String name) {
        if (name == null || this.children == null) {
            return new Vector(0);
        }
        final Enumeration elements = this.children.elements();
        final Vector vector = new Vector();
        while (elements.hasMoreElements()) {
            final Object child = elements.nextElement();
            if (child instanceof XmlNode) {
                final XmlNode xmlNode = (XmlNode)child;
                if (name.toLowerCase().equals(xmlNode.name.toLowerCase())) {
                    vector.addElement(xmlNode);
                }
            }
        }
        return vector;
    }
    
    public final int getChildCount() {
        if (this.children == null) {
            return 0;
        }
        return this.children.size();
    }
    
    /**
     * Appends at the end, since the insert index equals the current count, and keeps childTags
     * aligned by inserting the marker at that same index. A null child is ignored.
     */
    public final void addChild(final char insert, final Object o) {
        if (o == null) {
            return;
        }
        if (this.children == null) {
            this.children = new Vector();
        }
        final int childCount = this.getChildCount();
        this.children.insertElementAt(o, childCount);
        this.childTags.insert(childCount, insert);
        if (o instanceof XmlNode) {
            ((XmlNode)o).parent = this;
        }
    }
    
    public final Object selectNodes(String s, final int n) {
        XmlNode parentNode = this;
        while (true) {
            if (s == null)
            {
                return null;
            }
            if (s.startsWith("/")) {
                throw new RuntimeException("XPath表达式格式错误,只能使用相对路径");
            }
            if (s.startsWith("@") && s.indexOf("/") < 0) {
                final String substring = s.substring(1);
                if (parentNode.attributes == null)
                {
                    return null;
                }
                return parentNode.attributes.get(substring);
            }
            // Leaves the loop once no slash remains; a step that starts with @ but still has a
            // slash also leaves here and is rejected after the loop.
            if (s.indexOf("/") <= 0 || s.startsWith("@")) {
                break;
            }
            // 这里获取 substring 的父节点下所有满足要求的 当前节点子节点
            final Vector children = parentNode.findChildren(s.substring(0, s.indexOf("/")));
            if (n == 0) {
                final Vector vector = new Vector();
                final Enumeration elements = children.elements();
                while (elements.hasMoreElements()) {
                    final Object found = ((XmlNode)elements.nextElement()).selectNodes(s.substring(s.indexOf("/") + 1), n);
                    if (found instanceof Vector) {
                        final Enumeration elements2 = ((Vector)found).elements();
                        while (elements2.hasMoreElements()) {
                            vector.addElement(elements2.nextElement());
                        }
                    } else if (found != null) {
                        // 最后一步为属性: 每个子节点得到一个属性值
                        vector.addElement(found);
                    }
                }
                return vector;
            }
            if (n != 1) {
                return null;
            }
            // In single-match mode a step with no match ends the whole lookup with null.
            if (children.size() <= 0) {
                return null;
            }
            parentNode = (XmlNode)children.elementAt(0);
            s = s.substring(s.indexOf("/") + 1);
        }
        if (s.indexOf("/") < 0) {
            if (s.indexOf("@") > 0) {
                final String tag = s.substring(0, s.indexOf("@"));
                final String attribute = s.substring(s.indexOf("@") + 1);
                final Vector matches;
                if ((matches = parentNode.findChildren(tag)).size() > 0) {
                    return ((XmlNode)matches.elementAt(0)).getAttribute(attribute);
                }
                return null;
            }
            final Vector matches = parentNode.findChildren(s);
            if (n == 0) {
                return matches;
            }
            if (1 == n && matches.size() > 0) {
                return matches.elementAt(0);
            }
            return null;
        }
        // Reached only by paths such as "@a/b", where an attribute step is not the last.
        throw new RuntimeException("XPath表达式错误, XPath=" + s);
    }
    
    /**
     * A null table is ignored, keeping any earlier one; the given table is stored as is, so later
     * changes to it show through.
     */
    public final void setAttributes(final Hashtable attributes) {
        if (attributes != null) {
            this.attributes = attributes;
        }
    }
}
