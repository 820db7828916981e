package com.zaldaria.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;

public final class NetManager {

    private XmlNode root = null;
    private XmlNode current = null;
    private int pos = 0;
    private int bufferLen = 0;
    private int line = 1;
    private int column = 1;
    private int eventType = -1;
    private InputStream input = null;
    private byte buffer[] = new byte[128];
    private String text = "";
    private Stack stack = new Stack();
    private boolean emptyElement = false;
    private String encoding = "UTF-8";
    private static Hashtable entities = null;
    private TagListener handler = null;
    private int depth = 0;
    static {
        entities = new Hashtable();
        entities.put("amp", "&");
        entities.put("apos", "'");
        entities.put("gt", ">");
        entities.put("lt", "<");
        entities.put("quot", "\"");
        entities.put("#xD", "\r");
        entities.put("#xA", "\n");
        entities.put("nbsp", " ");
    }

    private NetManager(TagListener handler) {
        this.handler = handler;
    }

    public static NetManager forHandler(TagListener handler) {
        return new NetManager(handler);
    }

    public static NetManager create() {
        return new NetManager(null);
    }

    /**
     * 根据输入流获得解析出的文档树
     */
    public final XmlNode parse(InputStream in, String enc) throws NetException {
        if (enc != null) {
            encoding = enc;
        }
        this.input = in;
        depth = 0;
        pos = 0;
        bufferLen = 0;
        root = null;
        current = null;
        stack.removeAllElements();
        eventType = 0;
        boolean flag = true;
        int ch;
        while (flag) {
            switch (ch = peekByte(pos)) {
                case -1:
                    eventType = 1;
                    break;
                case '<':
                    switch (ch = (char) peekByte((pos + 1))) {
                        case '/':
                            eventType = 3;
                            break;
                        case '!':
                        case '?':
                            eventType = 999;
                            break;
                        default:
                            eventType = (depth == 0) ? 0 : 2;
                    }
                    break;
                case '/':
                    switch (ch = (char) peekByte(pos + 1)) {
                        case '>':
                            eventType = 3;
                            break;
                        default:
                            eventType = 4;
                            break;
                    }
                    break;
                default:
                    eventType = 4;
            }
            switch (eventType) {
                case 0:
                    parseStartTag();
                    continue;
                case 1:
                    flag = false;
                    continue;
                case 2:
                    parseStartTag();
                    continue;
                case 3:
                    readByte();
                    if (!emptyElement) {
                        readByte();
                    } else {
                        readByte();
                    }
                    skipWhitespace();
                    if (!emptyElement) {
                        text = readName();
                        skipWhitespace();
                        readByte();
                    }
                    emptyElement = false;
                    depth--;
                    if (handler != null) {
                        handler.onTagEnd(text);
                    } else {
                        XmlNode node = null;
                        if (stack.size() == 0) {
                            continue;
                        }

                        node = (XmlNode) stack.pop();
                        node = node.getParent();
                        if (node == null) {
                            continue;
                        }
                        text = node.getName();
                        current = node;
                    }
                    continue;
                case 4:
                    skipWhitespace();
                    String body = readUntilChar('<', true);
                    if (depth == 0) {
                        continue;
                    }
                    if (handler != null) {
                        handler.onTagText(body);
                    } else {
                        if ((current == null) || (body == null) || (body.length() <= 0)) {
                            continue;
                        }
                        if (current.getChildCount() == 0) {
                            current.setValue(body);
                        }
                        current.addChild('\u0004', body);
                    }
                    continue;
                case 999:
                    readByte();
                    ch = (char) readByte();
                    markup:
                    do {
                        switch (ch) {
                            case '!':
                                if (((char) peekByte(pos)) == '[') {
                                    String seq = "[CDATA[";
                                    for (int i = 0; i < seq.length(); i++) {
                                        readByte();
                                    }
                                    body = readUntilSequence(new char[]{
                                        ']', ']', '>'
                                    }, false);
                                    if (handler != null) {
                                        handler.onTagText(body);
                                        continue;
                                    }
                                    current.setValue(body);
                                    continue;
                                }
                                if (((char) peekByte(pos)) == '-') {
                                    // 注释只在"-->"处结束
                                    readUntilSequence(new char[]{
                                        '-', '-', '>'
                                    }, false);
                                    readByte();
                                    readByte();
                                    readByte();
                                    break markup;
                                }

                                char skipped = (char) readByte();
                                if (peekByte(pos) == (byte) '>') {
                                    readByte();
                                    break markup;
                                }
                                if (skipped == -1) {
                                    throw new NetException("XML格式未正常结束!", this, null);
                                }
                                continue;
                            case '?':
                                byte checkEnd = readByte();
                                if ((checkEnd == (byte) '?')
                                        && (peekByte(pos) == (byte) '>')) {
                                    readByte();
                                    break markup;
                                }
                                if (checkEnd == -1) {
                                    throw new NetException("XML格式未正常结束!", this, null);
                                }
                                continue;
                            default:
                                throw new NetException("XML格式未正常结束!", this, null);
                        }
                    }
                    while (true);
                    continue;
                default:
                    throw new NetException("不能识别的分隔符类型!", this, null);
            }
        }
        return root;
    }

