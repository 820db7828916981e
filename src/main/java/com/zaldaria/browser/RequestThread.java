/*
 * Runs one ContentForm.load call on its own thread, using the owner, URL, POST flag, body and
 * referer flag fixed at construction. Any Throwable, errors included, goes to
 * AppManager.handleError so the thread ends without propagating it.
 */
package com.zaldaria.browser;

import com.zaldaria.ui.AppManager;

final class RequestThread extends Thread
{
    private final String url;
    private final boolean post;
    private final String body;
    private final boolean addRefer;
    private final ContentForm owner;
    
    RequestThread(final ContentForm owner, final String url, final boolean post, final String body, final boolean addRefer) {
        super();
        this.owner = owner;
        this.url = url;
        this.post = post;
        this.body = body;
        this.addRefer = addRefer;
    }
    @Override
	public final void run() {
        try {
            ContentForm.load(this.owner, this.url, this.post, this.body, this.addRefer);
        }
        catch (Throwable t) {
            AppManager.handleError(t);
        }
    }
}
