/*
 * Models one battle combatant. The constructor reads its name, stat array and skill lists from an
 * entry of fightRole.bin, using one record layout for non-negative role ids and another for
 * negative ones, and then picks its animation. Stat changes land in realStats, and animateStats
 * steps shownStats toward them each frame. render draws the fighter and advances a small state
 * machine driven through setState. A hit flows through queueHit, pushDamageNumber, the two draw
 * methods and updateEffects, and save and load keep progress in record 4 + roleId.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Fighter
{
	/**
	 * Shared by every instance and filled once by the static block at the end of the class; if
	 * loading throws, the ones not yet assigned stay null.
	 */
	static SpriteSheet fireSprite, hitSprite, critSprite;
	static Image shadowImage;
	static Image barImage;
	static Animation indicatorSprite;
	/**
	 * One looping copy of the select animation per sequence 0 to 3; the constructor picks one by
	 * sprite.shadowId, so that id must be below 4.
	 */
	static Animation[] selectSprites = new Animation[4];
	/**
	 * Indexed by buffValues[2] - 1, so status values 1 to 5 each have their own overlay.
	 */
	static Animation[] abnormalSprites = new Animation[5];
	/**
	 * Indexed by roleId in alignWith; with two entries only role ids 0 and 1 can be aligned there.
	 */
	static int[] rolePadding;
	int roleId, kind;
	String name;
	/**
	 * Index 2 has a fixed cap of 100 from getBaseStat and grows by 5 after each finished hit in
	 * updateEffects.
	 */
	int[] shownStats = new int[3];
	/**
	 * Entries 0 to 6 are the stats; entries 14 to 20 are per-level growth that levelUpTo adds to
	 * them, so levelling needs an array longer than 20.
	 */
	int[] baseStats;
	/**
	 * copy() shares both arrays; learnSkill replaces skillIds with a new array, so a copy does not
	 * see skills learned later.
	 */
	byte[] skillIds, learnSkills;
	int level = 1, exp;
	int points;
	
	Animation sprite;
	/**
	 * Besides naming the state, the STATE_ values 8 to 16 are passed to sprite.startLoop and
	 * startOnce as sequence indexes.
	 */
	int state;
	static final int STATE_STAND = 8;
	static final int STATE_WAIT = 9;
	static final int STATE_ATTACK = 10;
	static final int STATE_ATTACK_ALT = 11;
	static final int STATE_SET_POS = 12;
	static final int STATE_MOVE = 13;
	static final int STATE_SKILL = 14;
	static final int STATE_DEAD = 15;
	static final int STATE_HURT = 16;
	/**
	 * Slot 0 adds to getAttack, slot 1 to getDefense, and slot 2 holds a status id; tickBuffs
	 * counts turns down and zeroes the value when they run out.
	 */
	int[] buffTurns = new int[3];
	int[] buffValues = new int[3];
	int drawX, drawY, targetX, targetY, posIndex, sideOffset;
	/**
	 * Pairs of x, y: x is read at sideOffset + posIndex * 2 and y at the entry after it.
	 */
	static final int[] positionTable = {183, 149, 196, 133, 169, 197, 68, 154, 83, 108, 48, 168, 83, 104, 45, 157, 71, 220};

	Image bodyImage;
	Animation elementSprite;

	/**
	 * Negative for a hit from queueHit, and set by applySkillEffect; zero means no number is
	 * showing, so drawDamageNumbers and updateEffects do nothing.
	 */
	int pendingDamage;
	boolean isDead, pendingHighlight;
	/**
	 * Packs a status id above the low four bits and a turn count in them; it is applied only once
	 * the effect queue drains.
	 */
	int pendingBonus;
	int[] realStats = new int[3];

	/**
	 * Pairs of value and frames left; effectCount grows by 2 per push and is reset only when
	 * updateEffects finds the last pair spent.
	 */
	int[] effectQueue = new int[16];
	int effectCount;

	/**
	 * Used by copy(), which fills every field it needs itself.
	 */
	public Fighter() 
	{
	}

	public Fighter(int roleId) 
	{
		GameCanvas.log("_roleId: " + roleId);
		this.roleId = roleId;

		try 
		{
			if (this.roleId >= 0) 
			{
				GameCanvas.openResourceEntry("fightRole.bin", this.roleId);
				name = GameCanvas.readString();
				baseStats = new int[21];
				for (int i = 0; i < baseStats.length; i++) 
				{
					baseStats[i] = GameCanvas.dataIn.readShort();
				}

				skillIds = GameCanvas.readBytes();
				learnSkills = GameCanvas.readBytes();
				GameCanvas.closeInput();
				
				sprite = GameScreen.defaultUnits[this.roleId].copy();
			} 
			else 
			{
				// Negative ids map to entry 1 - roleId, so -1 reads entry 2 and -5 reads entry 6.
				GameCanvas.openResourceEntry("fightRole.bin", 1 - this.roleId);
				name = GameCanvas.readString();
				kind = GameCanvas.dataIn.read();
				
				int animId = GameCanvas.dataIn.read();
				level = GameCanvas.dataIn.read();
				exp = GameCanvas.dataIn.readShort();
				points = GameCanvas.dataIn.readShort();
				
				int baseLen = GameCanvas.dataIn.read();
				// baseLen counts the values read: index 0 is an int and any index with i % 14 == 1
				// is skipped and stays 0. For baseLen 10 that is 11 slots, giving one int plus 9
				// shorts. For baseLen 20 it is 22 slots, giving one int plus 19 shorts.
				baseStats = new int[baseLen > 13 ? baseLen + 2 : baseLen + 1];
				baseStats[0] = GameCanvas.dataIn.readInt();
				for (int i = 1; i < baseStats.length; i++) 
				{
					if (i % 14 != 1) 
					{
						baseStats[i] = GameCanvas.dataIn.readShort();
					}
				}

				skillIds = GameCanvas.readBytes();
				learnSkills = GameCanvas.readBytes();
				GameCanvas.closeInput();

				// The id is split in two, so 13 passes 3 and 1.
				sprite = Animation.createRole(animId >>> 2, animId & 3);
			}

			// resetStats fills only indexes 0 and 1, so stat 2 starts at 0.
			resetStats();
			bodyImage = sprite.getShadowImage();
			elementSprite = selectSprites[sprite.shadowId];
		}
		catch (IOException ioe) 
		{
			ioe.printStackTrace();
		}
	}

	/**
	 * Writes three shownStats, then all of baseStats, level and exp as shorts, then the skill
	 * bytes, and commits record 4 + roleId; load reads back in the same order, and points and
	 * learnSkills are not written.
	 */
	void save() throws IOException 
	{
		GameCanvas.beginWrite();
		for (int i = 0; i < shownStats.length; i++) 
		{
			GameCanvas.dataOut.writeShort(shownStats[i]);
		}

		for (int i = 0; i < baseStats.length; i++) 
		{
			GameCanvas.dataOut.writeShort(baseStats[i]);
		}

		GameCanvas.dataOut.writeShort(level);
		GameCanvas.dataOut.writeShort(exp);

		GameCanvas.dataOut.write(skillIds.length);
		GameCanvas.dataOut.write(skillIds);

		GameCanvas.commitRecord(4 + roleId);
	}

	/**
	 * baseStats must already have the length used when saving, because the loop reads that many
	 * shorts. realStats and shownStats come out equal, so nothing animates.
	 */
	void load() throws IOException 
	{
		GameCanvas.beginRead(4 + roleId);
		for (int i = 0; i < shownStats.length; i++) 
		{
			realStats[i] = shownStats[i] = GameCanvas.dataIn.readShort();
		}

		for (int i = 0; i < baseStats.length; i++) 
		{
			baseStats[i] = GameCanvas.dataIn.readShort();
		}

		level = GameCanvas.dataIn.readShort();
		exp = GameCanvas.dataIn.readShort();
		skillIds = GameCanvas.readBytes();
		GameCanvas.closeInput();
	}

	Fighter copy() 
	{
		Fighter newFighter = new Fighter();
		newFighter.roleId = this.roleId;
		newFighter.name = this.name;
		newFighter.kind = this.kind;
		newFighter.learnSkills = this.learnSkills;
		newFighter.skillIds = this.skillIds;

		newFighter.baseStats = new int[baseStats.length];
		System.arraycopy(this.baseStats, 0, newFighter.baseStats, 0, baseStats.length);
		// Stats are reset from the copied array before updateTier, whose levelUpTo refills stats 0
		// and 1 again.
		newFighter.resetStats();
		newFighter.sprite = this.sprite.copy();
		newFighter.exp = this.exp;
		newFighter.points = this.points;
		newFighter.level = this.level;
		newFighter.bodyImage = this.bodyImage;
		newFighter.elementSprite = this.elementSprite;
		newFighter.updateTier(GameCanvas.randomInt(2));
		return newFighter;
	}

	/**
	 * Only arrays longer than 14 have growth rows. levelUpTo only raises the level, so a level 5
	 * copy beside a level 3 first actor stays at 5 but still gets the full refill.
	 */
	void updateTier(int modifier) 
	{
		if (baseStats.length > 14) 
		{
			levelUpTo(GameCanvas.engine.allActors[0].level + modifier);
		}
	}

	/**
	 * Only indexes 0 and 1 are reset; stat 2 keeps its value.
	 */
	void resetStats() 
	{
		for (int i = 0; i < 2; i++) 
		{
			shownStats[i] = getBaseStat(i);
			realStats[i] = shownStats[i];
		}
	}

	/**
	 * Lowers any value above its cap and snaps the display to it; it never raises a value.
	 */
	void recoverStats() 
	{
		for (int i = 0; i < shownStats.length; i++) 
		{
			shownStats[i] = realStats[i] = Math.min(realStats[i], getBaseStat(i));
		}
	}

	/**
	 * realStats holds the real value and shownStats the displayed one. Any running animation
	 * first jumps to the old value, then the new value is clamped between 0 and the cap.
	 */
	void changeStat(int statIndex, int delta) 
	{
		shownStats[statIndex] = realStats[statIndex];
		// For example, real 30, cap 50 and delta -40 gives 0.
		realStats[statIndex] = GameCanvas.clamp(realStats[statIndex] + delta, getBaseStat(statIndex), 0);
	}

	/**
	 * Each unsettled value moves by an eighth of the gap, and by at least 4, then snaps once
	 * within that step. Shown 100 and real 20 gives 90. Shown 26 gives 22 and then 20. The result
	 * is true while any value was unsettled at the start of the call.
	 */
	boolean animateStats() 
	{
		int settledCount = 0;
		
		for (int i = 0; i <= 2; i++) 
		{
			if (shownStats[i] == realStats[i]) 
			{
				settledCount++;
			} 
			else 
			{
				int rate = Math.max(Math.abs(realStats[i] - shownStats[i]) >> 3, 4);
				if (shownStats[i] + rate < realStats[i]) 
				{
					shownStats[i] += rate;
				} 
				else if (shownStats[i] - rate > realStats[i]) 
				{
					shownStats[i] -= rate;
				} 
				else 
				{
					shownStats[i] = realStats[i];
				}
			}
		}
		return settledCount < 3;
	}

	void loadPosition() 
	{
		// The table holds nine pairs, so sideOffset + posIndex * 2 + 1 must stay below 18.
		targetX = positionTable[sideOffset + posIndex * 2];
		targetY = positionTable[sideOffset + posIndex * 2 + 1];
	}

	void setPositionIndex(int slot, int offset) 
	{
		posIndex = slot;
		sideOffset = offset;
		loadPosition();
		drawX = targetX;
		drawY = targetY;
		// resetBuffs also runs checkDeath, which picks the standing, skill or dead sequence for
		// the new slot.
		resetBuffs();
		recoverStats();
	}

	void resetBuffs() 
	{
		for (int i = 0; i < 3; i++) 
		{
			buffValues[i] = 0;
			buffTurns[i] = 0;
		}

		// checkDeath sets isDead itself when stat 0 is zero, so this only clears it for a living
		// fighter.
		if (checkDeath()) 
		{
			isDead = false;
		}
	}

	/**
	 * Top of the body, used to place overlays above the sprite.
	 */
	int getDrawY() 
	{
		return drawY - sprite.shadowOffsetY;
	}

	void render() 
	{
		switch (state) 
		{
			default:
				break;
			case STATE_MOVE:
				// while walking, the body is only drawn for enemies or when skipping
				if (roleId >= 0 && !GameCanvas.isSkipEnabled()) 
				{
					break;
				}
			// Also reached by fall-through from STATE_MOVE.
			case STATE_STAND:
				GameCanvas.graphics.drawImage(bodyImage, drawX, drawY + 3, 33);
				break;
		}

		if (pendingHighlight) 
		{
			elementSprite.drawParts(drawX, drawY);
		}

		try 
		{
			sprite.drawFlipped(drawX, drawY, roleId == -131);
		} 
		catch (Exception e) 
		{
			int actionId = sprite.sequenceIndex;
			GameCanvas.log("animId: " + (roleId < 0 ? 2 - roleId : roleId));
			GameCanvas.log("actionId: " + actionId);
			e.printStackTrace();
		}

		// The status overlay is hidden during a forced action.
		if (state != STATE_WAIT && buffValues[2] > 0)
		{
			abnormalSprites[buffValues[2] - 1].drawFlipped(drawX, getDrawY(), roleId < 0);
		}

		if (pendingHighlight) 
		{
			indicatorSprite.drawParts(drawX, getDrawY() - 3);
			// Cleared after one frame, so the highlight must be requested again every frame it
			// should show.
			pendingHighlight = false;
		}

		sprite.advance();
		switch (state) 
		{
			case STATE_MOVE:
				if (moveTowardTarget()) 
				{
					checkDeath();
				}
				break;
			// When the forced action ends, setState(STATE_MOVE) reloads the slot position from the
			// table and walks back.
			case STATE_WAIT:
				if (!sprite.playing) 
				{	
					setState(STATE_MOVE);
				}
				break;
			case STATE_ATTACK:
			case STATE_ATTACK_ALT:
				if (!sprite.playing) 
				{
					// Uses the same 30% rule as checkDeath: with base 200, integer math gives 60,
					// so a real value of 59 or less picks STATE_SKILL.
					setState(realStats[0] < baseStats[0] * 3 / 10 && roleId >= 0 ? STATE_SKILL : STATE_STAND);
				}
				break;
		}
	}

	/**
	 * Steps 24 pixels per axis per call and snaps when within 24; from x 100 to 150 it goes 124,
	 * 148, 150. Negative ids, or any fighter while skipping, jump at once. Returns true on
	 * arrival.
	 */
	boolean moveTowardTarget() 
	{
		if (roleId >= 0 && !GameCanvas.isSkipEnabled()) 
		{
			if (drawX < targetX - 24) 
			{
				drawX += 24;
			} 
			else if (drawX > targetX + 24) 
			{
				drawX -= 24;
			} 
			else 
			{
				drawX = targetX;
			}

			if (drawY < targetY - 24) 
			{
				drawY += 24;
			} 
			else if (drawY > targetY + 24) 
			{
				drawY -= 24;
			} 
			else 
			{
				drawY = targetY;
			}
		} 
		else 
		{
			drawX = targetX;
			drawY = targetY;
		}
		return drawX == targetX && drawY == targetY;
	}

	void alignWith(Fighter other) 
	{
		// Non-negative ids are offset by their rolePadding entry and negative ids by nothing, one
		// pixel lower than the other fighter.
		setTargetPosition(other.drawX + (roleId < 0 ? 0 : rolePadding[roleId]), other.drawY + 1);
	}

	void setTargetPosition(int x, int y) 
	{
		targetX = x;
		targetY = y;
		setState(STATE_SET_POS);
	}

	void setState(int stateId) 
	{
		switch (stateId) 
		{
			case STATE_MOVE:
				loadPosition();
				// When already at the slot, checkDeath picks the next sequence, but state is still
				// set to STATE_MOVE below, so the next render runs checkDeath again.
				if (moveTowardTarget()) 
				{
					checkDeath();
				} 
				else 
				{
					sprite.startLoop(stateId);
				}
				break;
			default:
				sprite.startLoop(stateId);
				break;
			case STATE_ATTACK:
				// state still holds the previous value here, since it is assigned only at the end.
				if (roleId >= 0 && state == STATE_SKILL) 
				{
					sprite.startOnce(17);
					break;
				}
			case STATE_ATTACK_ALT:
			case STATE_DEAD:
			case STATE_HURT:
				sprite.startOnce(stateId);
				break;
		}

		// For negative ids, every state from STATE_ATTACK_ALT up replaces the animation at once
		// with the looping stand sequence.
		if (stateId >= STATE_ATTACK_ALT && roleId < 0) 
		{
			sprite.startLoop(STATE_STAND);
		}

		state = stateId;
	}

	/**
	 * Plays any sequence once; render returns the fighter to its slot when it ends.
	 */
	void forceAction(int actionId) 
	{
		sprite.startOnce(actionId);
		state = STATE_WAIT;
	}

	/**
	 * Every call restarts an animation through setState. At zero, buffs are cleared and isDead is
	 * set. The result is true while stat 0 is above zero.
	 */
	boolean checkDeath() 
	{
		if (realStats[0] == 0) {
			setState(STATE_DEAD);
			for (int i = 0; i < 3; i++) {
				buffValues[i] = 0;
				buffTurns[i] = 0;
			}
			isDead = true;
		} else if (realStats[0] < baseStats[0] * 3 / 10 && roleId >= 0) {
			setState(STATE_SKILL);
		} else {
			setState(STATE_STAND);
		}

		return realStats[0] > 0;
	}

	void tickBuffs() 
	{
		for (int i = 0; i < buffTurns.length; i++) 
		{
			if (buffTurns[i] > 0 && --buffTurns[i] == 0) 
			{
				buffValues[i] = 0;
			}
		}
	}

	/**
	 * 9 and 10 put a three-turn bonus in slot 0 or 1; with magnitude 20 and baseStats[3] of 50,
	 * code 9 gives 10. 8 clears the status. 7 raises stat 1, then falls into 6, which raises stat
	 * 0 and runs resetBuffs, so a fighter at zero can come back. 4 changes both stats by a percent
	 * of their caps. 1 and 3 change stat 0 or 1 by a percent, and 0 and 2 by a flat amount. Only
	 * codes 0 to 3 leave pendingDamage non-zero.
	 */
	void applySkillEffect(int effectType, int magnitude) 
	{
		pendingDamage = 0;
		
		switch (effectType) 
		{
			case 10:
			case 9:
				{
					int baseStat = effectType - 9;
					buffTurns[baseStat] = 3;
					buffValues[baseStat] = baseStats[baseStat + 3] * magnitude / 100;
				}
				break;
			case 8:
				buffValues[2] = buffTurns[2] = 0;
				break;
			case 7:
				changeStat(1, baseStats[1] * magnitude / 100);
			case 6:
				changeStat(0, baseStats[0] * magnitude / 100);
				resetBuffs();
				break;
			default:
				break;
			case 4:
				for (int i = 0; i < 2; i++) 
				{
					changeStat(i, baseStats[i] * magnitude / 100);
				}
				break;
			case 3:
			case 1:
				{
					// Subtraction binds before the shift, so 1 gives stat 0 and 3 gives stat 1.
					int statId = effectType - 1 >> 1;
					pendingDamage = baseStats[statId] * magnitude / 100;
					changeStat(statId, pendingDamage);
				}
				break;
			case 2:
			case 0:
				pendingDamage = magnitude;
				changeStat(effectType >> 1, pendingDamage);
				break;
		}
	}

	void queueHit(int damage, int extraInfo, int hitRate) 
	{
		// Any damage is stored as at least 1, negated.
		pendingDamage = -Math.max(damage, 1);
		
		int anomalyId = extraInfo >> 4;
		// The chance is hitRate * (100 - the stat at anomalyId + 6) out of 10000; hitRate 50 and a
		// stat of 20 give 4000, or 40%. For example, extraInfo 0x23 later sets status 2 for 3
		// turns.
		if (anomalyId > 0 && GameCanvas.randomInt(10000) < hitRate * (100 - baseStats[anomalyId + 6])) 
		{
			pendingBonus = extraInfo;
		}
	}

	void pushDamageNumber() 
	{
		if (pendingDamage < 0) 
		{
			int finalDamage = GameCanvas.randomAround(pendingDamage, 5);
			changeStat(0, finalDamage);
			effectQueue[effectCount] = finalDamage;
			// Plays sequence 17 or the attack sequence once, and state STATE_ATTACK lets render
			// pick the skill or stand state when it ends.
			sprite.startOnce(roleId >= 0 && state == STATE_SKILL ? 17 : STATE_ATTACK);
			state = STATE_ATTACK;
		} 
		else 
		{
			effectQueue[effectCount] = pendingDamage;
		}
		// Each pair starts with four frames to show.
		effectQueue[effectCount + 1] = 4;
		effectCount += 2;
	}

	void drawDamageNumbers() 
	{
		if (pendingDamage == 0)
			return;

		for (int i = 0; i < effectCount; i += 2) 
		{
			if (effectQueue[i + 1] != 0) 
			{
				// The counter drops from 4, so the number rises 8 pixels a frame from drawY - 36
				// to drawY - 60. Positive values use fireSprite.
				GameCanvas.drawSpriteNumber(effectQueue[i] > 0 ? fireSprite : hitSprite, effectQueue[i], drawX, drawY - 36 - 32 + effectQueue[i + 1] * 8);
				effectQueue[i + 1]--;
			}
		}
	}

	/**
	 * Shares the countdown with drawDamageNumbers, so each call of either advances every pair one
	 * step. It pauses on a pair's first frame and uses critSprite on its second.
	 */
	void drawDamageEffects()
	{
		for (int i = 0; i < effectCount; i += 2) 
		{
			if (effectQueue[i + 1] != 0) 
			{
				if (effectQueue[i + 1] == 4)
				{
					GameMIDlet.gameCanvas.pause(100);
				}
				
				SpriteSheet.drawImageAt(barImage, drawX, drawY - 50 - 32 + effectQueue[i + 1] * 8, 17);
				
				if (effectQueue[i + 1] == 3) 
				{
					GameCanvas.drawSpriteNumber(critSprite, effectQueue[i], drawX, drawY - 36 - 32 + effectQueue[i + 1] * 8);
				}
				else 
				{
					GameCanvas.drawSpriteNumber(hitSprite, effectQueue[i], drawX, drawY - 36 - 32 + effectQueue[i + 1] * 8);
				}

				effectQueue[i + 1]--;
			}
		}
	}

	boolean updateEffects() 
	{
		if (pendingDamage == 0)
		{
			return false;
		}
		else if (effectCount > 0 && effectQueue[effectCount - 1] == 0) 
		{
			if (pendingBonus != 0) 
			{
				buffValues[2] = pendingBonus >> 4;
				buffTurns[2] = pendingBonus & 0xf;
				pendingBonus = 0;
			}
			
			effectCount = 0;
			if (pendingDamage < 0)
			{
				changeStat(2, 5);
			}
			pendingDamage = 0;
			
			checkDeath();
			return false;
		} 
		else 
		{
			return true;
		}
	}

	void drawStatus(int anchor) 
	{
		// Placed 24 pixels to one side, and each anchor step lifts it 4 pixels.
		SpriteSheet.drawImageRegion(shadowImage, drawX + getHitOffsetX(), drawY - sprite.shadowOffsetY / 2 - anchor * 4, 33, 0);
	}

	int getHitOffsetX() 
	{
		return roleId < 0 ? 24 : -24;
	}

	boolean gainExp(int amount) 
	{
		exp += amount;
		
		int originalLevel = level;
		// Level 1 with 100 exp: 43 is spent reaching level 2, and the 92 needed for level 3
		// exceeds the 57 left. At the cap, exp is set to the cap level's cost.
		while (exp >= expForLevel(originalLevel)) 
		{
			exp -= expForLevel(originalLevel);
			originalLevel++;
			
			if (originalLevel > GameCanvas.engine.getMaxLevel()) 
			{
				originalLevel--;
				exp = expForLevel(originalLevel);
				break;
			}
		}
		
		if (originalLevel > level) 
		{
			levelUpTo(originalLevel);
			return true;
		}
		return false;
	}

	void levelUpTo(int targetLevel) 
	{
		if (targetLevel > level) 
		{
			for (int i = 0; i < 7; i++) 
			{
				// Growth is per level gained: with a growth of 3, going from level 5 to 8 adds 9.
				baseStats[i] += baseStats[14 + i] * (targetLevel - level);
			}

			if (roleId >= 0) 
			{
				for (int i = 0; i < learnSkills.length; i++) 
				{
					// learnLevels, indexed by skill id, holds the level a skill is learned at;
					// skills passed in this range are appended.
					byte reqLevel = GameCanvas.engine.learnLevels[learnSkills[i]];
					// A skill is learned only if its level lies above the old level and at most at
					// the target; duplicates are not checked.
					if (reqLevel > level && reqLevel <= targetLevel) 
					{
						learnSkill(learnSkills[i]);
					}
				}
			}
			
			if (roleId == 0 && level < 70 && targetLevel >= 70)
			{
				GameCanvas.engine.setUnlocked(6);
			}

			level = targetLevel;
		}
		// Runs even when the level does not rise, filling stats 0 and 1 up to their caps.
		applySkillEffect(4, 100);
	}

	void learnSkill(byte skillId)
	{
		byte[] newSkills = new byte[skillIds.length + 1];
		System.arraycopy(skillIds, 0, newSkills, 0, skillIds.length);
		newSkills[skillIds.length] = skillId;
		skillIds = newSkills;
	}

	int getNextExpCost() 
	{
		return expForLevel(level);
	}

	int expForLevel(int lv) 
	{
		// Equals 3 * lv * lv + 40 * lv, so level 10 costs 700.
		return (40 + lv * 3) * lv + 0;
	}

	int getStatValue(int i) 
	{
		// Indexes 4 to 6 are stored scaled by 100, so 2550 reads as 25.
		return i != 4 && i != 5 && i != 6 ? baseStats[i] : baseStats[i] / 100;
	}

	int getBaseStat(int i) 
	{
		return i == 2 ? 100 : baseStats[i];
	}

	int getAttack() 
	{
		return baseStats[2] + buffValues[0];
	}

	int getDefense() 
	{
		return baseStats[3] + buffValues[1];
	}

	boolean canEvade(Fighter attacker) 
	{
		// Only an attacker with status 1 or 2 can give true.
		if (attacker.buffValues[2] != 2 && attacker.buffValues[2] != 1)
			return false;
		
		int evadeChance = baseStats[4];
		int bonusChance = buffValues[2] == 4 ? 5000 : 0;
		// Uses a draw below 100,000,000. With baseStats[4] of 2000, no bonus and an attacker value
		// of 5000, that is 8000 * 5000, about 40%; status 4 on this fighter raises the left factor
		// by 5000.
		return GameCanvas.randomInt(100000000) <= (10000 - (evadeChance - bonusChance)) * attacker.baseStats[5];
	}


	static 
	{
		try 
		{
			// Each loader reads the next record from this one open stream, so the order of these
			// calls must match the file.
			GameCanvas.openResource("battle.bin");
			fireSprite = new SpriteSheet(9, 8);
			hitSprite = new SpriteSheet(9, 8);
			critSprite = new SpriteSheet(17, 16);
			barImage = SpriteSheet.loadDefaultSprite();
			shadowImage = SpriteSheet.loadDefaultSprite();
			GameCanvas.closeInput();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		indicatorSprite = new Animation("indicator", 0, 0);
		Animation selectAnim = new Animation("select");

		for (int i = 0; i < selectSprites.length; i++) 
		{
			selectSprites[i] = selectAnim.copy();
			selectSprites[i].startLoop(i);
		}

		selectAnim = null;
		
		for (int i = 0; i < abnormalSprites.length; i++) 
		{
			abnormalSprites[i] = new Animation("abnormal" + (i + 1), 0, 0);
		}
		
		rolePadding = new int[] { 38, 24 };
	}
}
