import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The engine behind GameCanvas: the list box of the menu screens, the game, the battle, the goods,
 * the save and the book.
 */
public final class GameScreen
{
	static Image[] icons;
	static Animation[] defaultUnits;
	static Animation[] defaultAnimations;

	GameCanvas canvas;
	Graphics graphics;

	// list box
	int cursor, cursorSlot, scrollRow, totalRows, visibleRows;
	int listX, listY, listWidth, listHeight, rowStartY, rowSpacing;
	int drawIndex, curIndex;
	int overlayLevel;
	int[] itemIds;
	int textInset, firstIndex;

	// game
	SpriteSheet tileset;
	Role[] heroes = new Role[1];
	int sceneType, musicId;
	boolean skipRequested;
	Fighter[] allActors;
	byte[] buttonData;

	// battle
	Fighter[] battleUnits;
	int[] turnOrder;
	int currentUnit;
	boolean battleActive;

	// goods
	int[] items;
	int[] categoryStarts;
	int gold;

	// save and book
	int bookMode, lastLevel;

	// declared only: no shop screen and no story interpreter
	byte[][] shopData;
	int shopId;
	byte[] storyScript;
	String[] storyTexts;

	GameScreen(GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	/**
	 * The list box: rows of 20 px text, spacing apart from rowStartY; rows visible at once, the
	 * list scrolled by scrollRow.
	 */
	void setRect(int x, int y, int width, int rows, int spacing)
	{
		listX = x;
		listY = y;
		listWidth = width;
		visibleRows = rows;
		rowSpacing = spacing;
		listHeight = rows * spacing + 8;
		rowStartY = y + 4 + (spacing - 20) / 2;
	}

	void setItemCount(int count)
	{
		totalRows = count;
		cursor = 0;
		scrollRow = 0;
	}

	/** The items that left/right switch between (help topics, by string id). */
	void setItems(int[] ids)
	{
		itemIds = ids;
		cursorSlot = 0;
	}

	/** Up/down move the cursor, wrapping, and scroll it into view; true when it is chosen. */
	boolean updateSelection()
	{
		cursor = canvas.cycleVerticalIndex(cursor, totalRows);
		if (cursor < scrollRow)
		{
			scrollRow = cursor;
		}
		else if (cursor >= scrollRow + visibleRows)
		{
			scrollRow = cursor - visibleRows + 1;
		}
		return canvas.isMiscPressed() || canvas.isOkPressed();
	}

	/** Left/right switch the item, wrapping; true on a change. */
	boolean selectIfPressed()
	{
		int slot = cursorSlot;
		cursorSlot = canvas.cycleHorizontalIndex(cursorSlot, itemIds.length);
		return slot != cursorSlot;
	}

	/** Starts the row loop and marks the cursor's row. */
	void beginListDraw()
	{
		prepareRows(2, 0);
		drawIndex = cursor;
		if (hasNextItem())
		{
			canvas.drawBox(listX, rowY(false) - 2, listWidth, 24);
		}
		drawIndex = scrollRow;
	}

	/** textInset: px between a row's bottom and its text's; firstIndex: curIndex of row 0. */
	void prepareRows(int textInset, int firstIndex)
	{
		this.textInset = textInset;
		this.firstIndex = firstIndex;
	}

	/** True while drawIndex is a visible row; curIndex is then what the row shows. */
	boolean hasNextItem()
	{
		curIndex = firstIndex + drawIndex;
		return drawIndex >= scrollRow && drawIndex < totalRows && drawIndex < scrollRow + visibleRows;
	}

	/** drawIndex's row: its top, or the bottom of its text. */
	int rowY(boolean bottom)
	{
		int top = rowStartY + (drawIndex - scrollRow) * rowSpacing;
		return bottom ? top + 20 - textInset : top;
	}

	/** The box, with a scroll bar when the rows do not fit. */
	void drawListBox(int x, int y, int width, int height)
	{
		canvas.drawPanel(x, y, width, height);
		if (totalRows > visibleRows)
		{
			canvas.fillRect(x + width - 6, y + 6, 3, height - 12, 1057327);
			canvas.fillRect(x + width - 6, y + 6 + (height - 12) * scrollRow / totalRows, 3, (height - 12) * visibleRows / totalRows, 15718476);
		}
	}

	void setTextBox(int x, int y, int width, int height)
	{
		canvas.drawPanel(x, y, width, height);
	}

	/** The current item's name between the left/right arrows. */
	void drawPageNumber()
	{
		canvas.drawSideArrows(20, 76);
		GameCanvas.drawOutlinedText(GameCanvas.uiStrings[itemIds[cursorSlot]], 120, 72, 33, 15718476, 201759);
	}

	void beginDraw()
	{
	}

	void drawCompletion()
	{
	}

	void initGame()
	{
	}

	void continueGame()
	{
	}

	void updateState3()
	{
	}

	void render()
	{
	}

	int getMaxValue()
	{
		return 99;
	}

	void setUnlocked(int value)
	{
	}

	void startBattle(int id)
	{
	}

	void setBattlePhase(int phase)
	{
	}

	void addItem(byte id, int count)
	{
	}

	void readHeader()
	{
	}

	void loadState()
	{
	}

	void loadMonsterRecords()
	{
	}

	void loadGoodsData()
	{
	}

	void setMode2(int mode)
	{
	}

	boolean updateBook()
	{
		return false;
	}

	void drawPage()
	{
	}

	boolean updateDialog()
	{
		return false;
	}

	void drawDialog()
	{
	}

	void reverseSlider(int level)
	{
	}
}
