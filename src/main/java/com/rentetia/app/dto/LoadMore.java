/*
 * Guestbook item carrying the load-more message text. It reports type 14 and timestamp -1.
 */
package com.rentetia.app.dto;

import com.cg.GlanceModel;

public class LoadMore extends GlanceModel implements IGuestbookObj {

    public String messageLoadMore;

    public LoadMore(String messageLoadMore) {
        this.messageLoadMore = messageLoadMore;
    }

    @Override
    public int getType() {
        return 14;

    }

    @Override
    public long getTimestamp() {
        return -1;
    }
}
