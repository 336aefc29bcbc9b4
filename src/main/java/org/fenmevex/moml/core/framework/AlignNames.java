/*
 * Lays out one container in rounds. prepare() must run first to mark every value dirty. apply()
 * then walks the tree parent first, computing sizes before positions and retrying any value that
 * throws, until none stay dirty or MAX_ROUNDS have passed. Values still dirty are reported and
 * cleared, and only then does each view get momlUpdateLayout, so layout parameters are applied
 * once with the final values. placeStacked places linear and flow children from the parent's
 * decoded align option, writing pixels into ctrlLayoutValues and layout units into momlRect.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;

import java.util.ArrayList;

import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.ui.MOMLUIContainer;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;

/**
 * Lays out the views of one container: the words of the align and resize values, and the pass
 * that turns every view's layout value into its place and size.
 *
 * prepare() marks the left, top, width and height of every view of the container as not yet
 * computed (dirty); apply() computes them. Views are taken parent first and siblings in order, so
 * "{parent.width}" and "{prev.right}" read values already computed; a value that cannot be
 * computed yet stays dirty and is tried again in a later round. Sizes come first, then
 * positions; "auto" asks the control for its content size (getMOMLAutoSize) or, for a view
 * without an inner control, takes the extent of its children. The children of a parent aligned
 * "linear" or "flow" are then placed by the parent's align options, and every view gets its
 * layout parameters (momlUpdateLayout). Containers loaded from their own file are sized here but
 * lay out their own children.
 *
 * Align options (MomlFrameLayoutBase.parseAlignOptions) hold a 5-bit code per axis: horizontal
 * in bits 8-12, vertical in bits 0-4, and for the items of a flow line horizontal in bits 16-20
 * and vertical in bits 21-25. 7 is start (left/top), 0x19 end (right/bottom), 1 centre, 0x1f
 * fill (start and end together) and 0xc justify.
 */
public final class AlignNames {
	/** Words of the resize shorthand, indexed by AlignDirection. */
	public static final String[] directions = { "left", "right", "bottom", "fill" };

	/** Words after the ':' of an align value, indexed by AlignOption. */
	public static final String[] alignOptions = { "vertical", "horizontal", "wideSide", "narrowSide", "center",
			"vCenter", "hCenter", "left", "right", "hFill", "hJustify", "top", "bottom", "vFill", "vJustify",
			"fill", "justify", "subCenter", "subLeft", "subRight", "subTop", "subBottom" };

	/**
	 * High bits of the align option that choose the main axis: VERTICAL fixes it, while WIDESIDE
	 * and NARROWSIDE pick it in placeStacked from the shape of the inner area.
	 */
	private static final int VERTICAL = 0x10000000;
	private static final int WIDESIDE = 0x20000000;
	private static final int NARROWSIDE = 0x40000000;

	/**
	 * Results of mode(). offset() gives START, NONE, JUSTIFY and FILL all a start of 0, so they
	 * differ only where placeLine, placeAcross and the flow block test them directly.
	 */
	private static final int NONE = 0, START = 1, END = 2, CENTER = 3, FILL = 4, JUSTIFY = 5;

	/** Rounds of computing before values still dirty are given up. */
	private static final int MAX_ROUNDS = 3;

	/** Bound given to getMaxChildSize so that no child is left out. */
	private static final float NO_LIMIT = 100000f;

	/**
	 * Used only to report values that stayed dirty.
	 */
	private MOMLContext context;

	public AlignNames(MOMLContext context) {
		this.context = context;
	}

	/**
	 * Marks every view of the container, and the container itself, as not yet laid out.
	 */
	public void prepare(MOMLUIContainer container) {
		ArrayList views = new ArrayList();
		collect(container, views);
		for (int i = 0; i < views.size(); i++) {
			((MOMLUIFrameLayout) views.get(i)).setDirtyFlagWithRange(0, 3, true);
		}
		// The container's own place is computed by its parent's pass; only a container without
		// a parent (the root) computes it here.
		if (container.superView == null) {
			container.setDirtyFlagWithRange(0, 3, true);
		} else {
			container.setDirtyFlagWithRange(0, 3, false);
		}
	}

