/*
 * Shows a stage's results. The constructor reads the last run from record 0, derives a rank from
 * its minutes byte, and at once stores progress (flags, the next stage unlock, rank, bonuses, best
 * time and score) while setting three flags that pick the messages shown. In state 0, update steps
 * runScript until the sprites are loaded and state becomes 1, and isFinished keeps the owner's
 * loading overlay up until then. Only state 1 paints and takes input, leading to screen 7 or 11,
 * or through advance to the next stage or screen 11.
 */
import javax.microedition.lcdui.Graphics;

public class StageScreen extends BaseScreen
{
	private int phase;
	private int state;

	private GameScreen owner;
	private SceneFrame menu;
	private byte[] stats;
	private int rank;
	private boolean flagNew, flagImproved, flagUnlocked;
	private SpriteSet script;

	public StageScreen(GameScreen owner)
	{
		this.owner = owner;
		init();
	}

	public void init()
			{
		state = 0;
		phase = 0;

		flagNew = false;
		flagImproved = false;
		flagUnlocked = false;

		stats = owner.loadRecords(0);
		// Rank from minutes: 6 or more gives 0, 5 gives 1, 4 gives 2, 3 or less gives 3.
		if(stats[18] > 5)
			rank = 0;
		else
		if(stats[18] <= 5 && stats[18] > 4)
			rank = 1;
		else
		if(stats[18] <= 4 && stats[18] > 3)
			rank = 2;
		else
			rank = 3;

		// Stage 0 needs flags 1 and 2, and && only tries flag 2 if flag 1 was just taken; stages
		// 1..4 take flag stage + 1.
		switch(stats[15])
		{
		case 0:
			if(owner.takeFlag(1) && owner.takeFlag(2))
				flagUnlocked = true;
			break;
		case 1:
			if(owner.takeFlag(3))
				flagUnlocked = true;
			break;
		case 2:
			if(owner.takeFlag(4))
				flagUnlocked = true;
			break;
		case 3:
			if(owner.takeFlag(5))
				flagUnlocked = true;
			break;
		case 4:
			if(owner.takeFlag(6))
				flagUnlocked = true;
			break;
		}

		// Unlocks the next slot except after stage 4; flagNew is set only if that slot was locked.
		if(stats[15] != 4 && owner.takeSlot(stats[15] + 1))
			flagNew = true;

		boolean gotStageBonus = false;
		boolean gotGameBonus = false;
		boolean gotPerfectBonus = false;

		// Loaded before setSlotState, so the comparison uses the previous rank, and a rank is
		// stored only if it is higher.
		byte[] gameStats = owner.loadRecords(1);
		if(stats[13] == 0 && owner.takeBonus(2) )
			gotPerfectBonus = true;

		// Completion is checked before and after storing the rank, so bonuses 0 and 1 are claimed
		// only on the run that first makes all five slots done or best.
		boolean wasDone = owner.allSlotsDone(stats[15]);
		boolean wasBest = owner.allSlotsBest(stats[15]);

		if(gameStats[stats[15] + 5] < rank)
			owner.setSlotState(stats[15], rank);

		boolean isDone = owner.allSlotsDone(stats[15]);
		boolean isBest = owner.allSlotsBest(stats[15]);

		if(wasDone != isDone)
		{
			if(owner.takeBonus(0))
				gotStageBonus = true;
		}

		if(wasBest != isBest)
		{
			if(owner.takeBonus(1))
				gotGameBonus = true;
		}

		if(gotStageBonus || gotGameBonus || gotPerfectBonus)
			flagImproved = true;

		owner.recordTime(stats[15], stats[17], stats[18], stats[19]);
		owner.addScore(stats[14]);
	}

	public void update(int ticks)
			{
		switch(state)
		{
		case 0:
			{
				runScript();
				break;
			}
		}
	}

