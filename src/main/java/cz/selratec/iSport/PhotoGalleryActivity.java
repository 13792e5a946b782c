/*
 * Shows the photos of one gallery, passed as the "gallery" extra, in a full-screen pager, starting
 * at the "index" extra and labelling the current photo as position out of count. A tap on any page
 * toggles the captions of every built page together with the top panel, and the shared barsVisible
 * flag makes pages built later match. A swipe down or the back button closes the screen, and pages
 * drop their images when the pager destroys them.
 */
package cz.selratec.iSport;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import cz.selratec.iSport.model.PhotoGallery;
import cz.selratec.iSport.ui.GalleryPage;
import cz.dornetix.ui.HackViewPager;

public class PhotoGalleryActivity extends Activity
        implements ViewPager.OnPageChangeListener, GalleryPage.Listener {

    private PhotoGallery gallery;

    private View topPanel;
    private TextView pageIndex;
    private HackViewPager viewPager;

    /**
     * Shared visibility of the top panel and the page captions, passed to every newly built page.
     */
    private boolean barsVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.older_activity_gallery);

        Intent intent = getIntent();

        gallery = intent.getParcelableExtra("gallery");
        int pagerIndex = intent.getIntExtra("index", 0);

        if (gallery != null) {
            topPanel = findViewById(R.id.gallery_top_panel);
            pageIndex = (TextView) findViewById(R.id.gallery_photo_index);
            GalleryPagerAdapter adapter = new GalleryPagerAdapter();
            viewPager = (HackViewPager) findViewById(R.id.view_pager);

            viewPager.setAdapter(adapter);
            viewPager.setOffscreenPageLimit(1);
            viewPager.addOnPageChangeListener(this);
            viewPager.setCurrentItem(pagerIndex, false);

            // Set directly, since the label is otherwise updated only on page changes.
            pageIndex.setText(getString(R.string.photo_index, pagerIndex + 1, gallery.getCount()));


            App.sendScreenView("Photogallery(" + gallery.getId() + "): " + gallery.getTitle());
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Immersive sticky mode hides both system bars from KitKat on, while older versions
            // only dim them.
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        super.onResume();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The label is 1-based, so the third photo of twelve reads 3 of 12.
        if (gallery != null)
            pageIndex.setText(getString(R.string.photo_index, viewPager.getCurrentItem() + 1, gallery.getCount()));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onTap(GalleryPage page) {
        boolean show = !barsVisible;
        // Every pager child is a GalleryPage built by createPage, so all built pages, the
        // off-screen neighbours too, switch their captions together.
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            GalleryPage child = (GalleryPage) viewPager.getChildAt(i);
            child.setBarsVisible(show);
        }
        TranslateAnimation animation;
        if (show) {
            animation = new TranslateAnimation(0, 0, -topPanel.getMeasuredHeight(), 0);
        } else {
            animation = new TranslateAnimation(0, 0, 0, -topPanel.getMeasuredHeight());
        }
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(250);
        // Fill-after keeps the panel at its end offset, so a hidden panel stays off screen until
        // the next tap slides it back.
        animation.setFillAfter(true);
        topPanel.startAnimation(animation);
        barsVisible = show;
    }

    @Override
    public void onSwipeDown() {
        finish();
    }

    class GalleryPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPage(container, position);
        }

        @Override
        public int getCount() {
            return gallery != null ? gallery.getCount() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        public View createPage(ViewGroup container, int position) {
            GalleryPage page = (GalleryPage) getLayoutInflater().inflate(R.layout.older_gallery_page, container, false);
            // New pages take the current bar state, so a page swiped in after a tap matches the
            // rest.
            page.init(PhotoGalleryActivity.this, barsVisible);
            page.setTag(position);
            // Image URLs and descriptions are read at the same index, so both lists must have one
            // entry per photo.
            page.showImage(gallery.getImageUrls().get(position), gallery.getDescriptions().get(position), PhotoGalleryActivity.this);
            container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            if (view instanceof GalleryPage) {
                GalleryPage page = (GalleryPage) view;
                // The page's image is cleared before the view leaves the pager.
                page.clearImage();
            }
            collection.removeView((View) view);
        }
    }

    public void backPressed(View v) {
        finish();
    }
}
