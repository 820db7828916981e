/*
 * Stateless static helpers for network clients and screen layout: URL splitting, gzip inflation,
 * Base64 decoding, random token creation, text wrapping, sprite-sheet slicing and string
 * splitting. The BASE64 alphabet is shared by createToken and decodeBase64. split also feeds
 * getHosts. The class has no instances, and the only shared state is the Random used for tokens.
 */
package com.zaldaria.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * <p>
 * Title: 网络及文本工具
 * </p>
 * 
 * <p>
 * 描述：地址拆分、数据解压、Base64解码、字符串拆分与换行、图片切割等静态方法
 * </p>
 */
public final class NetworkFactory {
	/**
	 * A character's index here is its 6-bit value. The first 62 entries are letters and digits,
	 * and '+' and '/' come last.
	 */
	private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	private static final Random random = new Random();

	private NetworkFactory() {
	}

	/**
	 * 新建一个客户端认证标识
	 * 
	 * @return 标识字符串
	 */
	public static String createToken() {
		StringBuffer token = new StringBuffer();
		// The token is the current time in base 36 followed by 8 random characters. nextInt(62)
		// yields 0..61, so '+' and '/' never appear.
		token.append(Long.toString(System.currentTimeMillis(), 36));
		for (int i = 0; i < 8; i++) {
			token.append(BASE64.charAt(random.nextInt(62)));
		}
		return token.toString();
	}

	/**
	 * 获取平台报告的本机地址(microedition.hostname, 多个时以逗号分隔)
	 * 
	 * @param n
	 *            最多返回的个数
	 * @return 地址数组, 平台未报告时为null
	 */
	public static String[] getHosts(int n) {
		String value = System.getProperty("microedition.hostname");
		if (isEmpty(value)) {
			return null;
		}
		Vector parts = split(value, ",");
		// Math.min caps the result at the number of comma parts, so n=5 with "a, b" gives two
		// entries, trimmed to "a" and "b".
		String[] hosts = new String[Math.min(n, parts.size())];
		for (int i = 0; i < hosts.length; i++) {
			hosts[i] = ((String) parts.elementAt(i)).trim();
		}
		return hosts;
	}

	/**
	 * 拆分URL
	 * 
	 * @param url
	 *            http地址
	 * @return result[0] 主机(带端口); result[1] 路径(带查询串)
	 */
	public static String[] splitUrl(String url) {
		String rest = url;
		int scheme = rest.indexOf("://");
		if (scheme >= 0) {
			rest = rest.substring(scheme + 3);
		}
		int slash = rest.indexOf('/');
		if (slash < 0) {
			return new String[] { rest, "/" };
		}
		return new String[] { rest.substring(0, slash), rest.substring(slash) };
	}

	/**
	 * 解压gzip数据
	 * 
	 * @param data
	 *            压缩数据
	 * @return 解压后的数据
	 */
	public static byte[] decompress(byte[] data) throws IOException {
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		// Reads in 1 KB chunks until read returns -1 at the end of the gzip data.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/**
	 * 扩大字节数组
	 * 
	 * @param data
	 *            原数组
	 * @param length
	 *            新长度
	 * @return 复制了原内容的新数组
	 */
	public static byte[] expand(byte[] data, int length) {
		byte[] result = new byte[length];
		// Math.min also allows a shorter length, which truncates the copy instead of throwing.
		System.arraycopy(data, 0, result, 0, Math.min(data.length, length));
		return result;
	}

	/**
	 * 按宽度把文字拆分为多行(遇换行符另起一行)
	 * 
	 * @param text
	 *            文字
	 * @param font
	 *            字体
	 * @param firstLineX
	 *            首行的起始位置
	 * @param y
	 *            首行的纵坐标
	 * @param width
	 *            行宽
	 * @param lineHeight
	 *            行高
	 * @return 各行文字
	 */
	public static Vector wrapText(String text, Font font, int firstLineX,
			int y, int width, int lineHeight) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int x = firstLineX;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
				// Only the first line starts at firstLineX; every later line starts at x=0.
				x = 0;
				continue;
			}
			int w = font.charWidth(ch);
			// The non-empty check keeps a character wider than the whole width on a line of its
			// own rather than emitting an empty line.
			if (x + w > width && line.length() > 0) {
				lines.addElement(line.toString());
				line.setLength(0);
				x = 0;
			}
			line.append(ch);
			x += w;
		}
		// The last line is always added, so empty text gives one empty string and a trailing '\n'
		// gives a trailing empty line.
		lines.addElement(line.toString());
		return lines;
	}

	/**
	 * Base64解码
	 * 
	 * @param text
	 *            Base64文本
	 * @return 解码后的数据, 格式错误时为null
	 */
	public static byte[] decodeBase64(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int bits = 0;
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '=') {
				break;
			}
			int value = BASE64.indexOf(ch);
			if (value < 0) {
				// Whitespace and control characters are skipped, and any other character outside
				// the alphabet makes the result null.
				if (ch <= ' ') {
					continue;
				}
				return null;
			}
			// Each character adds 6 bits. Once 8 or more are pending, the top 8 are emitted, so
			// two characters (12 bits) yield one byte with 4 bits left, and four characters yield
			// three bytes.
			bits = (bits << 6) | value;
			count += 6;
			if (count >= 8) {
				count -= 8;
				out.write((bits >> count) & 0xff);
			}
		}
		return out.toByteArray();
	}

	/**
	 * 从图片表中切出一格
	 * 
	 * @param table
	 *            图片表
	 * @param cols
	 *            列数
	 * @param rows
	 *            行数
	 * @param index
	 *            格子索引(按行排列)
	 * @return 切出的图片, 索引无效时为null
	 */
	public static Image sliceImage(Image table, int cols, int rows, int index) {
		if (table == null || index < 0 || index >= cols * rows) {
			return null;
		}
		// Integer division drops leftover pixels. For a 100-wide sheet with 3 columns each cell is
		// 33 wide, and index 5 maps to column 2, row 1, so x=66.
		int width = table.getWidth() / cols;
		int height = table.getHeight() / rows;
		return Image.createImage(table, (index % cols) * width, (index / cols)
				* height, width, height, Sprite.TRANS_NONE);
	}

	/**
	 * 按分隔符拆分字符串
	 * 
	 * @param s
	 *            字符串
	 * @param separator
	 *            分隔符
	 * @return 各部分(含空串)
	 */
	public static Vector split(String s, String separator) {
		Vector parts = new Vector();
		int start = 0;
		int index;
		while ((index = s.indexOf(separator, start)) >= 0) {
			// Adjacent separators produce empty parts, so "a,,b" splits to "a", "", "b".
			parts.addElement(s.substring(start, index));
			start = index + separator.length();
		}
		parts.addElement(s.substring(start));
		return parts;
	}

	/**
	 * 判断字符串是否为空(null或只含空白)
	 */
	public static boolean isEmpty(String s) {
		// Strings containing only whitespace count as empty.
		return s == null || s.trim().length() == 0;
	}
}
