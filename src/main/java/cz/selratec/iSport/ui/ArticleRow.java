/*
 * Lays out and fills one article list row: a thumbnail a third of the screen wide beside a text
 * panel, photo or video badges, a separator and a delete button. initViews must be called once
 * after inflation to find and size the children. setArticle then fills them and tags the delete
 * button with the article. When swipe deletion is enabled, a horizontal swipe across the row
 * toggles the delete button.
 */
package cz.selratec.iSport.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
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

public class ArticleRow extends RelativeLayout
{
	public ArticleRow(Context context) {
		super(context);
	}

	public ArticleRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private ImageView image;
	private TextView title;
	private TextView date;
	private View separator;
	private View deleteButton;
	private View photoIcon;
	private View videoIcon;
	
	public void initViews()
	{
		image = (ImageView) findViewById(R.id.articlerow_image);
		title = (TextView) findViewById(R.id.articlerow_title);
		date = (TextView) findViewById(R.id.articlerow_date);
		separator = findViewById(R.id.articlerow_separator);
		photoIcon = findViewById(R.id.articlerow_icon_photo);
		videoIcon = findViewById(R.id.articlerow_icon_video);
		deleteButton = findViewById(R.id.delete_button);
		
		title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// The four-line sample text is in the title while the panel is measured; the panel height
		// is set right after, and setArticle later replaces the text.
		title.setText("A\nB\nC\nD");

		// The image keeps a 231 by 154 ratio: a 1080 px screen gives 360 by 240 px.
		final int imageWidth = ActivityUtils.getScreenWidth(getContext()) / 3;
		final int imageHeight = imageWidth * 154 / 231;
		View panel = findViewById(R.id.articlerow_text_panel);
		panel.measure(0, 0);
		panel.getLayoutParams().height = imageHeight;

		image.getLayoutParams().width = imageWidth;
		image.getLayoutParams().height = imageHeight;
		
		// Both badges are offset by the image width less 3 dp.
		int paddingX = imageWidth - (int) getResources().getDimension(R.dimen.dp_3);
		((LayoutParams)photoIcon.getLayoutParams()).leftMargin = paddingX;
		((LayoutParams)videoIcon.getLayoutParams()).leftMargin = paddingX;
	}

	public void setArticle(Article article)
	{
		// A null article leaves the row showing its previous content.
		if (article != null)
		{
			title.setText(article.getTitle());
			date.setText(article.getDate());
			
			byte articleType = article.getType();			
			
			// Any other type value leaves the badges as the previous article set them.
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
			
			App.getMemoryCache().display(article.getImageUrl(), image, 2, getContext());
			// Tags the delete button with the article shown in this row.
			deleteButton.setTag(article);
		}
	}

	public void setSeparatorVisible(boolean visible)
	{
		separator.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setSwipeDeleteEnabled(boolean swipeDeleteEnabled)
	{
		this.swipeDeleteEnabled = swipeDeleteEnabled;
	}
	
	/**
	 * Public and also set through setSwipeDeleteEnabled; while false, the row never toggles the
	 * delete button.
	 */
	public boolean swipeDeleteEnabled = false;
	
	// a horizontal swipe toggles the delete button
	@Override
	public boolean onTouchEvent(MotionEvent ev) 
	{
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Down coordinates are recorded only while enabled, so the up test compares against
			// the last stored point.
			if (this.swipeDeleteEnabled)
			{
				downX = (int)ev.getX();	
				downY = (int)ev.getY();
			}
		}
		else if ((ev.getAction() == MotionEvent.ACTION_UP) || (ev.getAction() == MotionEvent.ACTION_CANCEL))
		{
			if (this.swipeDeleteEnabled)
			{
				int x = (int)ev.getX();	
				int y = (int)ev.getY();
				int dx = Math.abs(x - downX);
				int dy = Math.abs(y - downY);
				// Threshold in raw pixels, not dp.
				int scrollThrough = 100;
				
				// A swipe must be longer than 100 px and more horizontal than vertical. The delete
				// button is then flipped, and false is returned without passing the event to
				// RelativeLayout.
				if (dx > dy && dx > scrollThrough)
				{
					if (deleteButton.getVisibility() == View.GONE)
						deleteButton.setVisibility(View.VISIBLE);
					else
						deleteButton.setVisibility(View.GONE);
					
					return false;
				}
			}
		}
		// Every other event goes to the default handler, and returning true keeps the row
		// receiving the rest of the gesture.
		super.onTouchEvent(ev);
		return true;
	}
	int downX, downY;

	
}
