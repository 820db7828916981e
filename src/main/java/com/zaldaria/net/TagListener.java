/*
 * Receives start tags with attributes, text and end tags from a parser.
 */
package com.zaldaria.net;

import java.util.Hashtable;

public interface TagListener
{
    void onTagStart(String name, Hashtable attributes);
    
    void onTagText(String text);
    
    void onTagEnd(String name);
}
