/*
 * Asks the subclass for another page when the list nears its end, and blocks repeat requests until
 * the item count grows. Paging restarts when the count shrinks.
 */
package jalnemex.wearwatchfacebuilder.utils;

import android.widget.AbsListView;

public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    private int visibleThreshold = 2;
    private int currentPage = -1;
    private int previousTotal = 0;
    private boolean loading = true;
    private int pageBase = 0;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Don't take any action on changed
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // A shrink such as a clear to 0 sets currentPage to -1 and loading to true, so the next
        // growth counts as page 0.
        if (totalItemCount < previousTotal) {
            this.currentPage = this.pageBase - 1;
            this.previousTotal = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }

        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
            currentPage++;
        }

        // Example: with 20 items, 5 visible and a threshold of 2, 15 ≤ firstVisible + 2 first
        // holds at firstVisible 13.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            onLoadMore(currentPage + 1, totalItemCount);
            loading = true;
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
