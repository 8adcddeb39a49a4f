/*
 * Runs a tap-to-clear puzzle game on a 15-column by 7-row board, together with its menus, help
 * pages, options, and online score and ranking screens. Each frame, update() reads the frame time
 * and keys, then updateScreen() acts on the choice that pointerPressed stored in selectedOption,
 * once idleTicks and the button animations allow it, by moving painter.SCREEN to another screen;
 * paint() draws by the same screen number through the ScreenPainter. The board lives in gridGems,
 * a flat array indexed row*15+col that the painter also reads: selectTile clears same-coloured
 * groups, collapseBoard drops and shifts gems, and checkAnyMoves sets boardDeadlocked. Score
 * submission, rank lookups and ranking pages go out as HTTP requests, and onContentReceived parses
 * the "~"-separated replies. onStateChange(0) has to run first, because it creates the painter,
 * the network service and the sprites that every other method uses.
 */
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class FruitHuntCanvas extends BaseCanvas implements GameConstants
{
	/**
	 * Kept as the concrete MIDlet type so the canvas can read application properties and call
	 * destroyApp.
	 */
	FruitHuntMIDlet midlet;
	public ScreenFactory screenFactory;
	/**
	 * soundOn gates playSound and vibrationOn gates startVibration; pointerUp is only ever set to
	 * true here.
	 */
	boolean vibrationOn, soundOn, pointerUp;
	/**
	 * While true, the next paint() connects the network service once and then clears the flag.
	 */
	public boolean needsConnect;
	RankingService network;
	/**
	 * shouldFetchRank marks the next server reply as this player's own rank rather than a page of
	 * rankings; awaitingScore counts update calls after a score submission.
	 */
	public boolean awaitingScore, rankReady, shouldFetchRank;
	/**
	 * lastX/lastY hold the last press and serve as the drag anchor; selectedOption is -1 when
	 * nothing is chosen; lastMatch, prevMatch and prevPrevMatch keep the last three match sizes
	 * for the bonus check.
	 */
	public int lastX=-1, lastY=-1, selectedOption=-1, matchCount, lastMatch, prevMatch, prevPrevMatch;
	/**
	 * While true, board taps place a bonus piece instead of flood-filling, and collapseBoard skips
	 * its deadlock check.
	 */
	public boolean bonusLocked;
	/**
	 * updateScreen acts on a selection only once idleTicks has reached 5 or 10, and then sets it
	 * back to 0.
	 */
	public int frameDelta, bonusTicks, idleTicks = 0;	
	/**
	 * Caps how many bytes of a reply are turned into rankText.
	 */
	public int contentLength;
			
	public String version = "", gameId, imei;
	public Image logoImage = null, titleImage = null, boardBackground = null, adImage;
	public SoundChannel sounds;
		
	public Sprite crateSprites[], tileSprites[], bombSprites[], bonusSprites[], pickupSprites[], gemSprites[], hudSprites[], panelSprites[], buttonSprites[], menuSprites[], iconSprites[], tileSpritesAlt[], gemSpritesAlt[];
	
	public TileLayer softKeyTiles, bombTileSet, bonusTileSet, gemTileSet, pickupTileSet;
	public Animator timerAnimator, bonusAnimators[], gemAnimators[], effectAnimators[];	
	
	// per cell: col, row, colour, cleared, source col, source row, x, y, matched, visible
	public int gridGems[][] = null;
	/**
	 * Two ints per cell, set to 1 and 255 for every cell at the start of a game.
	 */
	public int[][] cellMeta;
	/**
	 * Parallel queues of row and column numbers; selectTile uses them for its breadth-first fill,
	 * and checkAnyMoves clears and reuses them.
	 */
	public Vector trailRows, trailCols;
	
	public Random random;
	Timer sdkTimer;
	ScreenPainter painter;
	
	/**
	 * Counts clearing moves; startTimer runs whenever selectTile finds this count at a multiple of
	 * 10.
	 */
	public int moveCounter = 0;
	
	public HudLayout hudMenu;
	
	/**
	 * Set once a group is cleared; while it is set, pointerPressed ignores taps on the board.
	 */
	public boolean refillPending = false;
	
	public int score = 0;
	
	/**
	 * menuChoices[0] toggles between 53 (sound on) and 54 (sound off), and menuChoices[1] between
	 * 55 (vibration on) and 56 (vibration off); menuOffset receives each reply status and is
	 * zeroed when paging back.
	 */
	public int menuChoices [] = new int [2], menuOffset;
	/**
	 * 0 after a reply with a positive status, 1 after any other reply, 2 when the high-score
	 * screen opens.
	 */
	public byte rankState;
	
	String adImageUrl;
	
	/**
	 * One page of rankings, five entries, filled by parseRankings.
	 */
	public String[] globalNames = new String[5], globalScores = new String[5];
	public String rankValue = "", promoTitle = "", promoText = "";
	
	/**
	 * The entry count taken from the front of the last rankings reply; it limits forward paging.
	 */
	int totalRanks;
	
	public String rankText;
	
	public byte[] rankBytes;
	private byte[] rawRank;

	String rankString = "";
	String gID = "";
	public boolean refresh = true;
	int retryCount = 0;
	
	/**
	 * Starts true; startNewGame sets it false and then lets checkAnyMoves decide.
	 */
	boolean boardDeadlocked = true;
	boolean bonusFlag = false;
	String extraText = "";
	int extraCount = 0, extraIndex = 0;
	
	/**
	 * Counts update calls after a submission; the rank request is sent once this count passes 1.
	 */
	public int scoreWaitTicks = 0;
        
        /**
         * The argument must be a FruitHuntMIDlet, otherwise the cast throws.
         */
        public FruitHuntCanvas(MIDlet aMIDlet)
    {
        super(aMIDlet);
        System.out.println((new StringBuffer("1      midlet=")).append(aMIDlet).toString());
        midlet = (FruitHuntMIDlet)aMIDlet;
    }
	
	/**
	 * An exception from either call is only logged, so adImage can stay null and every tap test
	 * that needs the banner is then skipped.
	 */
	public void loadAdBanner()
	{
		try
		{
			System.out.println("cccccccccccccccc adImageUrl");
			adImage = AdLauncher.loadImage("banner_1.png",10000);
			System.out.println("adImage 1"+adImage);
			adImageUrl=AdLauncher.getUrl("banner_1.png");
			System.out.println("	adImageURL="+ adImageUrl);
		}catch(Exception e)
		{
			System.out.println("error creating image"+e);
		}
	}
        
        /**
         * State 0 builds the whole game: identity, painter, network, images, sprites and sounds.
         * State 1 arriving during play (screen 9) switches to the pause menu; it reads painter, so
         * state 0 must already have run.
         */
        public void onStateChange(int aState)
    {
        if(aState == 0)
        {
            awaitingScore = false;
            shouldFetchRank = false;
            needsConnect = true;
            initIdentity();
            screenFactory = ScreenFactory.create(1, 0);
            painter = new ScreenPainter(this);
            network = new RankingService(midlet, this);
            network.init();
            
            version = midlet.getAppProperty("MIDlet-Version");
            vibrationOn = true;
           loadAdBanner();
            if(logoImage == null)
                logoImage = ResourceLoader.getImage(1034);
            if(titleImage == null)
                titleImage = ResourceLoader.getImage(1036);
            hudMenu = ResourceLoader.loadHudLayout(2054);
            bombSprites = ResourceLoader.loadSprites(1029);
            softKeyTiles = ResourceLoader.loadTileLayer(1025);
            // Each tile layer is handed its sprite set right after loading, so its sprites are in
            // place before anything draws it.
            softKeyTiles.setSprites(bombSprites);
            crateSprites = ResourceLoader.loadSprites(1026);
            bombTileSet = ResourceLoader.loadTileLayer(1024);
            bombTileSet.setSprites(crateSprites);
            loadHudSprites();
            initSounds();
            // Replaces any Random that initIdentity created for a fallback device id.
            random = new Random();
            // Both settings start in their "on" state; soundOn itself stays false until the sound
            // prompt screen sets it.
            menuChoices[0] = 53;
            menuChoices[1] = 55;
        } else
        if(aState == 1 && painter.SCREEN == 9)
            painter.SCREEN = 11;
        super.onStateChange(aState);
    }

	
	/**
	 * Preloads sound 4 with the same arguments that playSound uses when it reloads that sound.
	 */
	public void initSounds()
	{
		sounds = new SoundManager(this, 10);
		sounds.loadSound(4, 3079, -1, 0);
	}
	
	/**
	 * Stops everything first, so at most one sound plays at a time; when soundOn is false, the
	 * call still silences whatever is playing.
	 */
	public void playSound(int id)
	{
		stopAllSounds();
		if(soundOn)
		{
			// Every sound except 4 is reloaded from SOUND_IDS on each play with argument 1; sound
			// 4 is reloaded from 3079 with -1.
			if (id!=4) {
				sounds.loadSound(id, SOUND_IDS[id], 1, 0);
				sounds.playSound(0, id);
			} else {
				sounds.loadSound(id, 3079, -1, 0);
				sounds.playSound(0, id);
			}
		}
	}
	
	public void stopSound(int id)
	{
		sounds.stopSound(id);
	}
	
	/**
	 * Stops channel 0 and then sound ids 0 to 4 one by one.
	 */
	public void stopAllSounds()
	{
		sounds.stopAll(0);
		
		sounds.stopSound(4);
		
		sounds.stopSound(0);
		sounds.stopSound(1);
		sounds.stopSound(2);
		sounds.stopSound(3);
	}
	
	public void startVibration()
	{
		if (vibrationOn) {
			vibrate(300);
		}
	}
	
	public void loadHudSprites()
	{
		hudSprites = ResourceLoader.loadSprites(4099);
		buttonSprites = ResourceLoader.loadSprites(4096);
		iconSprites = ResourceLoader.loadSprites(4097);
		panelSprites = ResourceLoader.loadSprites(4098);
		menuSprites = ResourceLoader.loadSprites(4100);
	}
	
	/**
	 * timerAnimator's elapsed time gates the sound prompt screen, which waits for it to reach 800
	 * before acting.
	 */
	public void loadPanelSprites()
	{
		pickupSprites = ResourceLoader.loadSprites(2051);
		pickupTileSet = ResourceLoader.loadTileLayer(2049);
		pickupTileSet.setSprites(pickupSprites);
		timerAnimator = new Animator(pickupTileSet);
		timerAnimator.setAnimation(3);
	}

	/**
	 * bonusAnimators[1] plays the pressed-button animation; several menus wait until its elapsed
	 * time reaches 1000 before they act on the choice.
	 */
	public void loadBoardSprites()
	{
		bonusSprites = ResourceLoader.loadSprites(2050);
		bonusTileSet = ResourceLoader.loadTileLayer(2048);
		bonusTileSet.setSprites(bonusSprites);
		bonusAnimators = new Animator[2];
		for(int i=0; i < 2; i++)
			bonusAnimators[i] = new Animator(bonusTileSet);
		bonusAnimators[1].setAnimation(0);
		selectedOption = -1;					
	}
	
	/**
	 * Needs painter to exist; it creates one animator per board cell (7*15 = 105) plus eight
	 * effect animators, which startNewGame then configures.
	 */
	public void loadGameSprites()
	{
		boardBackground = ResourceLoader.getImage(1032);
		tileSprites = ResourceLoader.loadSprites(1027);
		// Only sized here; startNewGame fills slots 0 to 4 with copies, so tileSprites must hold
		// at least five sprites.
		tileSpritesAlt = new Sprite[tileSprites.length];
		gemSpritesAlt = ResourceLoader.loadSprites(1027);
		painter.bonusState = new int[11];
		gemSprites = ResourceLoader.loadSprites(3073);
		gemTileSet = ResourceLoader.loadTileLayer(3072);
		gemTileSet.setSprites(gemSprites);
		gemAnimators = new Animator[105];
		for(int i=0; i < 7; i++)
		{
			for(int j=0; j < 15; j++)
			{
				gemAnimators[i * 15 + j] = new Animator(gemTileSet);
			}
		}
		effectAnimators = new Animator[8];
		for(int i=0; i < 8; i++)
		{
			effectAnimators[i] = new Animator(gemTileSet); 
		}
		effectAnimators[0].setAnimation(12);
		effectAnimators[1].setAnimation(12);
	}
	
	/**
	 * Needs loadGameSprites to have run, because it reconfigures effectAnimators and copies
	 * tileSprites; it resets the painter flags, scores and match history, rebuilds the board and
	 * finally sets boardDeadlocked.
	 */
	public void startNewGame()
	{
		moveCounter=0;
		scoreWaitTicks = 0;
		painter.startUp = true;
		painter.moveQueued = false;
		painter.shouldStartup = true;
		painter.gemFinished = false;
		painter.animationFinished = true;
		lastMatch = -1;
		prevMatch = -1;
		prevPrevMatch = -1;
		painter.bonusLocked = false;
		matchCount = 0;
		bonusLocked = false;
		bonusTicks = 0;
		effectAnimators[0].setAnimation(12);
		effectAnimators[2].setAnimation(7);
		effectAnimators[3].setAnimation(8);
		effectAnimators[4].setAnimation(9);
		effectAnimators[5].setAnimation(10);
		effectAnimators[6].setAnimation(11);
		effectAnimators[7].setAnimation(6);
		boardDeadlocked = false;
		// Gives each of the five tile sprites a fresh copy showing frame 0.
		for(int i=0; i <= 4; i++)
		{
			tileSpritesAlt[i] = tileSprites[i].createCopy(i);
			tileSpritesAlt[i].setFrame(0);
		}
		painter.sweepBase = 0;
		painter.sweepRow = 0;
		painter.sweepStep = 0;
		painter.animationPreFinished = true;
		painter.visible = false;
		refillPending = false;
		score = 0;
		gridGems = new int[105][10];
		cellMeta = new int[105][2];
		trailRows = new Vector();
		trailCols = new Vector();
		// Every cell starts present and unmatched in its own position. For example, row 2 column 3
		// is index 33, with pixel x 3*42 = 126 and y 2*46 = 92.
		for(int i=0; i < 7; i++)
		{
			for(int j=0; j < 15; j++)
			{
				gridGems[i * 15 + j][0] = j;
				gridGems[i * 15 + j][1] = i;
				gridGems[i * 15 + j][3] = 0;
				// A new game uses only three colours, 0 to 2; collapseBoard adds more as the score
				// rises.
				gridGems[i * 15 + j][2] = randomInRange(0, 2);
				gridGems[i * 15 + j][4] = j;
				gridGems[i * 15 + j][5] = i;
				gridGems[i * 15 + j][6] = gridGems[i * 15 + j][0] * 42;
				gridGems[i * 15 + j][7] = gridGems[i * 15 + j][1] * 46;
				gridGems[i * 15 + j][8] = 0;
				gridGems[i * 15 + j][9] = 1;
				cellMeta[i * 15 + j][0] = 1;
				cellMeta[i * 15 + j][1] = 255;
			}
		}
		painter.fadeLevel = 255;
		System.out.println();
		System.out.println();
		// Decides whether the fresh random board has any pair at all.
		checkAnyMoves();
	}
	
	/**
	 * nextInt() % span can be negative, so Math.abs folds it into 0..span-1 before min is added,
	 * giving min..max inclusive. For example, with min 0 and max 2, nextInt -7 gives -7 % 3 = -1,
	 * abs 1, result 1.
	 */
	public int randomInRange(int min, int max)
	{
		return Math.abs(random.nextInt() % (max + 1 - min)) + min;
	}

	
	/**
	 * Keys are read before the screen logic so that a key pressed this frame, such as the one
	 * pointerPressed sends on screen 1, is seen in the same update.
	 */
	public void update()
	{
		frameDelta = getFrameTime();
		updateKeys();
		updateScreen();
	}
	
	/**
	 * pointerPressed only records a choice; this method applies it later, once idleTicks and, on
	 * most menus, the button animation time allow it, and then resets selectedOption to -1 and
	 * idleTicks to 0.
	 */
	public void updateScreen()
	{
		
		switch(painter.SCREEN)
		{
			case 0: //'\0'
				break;

			// Key 27 is the one pointerPressed sends on this screen; the board sprites are loaded
			// here because the main menu waits on bonusAnimators[1].
			case 1: //'\001'
				if(isKeyDown((byte)27))
				{
					painter.SCREEN = 2;
					painter.serializeState(0, 9);
					loadBoardSprites();
					selectedOption = -1;
				}
				break;

			// Choices 0 to 3 lead to a new game, the options, the high scores (page 0, requested
			// at once), and screen 20.
			case 2: //'\002'
				if(selectedOption != -1 && idleTicks >= 10 && bonusAnimators[1].getElapsedTime() >= 1000)
				{
					// startNewGame runs in the same step as the screen switch, so the first game
					// frame draws a fully built board.
					if(selectedOption == 0)
					{
						painter.SCREEN = 9;
						startNewGame();
					} else
					if(selectedOption == 1)
					{
						painter.SCREEN = 3;
					} else
					if(selectedOption == 2)
					{
						painter.SCREEN = 16;
						shouldFetchRank = false;
						rankState = 2;
						painter.rankPage = 0;
						loadScorePage(painter.rankPage);
					} else
					if(selectedOption == 3)
					{
						painter.SCREEN = 20;
					}
					selectedOption = -1;
					idleTicks = 0;
				}
				break;

			// Choice 3 is the bottom-right back button; it needs idleTicks to be exactly 10 and
			// skips the animation wait that the other choices have.
			case 3: //'\003'
				if(selectedOption == 3 && idleTicks == 10)
				{
					selectedOption = -1;
					idleTicks = 0;
					painter.SCREEN = 2;
					break;
				}
				if(selectedOption != -1 && idleTicks >= 10 && selectedOption != 3 && bonusAnimators[1].getElapsedTime() >= 1000)
				{
					if(selectedOption == 0)
					{
						painter.SCREEN = 4;
					} else
					if(selectedOption == 1)
					{
						// Each tap on this button flips the sound setting between 53 and 54.
						if(menuChoices[0] == 53)
						{
							menuChoices[0] = 54;
							soundOn = false;
						} else
						{
							menuChoices[0] = 53;
							soundOn = true;
						}
					} else
					if(selectedOption == 2)
					{
						// Turning vibration back on vibrates once as feedback.
						if(menuChoices[1] == 55)
						{
							menuChoices[1] = 56;
							vibrationOn = false;
						} else
						{
							menuChoices[1] = 55;
							vibrationOn = true;
							startVibration();
						}
					}
					selectedOption = -1;
					idleTicks = 0;
				}
				break;

			// The three help pages each start from a scroll offset of 0.
			case 4: //'\004'
				if(selectedOption == 3 && idleTicks == 10)
				{
					selectedOption = -1;
					idleTicks = 0;
					painter.SCREEN = 3;
					break;
				}
				if(selectedOption != -1 && idleTicks >= 10 && selectedOption != 3 && bonusAnimators[1].getElapsedTime() >= 1000)
				{
					if(selectedOption == 0)
					{
						painter.SCREEN = 5;
						painter.scrollOffset = 0;
					} else
					if(selectedOption == 1)
					{
						painter.SCREEN = 6;
						painter.scrollOffset = 0;
					} else
					if(selectedOption == 2)
					{
						painter.SCREEN = 7;
						painter.scrollOffset = 0;
					}
					selectedOption = -1;
					idleTicks = 0;
				}
				break;

			// On all three help pages, choice 1 is the back button to the help menu.
			case 5: //'\005'
			case 6: //'\006'
			case 7: //'\007'
				if(selectedOption == 1 && idleTicks == 10)
				{
					selectedOption = -1;
					idleTicks = 0;
					painter.SCREEN = 4;
				}
				break;

			// Choice 0 ends the application; choice 1 returns to the main menu.
			case 8: //'\b'
				if(selectedOption != -1 && idleTicks == 10)
				{
					if(selectedOption == 0)
					{
						midlet.destroyApp(true);
					} else
					if(selectedOption == 1)
						painter.SCREEN = 2;
					selectedOption = -1;
					idleTicks = 0;
				}
				break;

			// While moves remain, choice 1 is the pause button and needs only 5 idle ticks; once
			// the board is deadlocked, choice 0 restarts and choice 1 moves on to score
			// submission.
			case 9: //'\t'
				if(!boardDeadlocked && selectedOption == 1 && idleTicks == 5)
				{
					painter.SCREEN = 11;
					selectedOption = -1;
					idleTicks = 0;
				}
				// The break keeps the choice-1 test below from running in the same update after a
				// restart.
				if(boardDeadlocked && selectedOption == 0 && idleTicks == 10)
				{
					painter.SCREEN = 9;
					startNewGame();
					selectedOption = -1;
					idleTicks = 0;
					break;
				}
				if(boardDeadlocked && selectedOption == 1 && idleTicks == 10)
				{
					painter.SCREEN = 18;
					selectedOption = -1;
					idleTicks = 0;
				}
				break;

			case 10: //'\n'
			case 12: //'\f'
			case 15: //'\017'
				break;

			// The pause menu shares the options logic but adds resume (0) and quit (3).
			case 11: //'\013'
				if(selectedOption != -1 && idleTicks >= 10 && bonusAnimators[1].getElapsedTime() >= 1000)
				{
					if(selectedOption == 0)
					{
						painter.SCREEN = 9;
					} else
					if(selectedOption == 1)
					{
						if(menuChoices[0] == 53)
						{
							menuChoices[0] = 54;
							soundOn = false;
						} else
						{
							menuChoices[0] = 53;
							soundOn = true;
						}
					} else
					if(selectedOption == 2)
					{
						if(menuChoices[1] == 55)
						{
							menuChoices[1] = 56;
							vibrationOn = false;
						} else
						{
							menuChoices[1] = 55;
							vibrationOn = true;
							startVibration();
						}
					} else
					if(selectedOption == 3)
					{
						painter.SCREEN = 13;
					}
					selectedOption = -1;
					idleTicks = 0;
				}
				break;

			// Quitting goes to score submission only when the score is above 0; otherwise it
			// returns to the main menu.
			case 13: //'\r'
				if(selectedOption != -1 && idleTicks == 10)
				{
					if(selectedOption == 0)
					{
						if(score > 0)
						{
							painter.SCREEN = 18;
							selectedOption = -1;
							idleTicks = 0;
						} else
						if(score <= 0)
							painter.SCREEN = 2;
					} else
					if(selectedOption == 1)
						painter.SCREEN = 11;
					selectedOption = -1;
					idleTicks = 0;
				}
				break;

			// Either answer leaves vibration on; playSound(4) then makes a sound only when sound
			// was chosen.
			case 14: //'\016'
				if(selectedOption != -1 && idleTicks >= 10 && timerAnimator.getElapsedTime() >= 800)
				{
					if(selectedOption == 0)
					{
						menuChoices[0] = 53;
						soundOn = true;
						vibrationOn = true;
					} else
					if(selectedOption == 1)
					{
						menuChoices[0] = 54;
						soundOn = false;
						vibrationOn = true;
					}
					playSound(4);
					painter.SCREEN = 1;
					selectedOption = -1;
					idleTicks = 0;
				}
				break;

			// Choice 0 reloads the current page; the back button also clears the pending rank
			// state.
			case 16: //'\020'
				if(selectedOption == 0 && idleTicks == 10)
				{
					shouldFetchRank = false;
					// The page number is multiplied by 5 to give the offset of the first entry on
					// that page.
					loadScorePage(painter.rankPage * 5);
					bonusFlag = false;
					selectedOption = -1;
					idleTicks = 0;
					break;
				}
				if(selectedOption == 1 && idleTicks == 10)
				{
					painter.SCREEN = 2;
					
					selectedOption = -1;
					idleTicks = 0;
					awaitingScore = false;
					shouldFetchRank = false;
					rankValue = null;
					rankString = null;
				
				}
				break;

			// Sending the score opens a platform request and starts counting ticks, so the rank
			// lookup goes out on a later update.
			case 18: //'\022'
				if(selectedOption != -1 && idleTicks == 10)
				{
					if(selectedOption == 0)
					{
						submitScore(score);
															
						painter.phase = 1;
						painter.rankPage = 0;		
						
						scoreWaitTicks = 0;
						awaitingScore = true;
						
					} else
					if(selectedOption == 1)
						painter.SCREEN = 2;
					selectedOption = -1;
					idleTicks = 0;
				}
				if(awaitingScore)
				{
					scoreWaitTicks++;					
					// Trace: the update that handles choice 0 sets the count to 0 and then raises
					// it to 1 straight away, so the next update reaches 2 and sends requestRank
					// with shouldFetchRank set.
					if(scoreWaitTicks > 1)
					{
						awaitingScore = false;
						shouldFetchRank = true;
						requestRank();
						scoreWaitTicks = 0;
					}
				}
				break;

			case 19: //'\023'
				if(selectedOption == 1 && idleTicks == 10)
				{
					painter.SCREEN = 2;
					idleTicks = 0;
					selectedOption = -1;
				}
				break;

			// Choice 0 opens the address in the FullGame_URL property, ignoring any failure, and
			// returns to the main menu; choice 1 goes to the exit confirmation.
			case 20: //'\024'
				if(selectedOption != -1 && idleTicks == 10)
				{
					if(selectedOption == 0)
					{
						try
						{
							System.out.println("midlet.getAppProperty(FullGame_URL)="+midlet.getAppProperty("FullGame_URL"));
							platformRequest(midlet.getAppProperty("FullGame_URL"));
						}
						catch(Exception e) {}
						selectedOption = -1;
						painter.SCREEN = 2;
						stopAllSounds();
						idleTicks = 0;
					} else
					if(selectedOption == 1)
					{
						selectedOption = -1;
						idleTicks = 0;
						painter.SCREEN = 8;
						break;
					}
				}
				break;
				
			default:
				break;

		}
	}
	
	/**
	 * Coordinates are on a 640 by 360 screen. The 62-pixel squares in the bottom-left and
	 * bottom-right corners act as the two soft buttons, and menu buttons are 162-pixel squares at
	 * BUTTON_X/BUTTON_Y.
	 */
	public void pointerPressed(int x, int y)
	{
		lastX = x;
		lastY = y;
		switch(painter.SCREEN)
		{
			case 0: //'\0'
				break;

			// Any press on the screen queues key 27 for updateScreen, stops sound 4 and starts the
			// timer without resetting the move count.
			case 1: //'\001'
				if(x > 0 && x < 640 && y > 0 && y < 360)
				{
				    startTimer(false);
					pressKey((byte)27);
					stopSound(4);
					break;
				}
				break;

			// The first button that contains the press wins, and the return skips any later
			// button.
			case 2: //'\002'
				for(int i = 0; i < 4; i++)
				{
					if(x >= BUTTON_X[i] && x <= BUTTON_X[i] + 162 && y >= BUTTON_Y[i] && y <= BUTTON_Y[i] + 162)
					{
						selectedOption = i;
						bonusAnimators[1].setAnimation(0 + i);
						return;
					}
				}
				break;

			// A press on the corner sets choice 3, but a menu button that also contains the press
			// overrides it.
			case 3: //'\003'
				if(x >= 578 && y >= 298 && x <= 640 && y <= 360)
					selectedOption = 3;
				for(int i = 0; i < 3; i++)
				{
					if(x >= BUTTON_X[i] && x <= BUTTON_X[i] + 162 && y >= BUTTON_Y[i] && y <= BUTTON_Y[i] + 162)
					{
						selectedOption = i;
						bonusAnimators[1].setAnimation(0 + i);
						return;
					}
				}
				break;

			case 4: //'\004'
				if(x >= 578 && y >= 298 && x <= 640 && y <= 360)
					selectedOption = 3;
				for(int i = 0; i < 3; i++)
				{
					if(x >= BUTTON_X[i] && x <= BUTTON_X[i] + 162 && y >= BUTTON_Y[i] && y <= BUTTON_Y[i] + 162)
					{
						selectedOption = i;
						bonusAnimators[1].setAnimation(0 + i);
						return;
					}
				}
				break;

			case 5: //'\005'
			case 6: //'\006'
			case 7: //'\007'
				if(x >= 578 && y >= 298 && x <= 640 && y <= 360)
				{
					selectedOption = 1;
					break;
				}
				break;

			case 8: //'\b'
				if(x >= 0 && y >= 298 && x <= 62 && y <= 360)
					selectedOption = 0;
				if(x >= 578 && y >= 298 && x <= 640 && y <= 360)
				{
					selectedOption = 1;
					break;
				}
				break;

			// The choice is cleared first, so a tap that matches none of the regions below leaves
			// nothing selected.
			case 9: //'\t'
				selectedOption = -1;
				// A tap on the banner opens the ad. Taps there are also kept from reaching the
				// board further down.
				if(adImage != null && x >= 120 && x <= 120 + adImage.getWidth() && y >= 0 && y <= adImage.getHeight())
				{
					
					network.openAd(adImage, adImageUrl);
				}
				// While a gem message is shown, a tap inside its central panel dismisses it and
				// starts the effect for the bonus type; type 0 picks its animation from
				// bonusState[2].
				if(painter.gemActivated && x >= 162 && x <= 478 && y >= 88 && y <= 272)
				{
					painter.gemActivated = false;
					if(painter.bonusType == 0)
					{
						effectAnimators[1].setAnimation(7 + painter.bonusState[2]);
						return;
					}
					if(painter.bonusType == 1)
					{
						effectAnimators[1].setAnimation(6);
						return;
					}
					break;
				}
				// Board taps count only above the bottom strip and left of the right edge, and
				// only while no animation is still starting up.
				if(!boardDeadlocked && !painter.animationPreFinished && !painter.gemActivated && y < 322 && x < 627)
				{
					// Taps are ignored while the clear animation is unfinished, a refill is
					// pending or sound 1 (the clear sound) is still playing.
					if(painter.animationFinished && !refillPending && !sounds.isPlaying(1) && painter.startUp == true) {
						
						// taps on the banner do not select a tile
						if ((adImage!=null)&&(x >= 120 && x <= 120 + adImage.getWidth() && y >= 0 && y <= adImage.getHeight())&&adImage!=null) {
							return;
						} else {
							selectTile(x, y);
							break;
						}
					}
					break;
				}
				// The pause button in the bottom-right corner works only while moves remain.
				if(x >= 602 && x <= 640 && y >= 322 && y <= 360 && !painter.gemActivated && !boardDeadlocked)
				{
					stopAllSounds();
					selectedOption = 1;
					break;
				}
				// Once the board is deadlocked, two small buttons appear: the left one restarts
				// (0) and the right one moves on to score submission (1), unless a bonus is
				// active.
				if(!painter.gemActivated && boardDeadlocked && x >= 162 && x <= 207 && y >= 237 && y <= 272 && !bonusLocked)
				{
					stopAllSounds();
					selectedOption = 0;
					break;
				}
				if(!painter.gemActivated && boardDeadlocked && x <= 478 && x >= 433 && y >= 237 && y <= 272 && !bonusLocked)
				{
					stopAllSounds();
					selectedOption = 1;
				}
				break;

			case 10: //'\n'
				break;

			case 11: //'\013'
				for(int i = 0; i < 4; i++)
				{
					if(x >= BUTTON_X[i] && x <= BUTTON_X[i] + 162 && y >= BUTTON_Y[i] && y <= BUTTON_Y[i] + 162)
					{
						selectedOption = i;
						bonusAnimators[1].setAnimation(0 + i);
						return;
					}
				}
				break;

			case 12: //'\f'
				break;

			case 13: //'\r'
				if(x >= 0 && y >= 298 && x <= 62 && y <= 360)
					selectedOption = 0;
				if(x >= 578 && y >= 298 && x <= 640 && y <= 360)
				{
					selectedOption = 1;
					break;
				}
				break;

			case 14: //'\016'
				if(x >= 0 && y >= 298 && x <= 62 && y <= 360)
				{
					selectedOption = 0;
					timerAnimator.setAnimation(3);
				}
				if(x >= 578 && y >= 298 && x <= 640 && y <= 360)
				{
					selectedOption = 1;
					timerAnimator.setAnimation(2);
					break;
				}
				break;

			// selectedOption is set back to -1 at the end of this case, so updateScreen never acts
			// on these presses; the network service handles them directly.
			case 17: //'\021'
				if(x >= 0 && y >= 316 && x <= 96 && y <= 360)
				{
					selectedOption = 0;
					network.accept();
				}
				if(x >= 544 && y >= 316 && x <= 640 && y <= 360)
				{
					selectedOption = 1;
					// Exit mode "1" closes the application; any other mode dismisses the service
					// and shows the loading screen.
					if(network.getExitMode().equals("1"))
					{
						midlet.destroyApp(true);
					} else
					if(!network.getExitMode().equals("1") || network.dismissed)
					{
						painter.SCREEN = 0;
						network.dismiss();
					}
				}
				selectedOption = -1;
				break;
			
			// The back button sits in the corner; the previous and next arrows each have two hit
			// areas, one near the centre and one at the screen edge.
			case 16: //'\020'
				if(x >= 578 && y >= 298 && x <= 640 && y <= 360)
					selectedOption = 1;
				// Paging back is allowed from page 1 onward and clears menuOffset.
				if(x >= 289 && x <= 320 && y  >= 260 && y <= 296 || x >= 10 && x <= 42 && y  >= 164 && y <= 212)
				{
					if(painter.rankPage > 0)
					{
						painter.rankPage--;
						menuOffset = 0;
						loadScorePage(painter.rankPage * 5);
						break;
					}
				} else
				if(x >= 320 && x <= 351 && y  >= 260 && y <= 296 || x >= 598 && x <= 640 && y  >= 164 && y <= 212)
					if(painter.rankPage * 5 < totalRanks - 5)
					{
						// The next page is allowed while rankPage*5 < totalRanks-5. For example,
						// with totalRanks 12, pages 0 and 1 can move forward and page 2 (entries
						// 10 and 11) is the last.
						painter.rankPage++;
						loadScorePage(painter.rankPage * 5);
					}
				break;
			
			case 18: //'\022'
				if(x >= 0 && y >= 298 && x <= 62 && y <= 360)
					selectedOption = 0;
				if(x >= 578 && y >= 298 && x <= 640 && y <= 360)
				{
					selectedOption = 1;
					break;
				}
				break;

			case 19: //'\023'
				if(x >= 578 && y >= 298 && x <= 640 && y <= 360)
				{
					selectedOption = 1;
					idleTicks = 0;
					break;
				}
				break;

			case 20: //'\024'
				if(x >= 0 && y >= 298 && x <= 62 && y <= 360)
				{
					selectedOption = 0;
					idleTicks = 0;
				}
				if(x >= 578 && y >= 298 && x <= 640 && y <= 360)
				{
					selectedOption = 1;
					idleTicks = 0;
					break;
				}
				break;

			default:
				break;
			
		}
	}
	
	/**
	 * Release only sets the flag; every selection happens on press.
	 */
	public void pointerReleased(int x, int y)
	{
		pointerUp = true;
	}
	
	/**
	 * Drag distance is measured from lastY, which pointerPressed sets and each step resets.
	 */
	public void pointerDragged(int x, int y)
	{
		switch(painter.SCREEN)
		{
			case 0: //'\0'
			case 1: //'\001'
			case 2: //'\002'
			case 3: //'\003'
			case 4: //'\004'
			default:
				break;

			// Every 20 pixels of drag inside the text band scrolls one step; dragging up raises
			// scrollOffset.
			case 5: //'\005'
			case 6: //'\006'
			case 7: //'\007'
				if(y > 100 && y < 260)
					if(lastY - 20 > y)
					{
						painter.scrollOffset++;
						lastY = y;
					} else
					if(lastY + 20 < y)
					{
						painter.scrollOffset--;
						lastY = y;
					}
				break;
				
			// A 50-pixel drag flips one page, using the same limits as the arrow buttons; dragging
			// up moves forward.
			case 16: //'\020'
				if(y < 260)
					if(lastY - 50 > y)
					{
						if(painter.rankPage * 5 < totalRanks - 5)
						{
							painter.rankPage++;
							loadScorePage(painter.rankPage * 5);
						}
						lastY = y;
					} else
					if(lastY + 50 < y)
					{
						if(painter.rankPage > 0)
						{
							painter.rankPage--;
							menuOffset = 0;
							loadScorePage(painter.rankPage * 5);
						}
						lastY = y;
					}
				break;

			// lastY is not moved in this case, so every further drag event more than 15 pixels
			// from the press scrolls again.
			case 17: //'\021'
				if(y >= 100 && y <= 260)
				{
					if(lastY - 15 > y)
					{
						network.scrollForward();
						break;
					}
					if(lastY + 15 < y)
					{
						network.scrollBack();
						break;
					}
				}
				break;
		}
	}

	/**
	 * The network layer draws before the screen on every frame; its first connect happens here,
	 * once, during the first paint.
	 */
	public void paint(Graphics g) {
		network.render(g, needsConnect);
		if (needsConnect) {
			network.setState(0);
			network.connect();
			needsConnect = false;
		}
		// Each screen number maps to one ScreenPainter draw method.
		switch (painter.SCREEN) {
		case 0:
			painter.drawLoadingScreen(g);
			break;
		case 1:		
			painter.drawTapToContinue(g);
			break;

		case 2:
			painter.drawMainMenu(g);
			break;

		case 3:
			painter.drawOptions(g);
			break;

		case 4:
			painter.drawHelpMenu(g);
			break;

		case 5:
			painter.drawHelpPage1(g);
			break;

		case 6:
			painter.drawHelpPage2(g);
			break;

		case 7:
			painter.drawHelpPage3(g);
			break;

		case 8:
			painter.drawExitMenu(g);
			break;

		case 9:
			painter.drawGameFrame(g);
			break;

		case 11:
			painter.drawPauseMenu(g);
			break;

		case 13:
			painter.drawQuitConfirm(g);
			break;

		case 14: // '\016'
			painter.drawSoundPrompt(g);
			break;
		case 16:
			painter.drawHighScores(g);
			break;
		case 18:
			painter.drawScoreResult(g);
			break;

		case 19:
			painter.drawRankError(g);
			break;

		case 20:
			painter.drawFullGamePrompt(g);
			break;

		// Screens 10, 12, 15 and 17 draw nothing here.
		case 10: // '\n'
		case 12: // '\f'
		case 15: // '\017'
		case 17: // '\021'
		default:
			break;
		}
		
	}
	
	/**
	 * Returns true only when the first gem is neither cleared nor matched and both gems have the
	 * same colour.
	 */
	public boolean canMatch(int gem1, int gem2) {
		if (gridGems[gem1][3] != 1 && gem1 >= 0 && gem2 >= 0 && gridGems[gem1][8] != 1){
			if (gridGems[gem1][2] == gridGems[gem2][2]) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Outside a bonus, it flood-fills the same-coloured group around the tapped cell, scores it,
	 * tracks match sizes for the bonus and marks the group for clearing. During a bonus, it places
	 * the bonus piece in the tapped column instead.
	 */
	public void selectTile(int x, int y) {
		if (!bonusLocked) {
			Vector matchedCells = new Vector();
			boolean noPairFound = true;
			// Cells are 42 by 46 pixels. For example, x 130 and y 100 give column 3, row 2, cell
			// 33.
			int gemCol = x / 42;
			int gemRow = y / 46;
			int gemNumber = (gemRow * 15) + gemCol;

			// A tap on a cell that is already matched collapses the board instead of starting a
			// new fill.
			if (gridGems[gemNumber][8] != 0) {
				collapseBoard(true);
			} else {

				// The queues start with just the tapped cell.
				trailRows.removeAllElements();
				trailCols.removeAllElements();
				matchedCells.removeAllElements();
				trailRows.addElement(new Integer(gemRow));
				trailCols.addElement(new Integer(gemCol));

				// The tap scores 5, each added neighbour 5 more, and a tap with no pair loses the
				// 5 again. A group of three therefore scores 15, and a lone gem scores 0.
				score += 5;
				matchCount = 0;
				matchedCells.addElement(new Integer((gemRow * 15) + gemCol));


				boolean examine = true;
				
				int checkCol = 0, checkRow = 0, currentRow = 0,
						currentCol = 0;

				// flood fill over the same-coloured neighbours of the tapped gem
				while (examine) {

					currentRow = ((Integer) trailRows.elementAt(0)).intValue();
					currentCol = ((Integer) trailCols.elementAt(0)).intValue();

					trailRows.removeElementAt(0);
					trailCols.removeElementAt(0);

					// Checks the left, right, upper and lower neighbours in that order.
					for (int k = 0; k < 4; k++) {
						switch (k) {
						case 0:
							checkRow = currentRow;
							checkCol = currentCol - 1;
							break;
						case 1:
							checkRow = currentRow;
							checkCol = currentCol + 1;
							break;
						case 2:
							checkRow = currentRow - 1;
							checkCol = currentCol;
							break;
						case 3:
							checkRow = currentRow + 1;
							checkCol = currentCol;
							break;
						}

						// A neighbour joins only when it is on the board, unmatched and has the
						// same colour; marking it matched at once keeps it from being queued
						// twice.
						if (checkRow >= 0 && checkCol >= 0 && checkRow < 7
								&& checkCol < 15 && gridGems[(checkRow * 15) + checkCol][8] == 0 &&
								canMatch((checkRow * 15) + checkCol,
										(currentRow * 15) + currentCol)) {

							noPairFound = false;

							gridGems[(checkRow * 15) + checkCol][8] = 1;
							gridGems[(checkRow * 15) + checkCol][3] = 1;
							trailRows.addElement(new Integer(checkRow));
							trailCols.addElement(new Integer(checkCol));

							score += 5;
							matchCount++;

							matchedCells.addElement(new Integer((checkRow * 15)
									+ checkCol));

							// The current cell is marked as well, so the tapped gem becomes
							// matched only once it has at least one partner.
							gridGems[(currentRow * 15) + currentCol][8] = 1;
							gridGems[(currentRow * 15) + currentCol][3] = 1;

							painter.visible = true;

						}

					}

					if (trailRows.size() <= 0 || trailCols.size() <= 0) {
						examine = false;
					}

				}
				
				// matchCount is the group size minus one. A bonus starts when three taps in a row
				// give the same non-zero count; for example, three groups of four give counts 3,
				// 3, 3. A lone tap shifts a 0 into the history and breaks any streak.
				lastMatch = matchCount;
				
				// three equal, non-empty match sizes in a row start the bonus
				if (lastMatch == prevMatch && prevMatch == prevPrevMatch
									&& prevPrevMatch == lastMatch
									&& lastMatch != -1 && prevMatch != -1 && prevPrevMatch != -1
									&& lastMatch != 0 && prevMatch != 0 && prevPrevMatch != 0) {
					lastMatch = -1;
					prevMatch = -1;
					prevPrevMatch = -1;
					bonusLocked = true;
					painter.bonusStarted = false;
					effectAnimators[1].setAnimation(12);
					bonusTicks = 0;
					matchCount = -1;
				} else {
					// With no bonus, the history shifts by one and the newest count goes into
					// prevMatch.
					prevPrevMatch = prevMatch;
					prevMatch = lastMatch;
					lastMatch = -1;
					matchCount = -1;
				}

				matchCount = -1;

				// Undoes the tap's 5 points when nothing matched.
				if (noPairFound) {
					score -= 5;
				}

				// A single matched cell, the tapped gem on its own, is never cleared; groups of
				// two or more are hidden and animated by colour, and a refill is scheduled.
				if (matchedCells.size() >= 2) {
					for (int n = 0; n < matchedCells.size(); n++) {
						int g = ((Integer) matchedCells.elementAt(n))
								.intValue();
						gemAnimators[g].setAnimation(0 + gridGems[g][2]);
						gridGems[g][9] = 0;
					}
					playSound(1);
					
					refillPending = true;
					painter.startUp = false;
					moveCounter++;
				}
				// The test also passes while moveCounter is still 0, so a tap that clears nothing
				// before the first clear also calls startTimer.
				if (moveCounter % 10 == 0) {
					moveCounter = 0;
					startTimer(true);
				}
			}

		} else {
			// A new bonus placement is taken only while no bonus piece is already in flight.
			if (!painter.bonusLocked) {

				int gemCol = x / 42;

				// Type 0 lands in the empty cell just above the topmost present gem of the column;
				// a column that is full to row 0, or completely empty, takes no piece.
				if (painter.bonusType == 0) {

					// For example, if rows 0 to 2 are cleared and row 3 holds a gem, the piece
					// lands on row 2.
					int landedRow = -1;
					for (int i = 0; i < 7; i++) {
						int c = i * 15 + gemCol;
						if (gridGems[c][3] == 0 && gridGems[c][8] == 0) {
							landedRow = i - 1;
							break;
						}
					}

					// The piece starts one cell above the top of the screen (y -46) in the tapped
					// column, with bonusState[0] and [1] as its target.
					if (landedRow >= 0) {

						painter.bonusState[4] = gemCol;
						painter.bonusState[5] = -1;
						painter.bonusState[6] = painter.bonusState[4] * 42;
						painter.bonusState[7] = -46;
						painter.bonusState[0] = gemCol;
						painter.bonusState[1] = landedRow;
						painter.bonusLocked = true;
						painter.gemFinished = true;
					}

				} else if (painter.bonusType == 1) {

					// Type 1 targets the topmost present gem of the column, or row 0 when the
					// column is empty.
					painter.bonusState[0] = gemCol;
					int landedRow = -1;
					for (int i = 0; i < 7; i++) {
						int c = i * 15 + painter.bonusState[0];
						if (gridGems[c][3] == 0 && gridGems[c][8] == 0) {
							landedRow = i;
							break;
						}
					}

					if (landedRow < 0) {
						landedRow = 0;
					}

					painter.bonusState[1] = landedRow;
					if (painter.bonusState[1] == 0) {
						painter.bonusState[5] = painter.bonusState[1];
					} else {
						painter.bonusState[5] = painter.bonusState[1] - 1;
					}
					if (painter.bonusState[0] == 0) {
						painter.bonusState[4] = painter.bonusState[0];
					} else {
						painter.bonusState[4] = painter.bonusState[0] - 1;
					}

					// These assignments replace the values set just above, so the piece always
					// starts at row -1 in the tapped column.
					painter.bonusState[5] = -1;
					painter.bonusState[4] = painter.bonusState[0];
					painter.bonusLocked = true;
					painter.gemFinished = true;
					startVibration();
					
					playSound(2);
					
				}
			}
		}
	}

	// the board is deadlocked unless some gem has a same-coloured neighbour
	public void checkAnyMoves(){
		// Stops at the first pair of unmatched, same-coloured neighbours. A board with no present
		// gems stays deadlocked.
		boardDeadlocked = true;
		for (int t = 0; t < 7 && boardDeadlocked; t++) {
			for (int m = 0; m < 15 && boardDeadlocked; m++) {
				
				int currentCol = m;
				int currentRow = t;

				// Clears the shared queues and uses them as a one-element queue for the current
				// cell.
				trailRows.removeAllElements();
				trailCols.removeAllElements();
				trailRows.addElement(new Integer(currentRow));
				trailCols.addElement(new Integer(currentCol));

				int checkCol = 0, checkRow = 0;
				
				currentRow = ((Integer) trailRows.elementAt(0)).intValue();
				currentCol = ((Integer) trailCols.elementAt(0)).intValue();

				trailRows.removeElementAt(0);
				trailCols.removeElementAt(0);

				// Cleared or matched cells are skipped, as are neighbours in either state.
				if (gridGems[(currentRow * 15) + currentCol][3] == 0 &&
						gridGems[(currentRow * 15) + currentCol][8] == 0) {
				
					for (int k = 0; k < 4; k++) {
						switch (k) {
						case 0:
							checkRow = currentRow;
							checkCol = currentCol - 1;
							break;
						case 1:
							checkRow = currentRow;
							checkCol = currentCol + 1;
							break;
						case 2:
							checkRow = currentRow - 1;
							checkCol = currentCol;
							break;
						case 3:
							checkRow = currentRow + 1;
							checkCol = currentCol;
							break;
						}

						if (checkRow >= 0 && checkCol >= 0 && checkRow < 7
								&& checkCol < 15 && 
								gridGems[(checkRow * 15) + checkCol][8] == 0 &&
								gridGems[(checkRow * 15) + checkCol][3] == 0 &&
									canMatch( (checkRow * 15) + checkCol,
										(currentRow * 15) + currentCol)) {
							
						boardDeadlocked=false;
						break;

						}

					}
				}
			}
			}
	}
	
	/**
	 * Does nothing when passed false. The first pass drops gems down each column; the second
	 * closes fully empty columns by shifting columns right and filling column 0 with new gems.
	 */
	public void collapseBoard(boolean cleanUpExistingGrid) {
		if (cleanUpExistingGrid) {
			int emptyColumns = 0;
			// drop the remaining gems of each column into the cleared cells below them
			for(int currentCol = 14; currentCol >= 0; currentCol--) {
				
				// Counts cleared cells as the scan reaches them, so the count reflects any drops
				// already made in lower rows.
				int emptyCellCount = 0;
				
				for(int currentRow=6; currentRow >=0; currentRow--) {
					
					if (gridGems[(currentRow*15)+currentCol][3] == 1){
						emptyCellCount++;
					}
					int currentGemOffset = 1;

					// From a cleared cell, the scan moves upward: each cleared cell adds 1 to the
					// drop distance, and each present gem moves down by that distance and leaves a
					// cleared cell behind.
					if (gridGems[(currentRow*15)+currentCol][8]==1 && gridGems[(currentRow*15)+currentCol][3]==1) {
						for (int rt=currentRow-1; rt >= 0; rt--){
							
							if (gridGems[(rt*15)+currentCol][8]==1 && gridGems[(rt*15)+currentCol][3]==1) {
								currentGemOffset++;
							} else {
								// Trace: with rows 5 and 6 cleared and rows 0 to 4 present, the
								// offset becomes 2, so row 4 moves to 6, row 3 to 5, and so on,
								// leaving rows 0 and 1 cleared.
								int targetCell = (rt+currentGemOffset)*15+currentCol;
								gridGems[targetCell][2] = gridGems[(rt*15) + currentCol][2];
								gridGems[targetCell][3] = 0;
								gridGems[targetCell][8] = gridGems[(rt*15) + currentCol][3];
								gridGems[targetCell][5] = gridGems[(rt*15) + currentCol][1];
								gridGems[targetCell][4] = gridGems[(rt*15) + currentCol][0];
								gridGems[targetCell][6] = gridGems[(rt*15) + currentCol][6];
								gridGems[targetCell][7] = gridGems[(rt*15) + currentCol][7];
								gridGems[(rt*15) + currentCol][3] = 1;
								gridGems[(rt*15) + currentCol][8] = 1;
							}
						}
					}
				}
					
				// Columns that are fully cleared after dropping are counted; any such column
				// triggers another full pass at the end.
				if (emptyCellCount==7) { 
					emptyColumns++;
				}
			}

			// close every empty column by shifting the columns to its left one step right,
			// refilling the first column with new gems
			for (int currentCol=14;currentCol>=0;currentCol--){
				// Empty columns are recounted after the drops before any shifting.
				int emptyCellCount = 0;
				for (int currentRow=6;currentRow>=0;currentRow--){
					
					if (gridGems[(currentRow*15)+currentCol][3] == 1){
						emptyCellCount++;
					}
				}
				if (emptyCellCount==7) {
					// An empty column 0 is simply refilled, with each new gem starting one cell
					// width off the left edge (x -42).
					if (currentCol==0) {
						for (int decGemRowIndex=6; decGemRowIndex>=0; decGemRowIndex--) {

							gridGems[(decGemRowIndex*15)+currentCol][0] = currentCol;
							gridGems[(decGemRowIndex*15)+currentCol][1] = decGemRowIndex;
							gridGems[(decGemRowIndex*15)+currentCol][3] = 0;
							
							// The score sets the number of colours: below 500 three (0 to 2), from
							// 500 to 999 four, and from 1000 five.
							if (score>=500 && score <1000) {
							gridGems[(decGemRowIndex*15)+currentCol][2] = randomInRange(0, 3);
							} else {
								if (score>=1000) {
							gridGems[(decGemRowIndex*15)+currentCol][2] = randomInRange(0, 4);

								} else {
							gridGems[(decGemRowIndex*15)+currentCol][2] = randomInRange(0, 2);
								}
							}
							
							gridGems[(decGemRowIndex*15)+currentCol][4] = currentCol;
							gridGems[(decGemRowIndex*15)+currentCol][5] = decGemRowIndex;
							gridGems[(decGemRowIndex*15)+currentCol][6] = -42;
							gridGems[(decGemRowIndex*15)+currentCol][7] = 
								gridGems[(decGemRowIndex*15)+currentCol][1] * 46;
							gridGems[(decGemRowIndex*15)+currentCol][8] = 0;
						}
					} else {
						// Each column left of the gap moves one step right; the destination keeps
						// its own column and row, stores the source position in [4] and [5], and
						// copies the pixel position so the painter can animate from there.
						for (int klv=currentCol-1;klv>=0;klv--) {
							for (int decGemRowIndex=6; decGemRowIndex>=0; decGemRowIndex--) {

								gridGems[(decGemRowIndex*15)+klv+1][3] = gridGems[(decGemRowIndex*15)+klv][3];
								gridGems[(decGemRowIndex*15)+klv+1][2] = gridGems[(decGemRowIndex*15)+klv][2];
								gridGems[(decGemRowIndex*15)+klv+1][4] = gridGems[(decGemRowIndex*15)+klv][0];
								gridGems[(decGemRowIndex*15)+klv+1][5] = gridGems[(decGemRowIndex*15)+klv][1];
								gridGems[(decGemRowIndex*15)+klv+1][8] = gridGems[(decGemRowIndex*15)+klv][8];
								
								{
									// A column 0 gem still at its off-screen start (x -42) is
									// moved to x 0 before it is copied, so the shifted gem starts
									// from column 0 rather than from off-screen.
									boolean makeExp = (gridGems[(decGemRowIndex*15)+klv][6] == -42) && (klv==0);
									if (makeExp) {
										gridGems[(decGemRowIndex*15)+klv][6]=klv*42;
									}
								}
								
								gridGems[(decGemRowIndex*15)+klv+1][6] = gridGems[(decGemRowIndex*15)+klv][6];
								gridGems[(decGemRowIndex*15)+klv+1][7] = gridGems[(decGemRowIndex*15)+klv][7];
								gridGems[(decGemRowIndex*15)+klv][3] = 1;
								gridGems[(decGemRowIndex*15)+klv][8] = 1;

								// Column 0 is refilled right after it is shifted, with new random
								// gems starting off-screen.
								if (klv==0) {
									gridGems[(decGemRowIndex*15)+klv][0] = klv;
									gridGems[(decGemRowIndex*15)+klv][1] = decGemRowIndex;
									gridGems[(decGemRowIndex*15)+klv][3] = 0;
								if (score>=500 && score <1000) {
								gridGems[(decGemRowIndex*15)+klv][2] = randomInRange(0, 3);
								} else {
									if (score>=1000) {
									gridGems[(decGemRowIndex*15)+klv][2] = randomInRange(0, 4);

									} else {
										gridGems[(decGemRowIndex*15)+klv][2] = randomInRange(0, 2);
									}
								}
								
								gridGems[(decGemRowIndex*15)+klv][4] = klv;
								gridGems[(decGemRowIndex*15)+klv][5] = decGemRowIndex;
								gridGems[(decGemRowIndex*15)+klv][6] = -42;
								gridGems[(decGemRowIndex*15)+klv][7] = 
									gridGems[(decGemRowIndex*15)+klv][1] * 46;
								gridGems[(decGemRowIndex*15)+klv][8] = 0;
								}
							}
						}
					}
				}
			}
			
			// Runs another full pass after any empty column was found, so the board is checked
			// again after the shift.
			if (emptyColumns>0) {
				collapseBoard(true);
			}
					
			// Deadlock is not checked during a bonus.
			if (!bonusLocked) {
				checkAnyMoves();

			}			
		}
		
	}
	
	// response format: count~name~score~name~score~...
	public void parseRankings(){
		
		// The reply looks like count~name~score~name~score~...; a count containing "-" leaves the
		// page as it was.
		String countStr = rankText.substring(0, rankText.indexOf("~"));
		
		if (!(countStr.indexOf("-")==-1))  {
			return ;
		}
		
		// The count is used both for the last-page limit and for forward paging.
		totalRanks = parseInt(countStr,0);
		
		String extracted = rankText.substring(rankText.indexOf("~")+1, rankText.length());
		// On the last page (rankPage == totalRanks/5), only the remaining totalRanks%5 entries are
		// read. For example, 12 entries on page 2 read two; 10 entries on page 2 read none.
		for(int i=0;i<5;i++) {
			int rem = totalRanks%5;
			int div = totalRanks/5;
			
			// the last page only holds the remaining entries
			if (painter.rankPage == div && i > rem-1) break;
			// A reply with fewer fields than expected makes substring throw; onContentReceived's
			// catch absorbs it.
			globalNames[i] = extracted.substring(0, extracted.indexOf("~"));
			System.out.println("globalNames[i].length()="+globalNames[i].length());
			// Names are cut to 15 characters.
			if (globalNames[i].length()>15) {
				globalNames[i] = extracted.substring(0, 15);
			}
			extracted = extracted.substring(extracted.indexOf("~")+1, extracted.length());
			globalScores[i] = extracted.substring(0, extracted.indexOf("~"));
			extracted = extracted.substring(extracted.indexOf("~")+1, extracted.length());
		}
	}
	
	/**
	 * A single handler serves both kinds of reply: with shouldFetchRank set, the text is this
	 * player's rank; otherwise it is a ranking page. Any exception ends the method quietly,
	 * leaving the screen as it was.
	 */
	public void onContentReceived(int status, byte[] content)
	{
		try
		{
			System.out.println("sdfsd");
			menuOffset = status;
			rankBytes = content;
			rankReady = true;
			System.out.println("status="+status+",content="+rankBytes);
			
			// The text is built from at most contentLength bytes, never from more than the array
			// holds.
			contentLength = getContentLength();
			
			rawRank = content;
			
			if (content != null)
			{
				int len = Math.min(contentLength, content.length);

				rankText = new String(content, 0, len);						

				System.out.println("cotentString="+rankText);
			}
			
			// A positive status counts as success and sets rankState 0; any other status sets
			// rankState 1.
			if (status > 0) {
				
				boolean viewRank = false;
				
				System.out.println("viewRank="+viewRank+",painter.SCREEN="+painter.SCREEN+",painter.phase="+painter.phase);
				rankString = rankText;
				
				// In rank mode, the whole reply text becomes the rank value.
				if (shouldFetchRank && rankBytes != null) {
					rankValue = rankString;
					System.out.println("dddddddddddddddd rank1="+rankValue);
				}
				
				System.out.println("RANKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKK "+rankString);
				System.out.println("debug 6");
				
				// A ranking page is parsed only outside rank mode.
				if(status >= 0 && rankText != null) {
					System.out.println("transferCompleted="+rankReady+",flagForFireGetScore="+shouldFetchRank);
					if(!shouldFetchRank)
						parseRankings();
				}
				rankState = 0;
			}
			else {
				rankState = 1;
			}
			
			// What follows runs only for a rank reply, and it clears rank mode first, so the page
			// load below is parsed as a page.
			if (!rankReady || !shouldFetchRank) {
				return;
			}
			
			System.out.println("hgcjhxcg");
			
			shouldFetchRank = false;
			if (rankValue!=null && !rankValue.equals("")) {
				System.out.println("gggggggggggggggggg rank1="+rankValue);
				// A non-numeric rank throws here and the catch leaves the screen unchanged.
				int ranks = Integer.parseInt(rankValue);
				
				// The rank is 1-based, so a rank that is a multiple of 5 belongs to the previous
				// page: rank 12 gives page 2, and rank 10 gives 2, then 1, the page holding
				// entries 5 to 9.
				painter.rankPage = ranks/5;
				if (ranks%5==0) 
				{
					painter.rankPage--;
				}
				loadScorePage(painter.rankPage * 5);
				painter.SCREEN = 16;
			}
			else {		
				System.out.println("mmmmmmmmmmmmmm rank1 = "+rankValue);
				// An empty or missing rank shows the rank error screen.
				painter.SCREEN = 19;
			}
			
			rankReady = false;
		}
		catch(Exception e){
			
		}
	}
	
	/**
	 * Replies come back through onContentReceived.
	 */
	public void connectTo(String s)
	{
        System.out.println("come into initialize Connection=");
        openConnection(s, null);
	}
  
	/**
	 * Hands the score, game id and device id to the platform as a request; any failure is ignored.
	 */
	public void submitScore(int score)
	{
		try {
		String fb = "";
		System.out.println("IMEI="+imei);
		System.out.println("IMEI="+imei+",fbGameId="+gameId+",score="+score);
		// The request carries id, gameid and score query parameters.
		fb = "http://scores.example/promo/getpromo/fbauth.php?id="+ imei + "&gameid="+gameId+"&score="+score;
		System.out.println("IMEI="+imei);
		platformRequest(fb);
		
		rankString = "";
		
		painter.lastChoice = -1;
		} catch (Exception e) {}
	}
	
	/**
	 * Asks the ranking server for this device's rank at the current score; the caller sets
	 * shouldFetchRank before calling.
	 */
	public void requestRank()
	{
		System.out.println("IMEI="+imei);
		String url = "http://scores.example/highscores/getScore.php?gamename="+ gameId +"&id=" + imei + "&score=" + score;
		
		System.out.println("rankurl="+url);
		
		connectTo(url);
		rankReady = false;
	}
	
	/**
	 * s is the offset of the first entry (page*5).
	 */
	public void loadScorePage(int s)
	{
		try {
		painter.lastChoice = 0;
		// The old entries are blanked first, so a slow reply does not leave the previous page
		// showing.
		for(int i = 0; i <= 4; i++)
		{
			globalNames[i] = "";
			globalScores[i] = "";
		}
	
		// The reply is parsed by onContentReceived, with parseRankings filling the five slots.
		String url = "http://scores.example/highscores/getScore.php?gamename="+ gameId +"&page=" + s;
	
		connectTo(url);
		} catch (Exception e) {}
	}
	
	/**
	 * Sets gameId from the fbGameId application property and the device id used in every score
	 * request.
	 */
	public void initIdentity() {
		
		gameId = midlet.getAppProperty("fbGameId");
		System.out.println("fbGameId="+gameId);
	
		try
		{
			// A failure here is ignored and handled by the fallback below.
			imei = getDeviceId();
			System.out.println("IMEI="+imei);
		}
		catch(Exception e)
		{}
		
		// A missing or blank device id is replaced by a random one.
		if(imei == null || imei.equals("") || imei == "" || imei == " ")
		{
			System.out.println(" random generated ");
			if (random == null) {
				random = new Random();
			}
			// Five random two-digit numbers from 10 to 99 form a ten-digit id, for example
			// 1342991015.
			imei = (new StringBuffer()).append(randomInRange(10, 99)).append(randomInRange(10, 99)).append(randomInRange(10, 99)).append(randomInRange(10, 99)).append(randomInRange(10, 99)).toString();
			System.out.println((new StringBuffer("IMEI=")).append(imei).toString());
			System.out.println((new StringBuffer("IMEI=")).append(imei).append(",fbGameId=").append(gameId).append(",score=").append(score).toString());
			System.out.println((new StringBuffer("IMEI=")).append(imei).append(",fbGameId=").append(gameId).append(",score=").append(score).toString());
		}
	}
	
	/**
	 * Schedules a StartSdkTask 500 ms from now on a single Timer that is created on first use; any
	 * failure is ignored.
	 */
	public void startTimer(boolean timerReset) {
		
		if (timerReset) {
			moveCounter=0;
		}
		
		try {
			// The Timer is created once and reused by every later call.
			if (sdkTimer == null) sdkTimer = new Timer();
			sdkTimer.schedule(new StartSdkTask(this), 500L);
		} catch (Exception e) {}
		
	}
	
	}