	/**
	 * Computes the place and size of every view of the container and applies them.
	 */
	public void apply(MOMLUIContainer container) {
		ArrayList views = new ArrayList();
		collect(container, views);

		boolean needsRepeat = false;
		for (int i = 0; i < views.size(); i++) {
			String value = ((MOMLUIFrameLayout) views.get(i)).getLayoutValue();
			// This is a plain substring test, so any layout value containing "next" forces the
			// extra full round.
			if (value != null && value.indexOf("next") >= 0) {
				needsRepeat = true;
			}
		}

		// A view that reads a later sibling ("next") sees its final value only in a second round,
		// so then every value is computed once more; other rounds retry only the dirty values.
		for (int round = 0; round < MAX_ROUNDS; round++) {
			if (container.superView == null && container.layoutValues != null) {
				computeSizes(container);
				computePosition(container);
			}
			layoutChildren(container);

			// With needsRepeat, round 0 never breaks, so at least two rounds run and the third is
			// the only retry left after the full recompute.
			if (round == 0 && needsRepeat) {
				for (int i = 0; i < views.size(); i++) {
					((MOMLUIFrameLayout) views.get(i)).setDirtyFlagWithRange(0, 3, true);
				}
			} else if (container.getAllDirtyFlagCount(container, true) == 0) {
				break;
			}
		}

		// Runs after the rounds so that every flag is cleared before any layout parameters are
		// applied.
		reportDirty(container, views);

		// The views list is parent first, so a parent's layout parameters are applied before its
		// children's.
		if (container.superView == null) {
			container.momlUpdateLayout();
		}
		for (int i = 0; i < views.size(); i++) {
			((MOMLUIFrameLayout) views.get(i)).momlUpdateLayout();
		}
	}

	/** Views under the view in tree order, not going into containers loaded from a file. */
	private static void collect(MOMLUIFrameLayout parent, ArrayList views) {
		for (int i = 0; i < parent.childViews.size(); i++) {
			MOMLUIFrameLayout child = (MOMLUIFrameLayout) parent.childViews.get(i);
			views.add(child);
			// A loaded container is itself collected, so it is sized and updated here, but its
			// children are not.
			if (!isLoadedContainer(child)) {
				collect(child, views);
			}
		}
	}

	private static boolean isLoadedContainer(MOMLUIFrameLayout view) {
		return view instanceof MOMLUIContainer && ((MOMLUIContainer) view).isLoadedFromFile();
	}

	private static boolean isStacked(String type) {
		return LayoutTypeNames.names[LayoutType.LINEAR.ordinal()].equals(type)
				|| LayoutTypeNames.names[LayoutType.FLOW.ordinal()].equals(type);
	}

	/**
	 * Lays out the children of a view: their sizes and positions, their own children, the
	 * content size of "auto" children, then the linear/flow placement.
	 */
	private void layoutChildren(MOMLUIFrameLayout parent) {
		int size = parent.childViews.size();

		for (int i = 0; i < size; i++) {
			MOMLUIFrameLayout child = (MOMLUIFrameLayout) parent.childViews.get(i);
			if (child.layoutValues == null) {
				continue;
			}
			computeSizes(child);
			// Only a parent aligned linear or flow places its children itself.
			if (!isStacked(parent.getAlignType()) || !isStacked(child.getRealLayoutType())) {
				computePosition(child);
			}
			// Children are laid out first so that computeContentSize can read their extent for an
			// "auto" size still open.
			if (!isLoadedContainer(child)) {
				layoutChildren(child);
				computeContentSize(child);
			}
		}

		// Runs after every child has a size, because placement needs all of their extents.
		if (isStacked(parent.getAlignType())) {
			placeStacked(parent);
		}
	}

	/** Index in layoutValues of a width (2) or height (3) entry. */
	private static String layoutString(MOMLUIFrameLayout view, int index) {
		String[] values = view.layoutValues;
		// A two-value layout holds only width and height, so width (2) maps to 0 and height (3) to
		// 1; with length 2, index 3 reads values[1].
		if (index >= values.length) {
			index -= 2;
		}
		return index < values.length ? values[index] : null;
	}

