/*
 * Shows a downloaded magazine issue page by page in a swipeable pager, with each page image read
 * from gzip-compressed files on a background task. In landscape-style double-page mode the cover
 * and last page stand alone and the pages between are paired into spreads. The issue's stored
 * issue number doubles as the current single-page index: onPageSelected writes it, while onCreate
 * and onConfigurationChanged read it back to choose the starting pager position. A single tap on a
 * page slides the navigation panel in or out, and a double tap zooms.
 */
package cz.selratec.iSport;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import cz.selratec.iSport.billing.DeviceUtils;
import cz.selratec.iSport.billing.PurchaseManager;
import cz.selratec.iSport.model.Issue;
import cz.dornetix.ui.HackViewPager;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.GZIPInputStream;

import com.github.chrisbanes.photoview.PhotoView;
import fd.ActivityUtils;

public class IssueActivity extends Activity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private IssuePagerAdapter adapter;
    /**
     * True when pager positions are spreads rather than single pages; read by the adapter, the
     * loader and the page label.
     */
    private boolean doublePage = false;
    /**
     * Parcelled copy from the intent; its issue number is rewritten on every page change and
     * handed to the settings on pause.
     */
    private Issue issue;
    /**
     * Pager position that must be built first; until it is built, createPage returns empty
     * placeholders for other positions, and -1 means no restriction.
     */
    private int pendingPage = -1;

    private View printNaviPanel;
    private TextView pageIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_issue);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        viewPager = (HackViewPager) findViewById(R.id.view_pager);
        printNaviPanel = findViewById(R.id.print_navi_panel);
        pageIndex = (TextView) findViewById(R.id.issue_page);

        // The activity closes below if this extra is missing or the subscription check fails.
        issue = getIntent().getParcelableExtra("iss");

        if (issue != null && PurchaseManager.isSubscriptionActive(this)) {
            App.getSettings().onIssueOpened(issue, this);

            doublePage = ActivityUtils.isDoublePage(this);

            adapter = new IssuePagerAdapter();
            // A single-page index; in double mode it becomes the spread position (n+1)/2, so page
            // 5 maps to 3, the spread holding pages 5 and 6, while the cover 0 stays 0.
            int startPage = issue.getIssueNumber();
            if (doublePage && startPage > 0) {
                startPage++;
                startPage /= 2;
            }
            pendingPage = startPage;


            viewPager.setAdapter(adapter);
            viewPager.setOffscreenPageLimit(1);
            viewPager.addOnPageChangeListener(this);
            viewPager.setCurrentItem(startPage, false);


            // Called directly so the label and stored page are set for the first page even if the
            // pager does not report the initial selection.
            onPageSelected(startPage);
        } else {
            finish();
        }
    }


    @Override
    protected void onPause() {
        // The issue number passed here is the last page selected, so closing records where reading
        // stopped.
        if (issue != null)
            App.getSettings().onIssueClosed(issue, this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Reapplied on each resume, with translucent navigation from KitKat on and low-profile
        // system bars from Ice Cream Sandwich on.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }

            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The mode can change with rotation, so the stored single-page index is converted again
        // for the new mode; page 6 becomes spread 3 when switching to double, and spread 3 was
        // stored as page 5 when switching back.
        doublePage = ActivityUtils.isDoublePage(this);
        int startPage = issue.getIssueNumber();
        if (doublePage && startPage > 0) {
            startPage++;
            startPage /= 2;
        }
        pendingPage = startPage;
        // Reattaching the adapter makes the pager read the new count and rebuild its pages for the
        // new mode.
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(startPage, false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int i) {
        // Converts the position back to a single-page index: spread i starts at page 2i-1, so
        // spread 3 stores 5.
        if (doublePage) {
            if (i > 0)
                issue.setIssueNumber(2 * i - 1);
            else
                issue.setIssueNumber(i);
            // Labels are 1-based: the cover shows page 1; with an even page count the last
            // position holds only the final page, so for 20 pages position 10 shows page 20 alone;
            // any other spread i shows pages 2i and 2i+1, for example 6 and 7 for i = 3.
            if (i == 0)
                pageIndex.setText(getString(R.string.issue_page, i + 1, issue.getPageCount()));
            else if (i == issue.getPageCount() / 2 && issue.getPageCount() % 2 == 0)
                pageIndex.setText(getString(R.string.issue_page, 2 * i, issue.getPageCount()));
            else
                pageIndex.setText(getString(R.string.issue_page_double, 2 * i, 2 * i + 1, issue.getPageCount()));
        } else {
            issue.setIssueNumber(i);
            pageIndex.setText(getString(R.string.issue_page, i + 1, issue.getPageCount()));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    class IssuePagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPage(container, position);
        }

        @Override
        public int getCount() {
            // The cover, then the spreads: 20 pages give 11 positions, the last page alone.
            return doublePage ? issue.getPageCount() / 2 + 1 : issue.getPageCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        /**
         * The view is both the page and the key object compared in isViewFromObject.
         */
        public View createPage(ViewGroup container, int position) {
            View page;
            // Accepts the pending position or the one before it; the first real page built clears
            // the restriction, so every later call builds a real page.
            if (pendingPage == -1 || pendingPage == position || position == pendingPage - 1) {
                pendingPage = -1;
                PhotoView photoView = new PhotoView(container.getContext());
                page = photoView;
                photoView.setId(R.id.articlepage_image1);
                // Minimum, medium and maximum zoom; the double tap below switches between the
                // minimum and the medium level.
                photoView.setScaleLevels(1.0f, 5.0f, 6.0f);
                photoView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent event) {
                        toggleBars();
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent event) {
                        // Zoomed in at all returns to fit, otherwise zooms to 5x about the tapped
                        // point.
                        if (photoView.getScale() > 1.0f) {
                            photoView.setScale(1.0f, event.getX(), event.getY(), true);
                        } else {
                            photoView.setScale(5.0f, event.getX(), event.getY(), true);
                        }
                        return true;
                    }

                    @Override
                    public boolean onDoubleTapEvent(MotionEvent event) {
                        return false;
                    }

                });
                if (doublePage) {
                    // Same mapping as onPageSelected: spread position 3 loads from page index 5,
                    // and loadPage also draws index 6 beside it.
                    int p = position > 0 ? (2 * position - 1) : position;
                    loadPage(p, photoView);
                } else {
                    loadPage(position, photoView);
                }
                container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                // Empty placeholder until the initial page has been created
                page = new View(IssueActivity.this);
            }
            return page;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // The bitmap was set by loadPage through setImageBitmap, so the drawable is a
            // BitmapDrawable; it is detached from the view before being recycled.
            if (view instanceof PhotoView) {
                PhotoView pv = (PhotoView) view;
                Drawable drawable = pv.getDrawable();
                pv.setImageBitmap(null);
                if (drawable != null) {
                    Bitmap btmp = ((BitmapDrawable) drawable).getBitmap();
                    if (btmp != null && !btmp.isRecycled())
                        btmp.recycle();
                }
            }
            collection.removeView((View) view);
        }
    }

    /**
     * Loads page index asynchronously and sets it into photoView with a fade-in; a missing file or
     * any failure, out-of-memory included, leaves the view empty.
     */
    private void loadPage(final int index, final PhotoView photoView) {
        final AsyncTask<Void, Bitmap, Bitmap> task = new AsyncTask<Void, Bitmap, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {

                try {
                    File filesDir = getFilesDir();
                    // Pages live under iss/<issue key> in internal storage, with the same path in
                    // the app's external files dir tried when the internal one is missing.
                    File issDir = new File(filesDir.getAbsolutePath() + File.separator + "iss");
                    File file = new File(issDir.getAbsolutePath() + File.separator + issue.getKey());
                    if (!file.exists()) {
                        File extDir = getExternalFilesDir(null);
                        if (extDir != null) {
                            filesDir = extDir;
                            issDir = new File(filesDir.getAbsolutePath() + File.separator + "iss");
                            file = new File(issDir.getAbsolutePath() + File.separator + issue.getKey());
                        }
                    }

                    if (file.exists()) {

                        if (doublePage) {
                            // Inner pages in double mode are paired with the next page; the cover
                            // (index 0) and the last page are decoded on their own.
                            if (!(index <= 0 || index >= issue.getPageCount() - 1)) {
                                // Fixed spread canvas: the left page is drawn at x 0 and the right
                                // one at x 1200, each page file being decoded at full size.
                                Bitmap b = Bitmap.createBitmap(2400, 1735, Bitmap.Config.RGB_565);
                                Canvas canvas = new Canvas(b);
                                Paint paint = new Paint();

                                File file1, file2;
                                file1 = new File(file.getAbsolutePath() + File.separator + index);
                                // A missing or undecodable half leaves that side of the spread
                                // blank instead of failing the whole spread.
                                if (file1.exists()) {
                                    Bitmap b1 = decodeFile(file1);
                                    if (b1 != null) {
                                        canvas.drawBitmap(b1, 0, 0, paint);
                                        // Each half is recycled right after drawing, since only
                                        // the combined bitmap is kept.
                                        b1.recycle();
                                    }
                                }

                                file2 = new File(file.getAbsolutePath() + File.separator + (index + 1));
                                if (file2.exists()) {
                                    Bitmap b2 = decodeFile(file2);
                                    if (b2 != null) {
                                        canvas.drawBitmap(b2, 1200, 0, paint);
                                        b2.recycle();
                                    }
                                }

                                return b;
                            } else {
                                File file1 = new File(file.getAbsolutePath() + File.separator + index);
                                if (file1.exists())
                                    return decodeFile(file1);
                            }
                        } else {

                            File file1 = new File(file.getAbsolutePath() + File.separator + index);
                            if (file1.exists())
                                return decodeFile(file1);
                        }
                    }
                } catch (Exception | OutOfMemoryError e) {

                }

                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);

                if (bitmap != null) {
                    photoView.setImageBitmap(bitmap);

                    Animation fadeIn = AnimationUtils.loadAnimation(IssueActivity.this, android.R.anim.fade_in);

                    photoView.startAnimation(fadeIn);
                }

            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }

    /**
     * Each page file is a gzip stream around an encoded image; it is decoded at full size in
     * RGB_565, and any failure, out-of-memory included, returns null.
     */
    private Bitmap decodeFile(File file) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inScaled = false;
            options.inSampleSize = 1;

            try (FileInputStream in = new FileInputStream(file); GZIPInputStream is = new GZIPInputStream(in)) {
                bitmap = BitmapFactory.decodeStream(is, new Rect(), options);
            }
        } catch (Exception | OutOfMemoryError e) {
            bitmap = null;
        }
        return bitmap;
    }

    private void toggleBars() {
        // A panel that is showing or still animating slides up and is set GONE when the slide
        // ends; otherwise it slides down from above, made visible as the slide starts.
        if (printNaviPanel.getVisibility() != View.GONE || printNaviPanel.getAnimation() != null) {
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -printNaviPanel.getHeight());
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setDuration(250);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    printNaviPanel.setVisibility(View.GONE);
                    // Clearing the finished animation matters because a non-null animation is read
                    // above as the panel still showing.
                    printNaviPanel.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            printNaviPanel.startAnimation(animation);
        } else {
            TranslateAnimation animation = new TranslateAnimation(0, 0, -printNaviPanel.getHeight(), 0);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(250);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    printNaviPanel.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    printNaviPanel.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            printNaviPanel.startAnimation(animation);
        }
    }

    /**
     * Steps back one pager position with a smooth scroll, stopping at the cover.
     */
    public void leftPressed(View v) {
        int c = viewPager.getCurrentItem();
        if (c > 0) {
            viewPager.setCurrentItem(c - 1, true);
        }
    }

    /**
     * Steps forward one pager position with a smooth scroll while the position is below the
     * issue's page count.
     */
    public void rightPressed(View v) {
        int c = viewPager.getCurrentItem();
        if (c < issue.getPageCount())
            viewPager.setCurrentItem(c + 1, true);
    }

}
