/*
 * Steps through the PAGES strings in one text view. Each button tap advances mPage by one; on the
 * last page the tap stores that the tour was seen, opens MainActivity and finishes this activity
 * so back does not return to it.
 */
package com.obtazo.swiftlink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * First-run tour: a few pages shown one after another. The last page's button marks the tour as
 * seen and opens the main screen.
 */
public class TourActivity extends Activity implements View.OnClickListener {
    private static final int[] PAGES = {R.string.tour_page_pair, R.string.tour_page_chat, R.string.tour_page_share};

    private TextView mTxtPage;
    private Button mBtnNext;
    private int mPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour);
        mTxtPage = (TextView) findViewById(R.id.txtTourPage);
        mBtnNext = (Button) findViewById(R.id.btnTourNext);
        mBtnNext.setOnClickListener(this);
        showPage(0);
    }

    private void showPage(int page) {
        mPage = page;
        mTxtPage.setText(PAGES[page]);
        // With three pages, index 2 is the last and gets the start label, while indexes 0 and 1
        // get next.
        mBtnNext.setText(page == PAGES.length - 1 ? R.string.tour_start : R.string.tour_next);
    }

    @Override
    public void onClick(View v) {
        if (mPage < PAGES.length - 1) {
            showPage(mPage + 1);
        } else {
            APShareApplication.getInstance().setShowTour(false);
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