	private static boolean isAuto(MOMLUIFrameLayout view, int index) {
		String value = layoutString(view, index);
		return value != null && value.indexOf("auto") >= 0;
	}

	/**
	 * Width and height: fixed values first, then "auto" from the control's content, measured
	 * against the other size. A size the control cannot measure is left to the content pass.
	 */
	private void computeSizes(MOMLUIFrameLayout view) {
		for (int index = 2; index <= 3; index++) {
			// Fixed sizes are set first so that an "auto" size measured next sees the other size
			// already computed. A getLayoutValue call that throws leaves the flag set, so the
			// value is tried again next round.
			if (view.getDirtyFlag(index) && !isAuto(view, index)) {
				try {
					float value = view.getLayoutValue(index);
					setSize(view, index, value);
				} catch (Exception e) {
					// left dirty for a later round
				}
			}
		}
		// Height is measured before width.
		for (int index = 3; index >= 2; index--) {
			if (view.getDirtyFlag(index) && isAuto(view, index)) {
				float value = view.getMOMLAutoSize(index);
				// A negative result means not measured. A 0 is accepted only for a view without
				// children; a view with two children that measures 0 stays dirty and waits for
				// computeContentSize.
				if (value >= 0 && (value > 0 || view.childViews.size() == 0)) {
					setSize(view, index, value);
				}
			}
		}
	}

	private static void setSize(MOMLUIFrameLayout view, int index, float value) {
		if (index == 2) {
			view.setMOMLWidth(value);
			// Without reSize the stored original size is scaled by the parent ratio, so 100 with
			// ratio 1.5 stores 150; with reSize set, the value is stored unchanged.
			view.setOrgWidth(view.reSize == null ? value * view.getParentWidthRatio() : value);
		} else {
			view.setMOMLHeight(value);
			view.setOrgHeight(view.reSize == null ? value * view.getParentHeightRatio() : value);
		}
		// Clearing the flag stops later rounds from recomputing the size and removes it from
		// getAllDirtyFlagCount.
		view.setDirtyFlag(index, false);
	}

	/** Left and top of a relative view; a two-value layout starts at 0,0. */
	private void computePosition(MOMLUIFrameLayout view) {
		for (int index = 0; index <= 1; index++) {
			if (!view.getDirtyFlag(index)) {
				continue;
			}
			try {
				float value = view.layoutValues.length >= 4 ? view.getLayoutValue(index) : 0f;
				if (index == 0) {
					view.setMOMLLeft(value);
				} else {
					view.setMOMLTop(value);
				}
				view.setDirtyFlag(index, false);
			} catch (Exception e) {
				// left dirty for a later round
			}
		}
	}

	/** "auto" sizes still open after the children are laid out take the children's extent. */
	private static void computeContentSize(MOMLUIFrameLayout view) {
		if (view.layoutValues == null || view.childViews.size() == 0) {
			return;
		}
		boolean changed = false;
		if (view.getDirtyFlag(2) && isAuto(view, 2)) {
			// NO_LIMIT bounds the measure so that every child counts. The dirty test keeps any
			// size that computeSizes already measured.
			setSize(view, 2, view.getMaxChildSize(0, 0, NO_LIMIT, NO_LIMIT, 2));
			changed = true;
		}
		if (view.getDirtyFlag(3) && isAuto(view, 3)) {
			setSize(view, 3, view.getMaxChildSize(0, 0, NO_LIMIT, NO_LIMIT, 3));
			changed = true;
		}
		// Children aligned to the far side or the centre depend on the size just found.
		if (changed && isStacked(view.getAlignType())) {
			placeStacked(view);
		}
	}

	/** Decodes one 5-bit axis code. */
	private static int mode(int code) {
		// The tests go from the most bits to the fewest because the codes overlap. 0x1f matches
		// every later mask, and 0x19 hits END before its low bit could read as CENTER. 7 has bit
		// 0x4 but not all of 0xc, so it falls through to START.
		code &= 0x1f;
		if (code == 0x1f) {
			return FILL;
		} else if ((code & 0xc) == 0xc) {
			return JUSTIFY;
		} else if ((code & 0x18) == 0x18) {
			return END;
		} else if ((code & 0x6) == 0x6) {
			return START;
		} else if ((code & 1) != 0) {
			return CENTER;
		}
		return NONE;
	}

