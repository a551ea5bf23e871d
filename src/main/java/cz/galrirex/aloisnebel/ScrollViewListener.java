/*
 * Callback contract for reporting scroll position changes of an ObservableScrollView.
 */
package cz.galrirex.aloisnebel;

import cz.galrirex.vzpouramozku.ObservableScrollView;

public interface ScrollViewListener {

    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