    public final XmlNode parse(byte buf[], String enc) throws NetException {
        if ((buf == null) || (buf.length == 0)) {
            return null;
        }
        InputStream bais = new ByteArrayInputStream(buf);
        return parse(bais, enc);
    }

    private void skipWhitespace() throws NetException {
        char ch;
        while (((ch = (char) peekByte(pos)) <= ' ') && (ch != -1)) {
            readByte();
        }

    }

    private void parseStartTag() throws NetException {
        readByte();
        text = readName();
        Hashtable h = new Hashtable(3);
        XmlNode parent = null;
        if (stack.size() > 0) {
            parent = (XmlNode) stack.peek();
        }
        skipWhitespace();
        do {
            while (true) {
                byte b = peekByte(pos);
                if (b == (byte) '>') {
                    readByte();
                    break;
                } else if (b == (byte) '/') {
                    emptyElement = true;
                    break;
                } else if (b == -1) {
                    throw new NetException("Unexpected EOF,未预期的文件结束错误",
                            this, null);
                }
                skipWhitespace();
                String key = readName();
                if ((key == null) || (key.length() == 0)) {
                    throw new NetException("属性名为空!", this, null);
                }
                skipWhitespace();
                byte ch = peekByte(pos);
                String val;
                if (ch != (byte) '=') {
                    val = "0";
                } else {
                    readByte();
                    skipWhitespace();
                    ch = peekByte(pos);
                    if ((ch == '\'') || (ch == '"')) {
                        readByte();
                        val = readUntilChar((char) ch, true);
                        readByte();
                    } else {
                        throw new NetException("属性值缺少分隔符", this, null);
                    }
                }
                if ((val == null) || (val.length() == 0)) {
                    h.put(key, "");
                } else {
                    h.put(key, val);
                }
                skipWhitespace();
            }
        } while (false);

        if (handler != null) {
            handler.onTagStart(text, h);
        } else {
            current = new XmlNode();
            current.setName(text);
            current.setAttributes(h);
            if (parent == null) {
                root = current;
            } else {
                current.setParent(parent);
                parent.addChild('\u0002', current);
            }
            stack.push(current);
        }
        depth++;
    }

    private String readUntilChar(char endChar, boolean parseEntities) throws NetException {
        return readUntilSequence(new char[]{
            endChar
        }, true);
    }