	/** Start of something of length size in space avail for a start/end/centre mode. */
	private static float offset(int mode, float avail, float size) {
		// The result is negative when size exceeds avail. For example, avail 100 and size 40 give
		// 60 for END and 30 for CENTER.
		if (mode == END) {
			return avail - size;
		} else if (mode == CENTER) {
			return (avail - size) / 2;
		}
		return 0;
	}

	/** One placed child: main and cross axis in pixels, with margins. */
	private static final class Item {
		MOMLUIFrameLayout view;
		/**
		 * main and cross are the view's own size in pixels; the before/after margins are already
		 * scaled to pixels.
		 */
		float main, cross;
		float mainBefore, mainAfter, crossBefore, crossAfter;
		/**
		 * These are positions of the view itself, past its before margin, relative to the parent's
		 * inner area.
		 */
		float mainPos, crossPos;

		float mainExtent() {
			return mainBefore + main + mainAfter;
		}

		float crossExtent() {
			return crossBefore + cross + crossAfter;
		}
	}

	/**
	 * Places the linear/flow children of a view by its align options. Positions are relative to
	 * the view's inner area (momlUpdateLayout adds the padding). Gone children take no room;
	 * children with a relative layout of their own keep their place.
	 */
	private static void placeStacked(MOMLUIFrameLayout parent) {
		int option = parent.getAlignOption();
		if (option < 0) {
			// A negative option means horizontal with every mode NONE, so the items pack at the
			// start.
			option = 0;
		}
		boolean flow = LayoutTypeNames.names[LayoutType.FLOW.ordinal()].equals(parent.getAlignType());

		// The padding is scaled as momlUpdateLayout scales it, by the children's container ratio.
		float widthRatio = parent instanceof MOMLUIContainer ? ((MOMLUIContainer) parent).getWidthRatio()
				: parent.getParentWidthRatio();
		float heightRatio = parent instanceof MOMLUIContainer ? ((MOMLUIContainer) parent).getHeightRatio()
				: parent.getParentHeightRatio();
		// For example, an inner width of 300 with left and right padding 10 and ratio 1.5 gives
		// 300 - 30 = 270.
		float availWidth = parent.ctrlLayoutValues[2]
				- (parent.getLayoutPadding(Edge.LEFT) + parent.getLayoutPadding(Edge.RIGHT)) * widthRatio;
		float availHeight = parent.ctrlLayoutValues[3]
				- (parent.getLayoutPadding(Edge.TOP) + parent.getLayoutPadding(Edge.BOTTOM)) * heightRatio;

		boolean vertical = (option & VERTICAL) != 0;
		if ((option & WIDESIDE) != 0) {
			// Wide side stacks along the longer axis, so 200 wide by 400 high gives vertical;
			// equal sides give horizontal under either option.
			vertical = availHeight > availWidth;
		} else if ((option & NARROWSIDE) != 0) {
			vertical = availHeight < availWidth;
		}

		int hMode = mode(option >> 8);
		int vMode = mode(option);
		int subH = mode(option >> 16);
		int subV = mode(option >> 21);
		// "subCenter" is given on the horizontal item code only and centres on either axis.
		int subCenter = ((option >> 16) & 0x1f) == 0xc ? CENTER : NONE;

		int mainMode = vertical ? vMode : hMode;
		int crossMode = vertical ? hMode : vMode;
		// The item mode places items across their line. subCenter's code 0xc decodes as JUSTIFY,
		// so a vertical stack replaces JUSTIFY with the centre; for a horizontal stack subV is
		// NONE and falls back to it the same way.
		int itemMode = vertical ? subH : subV;
		if (itemMode == NONE || (vertical && itemMode == JUSTIFY)) {
			itemMode = subCenter != NONE ? subCenter : NONE;
		}
		float availMain = vertical ? availHeight : availWidth;
		float availCross = vertical ? availWidth : availHeight;

		ArrayList items = new ArrayList();
		for (int i = 0; i < parent.childViews.size(); i++) {
			MOMLUIFrameLayout child = (MOMLUIFrameLayout) parent.childViews.get(i);
			// Children without layout values, or with a relative layout, keep the position they
			// computed themselves.
			if (child.layoutValues == null || !isStacked(child.getRealLayoutType())) {
				continue;
			}
			if (child.getVisibility() == View.GONE) {
				// The flags are cleared so that a gone child neither keeps the rounds going nor
				// gets reported.
				child.setDirtyFlagWithRange(0, 1, false);
				continue;
			}
			// Margins are scaled into pixels by the child's own parent ratios, with margin indexes
			// left 0, top 1, right 2, bottom 3.
			float cw = child.getParentWidthRatio();
			float ch = child.getParentHeightRatio();
			Item item = new Item();
			item.view = child;
			if (vertical) {
				item.main = child.ctrlLayoutValues[3];
				item.cross = child.ctrlLayoutValues[2];
				item.mainBefore = child.getLayoutMargin(1) * ch;
				item.mainAfter = child.getLayoutMargin(3) * ch;
				item.crossBefore = child.getLayoutMargin(0) * cw;
				item.crossAfter = child.getLayoutMargin(2) * cw;
			} else {
				item.main = child.ctrlLayoutValues[2];
				item.cross = child.ctrlLayoutValues[3];
				item.mainBefore = child.getLayoutMargin(0) * cw;
				item.mainAfter = child.getLayoutMargin(2) * cw;
				item.crossBefore = child.getLayoutMargin(1) * ch;
				item.crossAfter = child.getLayoutMargin(3) * ch;
			}
			items.add(item);
		}
		if (items.size() == 0) {
			return;
		}

		// Lines: a linear parent has one; a flow parent starts a new line where the next item
		// would pass the end of the main axis.
		ArrayList lines = new ArrayList();
		ArrayList line = new ArrayList();
		float used = 0;
		for (int i = 0; i < items.size(); i++) {
			Item item = (Item) items.get(i);
			// An item always goes onto an empty line, so one wider than availMain gets a line of
			// its own. For example, availMain 100 and extents 40, 40, 40 give lines of 80 and 40.
			if (flow && line.size() > 0 && used + item.mainExtent() > availMain) {
				lines.add(line);
				line = new ArrayList();
				used = 0;
			}
			line.add(item);
			used += item.mainExtent();
		}
		// The last line is always added, and it is never empty because items is not empty.
		lines.add(line);

		if (!flow) {
			// One line: the cross mode places each item across the parent.
			placeLine(line, mainMode, availMain);
			for (int i = 0; i < line.size(); i++) {
				Item item = (Item) line.get(i);
				// In a linear stack each item is placed across the whole inner cross size, not
				// within a line band.
				placeAcross(item, crossMode, 0, availCross);
			}
		} else {
			float[] lineSizes = new float[lines.size()];
			float total = 0;
			for (int l = 0; l < lines.size(); l++) {
				ArrayList current = (ArrayList) lines.get(l);
				for (int i = 0; i < current.size(); i++) {
					// A line is as deep as its deepest item, margins included.
					lineSizes[l] = Math.max(lineSizes[l], ((Item) current.get(i)).crossExtent());
				}
				total += lineSizes[l];
			}

			// The cross mode places the block of lines; fill shares the room left among the lines.
			float extra = availCross - total;
			// For example, with availCross 200 and lines of 50 and 30, END starts the block at 120
			// and CENTER at 60. FILL grows the lines to 110 and 90, and JUSTIFY with two lines
			// puts a gap of 120 between them.
			float pos = offset(crossMode, availCross, total);
			float gap = 0;
			if (crossMode == JUSTIFY && lines.size() > 1) {
				gap = extra / (lines.size() - 1);
				pos = 0;
			} else if (crossMode == FILL) {
				pos = 0;
				for (int l = 0; l < lineSizes.length; l++) {
					lineSizes[l] += extra / lineSizes.length;
				}
			}

			for (int l = 0; l < lines.size(); l++) {
				ArrayList current = (ArrayList) lines.get(l);
				placeLine(current, mainMode, availMain);
				for (int i = 0; i < current.size(); i++) {
					// Items are placed within their own line's band by the item mode.
					placeAcross((Item) current.get(i), itemMode, pos, lineSizes[l]);
				}
				pos += lineSizes[l] + gap;
			}
		}

		for (int i = 0; i < items.size(); i++) {
			Item item = (Item) items.get(i);
			MOMLUIFrameLayout child = item.view;
			float cw = child.getParentWidthRatio();
			float ch = child.getParentHeightRatio();
			float left = vertical ? item.crossPos : item.mainPos;
			float top = vertical ? item.mainPos : item.crossPos;
			float width = vertical ? item.cross : item.main;
			float height = vertical ? item.main : item.cross;

			// ctrlLayoutValues get pixels, while momlRect gets layout units by dividing by the
			// ratio; for example, left 30 with ratio 1.5 gives 20.
			child.ctrlLayoutValues[0] = left;
			child.ctrlLayoutValues[1] = top;
			child.ctrlLayoutValues[2] = width;
			child.ctrlLayoutValues[3] = height;
			child.momlRect[0] = left / cw;
			child.momlRect[1] = top / ch;
			child.momlRect[2] = width / cw;
			child.momlRect[3] = height / ch;
			// The position flags are cleared here because computePosition was skipped for these
			// children.
			child.setDirtyFlagWithRange(0, 1, false);
		}
	}

