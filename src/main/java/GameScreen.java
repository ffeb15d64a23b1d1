import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The engine behind GameCanvas: the list box of the menu screens, the game, the battle, the goods,
 * the save and the book.
 */
public final class GameScreen
{
	static Image[] shadowImages;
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
	// menuLabels of the book's categories: enemies, goods
	static final int BOOK_LABELS = 19;

	// game
	SpriteSheet tileset;
	Role[] heroes = new Role[1];
	int sceneType, musicId;
	boolean skipRequested;
	Fighter[] allActors;
	byte[] learnLevels;
	byte[][] map;
	Role npc;
	String npcLine;
	Fighter[] enemies;
	Role[] enemyRoles;
	int menuRow;
	boolean statusPage;
	String dialogText;

	// battle
	Fighter[] battleUnits;
	int[] turnOrder;
	int currentUnit;
	boolean battleActive;
	static final int PHASE_TURN = -3, PHASE_COMMAND = 0, PHASE_LIST = 1, PHASE_TARGET = 2, PHASE_ACT = 3;
	int battlePhase, turn, listRow, command, target, actionSkill, battleRole;
	byte[] listIds;
	boolean critical;
	// per skill: MP cost, side (0 enemies, 1 party), effect, magnitude, status, status hit rate
	byte[][] skillData;
	String[] skillNames;

	// goods
	int[] items;
	int[] categoryStarts;
	int gold;
	// per good: effect, magnitude, count at the start
	byte[][] goodsData;
	String[] goodsNames;

	// save and book
	int bookMode, bookCategory;
	Fighter[] bookEnemies;
	byte[] monsterRecords, goodsRecords;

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

	void drawTextBox(int x, int y, int width, int height)
	{
		canvas.drawPanel(x, y, width, height);
	}

	/** The current item's name between the left/right arrows. */
	void drawTopicName()
	{
		canvas.drawSideArrows(20, 76);
		GameCanvas.drawOutlinedText(GameCanvas.uiStrings[itemIds[cursorSlot]], GameCanvas.centerX, 72, 33, 15718476, 201759);
	}

	/** Starts the book list's rows on its category labels, the cursor's row marked. */
	void beginDraw()
	{
		GameCanvas.setTextColors(15718476, 201759);
		prepareRows(2, BOOK_LABELS);
		drawIndex = cursor;
		canvas.drawBox(GameCanvas.centerX - listWidth / 2, rowY(false) - 2, listWidth, 24);
		drawIndex = scrollRow;
	}

