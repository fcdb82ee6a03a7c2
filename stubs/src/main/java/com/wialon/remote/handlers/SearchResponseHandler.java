/*
 * Stand-in for the tracking platform's client SDK: the callback of Session.searchItems, which
 * hands the found items on already parsed.
 */
package com.wialon.remote.handlers;

import com.wialon.item.Item;

public class SearchResponseHandler extends ResponseHandler {
    public void onSuccessSearch(Item... items) {
    }
}