	/** Places the items of one line along the main axis. */
	private static void placeLine(ArrayList line, int mode, float avail) {
		float total = 0;
		for (int i = 0; i < line.size(); i++) {
			total += ((Item) line.get(i)).mainExtent();
		}
		float extra = avail - total;
		float pos = offset(mode, avail, total);
		float gap = 0;

		// JUSTIFY with a single item falls through to offset, which returns 0, so the item sits at
		// the start. For example, avail 300 with three items of extent 60 gives a gap of 60 and
		// items at 0, 120 and 240, plus their before margins.
		if (mode == JUSTIFY && line.size() > 1) {
			pos = 0;
			gap = extra / (line.size() - 1);
		} else if (mode == FILL) {
			// The room left is shared equally among the items.
			pos = 0;
			for (int i = 0; i < line.size(); i++) {
				Item item = (Item) line.get(i);
				// A negative extra shrinks the items, never below 0. For example, avail 300 with
				// two items of extent 100 makes each grow by 50.
				item.main = Math.max(0, item.main + extra / line.size());
			}
		}

		for (int i = 0; i < line.size(); i++) {
			Item item = (Item) line.get(i);
			item.mainPos = pos + item.mainBefore;
			// Positions advance by the full extent including margins, so the margins of
			// neighbouring items add up.
			pos += item.mainExtent() + gap;
		}
	}

