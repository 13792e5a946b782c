/*
 * Shows a downloaded issue as zoomable page images in a ViewPager, where each page is a
 * gzip-compressed image file named by its zero-based page index inside a per-issue directory.
 * onCreate finds that directory, reads the first page's size, turns the issue's saved page into a
 * pager position and wires the seekbar. In double-page mode position 0 holds the cover alone and
 * each later position p holds pages 2p-1 and 2p side by side. updatePageText writes the shown page
 * back into the issue on every selection, and the seekbar reads it from there. The adapter decodes
 * bitmaps off the main thread through loadPage and recycles them in destroyItem, while single taps
 * slide the top and bottom panels in or out.
 */
package cz.dornetix.isport;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cd.ArticleFormat;
import cd.Analytics;
import cd.Api;
import cd.EventTracker;
import cd.SubscriptionUtils;

import com.github.chrisbanes.photoview.PhotoView;

import cz.dornetix.isport.model.Issue;
import cz.selratec.iSport.R;

import fd.ActivityUtils;
import fd.AsyncLoadTask;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import base.InsetsListener;

public class IssueActivity extends AppCompatActivity implements InsetsListener,
        ViewPager.OnPageChangeListener {
    /**
     * Fallback page size, replaced in onCreate by the decoded size of page 0 and used to size the
     * two-page canvas in loadPage. Being static, a size read for one issue stays in place for
     * later instances until overwritten.
     */
    private static int pageWidth = 1200;
    private static int pageHeight = 1736;
    /**
     * Recomputed from ActivityUtils.isDoublePage in onCreate and onConfigurationChanged; it
     * decides the page-to-position mapping used by the adapter, seekbar and page label.
     */
    private boolean doublePage = false;
    private PageAdapter pagerAdapter;
    /**
     * Pager position to open on, or -1 once the adapter has built a real page view for it; while
     * it is set, instantiateItem builds placeholders for unrelated positions.
     */
    private int startPage = -1;

    private ViewPager viewPager;
    private View printNaviPanel;
    private View seekbarPanel;
    private TextView issuePageText;
    private SeekBar seekBar;
    private TextView seekbarText;
    private View seekbarHint;

    private Issue issue;
    private File issueDir;

    /**
     * Returns silently unless the issue is downloaded and accessible; the issue travels as a
     * parcelable extra under "iss", which onCreate reads back.
     */
    public static void start(final Issue issue, final Activity a) {
        if (!issue.isDownloaded() || !SubscriptionUtils.hasIssueAccess(a)) return;

        final Intent intent = new Intent(a, IssueActivity.class);
        intent.putExtra("iss", issue);
        a.startActivity(intent);
    }

    private void onCloseClick(final View v) {
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_issue);

        final View root = findViewById(R.id.activity_issue);
        ArticleFormat.apply(root);

        viewPager = findViewById(R.id.view_pager);

        printNaviPanel = findViewById(R.id.print_navi_panel);
        seekbarPanel = findViewById(R.id.seekbar_panel);
        issuePageText = findViewById(R.id.issue_page);

        seekBar = findViewById(R.id.seekbar);
        seekbarHint = findViewById(R.id.seekbar_hint);
        seekbarText = findViewById(R.id.seekbar_text);

        findViewById(R.id.close).setOnClickListener(v -> IssueActivity.this.onCloseClick(v));

        seekbarHint.setVisibility(View.GONE);

        // A missing extra or a false isSubscribed ends the activity before any view state is set
        // up.
        issue = getIntent().getParcelableExtra("iss");
        if (issue == null || !SubscriptionUtils.isSubscribed(this)) {
            finish();
            return;
        }

        // Paired with closeIssue in onPause; onResume opens it again.
        Api.getInstance().openIssue(issue, this);

        doublePage = ActivityUtils.isDoublePage(this);

        pagerAdapter = new PageAdapter();

        // Issue data lives under "iss/<id>", looked up in internal storage first; the external
        // files directory is tried only when that is absent and getExternalFilesDir returns
        // non-null.
        File baseDir;
        File filesDir = getFilesDir();
        baseDir = new File(filesDir, "iss");
        issueDir = new File(baseDir, issue.getId());
        if (!issueDir.exists()) {
            File extFilesDir = getExternalFilesDir(null);
            if (extFilesDir != null) {
                baseDir = new File(extFilesDir, "iss");
                issueDir = new File(baseDir, issue.getId());
            }
        }

        // No directory in either place means the pages cannot be read, so the user gets a toast
        // and the activity closes.
        if (!issueDir.exists()) {
            Toast notif = Toast.makeText(this, R.string.error_issue_data_corrupted,
                    Toast.LENGTH_SHORT);
            notif.show();
            finish();
            return;
        }

        // inJustDecodeBounds reads only the size of page 0 without allocating pixels; any failure
        // keeps the previous pageWidth and pageHeight.
        try {
            final BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            opt.inScaled = false;
            opt.inSampleSize = 1;
            opt.inJustDecodeBounds = true;

            final File sourceFile = new File(issueDir, Integer.toString(0));
            try (FileInputStream in = new FileInputStream(sourceFile); GZIPInputStream gzip = new GZIPInputStream(in)) {
                BitmapFactory.decodeStream(gzip, new Rect(), opt);
            }

            // Only positive sizes are taken, since a failed bounds decode leaves outWidth and
            // outHeight at -1.
            if (opt.outWidth > 0 && opt.outHeight > 0) {
                pageWidth = opt.outWidth;
                pageHeight = opt.outHeight;
            }
        } catch (Exception error) {
        }

        // Saved page index p>0 becomes position (p+1)/2 in double mode, so page 3 gives 2 and page
        // 4 gives 2 (5/2), both landing on the spread of pages 3 and 4; page 0 stays at 0.
        int startPage = issue.getCurrentPage();
        if (doublePage) {
            if (startPage > 0) {
                startPage++;
                startPage /= 2;
            }
        }
        this.startPage = startPage;

        viewPager.setAdapter(pagerAdapter);
        // Keeps one neighbouring page on each side built, so each swipe needs at most one new
        // decode.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(this);

        // Progress is always a zero-based page index from 0 to pageCount-1, even in double mode;
        // the hint shows progress+1.
        seekBar.setMax(issue.getPageCount() - 1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Only user drags move and show the hint; setProgress from onPageSelected leaves
                // it hidden.
                if (fromUser) {
                    seekbarText.setText(String.format(Locale.getDefault(), "%d", seekBar.getProgress() + 1));

                    final Rect thumbBounds = seekBar.getThumb().getBounds();
                    // centerX minus half the width is the thumb's left edge, so the hint lines up
                    // with the thumb.
                    final int seekbarThumbPos = thumbBounds.centerX() - (thumbBounds.width() / 2);
                    seekbarHint.setX(seekbarThumbPos);
                    seekbarHint.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int page = seekBar.getProgress();

                // Same index-to-position mapping as onCreate, e.g. progress 6 becomes position 3,
                // the spread of pages 5 and 6.
                if (doublePage) {
                    if (page > 0) {
                        page++;
                        page /= 2;
                    }
                }

                // Jumps without a scroll animation; the pager's own onPageSelected then updates
                // the label and saved page.
                viewPager.setCurrentItem(page, false);

                final Animation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setInterpolator(new AccelerateInterpolator());
                anim.setDuration(200L);

                seekbarHint.startAnimation(anim);
                seekbarHint.setVisibility(View.GONE);
            }
        });

        // onPageSelected is called directly so the label, saved page and seekbar match the start
        // position from the first frame.
        viewPager.setCurrentItem(startPage, false);
        onPageSelected(startPage);

        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> IssueActivity.this.onApplyWindowInsets(v, insets));

        // Logged only on a fresh start, not when the activity is recreated from saved state.
        if (savedInstanceState == null) {
            Analytics.logContent("issue", issue.getId(), issue.getTitle());
        }
    }

    @Override
    protected void onPause() {
        // Closes the issue opened in onCreate or onResume; skipped when the extra was missing.
        if (issue != null) {
            Api.getInstance().closeIssue(issue, this);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        App.setCurrentScreen(IssueActivity.class.getName());

        Analytics.logScreen("Issue", this);

        if (issue != null) {
            Api.getInstance().openIssue(issue, this);
            EventTracker.trackScreen("Issue: " + issue.getTitle(), this);
        }

        // Immersive fullscreen is applied only outside multi-window mode; isInMultiWindowMode
        // exists from API 24, and the version check short-circuits before it on older systems.
        final int ANDROID_VERSION = Build.VERSION.SDK_INT;
        if (ANDROID_VERSION < Build.VERSION_CODES.N || !isInMultiWindowMode()) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    private WindowInsetsCompat onApplyWindowInsets(final View v, final WindowInsetsCompat insets) {
        applyInsets(insets);
        return insets;
    }

    /**
     * Uses only the display cutout's safe insets, so without a cutout every padding is zero. Both
     * sides get the larger of left and right, e.g. left 80 and right 0 pad 80 on each side; the
     * top panel takes the top inset, while the seekbar panel and hint take the bottom inset.
     */
    private void applyInsets(final WindowInsetsCompat windowInsets) {
        final int botInset, leftInset, rightInset, topInset;

        final DisplayCutoutCompat displayCutout = windowInsets.getDisplayCutout();
        if (displayCutout != null) {
            leftInset = displayCutout.getSafeInsetLeft();
            topInset = displayCutout.getSafeInsetTop();
            rightInset = displayCutout.getSafeInsetRight();
            botInset = displayCutout.getSafeInsetBottom();
        } else {
            leftInset = 0;
            topInset = 0;
            rightInset = 0;
            botInset = 0;
        }

        int sideInset = Math.max(leftInset, rightInset);

        printNaviPanel.setPadding(sideInset, topInset, sideInset, 0);
        seekbarPanel.setPadding(sideInset, 0, sideInset, botInset);

        int thumbMargin = (int) getResources().getDimension(R.dimen.seekbar_hint_margin_plus);
        seekbarHint.setPadding(thumbMargin + sideInset, 0, 0, botInset);
    }

    /**
     * Decodes a whole gzip page at native size in RGB_565, two bytes per pixel. Any exception or
     * out-of-memory yields null, and every caller checks for that.
     */
    private Bitmap decodeBitmapFile(final File sourceFile) {
        try {
            final BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            opt.inScaled = false;
            opt.inSampleSize = 1;

            try (FileInputStream in = new FileInputStream(sourceFile); GZIPInputStream gzip = new GZIPInputStream(in)) {
                return BitmapFactory.decodeStream(gzip, new Rect(), opt);
            }
        } catch (Exception | OutOfMemoryError error) {
            return null;
        }
    }

    @Override
    public void onPageSelected(final int position) {
        // Must run first: updatePageText stores the page in the issue, and the seekbar then reads
        // it from there, so swapping the order would show the previous page.
        updatePageText(position);

        seekBar.setProgress(issue.getCurrentPage());
        seekBar.setSecondaryProgress(issue.getCurrentPage());
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    /**
     * pageNumber is a page index, not a pager position. Decoding runs on AsyncLoadTask.EXECUTOR
     * and the result reaches pageView in onPostExecute; a null result leaves the view empty.
     */
    private void loadPage(final int pageNumber, final PhotoView pageView) {
        new AsyncLoadTask() {
            @Override
            public Object doInBackground(final Object[] params) {
                return loadBitmap((Void[]) params);
            }

            @Override
            public void onPostExecute(final Object result) {
                showBitmap((Bitmap) result);
            }

            public Bitmap loadBitmap(final Void... v) {
                if (!doublePage) {
                    File sourceFile = new File(issueDir, Integer.toString(pageNumber));
                    if (sourceFile.exists()) {
                        return decodeBitmapFile(sourceFile);
                    }
                } else {
                    // In double mode page 0 and any index at or past the last page are shown
                    // alone; every other index starts a spread with the next page. With 11 pages,
                    // position 5 gives index 9 and a spread of 9 and 10; with 10 pages, index 9 is
                    // the last and stands alone.
                    if ((pageNumber <= 0) || (pageNumber >= issue.getPageCount() - 1)) {
                        File sourceFile = new File(issueDir, Integer.toString(pageNumber));
                        if (sourceFile.exists()) {
                            return decodeBitmapFile(sourceFile);
                        }
                    } else {
                        try {
                            final BitmapFactory.Options opt = new BitmapFactory.Options();
                            opt.inPreferredConfig = Bitmap.Config.RGB_565;
                            opt.inScaled = false;
                            opt.inSampleSize = 1;

                            // The canvas is two first-page widths wide; the left page goes at x 0
                            // and the right at x pageWidth, so a page larger than page 0 is
                            // clipped and a missing or undecodable page leaves its half unpainted.
                            Bitmap bg = Bitmap.createBitmap(pageWidth * 2, pageHeight, opt.inPreferredConfig);
                            Canvas canvas = new Canvas(bg);
                            Paint paint = new Paint();

                            File sourceFile = new File(issueDir, Integer.toString(pageNumber));
                            if (sourceFile.exists()) {
                                Bitmap bmp = decodeBitmapFile(sourceFile);
                                if (bmp != null) {
                                    canvas.drawBitmap(bmp, 0f, 0f, paint);
                                    // Each single page is recycled right after drawing, so only
                                    // the spread bitmap stays in memory.
                                    bmp.recycle();
                                }
                            }

                            sourceFile = new File(issueDir, Integer.toString(pageNumber + 1));
                            if (sourceFile.exists()) {
                                Bitmap bmp = decodeBitmapFile(sourceFile);
                                if (bmp != null) {
                                    canvas.drawBitmap(bmp, pageWidth, 0f, paint);
                                    bmp.recycle();
                                }
                            }

                            return bg;
                        } catch (Exception | OutOfMemoryError error) {
                        }
                    }
                }

                return null;
            }

            public void showBitmap(final Bitmap bitmap) {
                super.onPostExecute(bitmap);

                // Only a decoded bitmap is set and faded in; on null the view stays blank with no
                // retry.
                if (bitmap != null) {
                    pageView.setImageBitmap(bitmap);
                    pageView.startAnimation(AnimationUtils.loadAnimation(IssueActivity.this, android.R.anim.fade_in));
                }
            }
        }.executeOnExecutor(AsyncLoadTask.EXECUTOR, new Void[0]);
    }

    private void animateSeekbarPanel() {
        // Shows the panel only when it is GONE with no animation running; otherwise it hides it,
        // so a tap during the slide-in starts the slide-out. The slide distance is the panel's
        // current height.
        if (seekbarPanel.getVisibility() == View.GONE
                && seekbarPanel.getAnimation() == null) {
            // Animating to VISIBLE.
            final Animation anim = new TranslateAnimation(0, 0, seekbarPanel.getHeight(), 0);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(250L);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    seekbarPanel.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clearing the animation resets getAnimation to null, which the show branch
                    // needs before it can run again.
                    seekbarPanel.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            seekbarPanel.startAnimation(anim);
        } else {
            // Animating to GONE.
            final Animation anim = new TranslateAnimation(0, 0, 0, seekbarPanel.getHeight());
            anim.setInterpolator(new AccelerateInterpolator());
            anim.setDuration(250L);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    seekbarPanel.setVisibility(View.GONE);
                    seekbarPanel.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            seekbarPanel.startAnimation(anim);
        }
    }

    private void animateNaviPanel() {
        // Same toggle as the seekbar panel, but sliding from above with a negative offset of the
        // panel's height.
        if (printNaviPanel.getVisibility() == View.GONE
                && printNaviPanel.getAnimation() == null) {
            // Animating to VISIBLE.
            final Animation anim = new TranslateAnimation(0, 0, -printNaviPanel.getHeight(), 0);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(250L);
            anim.setAnimationListener(new Animation.AnimationListener() {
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
            printNaviPanel.startAnimation(anim);
        } else {
            // Animating to GONE.
            final Animation anim = new TranslateAnimation(0, 0, 0, -printNaviPanel.getHeight());
            anim.setInterpolator(new AccelerateInterpolator());
            anim.setDuration(250L);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    printNaviPanel.setVisibility(View.GONE);
                    printNaviPanel.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            printNaviPanel.startAnimation(anim);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-applying the adapter makes the pager rebuild its items for the new mode, and
        // resetting startPage makes instantiateItem build placeholders again until the start
        // position is created.
        doublePage = ActivityUtils.isDoublePage(this);

        int startPage = issue.getCurrentPage();
        if (doublePage) {
            if (startPage > 0) {
                startPage++;
                startPage /= 2;
            }
        }
        this.startPage = startPage;

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(startPage, false);
    }

    /**
     * Position p>0 in double mode is stored as page 2p-1, the left page of its spread. The label
     * uses one-based numbers: with 10 pages position 0 reads page 1, position 2 reads pages 4 and
     * 5, and the last position 5 reads page 10 alone.
     */
    private void updatePageText(final int position) {
        if (doublePage) {
            if (position > 0) {
                issue.setCurrentPage(position * 2 - 1);
            } else {
                issue.setCurrentPage(position);
            }

            if (position == 0) {
                issuePageText.setText(getString(R.string.issue_page, position + 1, issue.getPageCount()));
            } else if (position == (issue.getPageCount() / 2) && issue.getPageCount() % 2 == 0) {
                issuePageText.setText(getString(R.string.issue_page, position * 2, issue.getPageCount()));
            } else {
                issuePageText.setText(getString(R.string.issue_page_double, position * 2, position * 2 + 1, issue.getPageCount()));
            }
        } else {
            issue.setCurrentPage(position);
            issuePageText.setText(getString(R.string.issue_page, position + 1, issue.getPageCount()));
        }
    }

    /**
     * Pages shown in the pager, each built as a PhotoView that loads its bitmap through loadPage
     * and recycles it on removal.
     */
    private class PageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            if (doublePage) {
                // Cover plus the remaining pages paired: 10 pages give 6 positions (cover, four
                // spreads, last page alone), and 11 pages also give 6 (cover, five spreads).
                return (issue.getPageCount() / 2) + 1;
            } else {
                return issue.getPageCount();
            }
        }

        @Override
        public boolean isViewFromObject(final View view, final Object o) {
            // instantiateItem returns the view itself as the item key, so identity comparison is
            // enough.
            return view == o;
        }

        @Override
        public View instantiateItem(final ViewGroup container, final int position) {
            // While a start position is pending, positions other than it and the one before get a
            // bare View, so no bitmap is decoded for them; building either real page clears
            // startPage and later calls run normally.
            if (startPage != -1) {
                if (startPage != position && position != (startPage - 1)) {
                    return new View(IssueActivity.this);
                } else {
                    startPage = -1;
                }
            }

            final PhotoView iv = new PhotoView(container.getContext());
            iv.setId(R.id.image);
            // Minimum, medium and maximum zoom levels; a double tap switches between 1x and 4x
            // around the tapped point.
            iv.setScaleLevels(1, 4, 5);
            iv.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // A confirmed single tap toggles both panels together.
                    animateNaviPanel();
                    animateSeekbarPanel();
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    final float currentScale = iv.getScale();
                    if (currentScale > 1.0f) {
                        iv.setScale(1.0f, e.getX(), e.getY(), true);
                    } else {
                        iv.setScale(4.0f, e.getX(), e.getY(), true);
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }
            });

            if (doublePage) {
                // Same position-to-index mapping as updatePageText: position p>0 becomes page
                // 2p-1, e.g. position 3 loads pages 5 and 6.
                int pageNum = position;
                if (pageNum > 0) {
                    pageNum *= 2;
                    pageNum--;
                }

                loadPage(pageNum, iv);
            } else {
                loadPage(position, iv);
            }

            container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return iv;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            // Only PhotoViews hold bitmaps; bare placeholder views are just removed.
            if (object instanceof PhotoView) {
                final PhotoView pv = (PhotoView) object;
                final Drawable currentDrawable = pv.getDrawable();

                // we populate zoomable image view
                // with null image to recycle the bitmap manually
                pv.setImageBitmap(null);

                if (currentDrawable != null) {
                    // The cast holds because drawables here come only from setImageBitmap; the
                    // view is detached from the bitmap first so it never draws a recycled one.
                    final Bitmap currentBitmap = ((BitmapDrawable) currentDrawable).getBitmap();
                    if (currentBitmap != null && !currentBitmap.isRecycled()) {
                        currentBitmap.recycle();
                    }
                }
            }

            container.removeView((View) object);
        }
    }
}