	public void paint(Graphics g)
			{
		switch(state)
		{
		case 1:
			{
				g.setColor(0x000000);
				g.fillRect(0, 0, 176, 204);

				script.getFrame(0).paint(g);
				script.getFrame(12).paint(g);
				menu.drawAt(g, 88, 102, 0);

				Rect[] points = new Rect[3];
				for(int i = 0; i < 3; i++) points[i] = new Rect();
				menu.collectPoints(0, points, 0);

				owner.fonts[0].drawString(g, owner.strings[owner.langIndex].getText(17), points[0].x + 88,
						points[0].y + 102 - owner.fonts[0].getHeight() / 2, Graphics.HCENTER);

				// Each part is padded to two digits, so 0 h 7 min 5 s reads "00:07:05".
				String hours = new StringBuffer().append(stats[17]).toString();
				String mins = new StringBuffer().append(stats[18]).toString();
				String secs = new StringBuffer().append(stats[19]).toString();

				for(int i = 0; i < 2; i++)
				{
					if(secs.length() < 2)
						secs = "0" + secs;

					if(mins.length() < 2)
						mins = "0" + mins;

					if(hours.length() < 2)
						hours = "0" + hours;
				}
				String timer = new StringBuffer(hours).append(":").append(mins).append(":").append(secs).toString();
				int y = points[0].y + 102 + owner.fonts[0].getHeight();

				owner.fonts[1].drawString(g, new StringBuffer(String.valueOf(owner.strings[owner.langIndex].getText(35))).append("    ").append(timer).toString(), 
						points[0].x + 88, y, Graphics.HCENTER);
				y += owner.fonts[1].getHeight() + owner.fonts[1].getHeight() / 2;
				String rText = "";

				switch(rank)
				{
				case 0:
					rText = owner.strings[owner.langIndex].getText(20);
					break;
				case 1:
					rText = owner.strings[owner.langIndex].getText(19);
					break;
				case 2:
					rText = owner.strings[owner.langIndex].getText(15);
					break;
				case 3:
					rText = owner.strings[owner.langIndex].getText(21);
					break;
				}

				owner.fonts[1].drawString(g, rText, points[0].x + 88, y, Graphics.HCENTER);
				owner.fonts[1].drawString(g, owner.strings[owner.langIndex].getText(39), points[1].x + 88, points[1].y + 102 - owner.fonts[1].getHeight() / 2, Graphics.HCENTER);
				owner.fonts[1].drawString(g, owner.strings[owner.langIndex].getText(16), points[2].x + 88, points[2].y + 102 - owner.fonts[1].getHeight() / 2, Graphics.HCENTER);

				Rect[] bPoints = new Rect[3];
				for(int i = 0; i < 3; i++) bPoints[i] = new Rect();
				menu.collectPoints(0, bPoints, 1);

				// Messages go in the order new, unlocked, improved and are packed into consecutive
				// slots; for example, unlocked plus improved puts texts 33 and 32 in slots 0 and
				// 1. With no flags set, text 14 fills slot 0.
				if(flagNew || flagImproved || flagUnlocked)
				{
					boolean[] flags = {flagNew, flagUnlocked, flagImproved};
					int[] texts = {31, 33, 32};

					int[] display = new int[3];
					int count = 0;

					for(int i = 0; i < 3; i++)
					{
						if(flags[i])
						{
							display[count] = texts[i];
							count++;
						}
					}
					for(int i = 0; i < count; i++)
					{
						owner.fonts[1].drawString(g, owner.strings[owner.langIndex].getText((display[i])), 
								bPoints[i].x + 88, bPoints[i].y + 102 - owner.fonts[1].getHeight() / 2, Graphics.LEFT);
					}
				}
				else
				{
					owner.fonts[1].drawString(g, owner.strings[owner.langIndex].getText(14), 
							bPoints[0].x + 88, bPoints[0].y + 102 - owner.fonts[1].getHeight() / 2, Graphics.LEFT);
				}
				break;
			}
		}
	}

	public void handleInput()
			{
		switch(state)
		{
		case 1:
			if(owner.hasKeyActionHeld(19) || owner.hasKeyActionHeld(1))
			{
				if(stats[15] == 4)
				{
					owner.nextScreen = 2;
					owner.setScreen(11);
				}
				else
				{
					owner.setScreen(7);
				}

			}
			else
			if(owner.hasKeyActionHeld(20) || owner.hasKeyActionHeld(3))
				advance();
			break;
		}
	}

	/**
	 * Stage 4 leads to screen 11 with nextScreen 2 instead of saving a stage 5.
	 */
	public void advance()
	{
		if(stats[15] != 4)
		{
			owner.saveProgress(0, 0, stats[15] + 1, 0, 0, 0, 0, 0);
			owner.setScreen(2);
		}
		else
		{
			owner.nextScreen = 2;
			owner.setScreen(11);
		}
	}

	public void release()
	{
	}

	/**
	 * True during the countdown, which GameScreen treats as loading and covers with its overlay.
	 */
	public boolean isFinished()
			{
		return state == 0;
	}

	/**
	 * Phase 0 jumps to 15, phase 15 loads the menu frame, phase 14 loads the background, and
	 * phases 13..2 step down; state 1 is reached on the sixteenth update.
	 */
	public void runScript()
	{
		switch (phase)
		{
		case 0:
			phase = 15;
			break;
		case 1:
			state = 1;
			break;

		// count down before showing the results
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		phase -= 1;
		break;

		case 14:
			script = ResourceLoader.openCache(2056);
			script.setFrames(ResourceLoader.loadFrameSet(2067));
			phase -= 1;
			break;

		case 15:

			SpriteSet sprite = ResourceLoader.openCache(2057);
			sprite.setFrames(ResourceLoader.loadFrameSet(2068));
			menu = sprite.getFrame(14);
			sprite = null;
			phase -= 1;
			break;
		}
	}
}