	/** Places an item across a band starting at start of length band. */
	private static void placeAcross(Item item, int mode, float start, float band) {
		if (mode == FILL) {
			// Fill stretches the item to the band minus its margins. Other modes keep the item's
			// size, and START, NONE and JUSTIFY put it at the band's start.
			item.cross = Math.max(0, band - item.crossBefore - item.crossAfter);
			item.crossPos = start + item.crossBefore;
		} else {
			item.crossPos = start + offset(mode, band, item.crossExtent()) + item.crossBefore;
		}
	}

	/** Values that could not be computed are reported once, with the view and the value. */
	private void reportDirty(MOMLUIContainer container, ArrayList views) {
		if (container.getAllDirtyFlagCount(container, true) == 0) {
			return;
		}
		for (int i = 0; i < views.size(); i++) {
			MOMLUIFrameLayout view = (MOMLUIFrameLayout) views.get(i);
			// Views with an "auto" width or height are not reported, but the flags of every view
			// are cleared either way.
			if (view.getDirtyFlagCount() > 0 && view.layoutValues != null && !isAuto(view, 2) && !isAuto(view, 3)) {
				context.setError("invalidValue", null, "<UI> layout " + view.id + " = " + view.getLayoutValue());
			}
			view.setDirtyFlagWithRange(0, 3, false);
		}
	}
}
