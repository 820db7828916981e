package com.zaldaria.net;

import java.util.Hashtable;

public interface TagListener
{
    void onTagStart(final String p0, final Hashtable p1);
    
    void onTagText(final String p0);
    
    void onTagEnd(final String p0);
}
