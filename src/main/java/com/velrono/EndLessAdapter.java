/*
 * Shows the book's pages in a ViewPager. It reads everything from the owning BookActivity: the
 * pagination, the full text, the landscape flag, the styling and the tap handler. In landscape
 * each pager item holds two pages side by side, so item counts are halved and page indexes
 * doubled. instantiateItem inflates a new page view each time, fills it through setPage, adds it
 * to the container and returns that view as the item's key, which isViewFromObject and destroyItem
 * rely on.
 */
package com.velrono;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

public class EndLessAdapter extends PagerAdapter {
    BookActivity activity;

    public EndLessAdapter(BookActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        int size = activity.mPagination.size();
        // Rounds up so that an odd last page still gets an item. For example, 7 pages give (7+1)/2
        // = 4 items, and the fourth item shows page 6 with an empty right half.
        if (activity.fg_landscape) return (size + 1) / 2;
        return size;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = LayoutInflater.from(activity).inflate(R.layout.book_page, container, false);
        activity.setBG(v);
        TextView tv = v.findViewById(R.id.tvPageContent);
        TextView tv1 = v.findViewById(R.id.tvPageContent1);
        TextView tv2 = v.findViewById(R.id.tvPageContent2);
        if (activity.fg_landscape) {
            tv.setVisibility(View.GONE);
            // In landscape, item 3 shows pages 6 and 7.
            setPage(tv1, position * 2);
            setPage(tv2, position * 2 + 1);
        } else {
            tv1.setVisibility(View.GONE);
            tv2.setVisibility(View.GONE);
            setPage(tv, position);
        }
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.tapPage();
            }
        });
        container.addView(v);
        return v;
    }

    void setPage(TextView tv, int page) {
        activity.setTextStyle(tv);
        // Guards the right half of the last landscape item, whose index can be one past the last
        // page. That view is styled but gets no text.
        if (page < activity.mPagination.size()) {
            bookPage p = activity.mPagination.get(page);
            tv.setText(activity.mText.subSequence(p.start, p.end));
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
