/*
 * Draws every screen of a 640x360 tile-matching game through a MIDP Graphics, reading sprites,
 * fonts, the 7x15 gem grid and counters from the shared FruitHuntCanvas and writing back values
 * such as idleTicks, score and grid flags. Menu and prompt screens share drawEdgeIcons,
 * drawEdgeIconsWithArrow and drawWrappedText, and use game.selectedOption to choose the
 * highlighted item. drawGameFrame runs the board: first an intro reveal sweep, then sliding tiles
 * and clear animations, then a bonus sequence that hands each frame to animateBonusDrop or
 * advanceBonusMove through the bonusState array. serializeState loads or saves score, names and
 * scores through the static BaseCanvas buffers.
 */
import javax.microedition.lcdui.Graphics;

/**
 * OPTION_X and OPTION_Y, used by the menus, come from the GameConstants interface because this
 * class has no superclass.
 */
public class ScreenPainter implements GameConstants {

  /**
   * Every sprite set, font, grid array and counter is reached through this reference, which is set
   * once in the constructor.
   */
  FruitHuntCanvas game;
  /**
   * lineCount is set by drawWrappedText to the index of the last wrapped line, so it is one less
   * than the number of lines.
   */
  int lineCount, cursorPosition, flags, textWidth;
  /**
   * scrollOffset is the first visible line in drawWrappedText, which clamps it. SCREEN holds the
   * current screen id: drawLoadingScreen sets it to 14, and drawWrappedText tests it for 6.
   */
  public int scrollOffset, SCREEN, pointerPositionY, pointerPositionX, loadingCounter, totalPointerPosition;
  public String pendingText, statusText;
  public boolean introScreenDrawn, animationPreFinished, dropLanded;
  public String[] names;
  public int[] scores;
  /**
   * Static, so every instance shares it. drawWrappedText sets it to 40 on each call, so the
   * initial 15 holds only until the first text is drawn.
   */
  public static byte lineSpacing = 15;
  /**
   * rank gates the page arrows in drawHighScores, which show only when rank is 1.
   */
  byte rank, rankState, level, counter;
  /**
   * Zero-based page of five ranks shown by drawHighScores.
   */
  int rankPage;
  public byte cursor;
  public byte shownDisclaimerMessage;
  /**
   * State of the intro reveal in drawGameFrame: sweepRow counts 0 to 3, and sweepBase is the first
   * of the three gem kinds being revealed.
   */
  public int sweepRow, sweepStep, sweepBase, fadeLevel;
  /**
   * Must hold at least 11 entries before drawGameFrame reaches its bonus branch, which reads index
   * 10. Index 0 is the column, 1 the row, 2 the kind, 4 the sweep column, 5 the sweep row counter,
   * 6 and 7 the pixel x and y, and 10 the previous kind.
   */
  public int[] bonusState;
  public boolean visible, moveQueued;
  public int phase, lastChoice;

  // Screen ids laid out in three groups of ten; -1 marks an empty slot.
  static int[][] screenGroups = {
      {16, 22, 4, 17, 19, 24, 20, 8, 14, 15},
      {0, 18, 3, 5, 6, 7, 9, 10, 11, -1},
      {25, 23, 2, 21, 1, 13, 12, -1, -1, -1}
  };
  static int groupIndex = 0;
  static int groupRow = -1;
  static int groupColumn = -1;

  /**
   * Starts on screen 17. The five scores and five placeholder names fix the record layout that
   * serializeState reads and writes.
   */
  public ScreenPainter(FruitHuntCanvas game) {

    shownDisclaimerMessage = 0;
    scrollOffset = 0;

    this.game = game;
    SCREEN = 17;
    pointerPositionX = 0;
    pointerPositionY = 0;
    loadingCounter = 0;
    totalPointerPosition = -1;
    pendingText = "";
    cursorPosition = -1;
    statusText = "";
    flags = 0;
    textWidth = 80;
    rankPage = 0;
    rank = 1;
    scores = new int[5];
    names = new String[]{"XXXX", "XXXX", "XXXX", "XXXX", "XXXX"};
    rankState = 0;
    level = 0;
    cursor = -1;
    counter = 0;
    animationPreFinished = true;
    sweepRow = 0;
    sweepStep = 0;
    sweepBase = 0;
    fadeLevel = 255;
    blinkCount = 0;

  }

  /**
   * A -1 argument skips that side. Otherwise frame i is drawn at the left corner (x 2) and frame j
   * at the right corner (x 578), both at y 298.
   */
  public void drawEdgeIcons(Graphics g, int i, int j) {
    if (i != -1) {
      game.softKeyTiles.drawFrame(g, i, 2, 298, 0);
    }
    if (j != -1) {
      game.softKeyTiles.drawFrame(g, j, 578, 298, 0);
    }
  }

  /**
   * Only one side is drawn, and i wins if both are given. Frame 6 goes underneath and frame
   * index+3 on top, so i = 0 draws frames 6 and 3 at the left.
   */
  public void drawEdgeIconsWithArrow(Graphics g, int i, int j) {
    if (i != -1) {
      game.softKeyTiles.drawFrame(g, 6, 2, 298, 0);
      game.softKeyTiles.drawFrame(g, i + 3, 2, 298, 0);
    } else if (j != -1) {
      game.softKeyTiles.drawFrame(g, 6, 578, 298, 0);
      game.softKeyTiles.drawFrame(g, j + 3, 578, 298, 0);
    }
  }

