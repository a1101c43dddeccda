package com.github.paolorotolo.appintro.model;

/**
 * Stand-in for AppIntro's slide model: what one slide shows.
 */
public class SliderPage {
	String title;
	String description;
	int imageDrawable;
	int titleColor;
	int descColor;
	int bgColor;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getImageDrawable() {
		return imageDrawable;
	}

	public void setImageDrawable(int imageDrawable) {
		this.imageDrawable = imageDrawable;
	}

	public int getTitleColor() {
		return titleColor;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}

	public int getDescColor() {
		return descColor;
	}

	public void setDescColor(int descColor) {
		this.descColor = descColor;
	}

	public int getBgColor() {
		return bgColor;
	}

	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}
}
