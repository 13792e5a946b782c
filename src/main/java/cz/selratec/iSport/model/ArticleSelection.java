/*
 * Pairs a list of articles with the index of the chosen one; getSelectedArticle returns null for
 * an index outside the list, such as -1 or the list size, but it expects the list to be set.
 */
package cz.selratec.iSport.model;

import java.util.ArrayList;

public class ArticleSelection {
	private int index;
	private ArrayList<Article> articles;
	
	public ArticleSelection() {
	}
	
	public ArticleSelection(int index, ArrayList<Article> articles) {
		setSelection(index, articles);
	}
	
	public void setSelection(int index, ArrayList<Article> articles) {
		this.index = index;
		this.articles = articles;
	}
	
	public Article getSelectedArticle() {
		if (index >= 0 && index < articles.size()) {
			return articles.get(index);
		}
		else {
			return null;			
		}
	}
	
	public int getIndex() {
		return index;
	}
	
	public ArrayList<Article> getArticles() {
		return articles;
	}

}
