/*
 * Shows a swipeable series of instruction pages, each made of an image and a text taken from one
 * row of pages. A circle page indicator is bound to the pager so the current page is marked. Pages
 * are inflated when the pager asks for them and removed when it discards them.
 */
package jalnemex.wearwatchfacebuilder;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

public class InstructionActivity extends AppCompatActivity
{
    /**
     * Each row holds a drawable id at index 0 and a string id at index 1. Row order is page order,
     * and the page count is the number of rows, ten.
     */
    int pages[][] = {
            { R.drawable.instruction_1, R.string.instruction_1 },
            { R.drawable.instruction_2, R.string.instruction_2 },
            { R.drawable.instruction_3, R.string.instruction_3 },
            { R.drawable.instruction_4, R.string.instruction_4 },
            { R.drawable.instruction_5, R.string.instruction_5 },
            { R.drawable.instruction_6, R.string.instruction_6 },
            { R.drawable.instruction_7, R.string.instruction_7 },
            { R.drawable.instruction_8, R.string.instruction_8 },
            { R.drawable.instruction_10, R.string.instruction_10 },
            { R.drawable.instruction_9, R.string.instruction_9 }
    };
    ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction);

        pager = findViewById(R.id.pager);
        pager.setAdapter(new InstructionPagerAdapter());

        // The indicator is styled and then linked to the pager, which already has its adapter by
        // this point.
        CirclePageIndicator indicator = findViewById(R.id.indicator);
        indicator.setRadius(10);
        indicator.setFillColor(getResources().getColor(R.color.primary));
        indicator.setStrokeColor(getResources().getColor(R.color.black));
        indicator.setViewPager(pager);
    }

    private class InstructionPagerAdapter extends androidx.viewpager.widget.PagerAdapter
    {
        private LayoutInflater inflater;

        InstructionPagerAdapter()
        {
            // The inflater is fetched once from the system service and reused for every page.
            inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return object == view;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Inflated with attachToRoot false and then added explicitly, because a PagerAdapter
            // must add its page view to the container itself.
            View itemView = inflater.inflate(R.layout.instruction_page, container, false);

            ((ImageView)itemView.findViewById(R.id.instructionImage)).setImageResource(pages[position][0]);
            ((TextView)itemView.findViewById(R.id.instructionText)).setText(pages[position][1]);

            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added and returned as the key.
            container.removeView((View) object);
        }
    }
}