    private String readUntilSequence(char end[], boolean parseEntities) throws NetException {
        boolean flag = false;
        int len = end.length;
        byte ch;
        for (int i = 0; (i < len) && (((ch = peekByte(pos + i)) == end[i]) || (ch == -1)); i++) {
            if (i == len - 1) {
                flag = true;
            }
        }
        byte b[] = new byte[100];
        int pos = 0;
        while (!flag) {
            if (pos > b.length - 20) {
                b = NetworkFactory.expand(b, pos + 20);
            }
            char ch1 = (char) readByte();
            if ((ch1 == '&') && (parseEntities)) {
                int ps = this.pos;
                while (true) {
                    byte entityByte = readByte();

                    if (entityByte == ';') {
                        String code = new String(this.buffer, ps, (this.pos - 1) - ps);
                        String val = (String) entities.get(code);
                        if ((val != null) && (val.length() > 0)) {
                            for (int i = 0; i < val.length(); i++) {
                                b[pos++] = (byte) val.charAt(i);
                            }
                        }
                        break;
                    } else if ((entityByte < 128)
                            && ((entityByte < '0') || (entityByte > '9'))
                            && ((entityByte < 'a') || (entityByte > 'z'))
                            && ((entityByte < 'A') || (entityByte > 'Z'))
                            && (entityByte != '_')
                            && (entityByte != '-')
                            && (entityByte != '#')) {
                        throw new NetException("'&'符号缺少结束符';'", this, null);
                    }
                }
            } else if (ch1 == '\r') {
                if (peekByte(this.pos) == (byte) '\n') {
                    readByte();
                }
            } else if ((ch1 != '\n') && (ch1 != '\t')) {
                b[pos++] = (byte) ch1;
            }
            for (int i = 0; (i < len) && (((ch = peekByte(this.pos + i)) == end[i]) || (ch == -1)); i++) {
                if (i == len - 1) {
                    flag = true;
                }
            }
        }
        if (pos > 0) {
            try {
                return new String(b, 0, pos, encoding);
            } catch (UnsupportedEncodingException e) {
                return new String(b, 0, pos);
            }
        }
        return "";
    }

    private byte readByte() throws NetException {
        if (pos >= bufferLen) {
            try {
                int i = input.read();
                if (i < 0) {
                    return -1;
                }
                appendByte(i);
                return readByte();
            } catch (IOException e) {
                throw new NetException(e.getMessage(), this, e);
            }
        }
        byte ch = buffer[pos++];
        column++;
        if (peekByte(pos) == '\n') {
            line++;
            column = 1;
        }
        return ch;
    }

    private byte peekByte(int pos) throws NetException {
        if (pos >= bufferLen) {
            try {
                int i = input.read();
                if (i < 0) {
                    return -1;
                }
                appendByte(i);
                return peekByte(pos);
            } catch (IOException e) {
                throw new NetException(e.getMessage(), this, e);
            }
        }
        return buffer[pos];
    }

    private final void appendByte(int ch) {
        if (bufferLen == buffer.length) {
            byte bt[] = new byte[bufferLen * 4 / 3 + 4];
            System.arraycopy(buffer, 0, bt, 0, bufferLen);
            buffer = bt;
        }
        buffer[bufferLen++] = (byte) ch;
    }

    private String readName() throws NetException {
        skipWhitespace();
        int ps = pos;
        int ch;
        while (true) {
            if ((ch = (char) peekByte(pos)) == (char) -1) {
                // 输入结束
                break;
            }
            if ((((ch >= 'a') && (ch <= 'z')))
                    || (((ch >= 'A') && (ch <= 'Z')))
                    || ((ch >= '0') && (ch <= '9'))
                    || ((ch == '_') || (ch == '-') || (ch == ':') || (ch == '.'))
                    || (ch >= 183)) {
                readByte();
            } else {
                break;
            }
        }
        String s = "unkown";
        try {
            s = new String(buffer, ps, pos - ps, encoding);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return s;
    }

    public final int getLine() {
        return line;
    }

    public final int getColumn() {
        return column;
    }

    public final String getText() {
        return text;
    }
}
