/*
 * Draws a horizontally scrolling strip of text tabs that mirrors a ViewPager. setViewPager builds
 * one TextView per adapter page and registers a PageChangeListener, which updates selectedPosition
 * and pageOffset as the user swipes. dispatchDraw reads that shared state to paint dividers, an
 * indicator that slides between tabs, an optional underline, and the highlight colour on the
 * nearest tab's text. Setters that affect tab layout rebuild every tab through setViewPager, while
 * purely visual setters only invalidate. The Paint objects are created at the end of the
 * constructor, so they exist before the first draw.
 */
package com.selvito.scanner.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class PagerTabs extends HorizontalScrollView {

	/**
	 * Keeps selectedPosition and pageOffset in step with the pager and scrolls the strip so the
	 * active tab stays in view.
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Check if position is valid
			if ((position >= 0) && (position < tabContainer.getChildCount())) {
				// Update selected position and page offset
				selectedPosition = position;
				pageOffset = positionOffset;
				// Scroll to current position
				View tab = tabContainer.getChildAt(position);
				// positionOffset runs from 0 up to 1 as the next page comes in. For example, 0.5
				// across a 200 px tab gives an offset of 100, so the strip scrolls halfway toward
				// the next tab.
				int offset = (int) (positionOffset * tab.getWidth());
				scrollToTab(position, offset);
				// Redraws so the indicator and text colours track the swipe frame by frame.
				invalidate();
			}
		}

		@Override
		public void onPageScrollStateChanged(int value) {
			// Realign the tabs with the current page when the value is zero
			if (value == 0) {
				// Zero is ViewPager.SCROLL_STATE_IDLE, so any fractional scroll left over from the
				// swipe is dropped once the pager settles.
				scrollToTab(viewPager.getCurrentItem(), 0);
			}
		}

		@Override
		public void onPageSelected(int value) {
			// Not used
		}
	}

	private ViewPager viewPager;
	private int selectedPosition;
	private float pageOffset;
	private LinearLayout tabContainer;
	private PageChangeListener pageListener;

	private Paint dividerPaint;
	private Paint indicatorPaint;
	private Paint underlinePaint;
	private int dividerColor;
	private int dividerInset;
	private int dividerWidth;
	private int indicatorColor;
	private int indicatorHeight;
	private int scrollOffset;
	private boolean stretchTabs;
	private int tabHeight;
	private int tabPadding;
	private int tabSelector;
	private boolean tabTextBold;
	private boolean tabTextCaps;
	private int tabTextColorNormal;
	private int tabTextColorSelected;
	private int tabTextSize;
	private int underlineColor;
	private int underlineHeight;

	/**
	 * Each setter called below runs setViewPager with a null pager at this point, which only
	 * clears the still-empty container. The numeric defaults are in dp, except text size, which is
	 * in sp.
	 */
	public PagerTabs(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Configure view specific setup
		setWillNotDraw(false);
		// Stretches the container to at least the view's width, so weighted tabs can share the
		// spare space when stretchTabs is on.
		setFillViewport(true);
		// Initialise internal variables
		pageListener = new PageChangeListener();
		tabContainer = new LinearLayout(context);
		// Configure linear layout container
		tabContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Apply default settings
		setTabHeight(48);
		setTabPadding(8);
		try {
			// Looks up a static int field by reflection on a class loaded by name. Any failure,
			// whether the class or the field is missing, drops to the platform
			// selectableItemBackground attribute. Either way, the id is resolved through the theme
			// into a drawable resource for the tab backgrounds.
			Class<?> appbarClass = Class.forName("b.a.a");
			Field appbarField = appbarClass.getField("selectableItemBackground");
			int appbarId = appbarField.getInt(null);
			setTabSelector(resolveThemeAttr(appbarId).resourceId);
		}
		catch (Exception e) {
			setTabSelector(resolveThemeAttr(android.R.attr.selectableItemBackground).resourceId);
		}
		setTabTextSize(14);
		// isInEditMode is true in the layout editor preview, where both text colours use
		// colorForeground instead of the secondary and primary text colours.
		if (isInEditMode()) {
			setTabTextColorNormal(ContextCompat.getColor(getContext(), resolveThemeAttr(android.R.attr.colorForeground).resourceId));
			setTabTextColorSelected(ContextCompat.getColor(getContext(), resolveThemeAttr(android.R.attr.colorForeground).resourceId));
		}
		else {
			setTabTextColorNormal(ContextCompat.getColor(getContext(), resolveThemeAttr(android.R.attr.textColorSecondary).resourceId));
			setTabTextColorSelected(ContextCompat.getColor(getContext(), resolveThemeAttr(android.R.attr.textColorPrimary).resourceId));
		}
		setTabTextBold(false);
		setTabTextCaps(false);
		setStretchTabs(false);
		setScrollOffset(32);
		setDividerColor(ContextCompat.getColor(getContext(), resolveThemeAttr(android.R.attr.colorForeground).resourceId));
		setDividerWidth(1);
		setDividerInset(12);
		setIndicatorColor(ContextCompat.getColor(getContext(), resolveThemeAttr(android.R.attr.colorForeground).resourceId));
		setIndicatorHeight(3);
		setUnderlineColor(ContextCompat.getColor(getContext(), resolveThemeAttr(android.R.attr.colorForeground).resourceId));
		setUnderlineHeight(0);
		// Initialise internal variables
		dividerPaint = new Paint();
		dividerPaint.setAntiAlias(true);
		indicatorPaint = new Paint();
		indicatorPaint.setAntiAlias(true);
		underlinePaint = new Paint();
		underlinePaint.setAntiAlias(true);
	}

	private int dpToPx(int dp) {
		// applyDimension scales by screen density, and the cast truncates the result. For example,
		// 3 dp at density 2.75 gives 8.25, which becomes 8 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	private TypedValue resolveThemeAttr(int attrId) {
		TypedValue value = new TypedValue();
		// resolveRefs set to true follows attribute references, so resourceId ends up pointing at
		// the final resource rather than at another attribute.
		getContext().getTheme().resolveAttribute(attrId, value, true);
		return value;
	}

	/**
	 * Scrolls so the tab's left edge plus the pixel offset sits scrollOffset pixels from the
	 * strip's left edge, which leaves part of the previous tab visible. The first tab with no
	 * offset is instead pinned flush left. For example, left 400, offset 50 and scrollOffset 88
	 * give scrollTo(362). The pageOffset parameter hides the field of the same name.
	 */
	private void scrollToTab(int tabPosition, int pageOffset) {
		// Check if tab and parameters are valid
		if ((tabPosition >= 0) && (tabPosition < tabContainer.getChildCount())) {
			// Calculate tab offset
			View tabView = tabContainer.getChildAt(tabPosition);
			int tabOffset = tabView.getLeft() + pageOffset;
			// Aligned to left only for the first tab when the page is not scrolling
			if ((tabPosition > 0) || (pageOffset > 0)) {
				// Apply the scroll offset
				tabOffset = tabOffset - scrollOffset;
			}
			scrollTo(tabOffset, 0);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Draw vertical dividers between tabs
		if (dividerWidth > 0) {
			dividerPaint.setColor(dividerColor);
			dividerPaint.setStrokeWidth(dividerWidth);
			// Stops one child short, so a divider sits at the right edge of every tab except the
			// last. It is shortened by dividerInset pixels at the top and bottom.
			for (int i = 0; i < tabContainer.getChildCount() - 1; ++i) {
				View view = tabContainer.getChildAt(i);
				int position = view.getRight();
				canvas.drawLine(position, dividerInset, position, getHeight() - dividerInset, dividerPaint);
			}
		}
		// Draw selected tab indicator
		if (indicatorHeight > 0) {
			// Check if valid position
			if ((selectedPosition >= 0) && (selectedPosition < tabContainer.getChildCount())) {
				float left = 0;
				float right = 0;
				// Calculate indicator extents
				View view = tabContainer.getChildAt(selectedPosition);
				left = view.getLeft();
				right = view.getRight();
				// Calculate dynamic extents, only when there is an offset
				if ((pageOffset > 0) && (selectedPosition < tabContainer.getChildCount() - 1)) {
					// Calculate next view extents
					View next = tabContainer.getChildAt(selectedPosition + 1);
					// Linear blend toward the next tab. With offset 0.25, the current tab spanning
					// 0 to 200 and the next spanning 200 to 350, left becomes 50 and right becomes
					// 237.5. The last tab has no next tab, so it keeps its own edges.
					float nextLeft = next.getLeft();
					float nextRight = next.getRight();
					// Interpolate between current and next item
					left = pageOffset * nextLeft + (1 - pageOffset) * left;
					right = pageOffset * nextRight + (1 - pageOffset) * right;
				}
				// Draw indicator
				indicatorPaint.setColor(indicatorColor);
				// The indicator fills the bottom indicatorHeight pixels between the blended edges.
				canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
			}
		}
		// Draw underline bar if present
		if (underlineHeight > 0) {
			// Draw underline from left edge to right edge
			underlinePaint.setColor(underlineColor);
			canvas.drawRect(0, getHeight() - underlineHeight, getWidth(), getHeight(), underlinePaint);
		}
		// Update all tab text colors
		int currentPos = selectedPosition + Math.round(pageOffset);
		for (int i = 0; i < tabContainer.getChildCount(); ++i) {
			// The cast relies on setViewPager adding only TextViews to the container.
			TextView view = (TextView) tabContainer.getChildAt(i);
			// Update color depending on selected position
			if (i == currentPos) {
				view.setTextColor(tabTextColorSelected);
			}
			else {
				view.setTextColor(tabTextColorNormal);
			}
		}
	}

	/**
	 * Bounces the tab's scale from 1 to 1.5 and back over 1000 ms. An index outside the current
	 * tab count is ignored without any error.
	 */
	public void animateTab(int tabPosition) {
		if ((tabPosition >= 0) && (tabPosition < tabContainer.getChildCount())) {
			// Create scale animation for selected tab
			View tabView = tabContainer.getChildAt(tabPosition);
			ObjectAnimator animX = ObjectAnimator.ofFloat(tabView, "scaleX", 1, 1.5f, 1);
			ObjectAnimator animY = ObjectAnimator.ofFloat(tabView, "scaleY", 1, 1.5f, 1);
			AnimatorSet fullAnim = new AnimatorSet();
			fullAnim.setDuration(1000);
			fullAnim.playTogether(animX, animY);
			fullAnim.setInterpolator(new BounceInterpolator());
			fullAnim.start();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Scroll to the current page once attached
		if (viewPager != null) {
			scrollToTab(viewPager.getCurrentItem(), 0);
		}
	}

	public void setDividerColor(int color) {
		dividerColor = color;
		invalidate();
	}

	public void setDividerInset(int insetPx) {
		dividerInset = dpToPx(insetPx);
		invalidate();
	}

	/**
	 * Like the other size setters here, the argument is treated as dp and stored in pixels.
	 * Draw-only settings just invalidate and do not rebuild the tabs.
	 */
	public void setDividerWidth(int widthPx) {
		dividerWidth = dpToPx(widthPx);
		invalidate();
	}

	public void setIndicatorColor(int color) {
		indicatorColor = color;
		invalidate();
	}

	public void setIndicatorHeight(int heightPx) {
		indicatorHeight = dpToPx(heightPx);
		invalidate();
	}

	/**
	 * Rebuilding through setViewPager also resets selectedPosition to the pager's current item and
	 * registers the listener again.
	 */
	public void setScrollOffset(int offsetPx) {
		scrollOffset = dpToPx(offsetPx);
		// Rebuild the tabs with the new setting
		setViewPager(viewPager);
	}

	/**
	 * Applied as a layout weight of 1 per tab, so the tabs share the width equally; a weight of 0
	 * keeps each tab at the width of its text.
	 */
	public void setStretchTabs(boolean stretch) {
		stretchTabs = stretch;
		// Rebuild the tabs with the new setting
		setViewPager(viewPager);
	}

	public void setTabHeight(int heightPx) {
		tabHeight = dpToPx(heightPx);
		// Rebuild the tabs with the new setting
		setViewPager(viewPager);
	}

	public void setTabPadding(int paddingPx) {
		tabPadding = dpToPx(paddingPx);
		// Rebuild the tabs with the new setting
		setViewPager(viewPager);
	}

	public void setTabSelector(int resId) {
		tabSelector = resId;
		// Rebuild the tabs with the new setting
		setViewPager(viewPager);
	}

	public void setTabTextBold(boolean bold) {
		tabTextBold = bold;
		// Rebuild the tabs with the new setting
		setViewPager(viewPager);
	}

	public void setTabTextCaps(boolean caps) {
		tabTextCaps = caps;
		// Rebuild the tabs with the new setting
		setViewPager(viewPager);
	}

	public void setTabTextColorNormal(int color) {
		tabTextColorNormal = color;
		// Rebuild the tabs with the new setting
		setViewPager(viewPager);
	}

	public void setTabTextColorSelected(int color) {
		tabTextColorSelected = color;
		// Rebuild the tabs with the new setting
		setViewPager(viewPager);
	}

	/**
	 * Kept unconverted because setViewPager applies it with COMPLEX_UNIT_SP.
	 */
	public void setTabTextSize(int sizeSp) {
		tabTextSize = sizeSp;
		// Rebuild the tabs with the new setting
		setViewPager(viewPager);
	}

	public void setUnderlineColor(int color) {
		underlineColor = color;
		invalidate();
	}

	public void setUnderlineHeight(int heightPx) {
		underlineHeight = dpToPx(heightPx);
		invalidate();
	}

	/**
	 * Removing the listener from the previous pager first stops an old pager from driving this
	 * strip. It also prevents the same listener from being added to one pager again on every
	 * rebuild.
	 */
	public void setViewPager(ViewPager pager) {
		// Remove page change listener
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(pageListener);
		}
		// Save reference to viewpager
		viewPager = pager;
		// Initialise starting position
		selectedPosition = 0;
		// Reset first so that a null pager or null adapter leaves no stale indicator state behind.
		pageOffset = 0;
		// Clear all tabs
		tabContainer.removeAllViews();
		// Bail early if no valid pager
		if (viewPager == null) {
			return;
		}
		// Initialize starting position
		selectedPosition = pager.getCurrentItem();
		// Obtain adapter from pager, bail if null
		PagerAdapter pagerAdapter = viewPager.getAdapter();
		// With no adapter the strip stays empty and no listener is added, so later page changes
		// are not tracked.
		if (pagerAdapter == null) {
			return;
		}
		// Loop through all adapter items
		int count = pagerAdapter.getCount();
		for (int i = 0; i < count; ++i) {
			// Create text view for pager
			TextView tabView = new TextView(getContext());
			tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, tabTextSize);
			tabView.setTypeface(tabTextBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			tabView.setTextColor(tabTextColorNormal);
			tabView.setBackgroundResource(tabSelector);
			tabView.setGravity(Gravity.CENTER);
			tabView.setSingleLine();
			tabView.setAllCaps(tabTextCaps);
			tabView.setPadding(tabPadding, tabPadding, tabPadding, tabPadding);
			tabView.setMinHeight(tabHeight);
			tabView.setFocusable(true);
			// Set tab view text
			tabView.setText(pagerAdapter.getPageTitle(i));
			// Add click listener to set selected page
			final int position = i; // Copy value for use in the listener
			tabView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Moving the pager triggers its scroll callbacks, which then move the
					// indicator and recolour the tabs.
					viewPager.setCurrentItem(position);
				}
			});
			// Add tab view to container
			tabContainer.addView(tabView, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					stretchTabs ? 1.0f : 0.0f));
		}
		// Subscribe to viewpager page change listener
		viewPager.addOnPageChangeListener(pageListener);
		// Force re-rendering
		invalidate();
	}
}
