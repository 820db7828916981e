package com.zaldaria.browser;

import com.zaldaria.ui.AppManager;

final class RequestThread extends Thread
{
    private final String url;
    private final boolean secure;
    private final String target;
    private final boolean management;
    private final ContentForm owner;
    
    RequestThread(final ContentForm owner, final String url, final boolean secure, final String target, final boolean management) {
        super();
        this.owner = owner;
        this.url = url;
        this.secure = secure;
        this.target = target;
        this.management = management;
    }
    @Override
	public final void run() {
        try {
            ContentForm.load(this.owner, this.url, this.secure, this.target, this.management);
        }
        catch (Throwable t) {
            AppManager.handleError(t);
        }
    }
}