	/**
	 * Loads the party's animations, shows the loading transition while map.bin, the party and the
	 * map's roles load, then starts the map scene with its track.
	 */
	void initGame()
	{
		if (defaultUnits == null)
		{
			defaultUnits = new Animation[] { Animation.createRole(0, 0), Animation.createRole(1, 0) };
			defaultAnimations = defaultUnits;
		}
		canvas.startTransition();
		String npcName = null;
		byte[] spots = null, enemyIds = null, enemySpots = null;
		try
		{
			loadShadowImages();
			// Read whole first: the animations and Fighters below open resources of their own.
			GameCanvas.openResource("map.bin");
			tileset = new SpriteSheet(16, 16);
			map = GameCanvas.readByteTable();
			musicId = GameCanvas.dataIn.read();
			npcName = GameCanvas.readString();
			npcLine = GameCanvas.readString();
			spots = GameCanvas.readBytes();
			enemyIds = GameCanvas.readBytes();
			enemySpots = GameCanvas.readBytes();
			GameCanvas.closeInput();
			GameCanvas.openResource("skill.bin");
			skillNames = GameCanvas.readStrings();
			skillData = GameCanvas.readByteTable();
			learnLevels = GameCanvas.readBytes();
			GameCanvas.closeInput();
			loadGoodsData();
			loadMonsterRecords();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		heroes[0] = Role.createFromAnimation(defaultAnimations[0], spots[0], spots[1]);
		heroes[0].stopMoving();
		npc = Role.createNamed(npcName, 0, 0, 1, spots[3], spots[4]);
		npc.attachAnimation(Animation.createRole(spots[2], 0));
		npc.setFacing(5);
		allActors = new Fighter[] { new Fighter(0), new Fighter(1) };
		enemies = new Fighter[enemyIds.length];
		enemyRoles = new Role[enemyIds.length];
		for (int i = 0; i < enemies.length; i++)
		{
			enemies[i] = new Fighter(enemyIds[i]);
			enemyRoles[i] = Role.createFromSpec(enemies[i]);
			enemyRoles[i].setTile(enemySpots[i * 2], enemySpots[i * 2 + 1]);
		}
		sceneType = 0;
		canvas.playMusic(musicId);
		canvas.transitioning = false;
	}

	/** The menu's continue: the new game's data, then the save over it. */
	void continueGame()
	{
		initGame();
		try
		{
			canvas.openRecordStore();
			readHeader();
			loadState();
			canvas.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes the save: 1 gold, 2 the hero's tile and the enemies left on the map, 3 the book's
	 * enemies, 4 and 5 the party (Fighter.save), 6 the goods' counts and the book's goods.
	 */
	void save()
	{
		try
		{
			canvas.openRecordStore();
			GameCanvas.beginWrite();
			GameCanvas.dataOut.writeInt(gold);
			GameCanvas.commitRecord(1);
			GameCanvas.beginWrite();
			GameCanvas.dataOut.write(heroes[0].pixelX);
			GameCanvas.dataOut.write(heroes[0].pixelY);
			GameCanvas.dataOut.write(enemyRoles.length);
			for (int i = 0; i < enemyRoles.length; i++)
			{
				GameCanvas.dataOut.write(enemyRoles[i] != null ? 1 : 0);
			}
			GameCanvas.commitRecord(2);
			GameCanvas.beginWrite();
			GameCanvas.dataOut.write(monsterRecords.length);
			GameCanvas.dataOut.write(monsterRecords);
			GameCanvas.commitRecord(3);
			for (int k = 0; k < allActors.length; k++)
			{
				// Fighter.save writes the shown stats: they catch up with the real ones first.
				while (allActors[k].animateStats());
				allActors[k].save();
			}
			GameCanvas.beginWrite();
			GameCanvas.dataOut.write(items.length);
			for (int i = 0; i < items.length; i++)
			{
				GameCanvas.dataOut.writeShort(items[i]);
				GameCanvas.dataOut.write(goodsRecords[i]);
			}
			GameCanvas.commitRecord(6);
			canvas.closeRecordStore();
			canvas.hasSave = true;
			showDialog(GameCanvas.menuLabels[37]);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	void updateGame()
	{
		if (updateDialog())
		{
			return;
		}
		if (sceneType == 1)
		{
			updateBattle();
			return;
		}
		if (overlayLevel == 1)
		{
			updateMenu();
			return;
		}
		for (int i = 0; i < enemyRoles.length; i++)
		{
			if (enemyRoles[i] != null)
			{
				enemyRoles[i].updateIdle();
			}
		}
		Role hero = heroes[0];
		if (hero.moving)
		{
			hero.updateMovement();
			// Four moves of 4 px bring walkTimer back to 0 on the next tile.
			if (hero.walkTimer == 0)
			{
				hero.setPixelPosition(hero.getTileX(), hero.getTileY());
				hero.moving = false;
			}
		}
		if (!hero.moving)
		{
			int direction = canvas.getDirection();
			if (direction < 0)
			{
				hero.refreshFacing();
			}
			else
			{
				hero.setFacing(direction);
				step(hero);
			}
			if (canvas.isMiscPressed() && roleAt(hero.getTileX(), hero.getTileY()) == npc)
			{
				npc.setFacing(hero.oppositeFacing());
				showDialog(npcLine);
			}
			else if (canvas.isLeftSoftPressed())
			{
				overlayLevel = 1;
				menuRow = 0;
			}
			else if (canvas.isKeyHeld(canvas.key9Mask))
			{
				canvas.setState(canvas.stateBook);
			}
		}
	}

	/** The hero walks onto the tile ahead when it is floor; an enemy there starts its battle. */
	void step(Role hero)
	{
		int row = hero.getTileX();
		int column = hero.getTileY();
		Role other = roleAt(row, column);
		for (int i = 0; i < enemyRoles.length; i++)
		{
			if (other != null && other == enemyRoles[i])
			{
				hero.stopMoving();
				battleRole = i;
				battleUnits = new Fighter[] { enemies[i].copy() };
				startBattle(1);
				battleActive = true;
				currentUnit = turnOrder[0];
				setBattlePhase(PHASE_TURN);
				return;
			}
		}
		if (other == null && row >= 0 && row < map.length && column >= 0 && column < map[row].length && map[row][column] == 0)
		{
			hero.moving = true;
		}
		else
		{
			hero.stopMoving();
		}
	}

	Role roleAt(int row, int column)
	{
		for (int i = 0; i < enemyRoles.length; i++)
		{
			if (enemyRoles[i] != null && enemyRoles[i].pixelX == row && enemyRoles[i].pixelY == column)
			{
				return enemyRoles[i];
			}
		}
		return npc.pixelX == row && npc.pixelY == column ? npc : null;
	}

	/** The in-game menu: status, save, return to the title. */
	void updateMenu()
	{
		if (statusPage)
		{
			statusPage = !canvas.isRightSoftPressed();
			return;
		}
		menuRow = canvas.cycleVerticalIndex(menuRow, 3);
		if (canvas.isRightSoftPressed())
		{
			overlayLevel = 0;
		}
		else if (canvas.isLeftSoftPressed() | canvas.isMiscPressed())
		{
			if (menuRow == 0)
			{
				statusPage = true;
			}
			else if (menuRow == 1)
			{
				overlayLevel = 0;
				save();
			}
			else
			{
				canvas.setState(canvas.stateFade);
			}
		}
	}

	void render()
	{
		if (sceneType == 1)
		{
			renderBattle();
			drawDialog();
			return;
		}
		for (int row = 0; row < map.length; row++)
		{
			for (int column = 0; column < map[row].length; column++)
			{
				tileset.drawFrame(map[row][column], column << 4, row << 4, 20, 0);
			}
		}
		npc.drawRole();
		for (int i = 0; i < enemyRoles.length; i++)
		{
			if (enemyRoles[i] != null)
			{
				enemyRoles[i].drawRole();
			}
		}
		heroes[0].drawRole();
		drawDialog();
		if (overlayLevel == 1)
		{
			drawMenu();
		}
		canvas.drawBottomBars();
	}

	void drawMenu()
	{
		GameCanvas.setTextColors(15718476, 201759);
		if (statusPage)
		{
			canvas.drawPanel(8, 8, 224, 280);
			for (int k = 0; k < allActors.length; k++)
			{
				Fighter f = allActors[k];
				int y = 20 + k * 130;
				drawLine(f.name + "  " + GameCanvas.menuLabels[21] + " " + f.level, y);
				drawLine(GameCanvas.menuLabels[22] + " " + f.realStats[0] + "/" + f.baseStats[0] + "  " + GameCanvas.menuLabels[23] + " " + f.realStats[1] + "/" + f.baseStats[1], y + 22);
				drawLine(GameCanvas.menuLabels[24] + " " + f.exp + "/" + f.getNextExpCost(), y + 44);
				drawLine(GameCanvas.menuLabels[25] + " " + f.getStatValue(2) + "  " + GameCanvas.menuLabels[26] + " " + f.getStatValue(3), y + 66);
				drawLine(GameCanvas.menuLabels[27] + " " + f.getStatValue(4) + "  " + GameCanvas.menuLabels[28] + " " + f.getStatValue(5) + "  " + GameCanvas.menuLabels[29] + " " + f.getStatValue(6), y + 88);
			}
			return;
		}
		canvas.drawPanel(60, 96, 120, 88);
		for (int i = 0; i < 3; i++)
		{
			if (i == menuRow)
			{
				canvas.drawBox(68, 104 + i * 24, 104, 24);
			}
			GameCanvas.drawTextShadow(GameCanvas.menuLabels[9 + i], GameCanvas.centerX, 125 + i * 24, 33);
		}
	}

	void drawLine(String text, int y)
	{
		GameCanvas.drawTextShadow(text, 20, y, 20);
	}

	/** The level cap. */
	int getMaxLevel()
	{
		return 99;
	}

	/** Writes settings[4], which the new game page reads, and saves the settings. */
	void setUnlocked(int value)
	{
		GameCanvas.settings[4] = (byte) value;
		canvas.saveSettings();
	}

	/** Unit k: the party first, then battleUnits. */
	Fighter unit(int k)
	{
		return k < allActors.length ? allActors[k] : battleUnits[k - allActors.length];
	}

	/**
	 * Places the party and battleUnits at their slots and orders their turns by stat 4, highest
	 * first; scene 1 is the battle, with its track.
	 */
	void startBattle(int scene)
	{
		sceneType = scene;
		skipRequested = false;
		turn = 0;
		turnOrder = new int[allActors.length + battleUnits.length];
		for (int k = 0; k < turnOrder.length; k++)
		{
			boolean party = k < allActors.length;
			unit(k).setPositionIndex(party ? k : k - allActors.length, party ? 0 : 6);
			turnOrder[k] = unit(k).baseStats[4] << 8 | k;
		}
		GameCanvas.sortArray(turnOrder, false);
		for (int k = 0; k < turnOrder.length; k++)
		{
			turnOrder[k] &= 0xff;
		}
		canvas.playStateMusic();
	}

	/** PHASE_TURN starts currentUnit's turn: a dead unit passes, an enemy attacks, a party member chooses. */
	void setBattlePhase(int phase)
	{
		battlePhase = phase;
		listRow = 0;
		if (phase == PHASE_TURN)
		{
			if (unit(currentUnit).isDead)
			{
				nextTurn();
			}
			else if (currentUnit >= allActors.length)
			{
				do
				{
					target = GameCanvas.randomInt(allActors.length);
				}
				while (allActors[target].isDead);
				command = 0;
				actionSkill = -1;
				beginAction();
			}
			else
			{
				setBattlePhase(PHASE_COMMAND);
			}
		}
	}

	/** The next unit in turnOrder; after the last, a new round in which buffs and statuses run down. */
	void nextTurn()
	{
		if (++turn == turnOrder.length)
		{
			turn = 0;
			for (int k = 0; k < turnOrder.length; k++)
			{
				unit(k).tickBuffs();
			}
		}
		currentUnit = turnOrder[turn];
		setBattlePhase(PHASE_TURN);
	}

	void updateBattle()
	{
		if (!battleActive)
		{
			sceneType = 0;
			canvas.playStateMusic();
			return;
		}
		if (canvas.isKeyHeld(canvas.key0Mask))
		{
			skipRequested = true;
		}
		boolean busy = false;
		for (int k = 0; k < turnOrder.length; k++)
		{
			unit(k).animateStats();
			busy |= unit(k).updateEffects();
		}
		Fighter actor = unit(currentUnit);
		if (battlePhase == PHASE_ACT)
		{
			if (actor.state == Fighter.STATE_SET_POS)
			{
				if (actor.moveTowardTarget())
				{
					actor.forceAction(Fighter.STATE_ATTACK_ALT);
				}
			}
			else if (actor.sprite.hasEvent())
			{
				hit(actor, unit(target));
			}
			else if (!busy && actor.state != Fighter.STATE_WAIT && actor.state != Fighter.STATE_MOVE)
			{
				endAction();
			}
			return;
		}
		if (battlePhase == PHASE_COMMAND)
		{
			listRow = canvas.cycleVerticalIndex(listRow, 3);
			if (canvas.isMiscPressed() | canvas.isLeftSoftPressed())
			{
				command = listRow;
				actionSkill = -1;
				listIds = command == 1 ? actor.skillIds : command == 2 ? ownedGoods() : null;
				setBattlePhase(command == 0 ? PHASE_TARGET : PHASE_LIST);
				target = nextTarget(turnOrder.length - 1, 1);
			}
		}
		else if (battlePhase == PHASE_LIST)
		{
			listRow = listIds.length == 0 ? 0 : canvas.cycleVerticalIndex(listRow, listIds.length);
			if ((canvas.isMiscPressed() | canvas.isLeftSoftPressed()) && listIds.length > 0
					&& (command == 2 || actor.realStats[1] >= skillData[listIds[listRow]][0]))
			{
				actionSkill = listIds[listRow];
				setBattlePhase(PHASE_TARGET);
				target = nextTarget(command == 1 && skillData[actionSkill][1] == 0 ? turnOrder.length - 1 : allActors.length - 1, 1);
			}
			else if (canvas.isRightSoftPressed())
			{
				setBattlePhase(PHASE_COMMAND);
			}
		}
		else if (battlePhase == PHASE_TARGET)
		{
			unit(target).pendingHighlight = true;
			int direction = canvas.getDirection();
			if (canvas.isKeyHeld(canvas.keyAnyMask))
			{
				target = nextTarget(target, direction == 0 || direction == 2 ? -1 : 1);
			}
			if (canvas.isMiscPressed() | canvas.isLeftSoftPressed())
			{
				if (command == 1)
				{
					actor.changeStat(1, -skillData[actionSkill][0]);
				}
				else if (command == 2)
				{
					items[actionSkill]--;
				}
				beginAction();
			}
			else if (canvas.isRightSoftPressed())
			{
				setBattlePhase(PHASE_COMMAND);
			}
		}
	}

	/** The next living unit after start, stepping by step within start's side and wrapping. */
	int nextTarget(int start, int step)
	{
		int first = start < allActors.length ? 0 : allActors.length;
		int count = start < allActors.length ? allActors.length : battleUnits.length;
		int k = start - first;
		do
		{
			k = (k + count + step) % count;
		}
		while (unit(first + k).isDead && first + k != start);
		return unit(first + k).isDead ? start : first + k;
	}

	/** The goods with a count above 0. */
	byte[] ownedGoods()
	{
		int n = 0;
		byte[] ids = new byte[items.length];
		for (int i = 0; i < items.length; i++)
		{
			if (items[i] > 0)
			{
				ids[n++] = (byte) i;
			}
		}
		byte[] owned = new byte[n];
		System.arraycopy(ids, 0, owned, 0, n);
		return owned;
	}

	/** An attack runs to the target first; skills and goods act in place. */
	void beginAction()
	{
		battlePhase = PHASE_ACT;
		Fighter actor = unit(currentUnit);
		if (actionSkill < 0)
		{
			actor.alignWith(unit(target));
		}
		else
		{
			actor.forceAction(Fighter.STATE_ATTACK_ALT);
		}
	}

	/** The action's event frame: an attack or a skill on an enemy hits, others take effect. */
	void hit(Fighter actor, Fighter aim)
	{
		critical = false;
		if (command == 2)
		{
			aim.applySkillEffect(goodsData[actionSkill][0], goodsData[actionSkill][1]);
		}
		else if (actionSkill >= 0 && skillData[actionSkill][1] == 1)
		{
			aim.applySkillEffect(skillData[actionSkill][2], skillData[actionSkill][3]);
		}
		else if (aim.canEvade(actor))
		{
			return;
		}
		else
		{
			int damage = actionSkill < 0 ? actor.getAttack() : actor.getAttack() * (skillData[actionSkill][3] & 0xFF) / 100;
			critical = GameCanvas.randomInt(10000) < actor.baseStats[6];
			damage = (critical ? damage * 2 : damage) - aim.getDefense();
			aim.queueHit(damage, actionSkill < 0 ? 0 : skillData[actionSkill][4], actionSkill < 0 ? 0 : skillData[actionSkill][5]);
		}
		if (aim.pendingDamage != 0)
		{
			aim.pushDamageNumber();
		}
	}

	/** After an action: victory, defeat or the next turn. */
	void endAction()
	{
		boolean enemiesLeft = false, partyLeft = false;
		for (int k = 0; k < turnOrder.length; k++)
		{
			if (!unit(k).isDead)
			{
				enemiesLeft |= k >= allActors.length;
				partyLeft |= k < allActors.length;
			}
		}
		if (!partyLeft)
		{
			battleActive = false;
			canvas.setState(canvas.stateFade);
		}
		else if (!enemiesLeft)
		{
			victory();
		}
		else
		{
			nextTurn();
		}
	}

	/** Exp to the living party, gold from the enemies' points, a drop; the enemy leaves the map. */
	void victory()
	{
		int exp = 0, won = 0;
		String drops = "";
		for (int i = 0; i < battleUnits.length; i++)
		{
			exp += battleUnits[i].exp;
			monsterRecords[-1 - battleUnits[i].roleId] = 1;
			won += battleUnits[i].points;
			// an enemy's learnSkills are its drops: good id, chance in percent
			int slot = canvas.pickWeighted(battleUnits[i].learnSkills, 1, 2);
			if (slot >= 0)
			{
				addItem(battleUnits[i].learnSkills[slot * 2], 1);
				drops += "\n" + canvas.insertText(GameCanvas.menuLabels[36], goodsNames[battleUnits[i].learnSkills[slot * 2]]);
			}
		}
		gold += won;
		String text = canvas.insertNumber(GameCanvas.menuLabels[33], exp) + "\n" + canvas.insertNumber(GameCanvas.menuLabels[34], won) + drops;
		for (int k = 0; k < allActors.length; k++)
		{
			if (!allActors[k].isDead && allActors[k].gainExp(exp))
			{
				text += "\n" + allActors[k].name + canvas.insertNumber(GameCanvas.menuLabels[35], allActors[k].level);
			}
		}
		enemyRoles[battleRole] = null;
		battleActive = false;
		showDialog(text);
	}

	void renderBattle()
	{
		canvas.fillScreen(3159104);
		for (int k = 0; k < turnOrder.length; k++)
		{
			Fighter f = unit(k);
			f.render();
			if (critical && k == target)
			{
				f.drawDamageEffects();
			}
			else
			{
				f.drawDamageNumbers();
			}
		}
		canvas.drawPanel(4, 230, 232, 60);
		GameCanvas.setTextColors(15718476, 201759);
		for (int k = 0; k < turnOrder.length; k++)
		{
			Fighter f = unit(k);
			String mp = k < allActors.length ? "  " + GameCanvas.menuLabels[23] + " " + f.shownStats[1] + "/" + f.baseStats[1] : "";
			drawLine(f.name + "  " + GameCanvas.menuLabels[22] + " " + f.shownStats[0] + "/" + f.baseStats[0] + mp, 236 + k * 16);
		}
		if (battlePhase == PHASE_COMMAND || battlePhase == PHASE_LIST)
		{
			int rows = battlePhase == PHASE_COMMAND ? 3 : listIds.length;
			canvas.drawPanel(4, 4, 140, rows * 24 + 16);
			canvas.drawBox(12, 12 + listRow * 24, 124, 24);
			for (int i = 0; i < rows; i++)
			{
				String label = battlePhase == PHASE_COMMAND ? GameCanvas.menuLabels[30 + i]
						: command == 1 ? skillNames[listIds[i]] + " " + skillData[listIds[i]][0]
						: goodsNames[listIds[i]] + " x" + items[listIds[i]];
				GameCanvas.drawTextShadow(label, 20, 33 + i * 24, 36);
			}
		}
		canvas.drawBottomBars();
	}

	/** Adds count of good id. */
	void addItem(byte id, int count)
	{
		items[id] += count;
		goodsRecords[id] = 1;
	}

	/** The shadow images, by Animation.shadowId. */
	static void loadShadowImages() throws IOException
	{
		if (shadowImages == null)
		{
			GameCanvas.openResource("shadow.bin");
			shadowImages = new Image[4];
			for (int i = 0; i < shadowImages.length; i++)
			{
				shadowImages[i] = SpriteSheet.loadDefaultSprite();
			}
			GameCanvas.closeInput();
		}
	}

	/** Record 1 of the open record store. */
	void readHeader() throws IOException
	{
		GameCanvas.beginRead(1);
		gold = GameCanvas.dataIn.readInt();
		GameCanvas.closeInput();
	}

	/** Records 2 to 6 of the open record store; the map and the party only once a game is loaded. */
	void loadState() throws IOException
	{
		if (tileset != null)
		{
			GameCanvas.beginRead(2);
			heroes[0].setTile(GameCanvas.dataIn.read(), GameCanvas.dataIn.read());
			heroes[0].stopMoving();
			byte[] left = GameCanvas.readBytes();
			for (int i = 0; i < left.length; i++)
			{
				enemyRoles[i] = left[i] == 0 ? null : enemyRoles[i];
			}
			GameCanvas.closeInput();
			for (int k = 0; k < allActors.length; k++)
			{
				allActors[k].load();
			}
		}
		GameCanvas.beginRead(3);
		monsterRecords = GameCanvas.readBytes();
		GameCanvas.beginRead(6);
		for (int i = 0, count = GameCanvas.dataIn.read(); i < count; i++)
		{
			items[i] = GameCanvas.dataIn.readShort();
			goodsRecords[i] = GameCanvas.dataIn.readByte();
		}
		GameCanvas.closeInput();
	}

	/** The book's enemies: every enemy record of fightRole.bin, none defeated yet. */
	void loadMonsterRecords() throws IOException
	{
		loadShadowImages();
		GameCanvas.openResource("fightRole.bin");
		// the table's first offset is 2 bytes short of its length
		bookEnemies = new Fighter[(GameCanvas.dataIn.readShort() + 2) / 2 - 2];
		GameCanvas.closeInput();
		for (int k = 0; k < bookEnemies.length; k++)
		{
			bookEnemies[k] = new Fighter(-1 - k);
		}
		monsterRecords = new byte[bookEnemies.length];
	}

	/** The goods' names, effects and categories, with their counts at the start. */
	void loadGoodsData() throws IOException
	{
		GameCanvas.openResource("goods.bin");
		goodsNames = GameCanvas.readStrings();
		goodsData = GameCanvas.readByteTable();
		categoryStarts = new int[6];
		for (int i = 0; i < categoryStarts.length; i++)
		{
			categoryStarts[i] = GameCanvas.dataIn.read();
		}
		GameCanvas.closeInput();
		items = new int[goodsData.length];
		goodsRecords = new byte[items.length];
		for (int i = 0; i < items.length; i++)
		{
			items[i] = goodsData[i][2];
			goodsRecords[i] = (byte) (items[i] > 0 ? 1 : 0);
		}
	}

	/**
	 * Opens the book's category bookMode / 10 - 1 (0 enemies, 1 goods): one page of 5 lines an
	 * entry, "???" for those not defeated or obtained yet.
	 */
	void setBookMode(int mode)
	{
		bookMode = mode;
		bookCategory = mode / 10 - 1;
		String text = "";
		String[] labels = GameCanvas.menuLabels;
		for (int k = 0; bookCategory == 0 && bookEnemies != null && k < bookEnemies.length; k++)
		{
			Fighter f = bookEnemies[k];
			text += k > 0 ? "\n" : "";
			text += monsterRecords[k] == 0 ? "???\n\n\n\n" : f.name + "\n" + labels[21] + " " + f.level + "\n" + labels[22] + " " + f.baseStats[0]
					+ "\n" + labels[25] + " " + f.baseStats[2] + "  " + labels[26] + " " + f.baseStats[3] + "\n" + labels[24] + " " + f.exp + "  " + labels[38] + " " + f.points;
		}
		for (int i = 0; bookCategory == 1 && goodsNames != null && i < goodsNames.length; i++)
		{
			text += (i > 0 ? "\n" : "") + (goodsRecords[i] == 0 ? "???" : goodsNames[i] + "\n" + labels[39] + " " + items[i]) + "\n\n\n";
		}
		canvas.setPagedText(text, 190, 5);
	}

	/** Left/right turn the pages; true on back, to the category list. */
	boolean updateBook()
	{
		canvas.pageIndex = canvas.stepHorizontalIndex(canvas.pageIndex, canvas.pageCount);
		return canvas.isRightSoftPressed();
	}

	void drawPage()
	{
		canvas.drawBackdrop();
		canvas.drawTitleBar(GameCanvas.menuLabels[BOOK_LABELS + bookCategory]);
		canvas.drawCenteredPanel(16, 60, 180);
		GameCanvas.graphics.setColor(15718476);
		canvas.drawPage(32, 76, canvas.lineHeight + 8);
		canvas.drawPageIndicator(256);
		canvas.drawBottomBarsRight();
	}

	/** found/total of the book row drawIndex. */
	void drawCompletion()
	{
		int found = 0, total = 0;
		byte[] records = drawIndex == 0 ? monsterRecords : goodsRecords;
		for (int i = 0; records != null && i < records.length; i++, total++)
		{
			found += records[i] != 0 ? 1 : 0;
		}
		GameCanvas.drawTextShadow(found + "/" + total, 176, rowY(true), 36);
	}

	/** Opens the dialog box on text, paged 3 lines at a time; it holds the keys until closed. */
	void showDialog(String text)
	{
		dialogText = text;
		canvas.setPagedText(text, 200, 3);
		overlayLevel = 2;
	}

	/** True while a dialog is open: fire or OK turns its page, and closes it after the last. */
	boolean updateDialog()
	{
		if (dialogText == null)
		{
			return false;
		}
		if ((canvas.isMiscPressed() || canvas.isOkPressed()) && ++canvas.pageIndex >= canvas.pageCount)
		{
			dialogText = null;
			overlayLevel = 0;
		}
		return true;
	}

	void drawDialog()
	{
		if (dialogText != null)
		{
			canvas.drawPanel(8, 216, 224, 96);
			GameCanvas.setTextColors(15718476, 201759);
			GameCanvas.graphics.setColor(16777215);
			canvas.drawPage(20, 226, canvas.lineHeight + 4);
			canvas.drawPageIndicator(308);
		}
	}

	/** The book's category list, on the category last opened. */
	void enterBookList(int category)
	{
		setItemCount(2);
		cursor = category;
	}
}
