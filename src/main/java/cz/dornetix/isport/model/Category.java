/*
 * Holds one category with its articles, child categories and optional BetBox and WebBox, and
 * carries it through Android Parcels. Id, sort order, level and priority are fixed at
 * construction, while name, visibility, item count, lists and boxes can change through setters.
 * writeToParcel and the Parcel constructor must keep the same field order, and both lists are
 * rebuilt with Article.CREATOR on read.
 */
package cz.dornetix.isport.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Objects;

public class Category implements Parcelable {
    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {

        @Override
        public Category createFromParcel(Parcel source) {
            return new Category(source);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }

    };
    public final int categoryId, sortOrder, level, priority;
    public String name;
    public boolean visible;
    /**
     * Both lists start empty, so the getters return non-null lists until a setter passes null.
     */
    public ArrayList articles = new ArrayList();
    public ArrayList subCategories = new ArrayList();
    public int itemCount;
    public BetBox betBox;
    public WebBox webBox;

    public Category(int id, String name, int sort, int level, int priority, boolean visible) {
        this.name = name;
        categoryId = id;
        sortOrder = sort;
        this.level = level;
        this.priority = priority;
        this.visible = visible;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getLevel() {
        return level;
    }

    public int getPriority() {
        return priority;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean value) {
        visible = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int value) {
        itemCount = value;
    }

    public void setArticles(ArrayList value) {
        articles = value;
    }

    public ArrayList getArticles() {
        return articles;
    }

    public void setSubCategories(ArrayList value) {
        subCategories = value;
    }

    public ArrayList getSubCategories() {
        return subCategories;
    }

    public void setBetBox(BetBox value) {
        betBox = value;
    }

    public BetBox getBetBox() {
        return betBox;
    }

    public void setWebBox(WebBox value) {
        webBox = value;
    }

    public WebBox getWebBox() {
        return webBox;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Null boxes are allowed, since writeParcelable records a null marker for them.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(categoryId);
        dest.writeByte((byte) (visible ? 1 : 0));
        dest.writeInt(sortOrder);
        dest.writeInt(level);
        dest.writeInt(priority);
        dest.writeTypedList(articles);
        dest.writeTypedList(subCategories);
        dest.writeParcelable(betBox, flags);
        dest.writeParcelable(webBox, flags);
        dest.writeInt(itemCount);
    }

    /**
     * Reads in the same order writeToParcel writes. requireNonNull makes this constructor throw if
     * either list was null when the category was written; the boxes may come back null.
     */
    public Category(Parcel in) {
        this.name = in.readString();
        this.categoryId = in.readInt();
        // Any non-zero byte counts as visible; writeToParcel writes 1 or 0.
        this.visible = in.readByte() != 0;
        this.sortOrder = in.readInt();
        this.level = in.readInt();
        this.priority = in.readInt();
        this.articles = Objects.requireNonNull(in.createTypedArrayList(Article.CREATOR));
        this.subCategories = Objects.requireNonNull(in.createTypedArrayList(Article.CREATOR));
        this.betBox = in.readParcelable(BetBox.class.getClassLoader());
        this.webBox = in.readParcelable(WebBox.class.getClassLoader());
        this.itemCount = in.readInt();
    }
}
