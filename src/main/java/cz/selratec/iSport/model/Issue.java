/*
 * Describes one downloadable issue: its identity and publication data, page count, size and issue
 * number, plus local state for download, selection and progress. setProgress pushes progress to a
 * bound ProgressBar on the main thread, and getSizeText formats the size in megabytes. Only the
 * descriptive fields travel through the parcel, read in the same order that writeToParcel writes
 * them.
 */
package cz.selratec.iSport.model;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ProgressBar;

import java.util.Locale;

import cz.selratec.iSport.fragments.IssueListFragment;

public class Issue implements Parcelable {
	private String key;
	
	private String title;
	private long publishTime;
	private String editionNumber;
	private String editionYear;
	private String thumbnailUrl;

	private int pageCount;
	private long sizeBytes;
	private int issueNumber;

	private boolean downloaded;
	private boolean selected;
	private int progress;
	
	private IssueListFragment.OnIssueChangedListener changedListener;
	
	/**
	 * Bar whose tag is compared with key before each update.
	 */
	private ProgressBar progressBar;
	
	public Issue(String key, String title, String editionNumber, String editionYear, String thumbnailUrl, long publishTime) {
		super();
		this.key = key;
		this.title = title;
		this.editionNumber = editionNumber;
		this.editionYear = editionYear;
		this.thumbnailUrl = thumbnailUrl;
		
		this.publishTime = publishTime;
	}

	public String getKey() {
		return key;
	}
	
	public String getTitle() {
		return title;
	}
	
	public long getPublishTime() {
		return publishTime;
	}
	
	public void setPublishTime(long publishTime) {
		this.publishTime = publishTime;
	}
	
	public String getEditionNumber() {
		return editionNumber;
	}
	
	public String getEditionYear() {
		return editionYear;
	}
	
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}
	
	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}
	
	public boolean isDownloaded() {
		return downloaded;
	}

	public int getProgress() {
		return progress;
	}
	
	/**
	 * Posts the update to the main looper, so it can be called from a download thread. The bar
	 * changes only if its tag equals this issue's key, so a bar that now shows another issue is
	 * left alone.
	 */
	public void setProgress(final int progress) {
		this.progress = progress;
		if (progressBar != null && progressBar.getTag() != null) {
			String tag = (String) progressBar.getTag();
			if (key.equals(tag)) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						progressBar.setProgress(progress);
					}
				});
			}
		}
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public void setSizeBytes(long sizeBytes) {
		this.sizeBytes = sizeBytes;
	}
	
	public long getSizeBytes() {
		return sizeBytes;
	}
	
	public String getSizeText() {
		// Converts bytes to megabytes of 1024*1024 rounded to one decimal: 5,000,000 bytes gives
		// 4.768, then 47.68 rounds to 48, then 4.8. The default locale may print a comma, as in
		// 4,8 MB.
		float size = Math.round(sizeBytes / 1024.0f / 1024.0f * 10.f) / 10.0f;
		return String.format(Locale.getDefault(), "%.1f MB", size);
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
	
	public int getPageCount() {
		return pageCount;
	}

	public void setIssueNumber(int issueNumber) {
		this.issueNumber = issueNumber;
	}
	
	public int getIssueNumber() {
		return issueNumber;
	}

	public void setChangedListener(IssueListFragment.OnIssueChangedListener changedListener) {
		this.changedListener = changedListener;
	}
	
	public IssueListFragment.OnIssueChangedListener getChangedListener() {
		return changedListener;
	}
	
	
	/* Implementace Parcelable */	
	
	public static final Creator<Issue> CREATOR = new Creator<Issue>() {
		@Override
		public Issue createFromParcel(Parcel source) {
			return new Issue(source);
		}
        @Override
        public Issue[] newArray(int size) {
                return new Issue[size];
        }
	};
	
	/**
	 * Reads fields in writeToParcel order; downloaded, selected, progress, the listener and the
	 * bar are not in the parcel, so they start as false, 0 or null.
	 */
	public Issue(Parcel in) {
		key = in.readString();
		title = in.readString();
		publishTime = in.readLong();
		editionNumber = in.readString();
		editionYear = in.readString();
		thumbnailUrl = in.readString();
		pageCount = in.readInt();
		sizeBytes = in.readLong();
		issueNumber = in.readInt();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(key);
		out.writeString(title);
		out.writeLong(publishTime);
		out.writeString(editionNumber);
		out.writeString(editionYear);
		out.writeString(thumbnailUrl);
		out.writeInt(pageCount);
		out.writeLong(sizeBytes);
		out.writeInt(issueNumber);
	}
		
}