  /**
   * Draws the bar before advancing. Panel sprites load at count 10 and game sprites at 50. After
   * count 100 it switches to screen 14 and drops logoImage, so the logo is not drawn again.
   */
  public void drawLoadingScreen(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 640, 360);
    g.drawImage(game.logoImage, 320 - game.logoImage.getWidth() / 2, 180 - game.logoImage.getHeight() / 2, 20);
    g.setColor(0xffffff);
    // The outline is 102 wide and starts one pixel left of the bar, so it frames a bar of up to
    // 100 px. Both sit 20 px below the logo's bottom edge.
    g.drawRect(269, 180 + (game.logoImage.getHeight() >> 1) + 20 - 1, 102, 6);
    g.setColor(0xff0000);
    // The fill width equals loadingCounter, so the bar grows by one pixel per call.
    g.fillRect(270, 180 + (game.logoImage.getHeight() >> 1) + 20, loadingCounter, 5);
    // The switch is tested after the logo has been drawn this call, so logoImage is nulled only
    // after its last use.
    if (loadingCounter > 100) {
      SCREEN = 14;
      game.logoImage = null;
      return;
    }
    // Returning here skips the test for 50, which cannot match on the same call anyway.
    if (++loadingCounter == 10) {
      game.loadPanelSprites();
      return;
    }
    if (loadingCounter == 50) {
      game.loadGameSprites();
    }
  }

  /**
   * Option 0 highlights the left key and option 1 the right. Either one advances and draws
   * timerAnimator at (280,140) and counts an idle tick. Any other value draws the still frame 0 of
   * pickupTileSet instead.
   */
  public void drawSoundPrompt(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 640, 360);
    drawEdgeIcons(g, 0, 2);

    if (game.selectedOption == 0) {
      drawEdgeIconsWithArrow(g, 0, -1);
      game.timerAnimator.update(game.frameDelta);
      game.timerAnimator.draw(g, 280, 140, 0);
      game.idleTicks++;
    } else if (game.selectedOption == 1) {
      drawEdgeIconsWithArrow(g, -1, 2);
      game.idleTicks++;
      game.timerAnimator.update(game.frameDelta);
      game.timerAnimator.draw(g, 280, 140, 0);
    } else {
      game.pickupTileSet.drawFrame(g, 0, 280, 140, 0);
    }
  }

  /**
   * Anchor 20 is TOP|LEFT and 17 is HCENTER|TOP. On a 360-pixel-high screen the prompt's top sits
   * at 360 - 90 - 35 = 235.
   */
  public void drawTapToContinue(Graphics g) {
    g.drawImage(game.titleImage, 0, 0, 20);
    game.setFont(game.buttonSprites);
    game.drawString(g, "Tap To Continue", game.getScreenWidth() >> 1, game.getScreenHeight() - (game.getScreenHeight() >> 2) - 35, 17);
  }

  /**
   * Four rows. The selected row's plate is the animated bonusAnimators[1], and the others use
   * frame 45+i. Label frame 49+i is drawn over every row.
   */
  public void drawMainMenu(Graphics g) {
    game.bonusTileSet.drawFrame(g, 0, 0, 0, 0);
    for (int i = 0; i < 4; i++) {
      if (i == game.selectedOption) {
        game.idleTicks++;
        game.bonusAnimators[1].update(game.frameDelta);
        game.bonusAnimators[1].draw(g, OPTION_X[i], OPTION_Y[i], 0);
      } else {
        game.bonusTileSet.drawFrame(g, 45 + i, OPTION_X[i], OPTION_Y[i], 0);
      }
      game.bonusTileSet.drawFrame(g, 45 + i + 4, OPTION_X[i], OPTION_Y[i], 0);
    }

  }

  /**
   * Row 0 shows fixed label 63, and rows 1 and 2 show the frame stored in menuChoices[0] and [1].
   * selectedOption 3 means the right soft key is highlighted rather than a row.
   */
  public void drawOptions(Graphics g) {
    game.bonusTileSet.drawFrame(g, 0, 0, 0, 0);
    for (int i = 0; i < 3; i++) {
      if (i == game.selectedOption) {
        game.idleTicks++;
        game.bonusAnimators[1].update(game.frameDelta);
        game.bonusAnimators[1].draw(g, OPTION_X[i], OPTION_Y[i], 0);
      } else {
        game.bonusTileSet.drawFrame(g, 45 + i, OPTION_X[i], OPTION_Y[i], 0);
      }
      if (i == 0) {
        game.bonusTileSet.drawFrame(g, 63, OPTION_X[i], OPTION_Y[i], 0);
      } else {
        game.bonusTileSet.drawFrame(g, game.menuChoices[i - 1], OPTION_X[i], OPTION_Y[i], 0);
      }
    }

    drawEdgeIcons(g, -1, 1);
    if (game.selectedOption == 3) {
      drawEdgeIconsWithArrow(g, -1, 1);
      game.idleTicks++;
    }

  }

  /**
   * Same row layout as the other menus, with labels 57 to 59. Option 3 highlights the right soft
   * key.
   */
  public void drawHelpMenu(Graphics g) {

    game.bonusTileSet.drawFrame(g, 0, 0, 0, 0);

    for (int i = 0; i < 3; i++) {
      if (i == game.selectedOption) {
        game.idleTicks++;
        game.bonusAnimators[1].update(game.frameDelta);
        game.bonusAnimators[1].draw(g, OPTION_X[i], OPTION_Y[i], 0);
      } else {
        game.bonusTileSet.drawFrame(g, 45 + i, OPTION_X[i], OPTION_Y[i], 0);
      }
      game.bonusTileSet.drawFrame(g, 57 + i, OPTION_X[i], OPTION_Y[i], 0);
    }

    drawEdgeIcons(g, -1, 1);

    if (game.selectedOption == 3) {
      drawEdgeIconsWithArrow(g, -1, 1);
      game.idleTicks++;
    }

  }

  /**
   * Text 11 wrapped at 390 px, up to 6 lines from y 70, centred on x 320 in the icon font. Option
   * 1 highlights the right key.
   */
  public void drawHelpPage1(Graphics g) {
    game.bonusTileSet.drawFrame(g, 0, 0, 0, 0);
    drawWrappedText(g, 11, 390, 6, 70, -1, 2);
    drawEdgeIcons(g, -1, 1);
    if (game.selectedOption == 1) {
      drawEdgeIconsWithArrow(g, -1, 1);
      game.idleTicks++;
    }
  }

  /**
   * Text 7, wrapped at 610 px.
   */
  public void drawHelpPage2(Graphics g) {
    game.bonusTileSet.drawFrame(g, 0, 0, 0, 0);
    drawWrappedText(g, 7, 610, 6, 70, -1, 2);
    drawEdgeIcons(g, -1, 1);
    if (game.selectedOption == 1) {
      drawEdgeIconsWithArrow(g, -1, 1);
      game.idleTicks++;
    }
  }

  /**
   * Text 10, wrapped at 610 px.
   */
  public void drawHelpPage3(Graphics g) {
    game.bonusTileSet.drawFrame(g, 0, 0, 0, 0);
    drawWrappedText(g, 10, 610, 6, 70, -1, 2);
    drawEdgeIcons(g, -1, 1);
    if (game.selectedOption == 1) {
      drawEdgeIconsWithArrow(g, -1, 1);
      game.idleTicks++;
    }
  }

  /**
   * Text 2 goes below the score line, wrapped at 350 px, with up to 3 lines from y 150. Option 0
   * highlights the left key and 1 the right.
   */
  public void drawScoreResult(Graphics g) {
    game.bonusTileSet.drawFrame(g, 0, 0, 0, 0);
    game.drawString(g, "Your Score is " + game.score, 320, 70, 17);
    drawWrappedText(g, 2, 350, 3, 150, -1, 2);
    drawEdgeIcons(g, 0, 2);
    if (game.selectedOption == 0) {
      drawEdgeIconsWithArrow(g, 0, -1);
      game.idleTicks++;
    } else if (game.selectedOption == 1) {
      drawEdgeIconsWithArrow(g, -1, 2);
      game.idleTicks++;
    }
  }

  /**
   * Text 1 wrapped at 490 px, at most 2 lines.
   */
  public void drawFullGamePrompt(Graphics g) {
    game.bonusTileSet.drawFrame(g, 0, 0, 0, 0);
    drawWrappedText(g, 1, 490, 2, 70, -1, 2);
    drawEdgeIcons(g, 0, 2);
    if (game.selectedOption == 0) {
      drawEdgeIconsWithArrow(g, 0, -1);
      game.idleTicks++;
    } else if (game.selectedOption == 1) {
      drawEdgeIconsWithArrow(g, -1, 2);
      game.idleTicks++;
    }
  }

  /**
   * Text 8, at most 2 lines.
   */
  public void drawExitMenu(Graphics g) {
    game.bonusTileSet.drawFrame(g, 0, 0, 0, 0);
    drawWrappedText(g, 8, 610, 2, 70, -1, 2);
    drawEdgeIcons(g, 0, 2);
    if (game.selectedOption == 0) {
      drawEdgeIconsWithArrow(g, 0, -1);
      game.idleTicks++;
    } else if (game.selectedOption == 1) {
      drawEdgeIconsWithArrow(g, -1, 2);
      game.idleTicks++;
    }
  }

  /**
   * Text 9, at most 2 lines.
   */
  public void drawQuitConfirm(Graphics g) {
    game.bonusTileSet.drawFrame(g, 0, 0, 0, 0);
    drawWrappedText(g, 9, 610, 2, 70, -1, 2);
    drawEdgeIcons(g, 0, 2);
    if (game.selectedOption == 0) {
      drawEdgeIconsWithArrow(g, 0, -1);
      game.idleTicks++;
    } else if (game.selectedOption == 1) {
      drawEdgeIconsWithArrow(g, -1, 2);
      game.idleTicks++;
    }

  }

  /**
   * Rows 0 and 3 carry fixed labels 60 and 61. Rows 1 and 2 show the frames stored in
   * menuChoices[0] and [1].
   */
  public void drawPauseMenu(Graphics g) {
    game.bonusTileSet.drawFrame(g, 0, 0, 0, 0);
    for (int i = 0; i < 4; i++) {
      if (i == game.selectedOption) {
        game.idleTicks++;
        game.bonusAnimators[1].update(game.frameDelta);
        game.bonusAnimators[1].draw(g, OPTION_X[i], OPTION_Y[i], 0);
      } else {
        game.bonusTileSet.drawFrame(g, 45 + i, OPTION_X[i], OPTION_Y[i], 0);
      }

      if (i == 1 || i == 2) {
        game.bonusTileSet.drawFrame(g, game.menuChoices[i - 1], OPTION_X[i], OPTION_Y[i], 0);
      } else if (i == 0) {
        game.bonusTileSet.drawFrame(g, 60, OPTION_X[i], OPTION_Y[i], 0);
      } else if (i == 3) {
        game.bonusTileSet.drawFrame(g, 61, OPTION_X[i], OPTION_Y[i], 0);
      }

    }
  }

  /**
   * Text 0 wrapped at 350 px, up to 5 lines from y 100.
   */
  public void drawRankError(Graphics g) {
    game.bonusTileSet.drawFrame(g, 0, 0, 0, 0);
    drawWrappedText(g, 0, 350, 5, 100, -1, 2);
    drawEdgeIcons(g, -1, 1);
    if (game.selectedOption == 1) {
      drawEdgeIconsWithArrow(g, -1, 1);
      game.idleTicks++;
    }
  }

  public void drawHighScores(Graphics g) {
    game.bonusTileSet.drawFrame(g, 0, 0, 0, 0);
    drawEdgeIcons(g, -1, 1);
    if (game.selectedOption == 1) {
      drawEdgeIconsWithArrow(g, -1, 1);
      game.idleTicks++;
    }
    // Pages of five ranks, chosen by rankPage. For totalRanks 12 the next arrow shows on pages 0 and
    // 1 but not on page 2.
    if (rank == 1) {
      if (rankPage > 0) {
        drawScrollArrow(3, 289, 260, g);
      }
      if (rankPage * 5 < game.totalRanks - 5) {
        drawScrollArrow(1, 320, 260, g);
      }
    }
    game.setFont(game.hudSprites);
    // A negative menuOffset hides both the header and every row.
    if (game.menuOffset >= 0) {
      game.drawString(g, "RANK", 60, 50, 20);
      game.drawString(g, "NAMES", 150, 50, 20);
      game.drawString(g, "SCORES", 450, 50, 20);
    }
    if (game.rankState == 1) {
      drawWrappedText(g, 4, 350, 5, 100, -1, 2);
    }
    game.setFont(game.iconSprites);
    for (int i = 0; i < 5; i++) {
      game.setFont(game.iconSprites);
      // globalNames is indexed by the row on the page, not by the absolute rank, so it holds only
      // the current page. A row is skipped when it lies past totalRanks or its name is missing.
      if (game.rankBytes != null && (i + rankPage * 5) <= game.totalRanks - 1 && game.globalNames[i] != null && game.menuOffset >= 0) {
        if (game.rankValue != null && !game.rankValue.equals("")) {
          // rankValue is the player's rank as decimal text. The matching row switches to
          // buttonSprites. Non-numeric text makes Integer.parseInt throw NumberFormatException out
          // of this method.
          if ((i + 1) + rankPage * 5 == Integer.parseInt(game.rankValue)) {
            game.setFont(game.buttonSprites);
          }
        } else {
          game.setFont(game.iconSprites);
        }
        // For example, row i = 2 on rankPage 1 shows rank 3 + 5 = 8. Rows are 30 px apart from y
        // 80.
        game.drawString(g, (i + 1) + rankPage * 5 + "", 60, i * 30 + 80, 20);
        game.drawString(g, game.globalNames[i].toUpperCase(), 150, i * 30 + 80, 20);
        game.drawString(g, game.globalScores[i], 450, i * 30 + 80, 20);
      }
    }
    game.setFont(game.iconSprites);
  }

  /**
   * Raises the alpha of tile sprites 0 to 4 by 30 per call. drawGameFrame calls it once per reveal
   * frame, eight times in all, so they gain 240.
   */
  public void shiftTilesDown() {
    for (int i = 0; i <= 4; i++) {
      game.tileSpritesAlt[i].setAlpha(game.tileSpritesAlt[i].getAlpha() + 30);
    }
  }

  // Flags the cell as cleared and starts its clear animation.
  public void markTileMatched(int sweepRow, int sweepStep) {
    // Cell index is row*15+column. Flags 3 and 8 mark the cell cleared, and flag 9 = 0 makes
    // drawGameFrame play the gem animator until 700 ms pass.
    game.gridGems[sweepRow * 15 + sweepStep][3] = 1;
    game.gridGems[sweepRow * 15 + sweepStep][8] = 1;
    game.gridGems[sweepRow * 15 + sweepStep][9] = 0;
    // The clear animation id equals the gem kind stored at index 2.
    game.gemAnimators[sweepRow * 15 + sweepStep].setAnimation(0 + game.gridGems[sweepRow * 15 + sweepStep][2]);
    game.gridGems[sweepRow * 15 + sweepStep][9] = 0;
  }

  /**
   * bonusState[5] starts at -2, giving two frames of delay. It then walks rows 0 to 6 down column
   * bonusState[4], one row per call, clearing each uncleared cell for 5 points. A full column
   * scores 35. The tenth call unlocks the board.
   */
  public void advanceBonusMove(Graphics g) {

    if (bonusState[5] < 0) {
      bonusState[5] = bonusState[5] + 1;
    } else if (bonusState[5] >= 0 && bonusState[5] < 7) {
      int sweepRow = bonusState[5];
      int sweepStep = bonusState[4];
      if (game.gridGems[sweepRow * 15 + sweepStep][8] == 0 && game.gridGems[sweepRow * 15 + sweepStep][3] == 0) {
        markTileMatched(sweepRow, sweepStep);
        game.score += 5;
      }
      bonusState[5] = bonusState[5] + 1;
    } else {
      game.bonusLocked = false;
      game.startTimer(false);
    }
  }

  /**
   * Drops the bonus 23 px per frame to row*46. On landing it writes the bonus into its cell and
   * plays sound 3. Only once that sound has ended does it unlock the board and restart the
   * timer.
   */
  public void animateBonusDrop(Graphics g) {

    // Starting from -92, a row-2 target of 92 is reached after 8 steps, since -92 + 8*23 = 92.
    if (bonusState[7] < bonusState[1] * 46) {
      bonusState[7] = bonusState[7] + 23;
    } else if (!game.sounds.isPlaying(3) && dropLanded) {
      game.bonusLocked = false;
      dropLanded = false;
      game.startTimer(false);
    } else if (!game.sounds.isPlaying(3) && bonusState[7] >= bonusState[1] * 46 && !dropLanded) {
      int sweepRow = bonusState[1];
      int sweepStep = bonusState[0];
      // Writes the grid position, clears both cleared flags, sets the kind, copies the target
      // column and row into indices 4 and 5, and sets the pixel position so the tile rests in
      // place.
      game.gridGems[sweepRow * 15 + sweepStep][1] = bonusState[1];
      game.gridGems[sweepRow * 15 + sweepStep][0] = bonusState[0];
      game.gridGems[sweepRow * 15 + sweepStep][3] = 0;
      game.gridGems[sweepRow * 15 + sweepStep][8] = 0;
      game.gridGems[sweepRow * 15 + sweepStep][2] = bonusState[2];
      game.gridGems[sweepRow * 15 + sweepStep][4] = game.gridGems[sweepRow * 15 + sweepStep][0];
      game.gridGems[sweepRow * 15 + sweepStep][5] = game.gridGems[sweepRow * 15 + sweepStep][1];
      game.gridGems[sweepRow * 15 + sweepStep][6] = bonusState[6];
      game.gridGems[sweepRow * 15 + sweepStep][7] = bonusState[7];
      game.startVibration();
      game.playSound(3);
      // Snaps y to exactly row*46.
      bonusState[7] = bonusState[1] * 46;
      dropLanded = true;
    }
  }

  public boolean animationFinished = true;
  /**
   * Guards the deadlock sound and vibration so they fire once. Nothing in this class sets it back
   * to true.
   */
  public boolean shouldStartup = true;

  public void drawGameFrame(Graphics g) {

    try {

      g.drawImage(game.boardBackground, 0, 0, 20);

      // The intro reveal runs instead of normal play until both passes of the sweep end.
      if (animationPreFinished) {
        // Each (i,j) draws four mirrored cells: (i,j), (i,14-j), (6-i,14-j) and (6-i,j). With i up
        // to 3 and j up to 7, this covers all 7x15 cells, with row 3 and column 7 visited twice.
        for (int i = 0; i <= 3; i++) {
          for (int j = 0; j <= 7; j++) {
            if (game.cellMeta[i * 15 + j][0] == 0) {
              game.tileSpritesAlt[game.gridGems[i * 15 + j][2]].draw(g, game.gridGems[i * 15 + j][6], game.gridGems[i * 15 + j][7], 0);
            }
            if (game.cellMeta[i * 15 + (14 - j)][0] == 0) {
              game.tileSpritesAlt[game.gridGems[i * 15 + (14 - j)][2]].draw(g, game.gridGems[i * 15 + (14 - j)][6], game.gridGems[i * 15 + (14 - j)][7], 0);
            }
            if (game.cellMeta[(6 - i) * 15 + (14 - j)][0] == 0) {
              game.tileSpritesAlt[game.gridGems[(6 - i) * 15 + (14 - j)][2]].draw(g, game.gridGems[(6 - i) * 15 + (14 - j)][6], game.gridGems[(6 - i) * 15 + (14 - j)][7], 0);
            }
            if (game.cellMeta[(6 - i) * 15 + j][0] == 0) {
              game.tileSpritesAlt[game.gridGems[(6 - i) * 15 + j][2]].draw(g, game.gridGems[(6 - i) * 15 + j][6], game.gridGems[(6 - i) * 15 + j][7], 0);
            }
            // Cells in sweepRow and its mirror 6-sweepRow whose kind is sweepBase, +1 or +2 get
            // cellMeta 0, so the draw tests above show them from the next frame.
            if (game.gridGems[sweepRow * 15 + j][2] == sweepBase || game.gridGems[sweepRow * 15 + j][2] == sweepBase + 1 || game.gridGems[sweepRow * 15 + j][2] == sweepBase + 2) {
              game.cellMeta[sweepRow * 15 + j][0] = 0;
            }
            if (game.gridGems[sweepRow * 15 + (14 - j)][2] == sweepBase || game.gridGems[sweepRow * 15 + (14 - j)][2] == sweepBase + 1 || game.gridGems[sweepRow * 15 + (14 - j)][2] == sweepBase + 2) {
              game.cellMeta[sweepRow * 15 + (14 - j)][0] = 0;
            }
            if (game.gridGems[(6 - sweepRow) * 15 + (14 - j)][2] == sweepBase || game.gridGems[(6 - sweepRow) * 15 + (14 - j)][2] == sweepBase + 1 || game.gridGems[(6 - sweepRow) * 15 + (14 - j)][2] == sweepBase + 2) {
              game.cellMeta[(6 - sweepRow) * 15 + (14 - j)][0] = 0;
            }
            if (game.gridGems[(6 - sweepRow) * 15 + j][2] == sweepBase || game.gridGems[(6 - sweepRow) * 15 + j][2] == sweepBase + 1 || game.gridGems[(6 - sweepRow) * 15 + j][2] == sweepBase + 2) {
              game.cellMeta[(6 - sweepRow) * 15 + j][0] = 0;
            }
          }
        }

        // One row pair per frame. After rows 0 to 3, sweepBase goes 0 to 3 for kinds 3 to 5, then
        // to 6, which ends the reveal after 8 frames.
        sweepRow++;
        sweepStep = 0;
        shiftTilesDown();

        if (sweepRow == 4) {
          sweepBase = sweepBase + 3;
          sweepRow = 0;
          sweepStep = 0;
          if (sweepBase >= 4) {
            sweepBase = 0;
            animationPreFinished = false;
            sweepRow = 0;
            sweepStep = 0;
          }
        }

      } else {

        // Stays true only if no cell is playing its clear animation this frame.
        animationFinished = true;

        boolean moving = false;
        for (int i = 0; i < 7; i++) {
          for (int j = 0; j < 15; j++) {
            // Positions only increase, and the test is for inequality, so a tile must start left
            // of or above its target by a multiple of 21 or 23 px. For example, a fall from row 1
            // to row 3 takes y 46, 69, 92, 115, 138, which is four frames.
            if (game.gridGems[i * 15 + j][6] != game.gridGems[i * 15 + j][0] * 42) {
              game.gridGems[i * 15 + j][6] = game.gridGems[i * 15 + j][6] + 21; //tile move speed h
              moving = true;
            }
            if (game.gridGems[i * 15 + j][7] != game.gridGems[i * 15 + j][1] * 46) {
              game.gridGems[i * 15 + j][7] = game.gridGems[i * 15 + j][7] + 23; //tile move speed v
              moving = true;
            }
            // Flag 9 = 0 means the cell is clearing. After 700 ms of its animator it goes back to
            // 1. Settled cells are drawn unless their kind is 5 or they are marked cleared.
            if (game.gridGems[i * 15 + j][9] == 0) {
              animationFinished = false;
              game.gemAnimators[i * 15 + j].update(game.frameDelta);
              game.gemAnimators[i * 15 + j].draw(g, game.gridGems[i * 15 + j][6], game.gridGems[i * 15 + j][7], 0);
              if (game.gemAnimators[i * 15 + j].getElapsedTime() >= 700) {
                game.gridGems[i * 15 + j][9] = 1;
              }
            } else if (game.gridGems[i * 15 + j][2] != 5 && game.gridGems[i * 15 + j][3] == 0) {
              game.tileSpritesAlt[game.gridGems[i * 15 + j][2]].draw(g, game.gridGems[i * 15 + j][6], game.gridGems[i * 15 + j][7], 0);
            }
          }

        }

        if (moving == false && startUp && game.refillPending) {
          game.refillPending = false;
        }

        // collapseBoard(true) runs on every frame with no clear animation playing. The first such
        // frame also sets startUp and refillPending.
        if (animationFinished) {
          game.collapseBoard(true);
          if (startUp == false) {
            startUp = true;
            game.refillPending = true;
          }
          // This is the painter's own bonusLocked field, distinct from game.bonusLocked, which is
          // tested below.
          bonusLocked = false;
        }

        if (game.bonusLocked == true) {
          // The bonus is set up once, after effectAnimators[1] has run 2100 ms. It uses column 8
          // and row 2.
          if (game.effectAnimators[1].getElapsedTime() >= 2100 && !bonusStarted) {
            bonusState[0] = 8; //cell column
            bonusState[1] = 2; //cell row
            // The upper bound of the kind grows with score: 2 below 500, 3 below 1000, then 4. The
            // loop repeats until the kind differs from the previous bonus in index 10.
            do {
              if (game.score >= 500 && game.score < 1000) {
                bonusState[2] = game.randomInRange(0, 3);
              } else if (game.score >= 1000) {
                bonusState[2] = game.randomInRange(0, 4);
              } else {
                bonusState[2] = game.randomInRange(0, 2);
              }
            } while (bonusState[10] == bonusState[2]);
            bonusState[10] = bonusState[2];
            bonusState[3] = 0;
            bonusState[4] = bonusState[0];
            // A row counter of -2 gives advanceBonusMove its two-frame delay. A y of -92 is two
            // 46-px rows above the board, and x is 8*42 = 336.
            bonusState[5] = -2;
            bonusState[6] = bonusState[4] * 42;
            bonusState[7] = -92;//off screen
            bonusState[8] = 0;
            bonusState[9] = 1;

            bonusType = 1;

            // The break leaves only the inner loop, so randomInRange runs once for each row
            // holding a cleared cell. The last result decides bonusType, which stays 1 when no
            // cell is cleared.
            for (int i = 0; i < 7; i++) {
              for (int j = 0; j < 15; j++) {
                if (game.gridGems[i * 15 + j][3] == 1)
                {
                  bonusType = (byte) game.randomInRange(0, 1);
                  break;
                }
              }
            }

            // The panel shows while gemActivated is true. The drop or sweep runs only once
            // gemActivated is false and gemFinished is true, and neither change is made in this
            // class.
            gemActivated = true;
            gemFinished = false;
            blinkCount = 0;
            blink = true;
            if (bonusType == 0 && !bonusStarted) {
              game.effectAnimators[1].setAnimation(7 + bonusState[2]);
            } else if (bonusType == 1 && !bonusStarted) {
              game.effectAnimators[1].setAnimation(6);
            }
            bonusStarted = true;

          } else {
            if (!bonusStarted) {
              game.effectAnimators[1].update(game.frameDelta);
              game.effectAnimators[1].draw(g, 0, 0, 0);
              bonusStarted = false;
            }
          }
          // The panel is frame 88 at (162,88). Text 3 (type 0) or 6 (type 1) is drawn above text 5
          // in the menu font, centred on x 332.
          if (gemActivated) {
            if (bonusType == 0) {
              game.gemTileSet.drawFrame(g, 88, 162, 88, 0);
              if (game.effectAnimators[1].update(game.frameDelta)) {
                game.effectAnimators[1].draw(g, 182, 108, 0);
              }
              drawWrappedText(g, 3, 200, 5, 108, 332, 3);
              drawWrappedText(g, 5, 200, 5, 242, 332, 3);
            } else if (bonusType == 1) {
              g.setColor(255);
              game.gemTileSet.drawFrame(g, 88, 162, 88, 0);
              if (game.effectAnimators[1].update(game.frameDelta)) {
                game.effectAnimators[1].draw(g, 182, 108, 0);
              }
              drawWrappedText(g, 6, 200, 5, 108, 332, 3);
              drawWrappedText(g, 5, 200, 5, 242, 332, 3);
            }
          } else {
            // Post-increment means blink flips on every sixth call.
            if (blinkCount++ == 5) {
              blinkCount = 0;
              blink = !blink;
            }
            // Type 0 animates the falling bonus at its pixel position in bonusState. Type 1
            // animates at the sweep cell, starting off-screen at y -92 while the counter is -2.
            if (bonusStarted && bonusType == 0 && !gemActivated) {
              if (game.effectAnimators[2 + bonusState[2]].update(game.frameDelta)) {
                game.effectAnimators[2 + bonusState[2]].draw(g, bonusState[6], bonusState[7], 0);
              }
              if (gemFinished) {
                animateBonusDrop(g);
              }
            } else if (bonusStarted && bonusType == 1 && !gemActivated) {
              if (game.effectAnimators[7].update(game.frameDelta)) {
                game.effectAnimators[7].draw(g, bonusState[4] * 42, bonusState[5] * 46, 0);
              }
              if (gemFinished) {
                advanceBonusMove(g);
              }
            }
          }
        }
      }

      // The deadlock overlay vibrates and plays sound 0 only once, guarded by
      // shouldStartup.
      if (game.boardDeadlocked && game.bonusLocked == false) {

        // Frame 54 is the deadlock panel. Frame 57 or 59 is drawn over it for option 0 or 1.
        game.gemTileSet.drawFrame(g, 54, 162, 88, 0);

        if (shouldStartup) {

          game.startVibration();
          game.playSound(0);

          shouldStartup = false;
        }

        game.setFont(game.panelSprites);

        if (game.selectedOption == 0) {
          game.idleTicks++;
          game.gemTileSet.drawFrame(g, 57, 162, 88, 0);
        } else if (game.selectedOption == 1) {
          game.idleTicks++;
          game.gemTileSet.drawFrame(g, 59, 162, 88, 0);
        }
      } else {

        // The right soft key (frame 10) is shown only when there is no deadlock and no bonus
        // panel.
        if (game.boardDeadlocked == false && gemActivated == false) {
          if (game.selectedOption == 1) {
            game.idleTicks++;
          }
          game.softKeyTiles.drawFrame(g, 10, 602, 322, 0);
        }
      }

      game.setFont(game.panelSprites);
      game.drawString(g, game.score + "", 10, 330, 20);

      game.network.drawBanner(g, 120, 0, 20, game.adImage);

    } catch (Exception e) {
      // Any exception ends the frame where it happened and is only printed, so the rest of that
      // frame goes undrawn.
      System.out.println("Error=" + e);
    }

  }

  boolean boardAnimate = true;
  public boolean bonusLocked, gemActivated, gemFinished, blink, startUp;
  public byte blinkCount;
  public byte bonusType;
  public boolean bonusStarted;

  // '^' forces a line break, '~' highlights a line, '`' is dropped and '&' codes are stripped.
  public void drawWrappedText(Graphics g, int i, int j, int k, int l, int m, int n) {
    String works = "";
    String s = game.hudMenu.getText(i);
    // After this decrement, k is the offset of the last visible line from scrollOffset.
    k--;
    int AlLeft = -1, currentLetterCount = 17;
    char[] charText = s.toCharArray();
    lineSpacing = 40;
    if (n == 1) {
      lineSpacing = 40;
      game.setFont(game.buttonSprites);
    } else if (n == 0) {
      lineSpacing = 40;
      game.setFont(game.hudSprites);
    } else if (n == 3) {
      lineSpacing = 40;
      game.setFont(game.menuSprites);
    }
    int StrLen = s.length();
    // Sized from the text length, for example 300 characters at a width of 350 gives 6 + 50 = 56.
    // wordArray[0] = -1 makes the first line start at index 0.
    int wordArray[] = new int[StrLen * 7 / j + 50];
    int lineArray[] = new int[wordArray.length - 1];
    wordArray[0] = -1;
    int pixelCount = 0, lastLetterPixelCount = 0;
    game.prepareTextMetrics();
    if (m == -1) {
      m = 320;
    }
    // Word widths exclude spaces and '^'. At each word end the word joins the current line if line
    // + word + the width of the ending character fits in j, otherwise a new line starts. For
    // example, with 10-px characters and j = 100, "ab cd efghij" gives lines "ab cd" (50 px) and
    // "efghij".
    for (int counter = 0; counter < StrLen; counter++) {
      lastLetterPixelCount = game.charWidth(charText[counter]);
      if (charText[counter] != ' ' && charText[counter] != '^') {
        pixelCount += lastLetterPixelCount;
      }
      if (counter == StrLen - 1 || charText[counter] == ' ' || charText[counter] == '^') {
        if (AlLeft != -1 && lineArray[AlLeft] + pixelCount + lastLetterPixelCount <= j) {
          lineArray[AlLeft] += lastLetterPixelCount;
        } else {
          AlLeft++;
        }
        lineArray[AlLeft] += pixelCount;
        // wordArray[n+1] ends up as the end index of line n, so line n runs from wordArray[n]+1 to
        // wordArray[n+1].
        wordArray[AlLeft + 1] = counter == StrLen - 1 ? counter + 1 : counter;
        pixelCount = 0;
        // The forced break advances to a new, empty line, so the next word lands on it.
        if (charText[counter] == '^') {
          charText[counter] = ' ';
          AlLeft++;
        }
      }
    }
    lineCount = AlLeft;
    int splitPoint = 0, k3 = 0, nextSplitPoint = 0;
    StringBuffer lineData = new StringBuffer(0);
    int arrowY = 289, arrowDirection = 320;
    // scrollOffset is clamped to 0..lines-visible. For example, 10 lines (AlLeft 9) with k = 6
    // allows offsets 0 to 4. When everything fits, it is forced to 0.
    if (scrollOffset < 0) {
      scrollOffset = 0;
    }
    if (AlLeft > k) {
      if (scrollOffset >= AlLeft - k) {
        scrollOffset = AlLeft - k;
      }
      if (scrollOffset < AlLeft - k) {
        // Frame 1 is drawn at x 289, y 320 while lines remain below. Frame 3 is drawn at x 335, y
        // 320 once scrolled.
        drawScrollArrow(1, arrowY, arrowDirection, g);
      }
    } else {
      scrollOffset = 0;
    }
    if (scrollOffset > 0) {
      arrowY = 335;
      arrowDirection = 320;
      drawScrollArrow(3, arrowY, arrowDirection, g);
    }
    for (int k2 = scrollOffset; k2 <= scrollOffset + k; k2++) {
      splitPoint = 0;
      if (k2 < AlLeft + 1 && k2 >= 0) {
        lineData.setLength(0);
        lineData.insert(0, s.substring(wordArray[k2] + 1, wordArray[k2 + 1]));
        if (lineData.length() > 0) {
          // On screen 6 the first '#' in a line is replaced by game.version.
          if (SCREEN == 6 && (nextSplitPoint = lineData.toString().indexOf('#')) >= 0) {
            lineData = lineData.deleteCharAt(nextSplitPoint);
            lineData.insert(nextSplitPoint, game.version);
          }
          // Each pass deletes one '&' and the characters after it up to the next space or the line
          // end, then searches again from the same place. This lets one line hold several codes.
          while (splitPoint != -1) {
            works = lineData.toString();
            splitPoint = lineData.toString().indexOf('&', splitPoint);
            k3 = 0;
            if (splitPoint != -1) {
              lineData = lineData.deleteCharAt(splitPoint);
              while (lineData.charAt(splitPoint + k3) != ' ') {
                k3++;
                if (k3 + splitPoint >= lineData.length()) {
                  break;
                }
              }
              for (int j3 = 0; j3 < k3; j3++) {
                lineData = lineData.deleteCharAt(splitPoint);
              }
              String chunk = works.substring(splitPoint + 1, splitPoint + 1 + k3);
              BaseCanvas.parseInt(chunk, 16);
              lineData.insert(splitPoint, "");
            }
          }
          // 126 is '~'. Such a line uses buttonSprites, and any other line uses the font chosen by
          // n.
          if (lineData.charAt(0) == 126) {
            lineData = lineData.deleteCharAt(0);
            game.setFont(game.buttonSprites);
          } else if (n == 1) {
            lineSpacing = 40;
            game.setFont(game.buttonSprites);
          } else if (n == 2) {
            lineSpacing = 40;
            game.setFont(game.iconSprites);
          } else if (n == 3) {
            lineSpacing = 40;
            game.setFont(game.menuSprites);
          } else if (n == 0) {
            lineSpacing = 40;
            game.setFont(game.hudSprites);
          }
          // 96 is '`'. It is tested after the '~' is removed, so a line starting with "~`" loses
          // both.
          if (lineData.charAt(0) == 96) {
            lineData = lineData.deleteCharAt(0);
          }
          // For example, with l = 70 the third visible line is drawn at 70 + 2*40 = 150, centred
          // on m.
          game.drawString(g, lineData, m, l + (k2 - scrollOffset) * lineSpacing, 17);
        }
      }
    }
  }

  public void drawScrollArrow(int i, int j, int k, Graphics g) {
    // j is the x and k the y of frame i of bombTileSet.
    game.bombTileSet.drawFrame(g, i, j, k, 0);
  }

  /**
   * Mode 0 loads and mode 1 saves record j. The layout is one int score, five strings of names,
   * then five int scores. A missing record leaves every field unchanged. The BaseCanvas buffers
   * and positions are static, so a load and a save must not interleave.
   */
  public void serializeState(int i, int j) {
    if (i == 0) {
      BaseCanvas.readBuffer = game.loadRecord(j);
      BaseCanvas.readPos = 0;
      if (BaseCanvas.readBuffer != null) {
        game.score = BaseCanvas.readInt();
        for (byte b1 = 0; b1 < names.length; b1++) {
          names[b1] = BaseCanvas.readString();
        }
        for (byte b1 = 0; b1 < scores.length; b1++) {
          scores[b1] = BaseCanvas.readInt();
        }
      }
    } else if (i == 1) {
      // A fresh 1024-byte buffer is used for each save and is released once saveRecord returns.
      BaseCanvas.writeBuffer = new byte[1024];
      BaseCanvas.writePos = 0;
      BaseCanvas.writeInt(game.score);
      for (byte b1 = 0; b1 < names.length; b1++) {
        BaseCanvas.writeString(names[b1]);
      }
      for (byte b1 = 0; b1 < scores.length; b1++) {
        BaseCanvas.writeInt(scores[b1]);
      }
      game.saveRecord(j, BaseCanvas.writeBuffer);
      BaseCanvas.writeBuffer = null;
    }
  }

}
