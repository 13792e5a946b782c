/*
 * Sizes and fills a full-width article card: a wide image, the title, the date and a photo or
 * video badge. initViews must run once after inflation to find the children and set the image
 * height and badge positions. setArticle then fills the card for one article.
 */
package cz.selratec.iSport.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.selratec.iSport.App;
import cz.selratec.iSport.R;
import cz.selratec.iSport.billing.DeviceUtils;
import cz.selratec.iSport.model.Article;
import fd.ActivityUtils;

public class ArticleRow2 extends LinearLayout
{
	public ArticleRow2(Context context)
	{
		super(context);
	}

	public ArticleRow2(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	private ImageView image;
	private TextView title;
	private TextView date;
	private View photoIcon;
	private View videoIcon;

	public void initViews()
	{
		image = (ImageView) findViewById(R.id.articlerow_image);
		title = (TextView) findViewById(R.id.articlerow_title);
		date = (TextView) findViewById(R.id.articlerow_date);
		photoIcon = findViewById(R.id.articlerow_icon_photo);
		videoIcon = findViewById(R.id.articlerow_icon_video);

		// Width is the screen less 10 dp on each side, and height is half that width at a 231 by
		// 154 ratio. At density 3, 1080 px less 60 px gives 1020, then 510*154/231 gives 340 px.
		// Only the height is applied.
		final int imageWidth = ActivityUtils.getScreenWidth(getContext()) - (int) (2 * getResources().getDimension(R.dimen.dp_10));
		final int imageHeight = imageWidth / 2 * 154 / 231;

		image.getLayoutParams().height = imageHeight;

		// Pushes both badges down to 3 dp short of the image height.
		int paddingY = imageHeight - (int) getResources().getDimension(R.dimen.dp_3);
		((RelativeLayout.LayoutParams) photoIcon.getLayoutParams()).topMargin = paddingY;
		((RelativeLayout.LayoutParams) videoIcon.getLayoutParams()).topMargin = paddingY;

	}

	/**
	 * The article must not be null; a type other than the three known ones leaves the badges
	 * unchanged.
	 */
	public void setArticle(Article article)
	{
		title.setText(article.getTitle());
		date.setText(article.getDate());
		App.getMemoryCache().display(article.getImageUrl(), image, 2, getContext());

		byte articleType = article.getType();			
		
		if (articleType == Article.TYPE_STANDARD)
		{
			photoIcon.setVisibility(View.INVISIBLE);
			videoIcon.setVisibility(View.INVISIBLE);
		}
		else if (articleType == Article.TYPE_GALLERY)
		{
			photoIcon.setVisibility(View.VISIBLE);
			videoIcon.setVisibility(View.INVISIBLE);
		}
		else if (articleType == Article.TYPE_VIDEO)
		{
			photoIcon.setVisibility(View.INVISIBLE);
			videoIcon.setVisibility(View.VISIBLE);
		}
	}
}
