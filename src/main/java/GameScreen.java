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

	void setRect(int x, int y, int width, int rows, int spacing)
	{
	}

	void setItemCount(int count)
	{
	}

	void setItems(int[] ids)
	{
	}

	boolean updateSelection()
	{
		return false;
	}

	boolean selectIfPressed()
	{
		return false;
	}

	void beginDraw()
	{
	}

	void beginListDraw()
	{
	}

	void prepareRows(int a, int b)
	{
	}

	boolean hasNextItem()
	{
		return false;
	}

	int rowY(boolean bottom)
	{
		return 0;
	}

	void drawListBox(int x, int y, int width, int height)
	{
	}

	void setTextBox(int x, int y, int width, int height)
	{
	}

	void drawPageNumber()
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
