/*
 * Stand-in for com.handmark.pulltorefresh.library.ILoadingLayout (Chris Banes' Android-PullToRefresh,
 * not served on Maven Central). The app only passes it along (TabBarListView's
 * getLoadingLayoutProxy), so it declares nothing; the stand-in's header implements it.
 */
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {
}
