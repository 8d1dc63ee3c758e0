/*
 * Runs a MIDP game screen as a state machine on the static state field. init enters STATE_LOAD,
 * and loadAssets spreads asset loading over five update frames; after that the menu, text, map,
 * level-select, transition, play and ending states each have a branch in update, paint and handle,
 * and each is entered through changeState. A transition calls loadLevel, which reads a level's
 * tables with loadData and a stage's map with loadMap into shared static arrays, saves and
 * restores per-level visit flags, and places the player. During play, scenery records sorted by
 * sortEntities are streamed in by scrollEntities and dropped by cullEntities as the camera moves,
 * while updateEntities spawns and parks enemies just off screen. Overlays freeze updates, and
 * saveProgress and loadProgress keep progress in numbered records of the MIDlet's record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

import mk1.MK1Midlet;

/**
 * All fields are static, so the canvas callbacks and the static helpers here all work on one
 * shared set of game data.
 */
public final class GameScreen extends GameCanvas
{
  /**
   * Sizes used when a new game resets levelStars, saveSlots and clearedStages; loops such as those
   * in saveProgress and loadProgress use a literal 6 for the level count and must change with it.
   */
  public static final int MAX_LEVELS = 6;
  public static final int MAX_STAGES = 7;

  /**
   * These values are the cases of the switches in update, paint and handle. state holds STATE_INIT
   * until init moves to STATE_LOAD, and only paint has a branch for STATE_INIT.
   */
  public static final int STATE_INIT = -1;
  public static final int STATE_MENU = 1;
  public static final int STATE_PLAY = 2;
  public static final int STATE_TRANS = 4;
  public static final int STATE_MAP = 5;
  public static final int STATE_LEVEL_SELECT = 6;
  public static final int STATE_LOAD = 7;
  public static final int STATE_OPTIONS = 8;
  public static final int STATE_TEXT = 3;
  public static final int STATE_ENDING = 9;

  /**
   * The current screen. Change it through changeState, which also prepares the data that the new
   * state's paint and handle branches read.
   */
  public static int state = -1;
  /**
   * Highlighted main-menu entry, 0 to 5. The key handler steps over entry 2, which paint does not
   * draw.
   */
  public static int menuIndex;
  /**
   * Index of the loaded level, or -1 when none is loaded. loadLevel reloads level data only when
   * the requested level differs, so setting -1 forces both a reload and a player reset.
   */
  public static int levelIndex;
  public static int stageIndex;
  /**
   * Offset into entities, a multiple of 6, of the record whose tile id is 0x21, as found by
   * sortEntities; 0 means none was found.
   */
  public static int savePointIndex;
  /**
   * Modal overlay over play: 0 none, 1 pause menu, 2 save prompt, 3 to 40 a message from
   * strings[overlayState + 10], 41 and up a message from strings[overlayState]. While it is
   * non-zero, update returns at once, so frameCount and the world stop.
   */
  public static int overlayState;
  /**
   * Frame number at which a timed phase ends. In STATE_LOAD, phaseEnd - frameCount counts down and
   * picks the loadAssets step; STATE_TRANS and STATE_ENDING compare frameCount against it.
   */
  public static int phaseEnd;
  /**
   * Counts update calls made while no overlay is open. Effect expiry, blinking, bobbing and phase
   * ends are measured against it.
   */
  public static int frameCount;
  /**
   * Offset of the map picture inside the map screen's view, kept within minX..maxX and minY..maxY.
   */
  public static int cameraX;
  public static int cameraY;
  /**
   * Per-update scroll step on the map screen, packed as two signed 16-bit halves. A key press sets
   * it and a release (event type 2) clears it.
   */
  public static int dragDelta;

  /**
   * Number of 6-int records in entities, taken from the map header.
   */
  public static int entityCount;
  /**
   * Cursors over the static scenery. lastVisible counts records, in entities order, already
   * reached on the window's end side; sortedOrder entries from firstVisible to the end are those
   * that left the window on its start side. scrollEntities advances both cursors and cullEntities
   * steps them back.
   */
  public static int lastVisible;
  public static int firstVisible;
  /**
   * Static scenery from the map file, 6 ints per record: x, y, width, height, type word and extra
   * word.
   */
  public static int[] entities;
  /**
   * Pairs of (offset into entities, far edge along the scroll axis), ordered by far edge from
   * largest to smallest.
   */
  public static int[] sortedOrder;
  /**
   * Collision boxes from the map file, 5 ints each: x, y, width, height and a kind or flags word;
   * findBlocker reads the blocker type from bits 3 to 7 of the last.
   */
  public static int[] blockers;
  /**
   * Scroll axis from the map header, 0 for x and 1 for y. It is also added to record offsets, so
   * entities[base + orientation] is the near edge and entities[base + 2 + orientation] the size
   * along that axis.
   */
  public static int orientation;
  /**
   * Background fill for play, taken from bits 8 to 31 of a map header word.
   */
  public static int clearColor;
  public static int mapWidth;
  public static int mapHeight;
  public static int[] pickups;
  /**
   * Set to 1 once the save prompt is closed with either key, which stops the save point flashing;
   * loadLevel clears it for each new stage.
   */
  public static int savePromptDone;
  /**
   * Raised when a stage's Critter is spawned; loadLevel clears it.
   */
  public static boolean alertFlag;

  /**
   * Share of visited rooms over all saved levels, worked out when the map screen opens.
   */
  public static int completionPercent;
  /**
   * Sound setting, 0 or 1. The menu flips it and writes it as the one-byte record 8.
   */
  public static int soundOn;
  /**
   * Scroll limits for cameraX and cameraY on the map screen, set by changeState from bounds.
   */
  public static int minX;
  public static int maxX;
  public static int minY;
  public static int maxY;
  /**
   * Time the overlay opened, in milliseconds. Message overlays ignore keys during the first second
   * after it.
   */
  public static long pauseTime;

  /**
   * Paired with Resources.keyTables by setKeyMap. handle compares mapKey results with these
   * values: 1 and 6 step menus and pages back and forward, 2 and 5 scroll the map horizontally,
   * 101 and 103 select, 102 and 103 answer overlays, and 104 and 105 switch between play, map and
   * level select.
   */
  public static final int[] keyActionCodes = {
      2, 5, 1, 6, 101, 108, 109, 104, 105, 106, 107, 102, 103
  };

  // per tile type: bit 16 animated, bits 8..15 sprite slot, bits 0..7 frame
  public static final int[] tileInfo = {
      4864, 5120, 0, 256, 5376, 1280, 67328, 1536, 2048, 2304, 2560, 2816, 3072, 3584, 3840, 4096, 512, 768,
      3328, 69888, 69889, 69890, 69891, 70144, 70145, 70146, 70147, 67329, 67329, 67331, 5632, 5888, 6144, 3584
  };

  public static int[] mazeExits = {
      1304, 151061784, 50332952, 1304, 1304, 33752344, 67110168, 1304, 1304, 1304, 83887384, 16844056,
      132376, 67306776, 1304, 1304, 16909592, 1304, 1304, 50398488, 33686808, 1304, 117441816, 1304, 1304,
      117638424, 1304, 167773464, 84018456, 134415640, 1304, 100730136, 1304, 1304, 1304, 117507352
  };

  /**
   * Text table read by fixed position: 0 to 5 menu entries, 8 to 12 and 40 overlay labels, 13
   * onward messages, 21 onward level names, 27 onward level descriptions, and 37 and 49 the two
   * long text pages.
   */
  public static String[] strings;

  public static Image menuLogo;
  public static Image hudLeft;
  public static Image hudRight;
  public static Image badgeIcon;
  public static Image markerImage;
  public static Image iconSheet;
  public static Image statusIcon;
  /**
   * Cuts iconSheet into 12 by 12 frames; addPickup draws pickup icons from it.
   */
  public static SpriteSheet iconFrames;

  /**
   * Play-scene tree. rootLayer holds every other container except mapLayer, which paint draws
   * first at its own slower scroll. Each container's layer value is set in loadAssets.
   */
  public static Container rootLayer;
  public static Container mapLayer;
  public static Container upperLayer;
  public static Container lowerLayer;
  public static Container enemies;
  public static Container overlay;
  public static Container frontLayer;
  public static Container effects;
  /**
   * The single player sprite. It is created in loadAssets, and loadLevel reuses it across levels
   * and stages.
   */
  public static Player2 player;
  /**
   * Screen-sized 240 by 320 view. Its position drives drawing, scenery streaming and enemy
   * spawning.
   */
  public static Viewport camera;

  /**
   * Two burst images for drawEffect: index 0 for the single image and the smaller bursts, index 1
   * for the widest frames.
   */
  public static Image[] arrowImages = new Image[2];
  /**
   * Map-screen rooms, 5 ints each: x, y, width, height and a visited flag. The room index equals
   * the stage index, and only flagged rooms are drawn.
   */
  public static int[] rooms;
  /**
   * Map-screen strokes, 3 ints each: x, y, and 0 for horizontal or any other value for vertical.
   */
  public static int[] lines;
  /**
   * One saved flag array per level, null until the level is first entered; buildSaveSlot describes
   * the layout.
   */
  public static byte[][] saveSlots;
  /**
   * Message overlays from 3 onward set entry overlayState - 3 to 1 on each accepted key press.
   */
  public static int[] clearedStages = new int[7];
  /**
   * Alias of mapEntities[stageIndex], 5 ints per record: x, y, live-enemy field, type, and an
   * extra value passed to Enemy. Writes here go straight into mapEntities.
   */
  public static int[] currentEntities;
  public static int[][] mapEntities;
  /**
   * Map picture extent: bounds[0] is the width and bounds[1] the height used for the map screen's
   * scroll limits.
   */
  public static int[] bounds;
  /**
   * Five triples of (expiry frame, x, y). Triple 0 holds one timed burst, triples 1 to 3 hold
   * short bursts, and triple 4 holds a marker shown for one frame; see addEffect and drawWorld.
   */
  public static int[] effectQueue = new int[15];
  /**
   * Per-level flag. A value of 1 shows the level's badge on the HUD and on the stage select. It is
   * saved in record 1.
   */
  public static byte[] levelStars = new byte[6];
  /**
   * Offset into the current break array. It moves in steps of two ints per line, so 20 ints is one
   * 10-line page.
   */
  public static int scrollOffset;
  /**
   * Lines per overlay page, 1 to 4. paint sets it and the key handler uses it to turn pages.
   */
  public static int pageSize;
  public static int[] wrappedLines;
  /**
   * Line breaks for STATE_TEXT and STATE_OPTIONS, which share this array; leaving options wraps
   * strings[37] again for the text screen.
   */
  public static int[] pageBreaks;
  /**
   * Graphics by slot. Some slots hold an Image and some a SpriteSheet, so callers cast by slot;
   * slots 5, 16, 19 and 20 stay null.
   */
  public static Object[] sprites;
  /**
   * Five x,y spawn pairs read from each map header.
   */
  public static int[] spawnPoints = new int[10];

  public final void init()
  {
    Resources.loadText();
    setFrameRate(9000);
    setKeyMap(Resources.keyTables, keyActionCodes);
    // Entering STATE_LOAD starts the timed load sequence, which update drives one step per frame.
    changeState(STATE_LOAD, 0);
  }

  public static final void loadAssets()
  {
    // changeState sets phaseEnd ten frames ahead and update increments frameCount before calling
    // here, so the count seen here runs 9, 8, 7 and so on. The cases fire in the order 5, 4, 3, 2,
    // 1, one per frame; other counts do nothing.
    switch (phaseEnd - frameCount)
    {
      case 3:
        // Relies on sprites having been allocated by case 5 two frames earlier. The first four 16
        // by 16 frames of the sheet become separate images in slots 0 to 3.
        SpriteSheet spriteSheet = new SpriteSheet(loadImage("d1.png"), 16, 16);
        for (int i = 0; i < 4; i++)
        {
          Image image = Image.createImage(16, 16);
          spriteSheet.drawFrameClipped(image.getGraphics(), i, 0, 0);
          sprites[i] = image;
        }

        camera = new Viewport();
        camera.setSize(240, 320);
        break;

      case 4:
        menuLogo = loadImage("cv.png");
        hudLeft = loadImage("u.png");
        hudRight = loadImage("u0.png");
        badgeIcon = loadImage("u1.png");
        markerImage = loadImage("fr.png");
        iconSheet = loadImage("i.png");
        iconFrames = new SpriteSheet(iconSheet, 12, 12);
        arrowImages[0] = loadImage("ya.png");
        arrowImages[1] = loadImage("ya1.png");
        // If the icon fails to load, statusIcon stays null and loading goes on.
        try
        {
          statusIcon = Image.createImage("/icons/c.png");
        } catch (Exception exp)
        {
        }
        break;

      case 5:
        // Runs first of the five steps, so it allocates sprites for the later ones. Slots 7, 17
        // and 18 become sheets with their own frame sizes; the rest load <index>.png as plain
        // images.
        System.gc();
        sprites = new Object[25];
        for (int i = 5; i <= 24; i++)
        {
          if (i == 5 || i == 20 || i == 16 || i == 19) continue;
          switch (i)
          {
            case 7:
              sprites[i] = new SpriteSheet(loadImage("7.png"), 16, 16);
              break;
            case 17:
              sprites[i] = new SpriteSheet(loadImage("17.png"), 11, 11);
              break;
            case 18:
              sprites[i] = new SpriteSheet(loadImage("18.png"), 8, 16);
              break;
            default:
              sprites[i] = loadImage(new StringBuffer().append(i).append(".png").toString());
              break;
          }
        }
        break;

      case 2:
        // mapLayer is left out of rootLayer because paint draws it with its own offset.
        rootLayer = new Container();
        mapLayer = new Container();
        upperLayer = new Container();
        lowerLayer = new Container();
        enemies = new Container();
        overlay = new Container();
        frontLayer = new Container();
        effects = new Container();

        player = new Player2();
        // The container layers match the tens of the map-event byte in loadMap: mapLayer 100,
        // upperLayer 80, lowerLayer 60 and frontLayer 10.
        player.layer = 20;
        mapLayer.layer = 100;
        upperLayer.layer = 80;
        lowerLayer.layer = 60;
        enemies.layer = 40;
        effects.layer = 39;
        overlay.layer = 21;
        frontLayer.layer = 10;

        rootLayer.addChild(upperLayer);
        rootLayer.addChild(lowerLayer);
        rootLayer.addChild(enemies);
        rootLayer.addChild(effects);
        rootLayer.addChild(overlay);
        rootLayer.addChild(player);
        rootLayer.addChild(frontLayer);
        // Loads the shared Enemy, PatternMover and Critter tables.
        loadData(-1);
        break;

      case 1:
        // Last step: reads the saved records, wraps strings[37] to 214 pixels for the text screen
        // and opens the menu.
        MK1Midlet.loadRecords();
        pageBreaks = wrapText(strings[37], 214);
        changeState(STATE_MENU, 0);
        System.gc();
        break;
    }
  }

  public static final void clearLayer(Container layer)
  {
    // Removes index 0 until the container is empty, so no child is skipped as the rest shift down.
    while (layer.getChildCount() != 0)
    {
      layer.removeChild(0);
    }
  }

  public static final void loadLevel(int param)
  {
    // param packs the stage in bits 24 to 31, the spawn index in bits 16 to 23 and the level in
    // bits 8 to 15. For example, 0x02040300 enters stage 2 of level 3 at spawn 4.
    stageIndex = param >> 24 & 0xFF;
    // Worked out before levelIndex is overwritten below.
    boolean loadLevelData = levelIndex != (param >> 8 & 0xFF);
    // Spawn points are x,y pairs, so spawn 4 reads spawnPoints[8] and spawnPoints[9].
    int i = (param >> 16 & 0xFF) << 1;

    // loadMap refills mapLayer and lowerLayer, scrollEntities refills the scenery layers, and the
    // transition step in update refills enemies.
    clearLayer(mapLayer);
    clearLayer(upperLayer);
    clearLayer(lowerLayer);
    clearLayer(enemies);
    clearLayer(effects);
    clearLayer(frontLayer);

    savePromptDone = 0;
    alertFlag = false;

    // This stores the current level's room and pickup flags into its slot before levelIndex changes.
    if (levelIndex != -1)
    {
      buildSaveSlot(1);
    } else
    {
      player.changeState(0, 0);
      Player2.facing = 1;
      Player2.hitUntil = -1;
      Player2.invulnerableUntil = -1;
    }

    // On a level change, that level's data are loaded. A level entered for the first time gets a
    // fresh slot with zero flags; otherwise its saved room and pickup flags are copied back.
    if (loadLevelData)
    {
      levelIndex = param >> 8 & 0xFF;
      loadData(levelIndex);

      if (saveSlots[levelIndex] == null)
      {
        saveSlots[levelIndex] = buildSaveSlot(0);
      } else
      {
        restoreSaveSlot();
      }
    }

    // The stage index doubles as the room index, so entering a stage marks its room as visited.
    rooms[stageIndex * 5 + 4] = 1;
    currentEntities = mapEntities[stageIndex];

    int j = currentEntities.length;
    // Field 2 holds the live enemy index. enemies was just cleared, so every entity starts
    // with none.
    for (int k = 0; k < j; k += 5)
    {
      currentEntities[k + 2] = 0;
    }

    // sortEntities needs the entities and entityCount that loadMap has just set.
    loadMap(stageIndex);
    sortEntities();

    // No scenery has been added yet. lastVisible starts at the first record, and firstVisible at
    // the end of sortedOrder means nothing waits on the start side; the first scrollEntities call
    // fills the window.
    firstVisible = entityCount;
    lastVisible = 0;

    // The spawn y is lifted 10 pixels for player states 2 and 5 and 6 pixels for state 4. For
    // example, a spawn at y 200 in state 4 places the player at 194.
    int yPos = spawnPoints[i + 1];
    if (Player2.state != 2 && Player2.state != 5)
    {
      if (Player2.state == 4)
      {
        yPos -= 6;
      }
    } else
    {
      yPos -= 10;
    }
    player.setPosition(spawnPoints[i], yPos);

    camera.setBounds(0, 0, mapWidth, mapHeight);
    // Horizontal maps get 20 pixels of padding, vertical maps none.
    camera.padding = orientation == 0 ? 20 : 0;
    // overlay is cleared here rather than with the other layers; the loop below places this
    // stage's pickups into it.
    clearLayer(overlay);

    int l = pickups.length;
    for (int n = 0; n < l; n += 5)
    {
      if (pickups[n] != stageIndex) continue;
      // Pickup records have 5 ints: stage, x, y, param, flag. Only records on this stage whose flag
      // is still 0 are placed.
      if (pickups[n + 4] == 0)
      {
        addPickup(pickups[n + 3], pickups[n + 1], pickups[n + 2]);
      }
    }
  }

  public static final void changeState(int newState, int param)
  {
    // The state is stored before the switch, so loadLevel and the paint calls that follow already
    // see the new state.
    state = newState;
    switch (state)
    {
      case STATE_MENU:
        MK1Midlet.game.setFrameRate(9000);
        return;

      case STATE_LOAD:
        // Ten frames ahead; loadAssets acts only when 5 to 1 frames remain.
        phaseEnd = frameCount + 10;
        return;

      case STATE_OPTIONS:
        // Clears the camera switch so the next play follows the player again.
        Critter.cameraSwitchFrame = 0;
        pageBreaks = wrapText(strings[49], 214);
        // fall through
      case STATE_TEXT:
        scrollOffset = 0;
        return;

      case STATE_PLAY:
        // The player gets action 4 only when mode is 8 or more and play is entered from a
        // transition (param 0). Returning from the map passes 1 and skips it.
        if (Player2.mode < 8 || param != 0)
        {
          break;
        }
        player.setAction(4, 0);
        return;

      case STATE_TRANS:
        // One frame long. loadLevel runs now; the next update places enemies around the camera
        // and, because frameCount then reaches phaseEnd, starts play.
        phaseEnd = frameCount + 1;
        loadLevel(param);
        return;

      case STATE_MAP:
        // Centres the view on the player's dot. For example, a dot at 50 gives cameraX = 105 - 50
        // = 55, which puts the dot at screen x 15 + 55 + 50 = 120, the middle of the 210-pixel
        // view.
        int i = stageIndex * 5;
        cameraX = 105 - (rooms[i] + rooms[i + 2] * Player2.centerX / mapWidth);
        cameraY = 130 - (rooms[i + 1] + rooms[i + 3] * Player2.centerY / mapHeight);

        // A picture wider than the 210-pixel view gives a negative span and a range of span..0; a
        // narrower one may move over 0..span. For example, bounds[0] of 300 allows cameraX from
        // -90 to 0.
        int spanX = 210 - bounds[0];
        if (spanX < 0)
        {
          minX = spanX;
          maxX = 0;
        } else
        {
          minX = 0;
          maxX = spanX;
        }

        int spanY = 260 - bounds[1];
        if (spanY < 0)
        {
          minY = spanY;
          maxY = 0;
        } else
        {
          minY = 0;
          maxY = spanY;
        }

        dragDelta = 0;

        int visited = 0;
        for (int slot = 0; slot < 6; slot++)
        {
          if (saveSlots[slot] == null) continue;
          // This counts only the room flags (bytes 2 to 2 + room count), not the pickup flags.
          for (int n = 2; n < 2 + saveSlots[slot][0]; n++)
          {
            if (saveSlots[slot][n] == 1)
            {
              visited++;
            }
          }
        }

        // Rooms flagged across all saved slots, out of 42. For example, 21 flagged rooms give 50.
        completionPercent = visited * 100 / 42;
        return;

      case STATE_LEVEL_SELECT:
        // Descriptions start at strings[27], and selectedLevel counts from 1.
        wrappedLines = wrapText(strings[Player2.selectedLevel - 1 + 27], 179);
        return;

      case STATE_ENDING:
        // The ending text stays for 30 frames before update switches to the options page.
        phaseEnd = frameCount + 30;
        break;
    }
  }

  public final void update(long time)
  {
    if (overlayState != 0)
    {
      return;
    }

    // Once per call, this steps the current state and then paints synchronously. While an overlay
    // is open nothing happens, not even a repaint.
    frameCount++;
    switch (state)
    {
      case STATE_LOAD:
        loadAssets();
        break;

      case STATE_PLAY:
        // Scenery is streamed in for the current camera and enemies are spawned or parked. Then
        // enemies, effects, pickups, movers and the player are updated, and the camera moves last
        // so it follows the player's new position.
        scrollEntities();
        updateEntities();
        enemies.update(time);
        effects.update(time);
        bobOverlay();
        lowerLayer.update(time);
        player.update(time);
        // With no switch frame set, the camera follows the player on the side they face. Otherwise
        // it switches to the first effect once frameCount passes cameraSwitchFrame.
        if (Critter.cameraSwitchFrame == 0)
        {
          // The argument, 4 or 8, is chosen by which way the player faces.
          camera.alignTo(player, Player2.facing == 0 ? 4 : 8);
        } else if (frameCount > Critter.cameraSwitchFrame)
        {
          camera.alignTo(effects.getChild(0), 8);
        }
        break;

      case STATE_TRANS:
        // The step cap is held at this value only during the transition. It is restored before play
        // begins.
        camera.maxStep = Integer.MAX_VALUE;
        camera.alignTo(player, Player2.facing == 0 ? 4 : 8);
        // Enemies are placed for records strictly inside a 290 by 370 box starting 30 pixels left
        // of and above the camera. The stored child index is offset by one so that 0 still means
        // none.
        int i = camera.x - 30;
        int j = camera.y - 30;

        for (int k = 0; k < currentEntities.length; k += 5)
        {
          if (isInside(currentEntities[k], currentEntities[k + 1], i, j, 290, 370) && currentEntities[3] >= 0)
          {
            int l = enemies.addChild(new Enemy(currentEntities[k + 3], currentEntities[k], currentEntities[k + 1], currentEntities[k + 4]));
            currentEntities[k + 2] = l + 1;
          }
        }

        // Fills the scenery layers at the camera's new position before the first play frame.
        scrollEntities();
        if (frameCount >= phaseEnd)
        {
          // Horizontal maps cap the camera step at Player2.cameraStep, vertical maps at 20.
          camera.maxStep = orientation == 0 ? Player2.cameraStep : 20;
          changeState(STATE_PLAY, 0);
        }
        break;

      case STATE_MAP:
        // horizontal step in the low half, vertical step in the high half
        int dx = (short) (dragDelta & 0xFFFF);
        int dy = (short) (dragDelta >> 16 & 0xFFFF);

        cameraX += dx;
        if (cameraX < minX)
        {
          cameraX = minX;
        } else if (cameraX > maxX)
        {
          cameraX = maxX;
        }

        cameraY += dy;
        if (cameraY < minY)
        {
          cameraY = minY;
        } else if (cameraY > maxY)
        {
          cameraY = maxY;
        }
        break;

      case STATE_ENDING:
        if (frameCount > phaseEnd)
        {
          changeState(STATE_OPTIONS, 0);
        }
        break;
    }

    // serviceRepaints waits for paint, so each frame is drawn before update returns.
    repaint();
    serviceRepaints();
  }

  public static final void drawHud(Graphics g)
  {
    // Draws the HUD frame, the level badge and two 80-pixel bars starting at x 28: energy on top,
    // which blinks while the player's hit timer runs, and stateTimer below.
    int midColor = 0;
    int shadeColor = 0;
    // The bar is steady once Player2.hitUntil is behind Player2.frameCount. Otherwise it uses the
    // second palette and is skipped on every fourth frame.
    boolean steady = Player2.hitUntil < Player2.frameCount;
    g.drawImage(hudLeft, 4, 4, Graphics.TOP | Graphics.LEFT);
    g.drawImage(hudRight, 124, 4, Graphics.TOP | Graphics.LEFT);
    if (levelStars[Player2.selectedLevel - 1] == 1)
    {
      g.drawImage(badgeIcon, 141, 6, Graphics.TOP | Graphics.LEFT);
      drawAnimFrame(3 + Player2.selectedLevel, 146, 11, 12, 12, g, iconSheet);
    }

    int topColor;
    if (steady)
    {
      topColor = 16558508;
      midColor = 15538979;
      shadeColor = 9439245;
    } else if ((frameCount & 3) != 0)
    {
      topColor = 11140305;
      midColor = 1830271;
      shadeColor = 564560;
    } else
    {
      // blink: skip the energy bar this frame
      topColor = Integer.MIN_VALUE;
    }

    if (topColor != Integer.MIN_VALUE)
    {
      // For example, energy 50 of 100 gives 50 * 80 / 100 + 28 = 68, a 40-pixel bar. An energy of
      // 0 or less draws no bar.
      int end = Player2.energy * 80 / Player2.maxEnergy + 28;
      if (Player2.energy > 0)
      {
        g.setColor(topColor);
        g.drawLine(28, 12, end, 12);
        g.setColor(midColor);
        g.drawLine(28, 13, end, 13);
        g.setColor(shadeColor);
        g.drawLine(28, 14, end, 14);
      }
    }

    // Drawn every frame, even at zero length.
    int end = Player2.stateTimer * 80 / Player2.maxStateTimer + 28;
    g.setColor(16768105);
    g.drawLine(28, 19, end, 19);
    g.setColor(12949292);
    g.drawLine(28, 20, end, 20);
    g.drawLine(28, 21, end, 21);
  }

  public final void hideNotify()
  {
    // Hiding the canvas opens the pause menu (reason 1); pauseGame does nothing outside play or
    // when an overlay is already open.
    pauseGame(1);
  }

  /**
   * Showing the canvas again leaves the pause menu open; play resumes only from its key.
   */
  public final void showNotify()
  {
  }

  public final void resumeGame()
  {
    // The player is created partway through loading, so its input is not reset while still in
    // STATE_LOAD.
    overlayState = 0;
    if (state != STATE_LOAD)
    {
      player.resetInput();
    }
  }

  public static final void drawAnimFrame(int frameIndex, int x, int y, int width, int height, Graphics g, Image sheet)
  {
    // Draws one cell of a horizontal strip: the clip keeps one cell and the sheet is shifted left
    // by frameIndex cells. For example, frame 5 of 12-pixel cells at x 146 draws the sheet at x
    // 86. The clip is then reset to the full screen.
    g.setClip(x, y, width, height);
    g.drawImage(sheet, x - frameIndex * width, y, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, 240, 320);
  }

  public static final void drawShadowText(Graphics g, String s, int x, int y, int color, int alignment)
  {
    // A black copy one pixel to the right sits under the coloured text.
    g.setColor(0);
    g.drawString(s, x + 1, y, alignment);
    g.setColor(color);
    g.drawString(s, x, y, alignment);
  }

  public static final void drawPanel(Graphics g, int x, int y, int width, int height, int fillColor)
  {
    // Fills the inside, then draws two white rounded outlines and a black inner one.
    g.setColor(fillColor);
    g.fillRect(x + 2, y + 2, width - 4, height - 4);
    g.setColor(0xFFFFFF);
    g.drawRoundRect(x, y, width, height, 4, 4);
    g.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 4, 4);
    g.setColor(0);
    g.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 4, 4);
  }

  public static final void drawWrappedText(Graphics g, int[] breaks, String text, int startLine, int lineCount, int x, int y, int anchor)
  {
    // breaks holds start/end pairs from wrapText, and startLine is an offset into it. Line i uses
    // the pair at startLine + 2i, and drawing stops at the end of the array. Lines are 23 pixels
    // apart, and text at y 15 gets a dimmer colour.
    g.setColor(y == 15 ? 0xD7D7D7 : 0xFFFFFF);
    for (int i = 0; i < lineCount; i++)
    {
      int j = startLine + (i << 1);
      if (j + 1 > breaks.length) break;
      g.drawString(text.substring(breaks[j], breaks[j + 1]), x, y + i * 23, anchor);
    }
  }

  public final void pauseGame(int reason)
  {
    // Opens an overlay only during play with none open, and records the time for the one-second
    // key delay. Reasons 41 and up have their message wrapped to 214 pixels here.
    if (overlayState == 0 && state == STATE_PLAY)
    {
      pauseTime = System.currentTimeMillis();
      overlayState = reason;

      if (reason >= 41)
      {
        scrollOffset = 0;
        wrappedLines = wrapText(strings[reason], 214);
      }
      repaint();
      serviceRepaints();
    }
  }

  public final void paint(Graphics g)
  {
    switch (state)
    {
      // STATE_INIT shows only the background; STATE_LOAD adds an animated frame and a percentage.
      case STATE_INIT:
      case STATE_LOAD:
      {
        g.setColor(14927);
        g.fillRect(0, 0, 240, 320);

        if (state != STATE_LOAD)
        {
          break;
        }

        g.setFont(Resources.font);
        SpriteSheet logoSheet = Enemy.sprites[2];
        logoSheet.drawFrame(g, frameCount & 1, 104, 130);
        // The percentage is (7 - frames left) * 20, so 5 frames left shows 40 and 2 frames left
        // shows 100.
        drawShadowText(g, new StringBuffer().append(strings[34]).append((7 - phaseEnd + frameCount) * 20).append('%').toString(), 123, 160, 0xFFFFFF, Graphics.HCENTER | Graphics.TOP);
      }
      break;

      case STATE_MENU:
      case STATE_TEXT:
      case STATE_OPTIONS:
      {
        g.setColor(3355545);
        g.fillRect(0, 0, 240, 320);

        // Decoration positions are stored as x,y pairs.
        int i = Resources.decor15Positions.length;
        for (int j = 0; j < i; j += 2)
        {
          g.drawImage((Image) sprites[15], Resources.decor15Positions[j], Resources.decor15Positions[j + 1], Graphics.TOP | Graphics.LEFT);
        }

        i = Resources.decor13Positions.length;
        for (int j = 0; j < i; j += 2)
        {
          g.drawImage((Image) sprites[13], Resources.decor13Positions[j], Resources.decor13Positions[j + 1], Graphics.TOP | Graphics.LEFT);
        }

        g.setFont(Resources.font);
        if (state == STATE_MENU)
        {
          g.drawImage(menuLogo, 120, 38, Graphics.HCENTER | Graphics.TOP);
          drawPanel(g, 70, 140, 105, 125, 5592405);

          for (int k = 0; k < 6; k++)
          {
            int l = k == menuIndex ? 0xFFFF00 : 14803425;
            // Rows are 23 pixels apart. Entries 3 to 5 move up one row to close the gap left by
            // the hidden entry, so entry 3 sits at 145 + 69 - 23 = 191.
            int top = 145 + k * 23;
            if (k >= 3)
            {
              top -= 23;
            }

            // entry 2 is hidden
            if (k != 2)
            {
              drawShadowText(g, strings[k], 120, top, l, Graphics.HCENTER | Graphics.TOP);
            }
          }
          break;
        }

        // A full-screen panel for the page, plus two corner panels for the soft-key labels.
        drawPanel(g, 10, 10, 220, 305, 0);
        drawPanel(g, 0, 295, 50, 22, 5592405);
        drawPanel(g, 190, 295, 50, 22, 5592405);

        if (state == STATE_TEXT)
        {
          drawWrappedText(g, pageBreaks, strings[37], scrollOffset, 10, 15, 15, Graphics.TOP | Graphics.LEFT);
        } else
        {
          drawWrappedText(g, pageBreaks, strings[49], scrollOffset, 10, 120, 15, Graphics.HCENTER | Graphics.TOP);
        }

        g.setColor(0xFFFFFF);
        g.drawString(strings[38], 25, 299, Graphics.HCENTER | Graphics.TOP);

        // Counts full 10-line pages plus one for leftover lines. For example, 23 lines give 46
        // ints, k = 2 and 23 % 10 = 3, so 3 pages, and scrollOffset 20 shows page 2.
        int k = pageBreaks.length / 20;
        g.drawString(new StringBuffer().append(scrollOffset / 20 + 1).append("/").append((pageBreaks.length >> 1) % 10 == 0 ? k : k + 1).toString(), 215, 299, Graphics.HCENTER | Graphics.TOP);
        break;
      }

      case STATE_PLAY:
        int j = camera.x;
        int k = camera.y;

        g.setColor(clearColor);
        g.fillRect(0, 0, 240, 320);

        if (mapLayer.getChildCount() != 0)
        {
          // background layer scrolls at a quarter of the camera speed
          g.translate(-(j >> 2), -(k >> 2));
          mapLayer.paint(g);
        }

        camera.paint(g);
        rootLayer.paint(g);
        drawWorld(g);
        g.translate(j, k);

        drawHud(g);

        if (overlayState != 0)
        {
          // Lines in the wrapped message, at most 4 per page; with nothing wrapped, one line is
          // assumed.
          pageSize = wrappedLines != null ? wrappedLines.length >> 1 : 1;
          if (pageSize > 4)
          {
            pageSize = 4;
          }

          // For example, 4 lines give a 102-pixel panel; prompts 1 and 2 use a fixed height of 25.
          int panelHeight = pageSize * 23 + 10;

          g.setFont(Resources.font);
          drawPanel(g, 10, 25, 220, overlayState > 2 ? panelHeight : 25, 5592405);
          if (overlayState <= 2)
          {
            drawPanel(g, 0, 295, 50, 22, 5592405);
            drawPanel(g, 190, 295, 50, 22, 5592405);
            g.setColor(0xFFFFFF);

            // The pause menu uses strings 8 to 10, the save prompt strings 11, 12 and 40.
            if (overlayState == 1)
            {
              g.drawString(strings[8], 120, 30, Graphics.HCENTER | Graphics.TOP);
              g.drawString(strings[9], 215, 299, Graphics.HCENTER | Graphics.TOP);
              g.drawString(strings[10], 25, 299, Graphics.HCENTER | Graphics.TOP);
            } else
            {
              g.drawString(strings[11], 120, 30, Graphics.HCENTER | Graphics.TOP);
              g.drawString(strings[12], 25, 299, Graphics.HCENTER | Graphics.TOP);
              g.drawString(strings[40], 215, 299, Graphics.HCENTER | Graphics.TOP);
            }
          } else
          {
            if (overlayState < 41)
            {
              drawWrappedText(g, wrappedLines, strings[overlayState - 3 + 13], scrollOffset, pageSize, 15, 30, Graphics.TOP | Graphics.LEFT);
            } else
            {
              drawWrappedText(g, wrappedLines, strings[overlayState], scrollOffset, pageSize, 15, 30, Graphics.TOP | Graphics.LEFT);
            }

            // Shows the more-pages arrow while later pages remain. For example, 6 lines at 4 per
            // page give 12 ints and step 8: 1 full page plus 1 for 6 % 4 = 2, so page 1 of 2 gets
            // the arrow.
            int step = pageSize << 1;
            int pages = wrappedLines.length / step;
            if (scrollOffset / step + 1 < ((wrappedLines.length >> 1) % pageSize == 0 ? pages : pages + 1))
            {
              ((SpriteSheet) sprites[17]).drawFrameClipped(g, 1, 214, 25 + panelHeight - 4);
            }
          }
        }

        // In mode 8 a panel with strings 39 and 10 is drawn over play.
        if (Player2.mode == 8)
        {
          g.setFont(Resources.font);
          drawPanel(g, 10, 25, 220, 25, 5592405);
          drawPanel(g, 0, 295, 50, 22, 5592405);
          g.setColor(0xFFFFFF);
          g.drawString(strings[39], 120, 30, Graphics.HCENTER | Graphics.TOP);
          g.drawString(strings[10], 25, 299, Graphics.HCENTER | Graphics.TOP);
        }
        break;

      case STATE_MAP:
        drawMapScreen(g);
        break;

      case STATE_LEVEL_SELECT:
        drawStageSelect(g);
        break;

      case STATE_TRANS:
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        break;

      case STATE_ENDING:
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.setFont(Resources.font);
        g.drawString(strings[50], 120, 160, Graphics.HCENTER | Graphics.TOP);
        break;
    }
  }

  public final int handle(int type, int code, int delta, Object data)
  {
    // Routes a key event by state. Type 1 events act, and on the map type 2 stops scrolling. Every
    // path returns 0.
    int keyCode = mapKey(code);

    switch (state)
    {
      case STATE_MENU:
        if (type == 1)
        {
          // Wraps between 0 and 5 and steps over 2 in both directions. For example, going back
          // from 3 lands on 1, and going forward from 1 lands on 3.
          if (keyCode == 1)
          {
            menuIndex--;
            if (menuIndex == 2)
            {
              menuIndex--;
            }
            if (menuIndex < 0)
            {
              menuIndex = 5;
            }
          } else if (keyCode == 6)
          {
            menuIndex++;
            if (menuIndex == 2)
            {
              menuIndex++;
            }
            if (menuIndex > 5)
            {
              menuIndex = 0;
            }
          } else if (keyCode == 101 || keyCode == 103)
          {
            selectMenuItem();
          }
        }
        break;

      case STATE_PLAY:
      case STATE_TRANS:
        if (overlayState == 0)
        {
          if (type == 1 && keyCode == 104)
          {
            // The map cannot be opened while Player2.mode is 6 and its state is 0; the event is
            // then dropped.
            if (Player2.mode == 6 && Player2.state == 0)
            {
              break;
            }

            changeState(STATE_MAP, 0);
          } else
          {
            player.onKeyEvent(type, keyCode);
          }
        } else if (type == 1)
        {
          if (overlayState == 1)
          {
            // In the pause menu, 102 resumes play; 103 closes the overlay and returns to the main
            // menu.
            if (keyCode == 102)
            {
              resumeGame();
            } else if (keyCode == 103)
            {
              overlayState = 0;
              changeState(STATE_MENU, 0);
            }
          } else if (overlayState == 2)
          {
            // Both keys close the prompt and set savePromptDone. Only key 103 saves first.
            if (keyCode == 102 || keyCode == 103)
            {
              if (keyCode == 103)
              {
                saveProgress();
              }
              savePromptDone = 1;
              resumeGame();
            }
          } else if (System.currentTimeMillis() > 1000L + pauseTime)
          {
            if (overlayState < 41)
            {
              clearedStages[overlayState - 3] = 1;
            }

            int nextPage = pageSize << 1;
            int totalPages = wrappedLines.length / nextPage;
            if (scrollOffset / nextPage + 1 < ((wrappedLines.length >> 1) % pageSize == 0 ? totalPages : totalPages + 1))
            {
              scrollOffset += pageSize << 1;
              repaint();
              serviceRepaints();
            } else
            {
              resumeGame();
              Resources.handleEvent(8, 0, null);
            }
          }
        }
        break;

      case STATE_TEXT:
      case STATE_OPTIONS:
        if (type == 1)
        {
          if (keyCode == 103)
          {
            // The options page overwrote pageBreaks, so the text page's breaks are rebuilt before
            // leaving.
            if (state == STATE_OPTIONS)
            {
              pageBreaks = wrapText(strings[37], 214);
            }
            changeState(STATE_MENU, 0);
          } else if (keyCode == 1)
          {
            // Goes back one 10-line page and stops at the first.
            scrollOffset -= scrollOffset != 0 ? 20 : 0;
          } else if (keyCode == 6)
          {
            // Goes forward one page while a later page exists. For example, 23 lines make 3 pages,
            // so scrollOffset stops at 40.
            int pages = pageBreaks.length / 20;
            if ((pageBreaks.length >> 1) % 10 != 0)
            {
              pages++;
            }

            if (pages > 1 && scrollOffset < (pages - 1) * 20)
            {
              scrollOffset += 20;
            }
          }
        }
        break;

      case STATE_MAP:
        if (type == 1)
        {
          if (keyCode == 1 || keyCode == 6)
          {
            // The vertical step goes in the high half: 196608 is 3 << 16, so dy is +3, and -196608
            // gives -3.
            dragDelta = keyCode == 1 ? 196608 : -196608;
          } else if (keyCode == 2 || keyCode == 5)
          {
            // 65533 is 0xFFFD, which update reads as the signed short -3, so dx is -3; key 2 gives
            // +3.
            dragDelta = keyCode == 2 ? 3 : 65533;
          } else if (keyCode == 104)
          {
            player.visible = true;
            // param 1 returns to play without the mode-8 action from changeState.
            changeState(STATE_PLAY, 1);
          } else if (keyCode == 105)
          {
            changeState(STATE_LEVEL_SELECT, 0);
          }

        } else if (type == 2)
        {
          dragDelta = 0;
        }
        break;

      case STATE_LEVEL_SELECT:
        if (type == 1)
        {
          if (keyCode == 105)
          {
            changeState(STATE_MAP, 0);
          } else if (keyCode == 1 || keyCode == 6)
          {
            Player2.cycleSelection(keyCode == 1 ? 0 : 1);
            // The description is rewrapped for the newly selected level.
            wrappedLines = wrapText(strings[Player2.selectedLevel - 1 + 27], 179);
          } else if (keyCode == 104)
          {
            player.visible = true;
            changeState(STATE_PLAY, 1);
          }
        }
        break;

    }

    return 0;
  }

  public static final void selectMenuItem()
  {
    // Runs the highlighted main-menu entry: continue, new game, sound, text page, options page or
    // exit.
    switch (menuIndex)
    {
      case 0:
        // loadProgress restores stars, slots, stats and stageIndex, and returns the saved level or
        // -1 when nothing was saved.
        int target = loadProgress();
        if (target != -1)
        {
          levelIndex = -1;
          // Enters the saved stage of the saved level at spawn 4. levelIndex -1 makes loadLevel
          // reload the level and reset the player.
          changeState(STATE_TRANS, (stageIndex & 0xFF) << 24 | 0x40000 | (target & 0xFF) << 8);
          break;
        }
        // no saved game: start a new one

      case 1:
        // Clears all progress and sets energy, stateTimer and both maximums to 100. Param 0 then
        // enters stage 0 of level 0 at spawn 0.
        clearedStages = new int[MAX_STAGES];
        levelStars = new byte[MAX_LEVELS];
        saveSlots = new byte[MAX_LEVELS][];
        levelIndex = -1;
        Player2.maxStateTimer = Player2.maxEnergy = Player2.stateTimer = Player2.energy = 100;
        changeState(STATE_TRANS, 0);
        break;

      case 2:
        soundOn = 1 - soundOn;
        byte[] arr = {(byte) soundOn};
        try
        {
          // A failed write is ignored; the in-memory setting still changes.
          MK1Midlet.recordStore.setRecord(8, arr, 0, 1);
        } catch (RecordStoreException rsexp)
        {
        }
        break;

      case 3:
        changeState(STATE_TEXT, 0);
        break;

      case 4:
        changeState(STATE_OPTIONS, 0);
        break;

      case 5:
        // Closes the record store and ends the MIDlet.
        MK1Midlet.closeRecords();
        MK1Midlet.game = null;
        MK1Midlet.instance.notifyDestroyed();
        break;
    }
  }

  public static final int findBlocker(int x, int y, int width, int height, int blockerType)
  {
    // Finds a blocker of the given type that overlaps the box, and returns its offset into
    // blockers (a multiple of 5) or -1. Spans are compared along the scroll axis first, with the
    // box widened by 20 pixels on x maps or 30 on y maps. The type is bits 3 to 7 of the kind
    // word; for example, kind 17 is type 2.
    int leftBound;
    int rightBound;
    if (orientation == 0)
    {
      leftBound = x - 20;
      rightBound = x + width + 20;
    } else
    {
      leftBound = y - 30;
      rightBound = y + height + 30;
    }

    for (int i = 0; i < blockers.length; i += 5)
    {
      int start = blockers[i + orientation];
      int end = start + blockers[i + 2 + orientation];
      if (end <= leftBound || rightBound <= start)
      {
        // blockers are sorted, nothing further can overlap
        if (start > rightBound)
        {
          return -1;
        }
        continue;
      }
      if ((blockers[i + 4] & 0xFF) >> 3 != blockerType) continue;

      if (GameCanvas.rectsOverlap(x, y, width, height, blockers[i], blockers[i + 1], blockers[i + 2], blockers[i + 3]))
      {
        return i;
      }
    }

    return -1;
  }

  public static final void updateEntities()
  {
    // The inner box starts 30 pixels before the camera and is 290 by 370; the outer box starts 50
    // before and is 330 by 410. A live enemy leaving the outer box is parked and its field turns
    // negative. A record in the ring between the boxes, just off screen, gets a new Enemy when its
    // field is 0, or revives its parked one.
    int left = camera.x - 30;
    int top = camera.y - 30;
    int left2 = left - 20;
    int top2 = top - 20;
    int k = currentEntities.length;

    if (k > 0)
    {
      // A negative type in the first record makes the stage hold a Critter instead of enemies.
      if (currentEntities[3] >= 0)
      {
        for (int l = 0; l < k; l += 5)
        {
          int entX = currentEntities[l];
          int entY = currentEntities[l + 1];
          int enemyIdx = currentEntities[l + 2];

          if (enemyIdx > 0)
          {
            Enemy enemy = (Enemy) enemies.getChild(enemyIdx - 1);
            // Parking keeps the Enemy in enemies, so the stored child indices keep pointing at the
            // same objects.
            if (!isInside(enemy.x, enemy.y, left2, top2, 330, 410))
            {
              enemy.setState(7, 1);
              currentEntities[l + 2] = -enemyIdx;
            }
          } else if (!isInside(entX, entY, left, top, 290, 370) && isInside(entX, entY, left2, top2, 330, 410))
          {
            if (enemyIdx == 0)
            {
              Enemy enemy = new Enemy(currentEntities[l + 3], entX, entY, currentEntities[l + 4]);
              currentEntities[l + 2] = enemies.addChild(enemy) + 1;
            } else
            {
              enemyIdx = -enemyIdx;
              Enemy enemy = (Enemy) enemies.getChild(enemyIdx - 1);
              enemy.setPosition(entX, entY);
              enemy.setState(1, 0);
              currentEntities[l + 2] = enemyIdx;
            }
          }
        }
      } else if (currentEntities[2] == 0)
      {
        // Spawns once per stage entry, since field 2 then becomes 1, and only while the last byte
        // of the level's save slot is 0. For example, a type of -3 gives Critter id 2.
        if (saveSlots[levelIndex][saveSlots[levelIndex].length - 1] == 0)
        {
          alertFlag = true;
          effects.addChild(new Critter(-currentEntities[3] - 1, currentEntities[0], currentEntities[1]));
        }
        currentEntities[2] = 1;
      }
    }

    // Removes effects that left the scroll window, except those on layer 500.
    cullEntities(effects, 1);
  }

  public static final void addMarker(int id, int level, int x, int y, int layer)
  {
    // An Enemy built from id and level goes into effects rather than enemies, with the chosen
    // layer. cullEntities removes it once it leaves the window unless the layer is 500.
    Enemy sprite = new Enemy(id, x, y, level);
    sprite.layer = layer;
    effects.addChild(sprite);
  }

  public static final void drawEffect(Graphics g, int index)
  {
    // Draws by frames left until expiry: 6 and 0 spread four copies of image 1 20 pixels apart, 5
    // and 1 four copies of image 0 at 20, 4 and 2 four at 12, and 3 a single image. For example, x
    // 100 is stored as 94, and at 1 frame left copies are drawn at 84 and 104.
    int dt = effectQueue[index] - frameCount;
    int offset = 0, tile = 0, burstY = 0, burstX = 0;
    switch (dt)
    {
      case 0:
      case 6:
        tile = 1;
      case 1:
      case 5:
        burstX = effectQueue[index + 1] - 10;
        burstY = effectQueue[index + 2] - 10;
        offset = 20;
        break;
      case 2:
      case 4:
        burstX = effectQueue[index + 1] - 6;
        burstY = effectQueue[index + 2] - 6;
        offset = 12;
        break;
      case 3:
        g.drawImage(arrowImages[0], effectQueue[index + 1], effectQueue[index + 2], Graphics.TOP | Graphics.LEFT);
        return;
    }
    for (int column = 0; column < 2; column++)
    {
      for (int row = 0; row < 2; row++)
      {
        g.drawImage(arrowImages[tile], burstX + column * offset, burstY + row * offset, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  public static final void drawWorld(Graphics g)
  {
    // Draws each effect triple whose expiry frame is not yet behind frameCount. The last triple is
    // drawn as markerImage rather than as a burst.
    int len = effectQueue.length;
    for (int i = 0; i < len; i += 3)
    {
      if (effectQueue[i] < frameCount) continue;
      if (i + 3 < len)
      {
        drawEffect(g, i);
        continue;
      }

      g.drawImage(markerImage, effectQueue[i + 1], effectQueue[i + 2], Graphics.TOP | Graphics.LEFT);
    }

    // Draws two white lines under the player's ladder position, the second two pixels shorter at
    // each end.
    if (Player2.onLadder && Player2.state == 0 && Player2.ladderNear)
    {
      g.setColor(0xFFFFFF);
      int halfWidth = Player2.playerWidth >> 1;
      int halfHeight = Player2.playerHeight >> 1;

      int yy = Player2.ladderY + halfHeight + 1;
      int xx0 = Player2.centerX - halfWidth;
      int xx1 = Player2.centerX + halfWidth;

      g.drawLine(xx0, yy, xx1, yy);
      g.drawLine(xx0 + 2, yy + 1, xx1 - 2, yy + 1);
    }

    // The save point remembered by sortEntities flashes once its offset is non-zero, until the save
    // prompt is done.
    if (savePointIndex != 0 && savePromptDone == 0)
    {
      g.setColor((frameCount & 1) == 1 ? 0xFF9933 : 0xFF0000);
      g.fillRect(GameScreen.entities[savePointIndex] + 11, GameScreen.entities[savePointIndex + 1] + 11, 5, 3);
    }
  }

  public static final void addEffect(int x, int y, int dt)
  {
    // Picks a triple by dt. Values 1 to 6 overwrite triple 0 to expire dt frames ahead. A dt of 0
    // takes the first expired of triples 1 to 3 for 3 frames, and drops the effect if all are
    // busy. Any other value sets the marker triple for the current frame only, stored without the
    // 6-pixel shift.
    int len = effectQueue.length;
    if (dt > 0 && dt < 7)
    {
      effectQueue[0] = frameCount + dt;
      effectQueue[1] = x - 6;
      effectQueue[2] = y - 6;
    } else if (dt == 0)
    {
      for (int i = 3; i < len - 3; i += 3)
      {
        if (effectQueue[i] >= frameCount) continue;
        effectQueue[i] = frameCount + 3;
        effectQueue[i + 1] = x - 6;
        effectQueue[i + 2] = y - 6;
        return;
      }
    } else
    {
      effectQueue[len - 3] = frameCount;
      effectQueue[len - 2] = x;
      effectQueue[len - 1] = y;
    }
  }

  public static final void sortEntities()
  {
    // Builds sortedOrder for the current entities and finds the save point; it must run after
    // loadMap and before the first scrollEntities.
    savePointIndex = 0;
    sortedOrder = new int[entityCount << 1];

    for (int idx = 0; idx < entityCount; idx++)
    {
      int base = idx * 6;

      // Tile id 0x21 in the top byte of the type word marks the save point; when several records
      // have it, the last one wins.
      if (((entities[base + 4] >> 24) & 0xFF) == 0x21)
      {
        savePointIndex = base;
      }

      sortedOrder[idx << 1] = base;
      // The far edge is the near edge plus the size along the scroll axis. For example, x 100 with
      // width 40 on an x map gives 140.
      sortedOrder[(idx << 1) + 1] = entities[base + orientation] + entities[base + 2 + orientation];
    }

    // bubble sort by far edge, descending
    for (int pass = 0; pass < entityCount - 1; pass++)
    {
      boolean swapped = false;
      // Compares neighbours from the end back to pass, moving larger far edges forward, and a pass
      // without swaps ends the sort. For example, far edges 50, 90, 70 end up as 90, 70, 50.
      for (int j = entityCount - 1 - 1; j >= pass; j--)
      {
        int pos2 = j << 1;

        if (sortedOrder[pos2 + 1 + 2] > sortedOrder[pos2 + 1])
        {
          int tmp1 = sortedOrder[pos2 + 2];
          int tmp2 = sortedOrder[pos2 + 2 + 1];

          sortedOrder[pos2 + 2] = sortedOrder[pos2];
          sortedOrder[pos2 + 2 + 1] = sortedOrder[pos2 + 1];

          sortedOrder[pos2] = tmp1;
          sortedOrder[pos2 + 1] = tmp2;
          swapped = true;
        }
      }
      if (!swapped) break;
    }
  }

  public static final void scrollEntities()
  {
    // The window reaches 20 pixels past each screen edge along the scroll axis. For example,
    // camera.x 100 on an x map gives 80 to 360.
    int windowStart = orientation == 0 ? camera.x : camera.y;
    windowStart -= 20;
    int windowEnd = orientation == 0 ? windowStart + 240 : windowStart + 320;
    windowEnd += 40;

    // Brings back records that left on the start side, largest far edge first, once their far edge
    // is inside the window again.
    for (; firstVisible < entityCount && sortedOrder[firstVisible * 2 + 1] >= windowStart; firstVisible++)
    {
      int base = sortedOrder[firstVisible * 2];
      addEntity(entities[base], entities[base + 1], entities[base + 2], entities[base + 3], entities[base + 4], entities[base + 5]);
    }

    // Adds records in file order while their near edge is inside the window. It stops at the first
    // record beyond, so it expects records in ascending order of near edge.
    for (; lastVisible < entityCount && entities[lastVisible * 6 + orientation] <= windowEnd; lastVisible++)
    {
      int base = lastVisible * 6;
      addEntity(entities[base], entities[base + 1], entities[base + 2], entities[base + 3], entities[base + 4], entities[base + 5]);
    }

    // Removes the sprites now outside the window and steps the cursors back for them.
    cullEntities(upperLayer, 0);
    cullEntities(frontLayer, 0);
  }

  public static final void addEntity(int x, int y, int w, int h, int type, int extra)
  {
    // Builds one scenery sprite. The top byte of type is a tileInfo index that gives the graphics
    // slot. The low byte picks the look: 1 a plain slot graphic or an animated Tile, 0 a
    // TiledSprite repeated by bits 16 to 23 and 8 to 15, 2 a Tile with no sheet and its frame
    // taken from extra.
    int i = 0;
    Object texture = null;
    Sprite entity = new Sprite();
    entity.setPosition(x, y);
    entity.setSize(w, h);

    int look = type & 0xFF;
    int tileId = (type >> 24) & 0xFF;

    // Tile ids above 33 leave the slot at 0.
    if (tileId <= 33)
    {
      i = (tileInfo[tileId] >> 8) & 0xFF;
    }

    switch (look)
    {
      case 1:
        // For example, a tileInfo entry of 0x10703 would give an animated Tile from frame 3 of
        // slot 7.
        if ((tileInfo[tileId] >> 16) == 0)
        {
          texture = sprites[i];
        } else
        {
          texture = new Tile(tileInfo[tileId] & 0xFF, (SpriteSheet) sprites[i], w, h);
        }
        break;

      case 0:
        int tileIndex = tileInfo[tileId] & 0xFF;
        texture = new TiledSprite(sprites[i], (type >> 16) & 0xFF, (type >> 8) & 0xFF, tileIndex);
        break;

      case 2:
        // extra << 16 >> 24 is the sign-extended byte in bits 8..15. For example, 0x0350
        // gives frame 3 on layer 0x50 = 80.
        texture = new Tile(extra << 16 >> 24, null, w, h);
        break;
    }

    entity.setFrame(texture);
    // The low byte of extra is the layer, which also decides the container below.
    int layer = extra & 0xFF;
    entity.layer = layer;

    // Layers 80 and above go to upperLayer, all others to frontLayer.
    if (layer >= 80)
    {
      upperLayer.addChild(entity);
    } else
    {
      frontLayer.addChild(entity);
    }
  }

  public static final void cullEntities(Container cont, int param)
  {
    // Removes children lying wholly outside the scroll window that scrollEntities uses. For
    // scenery (param 0), each removal steps lastVisible back if the sprite lies past the end and
    // firstVisible back otherwise, so the sprite can be streamed in again. In other containers,
    // layer-500 children are kept.
    int start = orientation == 0 ? camera.x : camera.y;
    start -= 20;
    int end = orientation == 0 ? start + 240 : start + 320;
    end += 40;

    int count = cont.getChildCount();
    if (count == 0)
    {
      return;
    }

    for (int i = 0; i < count; i++)
    {
      Container child = cont.getChild(i);
      int pos = orientation == 0 ? child.x : child.y;
      int size = orientation == 0 ? child.width : child.height;

      if (pos + size < start || pos > end)
      {
        if (param == 0)
        {
          if (pos > end)
          {
            lastVisible--;
          } else
          {
            firstVisible--;
          }
        } else if (child.layer == 500)
        {
          continue;
        }

        // i-- rechecks the index that the next child has just moved into.
        cont.removeChild(i--);
        count = cont.getChildCount();
      }
    }
  }

  public static final void loadMap(int mapIdx)
  {
    // Reads /res/<level>_<map>.map. The file holds a header (counts, size, axis and colour word,
    // scenery count, five spawn pairs), then 12-byte events, then 8-byte blockers, 12 bytes for
    // kind 24. Any read error ends loading silently and keeps what was set so far.
    StringBuffer sb = new StringBuffer();
    int i = 0;
    // On level 5, each stage below 9 loads map file 0.
    int mapFile = levelIndex == 5 && stageIndex < 9 ? 0 : mapIdx;
    DataInputStream dis = null;

    try
    {
      sb.append("/res/").append(levelIndex).append('_').append(mapFile).append(".").append("map");
      dis = new DataInputStream(".map".getClass().getResourceAsStream(sb.toString()));

      int eventCount = dis.readShort();
      int blockerCount = dis.readShort();
      int[] blockerData = new int[blockerCount * 5];

      mapWidth = dis.readShort();
      mapHeight = dis.readShort();

      int packed = dis.readInt();
      orientation = packed & 0xFF;
      clearColor = (packed >> 8) & 0xFFFFFF;

      int order = dis.readInt();
      // The scenery count is the sum of bits 16 to 23 and the low byte.
      int count = ((order >> 16) & 0xFF) + (order & 0xFF);
      entityCount = count;
      int[] entityData = new int[count * 6];

      for (i = 0; i < 10; i++)
      {
        spawnPoints[i] = dis.readShort();
      }

      i = 0;
      for (int j = 0; j < eventCount; j++)
      {
        int lo = dis.readInt();
        int hi = dis.readInt();
        int type = dis.readInt();
        // x and y are signed 12-bit fields in bits 20 to 31 and 8 to 19 of lo. Width and height
        // sit in the same places in hi, with height unsigned.
        int x = lo >> 20;
        int y = (lo << 12) >> 20;
        int width = hi >> 20;
        int height = (hi >> 8) & 0xFFF;
        // extra joins the low byte of hi, as bits 8 to 15, with the low byte of lo. Its low byte
        // is the layer, and its tens select the group, matching the container layers from
        // loadAssets. For example, 85 is group 8, a scenery record bound for upperLayer.
        int extra = ((hi & 0xFF) << 8) | (lo & 0xFF);
        int t = extra & 0xFF;
        t = t / 10;
        switch (t)
        {
          case 1:
          case 8:
            int slot = i * 6;
            entityData[slot] = x;
            entityData[slot + 1] = y;
            entityData[slot + 2] = width;
            entityData[slot + 3] = height;
            entityData[slot + 4] = type;
            entityData[slot + 5] = extra;
            i++;
            break;
          case 6:
            // The pattern index comes from bits 8 to 15 of extra.
            PatternMover spriteGroup = new PatternMover(((extra >> 8 & 0xFF)));
            int moverTile = (type >> 24) & 0xFF;
            TiledSprite sheet = new TiledSprite(sprites[(tileInfo[moverTile] >> 8) & 0xFF], (type >> 16) & 0xFF, (type >> 8) & 0xFF, tileInfo[moverTile] & 0xFF);
            spriteGroup.setFrame(sheet);
            spriteGroup.setPosition(x, y);
            spriteGroup.setSize(width, height);
            lowerLayer.addChild(spriteGroup);
            break;
          case 10:
            Sprite mapObject = new Sprite();
            int tile = type & 0xFF;
            int objectTile = (type >> 24) & 0xFF;
            if (tile == 0)
            {
              TiledSprite tiledSprite = new TiledSprite(sprites[(tileInfo[objectTile] >> 8) & 0xFF], type >> 16 & 0xFF, type >> 8 & 0xFF, tileInfo[objectTile] & 0xFF);
              mapObject.setFrame(tiledSprite);
            } else
            {
              mapObject.setFrame(sprites[(tileInfo[objectTile] >> 8) & 0xFF]);
            }

            mapObject.setPosition(x, y);
            mapLayer.addChild(mapObject);
            break;
        }
      }
      // entities is replaced only after every event has been read.
      entities = entityData;

      for (int j = 0; j < blockerCount; j++)
      {
        int base = j * 5;
        int lo = dis.readInt();
        int hi = dis.readInt();
        blockerData[base] = lo >> 20;
        blockerData[base + 1] = (lo << 12) >> 20;
        blockerData[base + 2] = hi >> 20;
        blockerData[base + 3] = (hi >> 8) & 0xFFF;
        int kind = lo & 0xFF;
        // kind 24 carries its flags in an extra word
        if (kind != 24)
        {
          blockerData[base + 4] = kind;
        } else
        {
          blockerData[base + 4] = dis.readInt();
        }
      }
      blockers = blockerData;
    } catch (Exception e)
    {
    } finally
    {
      if (dis != null)
      {
        try
        {
          dis.close();
        } catch (IOException exp)
        {
        }
      }
    }
  }

  public static final void drawMapScreen(Graphics g)
  {
    // Draws the map screen: a header with the level name and completion, four scroll arrows, the
    // visited rooms, the gap strokes and a blinking player dot.
    g.setFont(Resources.font);
    g.setColor(863818);
    g.fillRect(0, 0, 240, 320);

    g.setColor(0xFF0000);
    g.drawRoundRect(0, 0, 238, 318, 2, 2);

    g.setColor(0xFFF600);
    g.drawRoundRect(2, 2, 80, 21, 4, 4);
    g.drawRoundRect(84, 2, 147, 21, 4, 4);
    g.drawRoundRect(2, 26, 232, 290, 4, 4);

    g.setColor(0xFFFFFF);
    g.drawString(strings[levelIndex + 21], 8, 6, Graphics.TOP | Graphics.LEFT);
    g.drawString(new StringBuffer().append(strings[33]).append(completionPercent).append('%').toString(), 97, 6, Graphics.TOP | Graphics.LEFT);

    int len = rooms.length;
    int i = 0;
    SpriteSheet arrows = (SpriteSheet) sprites[17];

    arrows.drawFrameClipped(g, 0, 114, 25);
    arrows.drawFrameClipped(g, 1, 114, 306);
    arrows.drawFrameClipped(g, 2, 2, 160);
    arrows.drawFrameClipped(g, 3, 226, 160);

    // Map drawing is clipped to the 210 by 260 view and shifted by cameraX and cameraY.
    g.setClip(15, 40, 210, 260);
    g.translate(15 + cameraX, 40 + cameraY);

    for (i = 0; i < len; i += 5)
    {
      // Only visited rooms get a white outline and a grey fill.
      if (rooms[i + 4] != 1) continue;
      g.setColor(0xFFFFFF);
      g.drawRect(rooms[i], rooms[i + 1], rooms[i + 2], rooms[i + 3]);
      g.setColor(5530195);
      g.fillRect(rooms[i] + 1, rooms[i + 1] + 1, rooms[i + 2] - 1, rooms[i + 3] - 1);
    }

    // 5-pixel strokes in the background colour, horizontal when field 2 is 0 and vertical
    // otherwise, cut gaps into the room outlines.
    g.setColor(863818);
    len = lines.length;

    for (i = 0; i < len; i += 3)
    {
      if (lines[i + 2] == 0)
      {
        g.drawLine(lines[i], lines[i + 1], lines[i] + 5, lines[i + 1]);
      } else
      {
        g.drawLine(lines[i], lines[i + 1], lines[i], lines[i + 1] + 5);
      }
    }

    g.setColor(0xFFFFFF);
    i = stageIndex * 5;

    // The player dot is scaled into the room rectangle. For example, a room at x 40 and 20 wide,
    // with centerX 480 on a 960 map, gives 50.
    int px = rooms[i] + rooms[i + 2] * Player2.centerX / mapWidth;
    int py = rooms[i + 1] + rooms[i + 3] * Player2.centerY / mapHeight;
    g.setColor((frameCount & 1) == 1 ? 0xFFFF00 : 0xFF0000);
    g.fillRect(px, py, 2, 2);
  }

  public static final void drawStageSelect(Graphics g)
  {
    // Draws the level-select screen. The left column has a badge for each level whose star flag is
    // 1, 40 pixels apart, and the selected one is framed and shown with its wrapped description.
    // Energy and timer values sit at the top right.
    StringBuffer sb = new StringBuffer();
    g.setFont(Resources.font);
    g.setColor(863818);
    g.fillRect(0, 0, 240, 320);

    g.setColor(0xFF0000);
    g.drawRoundRect(0, 0, 238, 318, 2, 2);

    g.setColor(0xFFF600);
    g.drawRoundRect(2, 2, 43, 312, 4, 4);
    g.drawRoundRect(47, 2, 187, 60, 4, 4);
    g.drawRoundRect(47, 64, 187, 250, 4, 4);

    g.setColor(0xFFFFFF);
    for (int i = 0; i < 6; i++)
    {
      if (levelStars[i] != 1) continue;
      int y = i * 40;
      if (i == Player2.selectedLevel - 1)
      {
        g.drawRect(15, 8 + y, 19, 19);
        drawWrappedText(g, wrappedLines, strings[i + 27], 0, 10, 54, 65, Graphics.TOP | Graphics.LEFT);
      }
      int yy = 8 + y - 1;
      g.drawImage(badgeIcon, 14, yy, Graphics.TOP | Graphics.LEFT);
      drawAnimFrame(i + 4, 19, yy + 5, 12, 12, g, iconSheet);
    }

    g.drawImage(statusIcon, 53, 11, Graphics.TOP | Graphics.LEFT);
    g.drawString(strings[35], 83, 12, Graphics.TOP | Graphics.LEFT);
    g.drawString(strings[36], 83, 30, Graphics.TOP | Graphics.LEFT);

    // Negative energy is shown as 0.
    sb.append(Player2.energy > 0 ? Player2.energy : 0).append('/').append(Player2.maxEnergy);
    // The numbers end at x 232.
    g.drawString(sb.toString(), 232, 12, Graphics.RIGHT | Graphics.TOP);

    sb.delete(0, sb.length());
    sb.append(Player2.stateTimer).append('/').append(Player2.maxStateTimer);
    g.drawString(sb.toString(), 232, 30, Graphics.RIGHT | Graphics.TOP);
  }

  public static final void addPickup(int param, int x, int y)
  {
    // Places a 12 by 12 pickup icon in overlay. The frame is the low byte of param modulo 10, so
    // 23 gives frame 3, and the whole param becomes the sprite's layer.
    int frame = (param & 0xFF) % 10;

    Sprite mapObject = new Sprite();
    Tile tile = new Tile(frame, iconFrames, 12, 12);
    mapObject.setSize(12, 12);
    mapObject.layer = param;
    mapObject.setFrame(tile);
    mapObject.setPosition(x, y);
    overlay.addChild(mapObject);
  }

  public static final void bobOverlay()
  {
    // Moves every pickup 1 pixel up while frameCount & 7 is 0 to 3 and 1 pixel down while it is 4
    // to 7, so each bobs within 4 pixels of its place.
    int count = overlay.getChildCount();
    if (count > 0)
    {
      boolean up = (frameCount & 7) < 4;
      for (int i = 0; i < count; i++)
      {
        overlay.getChild(i).translate(0, up ? -1 : 1);
      }
    }
  }

  /**
   * Reads /res/<index>.data. -1 loads the shared enemy, pattern and critter tables, and any level
   * index loads that level's entities, rooms, lines, bounds and pickups. Most counts are single
   * signed bytes, so those arrays hold at most 127 ints.
   */
  public static final void loadData(int dataIndex)
  {
    DataInputStream dis = null;
    StringBuffer sb = new StringBuffer();

    try
    {
      sb.append("/res/").append(dataIndex).append(".data");
      dis = new DataInputStream(sb.getClass().getResourceAsStream(sb.toString()));

      if (dataIndex < 0)
      {
        // shared tables for all levels
        int typeCount = dis.readUnsignedByte();
        Enemy.presets = new int[typeCount];
        // typeCount counts ints, 14 per type. Fields 0 to 2 are bits 0 to 2 of one flag byte,
        // fields 3 to 5 are unsigned bytes and fields 6 to 13 are ints. For example, flag byte 5
        // gives 1, 0, 1.
        for (int i = 0; i < typeCount; i += 14)
        {
          byte flags = dis.readByte();
          for (int j = 0; j < 14; j++)
          {
            Enemy.presets[i + j] = j <= 2 ? flags >> j & 1
                : j <= 5 ? dis.readUnsignedByte() : dis.readInt();
          }
        }

        int animCount = dis.readByte();
        Enemy.scripts = new int[animCount][];
        for (int i = 0; i < animCount; i++)
        {
          int n = dis.readByte();
          Enemy.scripts[i] = new int[n];
          for (int j = 0; j < n; j++)
          {
            // Each group of four holds three signed bytes, then an int.
            Enemy.scripts[i][j] = j % 4 <= 2 ? dis.readByte() : dis.readInt();
          }
        }

        int patternCount = dis.readByte();
        PatternMover.patternTable = new int[patternCount][];
        for (int i = 0; i < patternCount; i++)
        {
          int n = dis.readByte();
          PatternMover.patternTable[i] = new int[n];
          for (int j = 0; j < n; j++)
          {
            // Each triple holds one unsigned byte, then two signed bytes.
            PatternMover.patternTable[i][j] = j % 3 != 0 ? dis.readByte() : dis.readUnsignedByte();
          }
        }

        Critter.paths = new int[6][];
        for (int i = 0; i < 6; i++)
        {
          int n = dis.readInt();
          Critter.paths[i] = new int[n];
          for (int j = 0; j < n; j++)
          {
            // Paths 0 to 3 use groups of three bytes and an int; paths 4 and 5 use pairs of a byte
            // and an int. Path lengths are ints, unlike the other counts.
            Critter.paths[i][j] = i < 4
                ? j % 4 != 3 ? dis.readByte() : dis.readInt()
                : (j & 1) == 0 ? dis.readByte() : dis.readInt();
          }
        }
        return;
      }

      int stageCount = dis.readByte();
      mapEntities = new int[stageCount][];
      for (int i = 0; i < stageCount; i++)
      {
        int n = dis.readByte();
        mapEntities[i] = new int[n];
        for (int j = 0; j < n; j++)
        {
          // Fields 0 and 1 are shorts and fields 3 and 4 are bytes. Field 2 is not in the file and
          // stays 0 for the live-enemy index.
          int field = j % 5;
          if (field <= 1)
          {
            mapEntities[i][j] = dis.readShort();
          } else if (field >= 3)
          {
            mapEntities[i][j] = dis.readByte();
          }
        }
      }

      int roomCount = dis.readByte();
      rooms = new int[roomCount];
      for (int i = 0; i < roomCount; i++)
      {
        // Field 4, the visited flag, is not in the file. It starts at 0 and is later filled from
        // the save slot.
        int field = i % 5;
        if (field <= 1)
        {
          rooms[i] = dis.readShort();
        } else if (field <= 3)
        {
          rooms[i] = dis.readByte();
        }
      }

      int lineCount = dis.readByte();
      lines = new int[lineCount];
      for (int i = 0; i < lineCount; )
      {
        // Each triple holds x and y as shorts, then the direction as a byte.
        lines[i++] = dis.readShort();
        lines[i++] = dis.readShort();
        lines[i++] = dis.readByte();
      }

      int boundCount = dis.readByte();
      bounds = new int[boundCount];
      for (int i = 0; i < boundCount; i++)
      {
        // The first two values are shorts giving the map picture size; the rest are bytes.
        if (i <= 1)
        {
          bounds[i] = dis.readShort();
        } else
        {
          bounds[i] = dis.readByte();
        }
      }

      int pickupCount = dis.readByte();
      pickups = new int[pickupCount];
      for (int i = 0; i < pickupCount; i++)
      {
        // The stage is a byte, and x, y and param are shorts. The flag field is not read and
        // starts at 0.
        int field = i % 5;
        if (field == 0)
        {
          pickups[i] = dis.readByte();
        } else if (field <= 3)
        {
          pickups[i] = dis.readShort();
        }
      }
    } catch (Exception e)
    {
    } finally
    {
      if (dis != null)
      {
        try
        {
          dis.close();
        } catch (IOException exp)
        {
        }
      }
    }
  }

  // slot layout: room count, pickup count, room flags, pickup flags, trailing flag
  public static final byte[] buildSaveSlot(int mode)
  {
    // Mode 0 returns a new zeroed slot holding only the counts. Any other mode copies the current
    // level's room and pickup flags into saveSlots[levelIndex], which must already exist, and
    // returns null. The trailing byte is left as it is.
    byte roomCount = (byte) (rooms.length / 5);
    byte pickupCount = (byte) (pickups.length / 5);
    // For example, 4 rooms and 3 pickups give 10 bytes: counts at 0 and 1, rooms at 2 to 5, pickups
    // at 6 to 8, trailing flag at 9.
    byte size = (byte) (roomCount + pickupCount + 3);

    if (mode == 0)
    {
      byte[] slot = new byte[size];
      slot[0] = roomCount;
      slot[1] = pickupCount;
      return slot;
    }

    for (int i = 2; i < size; i++)
    {
      if (i < roomCount + 2)
      {
        saveSlots[levelIndex][i] = (byte) rooms[(i - 2) * 5 + 4];
      } else if (i < size - 1)
      {
        saveSlots[levelIndex][i] = (byte) pickups[(i - 2 - roomCount) * 5 + 4];
      }
    }
    return null;
  }

  /**
   * Copies the flags from the current level's slot back into rooms and pickups. The trailing byte is
   * skipped.
   */
  public static final void restoreSaveSlot()
  {
    int length = saveSlots[levelIndex].length;
    // The room count comes from the slot itself, so the slot and the loaded rooms and pickups must
    // share one layout.
    byte roomCount = saveSlots[levelIndex][0];
    for (int i = 2; i < length; i++)
    {
      if (i < roomCount + 2)
      {
        rooms[(i - 2) * 5 + 4] = saveSlots[levelIndex][i];
      } else if (i < length - 1)
      {
        pickups[(i - 2 - roomCount) * 5 + 4] = saveSlots[levelIndex][i];
      }
    }
  }

  public static final void saveProgress()
  {
    // Record 1 gets 16 bytes: level, stage, maximum energy, maximum stateTimer and six star flags.
    // Records 2 to 7 get each level's slot, or a single zero byte for a level not yet entered.
    // Only the maximums are written, so a load starts with full energy and timer. Errors are
    // ignored.
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    try
    {
      dos.writeByte(levelIndex);
      dos.writeByte(stageIndex);
      dos.writeInt(Player2.maxEnergy);
      dos.writeInt(Player2.maxStateTimer);
      for (int i = 0; i < 6; i++)
      {
        dos.writeByte(levelStars[i]);
      }
      dos.flush();
      byte[] data = bos.toByteArray();
      MK1Midlet.recordStore.setRecord(1, data, 0, data.length);

      for (int i = 0; i < 6; i++)
      {
        if (saveSlots[i] != null)
        {
          MK1Midlet.recordStore.setRecord(i + 2, saveSlots[i], 0, saveSlots[i].length);
        } else
        {
          MK1Midlet.recordStore.setRecord(i + 2, new byte[1], 0, 1);
        }
      }
    } catch (Exception e)
    {
    } finally
    {
      try
      {
        bos.close();
      } catch (IOException exp)
      {
      }
      System.gc();
    }
  }

  public static final int loadProgress()
  {
    byte level = -1;
    ByteArrayInputStream bis = null;

    try
    {
      // Slots are reset first, so a missing or failed load leaves every level unentered.
      saveSlots = new byte[6][];
      byte[] data = MK1Midlet.recordStore.getRecord(1);
      // a one-byte record means nothing was saved
      if (data.length != 1)
      {
        bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        level = dis.readByte();
        // stageIndex is set here directly so selectMenuItem can pack it into the transition.
        stageIndex = dis.readByte();
        Player2.energy = Player2.maxEnergy = dis.readInt();
        Player2.stateTimer = Player2.maxStateTimer = dis.readInt();
        for (int i = 0; i < 6; i++)
        {
          levelStars[i] = dis.readByte();
        }

        for (int i = 0; i < 6; i++)
        {
          byte[] slot = MK1Midlet.recordStore.getRecord(2 + i);
          // One-byte records, the ones written for unentered levels, stay null.
          if (slot.length != 1)
          {
            saveSlots[i] = slot;
          }
        }
        return level;
      }
    } catch (Exception e)
    {
    } finally
    {
      if (bis != null)
      {
        try
        {
          bis.close();
        } catch (IOException exp)
        {
        }
      }
    }

    return level;
  }

  public static final boolean isInside(int px, int py, int x, int y, int width, int height)
  {
    // The comparisons are strict, so a point on any edge counts as outside; for example, px equal
    // to x gives false.
    if (px > x && px < x + width && py > y && py < y + height)
    {
      return true;
    }
    return false;
  }

  // returns the side of the obstacle hit while moving by (dx, dy): 0 top, 1 bottom, 2 left, 3 right, -1 none
  public static final int collisionSide(int dx, int dy, int x, int y, int w, int h, int ox, int oy, int ow, int oh)
  {
    // Treats (x, y) as a point on the line of motion. By cross-multiplying instead of dividing, it
    // tests whether the mover reaches the near horizontal face within that face's span, then the
    // near vertical face; equal products count as a hit. For example, a 10 by 10 box at (0, 5)
    // moving (0, 4) into an obstacle at (0, 12, 20, 20) gives edgeY 2 and cross 0, which lies
    // between -40 and 80, so it returns 0.
    if (GameCanvas.rectsOverlap(x, y, w, h, ox, oy, ow, oh))
    {
      int left = ox;
      int right = ox + ow;
      int top = oy;
      int bottom = oy + oh;
      int edgeLeft = left - w;
      int edgeRight = right;
      int edgeTop;
      check:
      {
        int edgeY;
        if (dy > 0)
        {
          edgeY = top - h;
        } else
        {
          if (dy >= 0)
          {
            // With no vertical motion the face test is skipped, and the side then follows dx
            // alone.
            edgeTop = Integer.MAX_VALUE;
            break check;
          }
          edgeY = bottom;
        }

        int cross = (edgeY - y) * dx;
        int crossLeft = (edgeLeft - x) * dy;
        int crossRight = (edgeRight - x) * dy;
        if (((cross > crossLeft) ^ (cross > crossRight)) || cross == crossLeft || cross == crossRight)
        {
          if (dy > 0)
          {
            return 0;
          }
          return 1;
        }

        edgeTop = top - h;
        int edgeBottom = bottom;
        int edgeX;
        if (dx > 0)
        {
          edgeX = left - w;
        } else
        {
          if (dx >= 0)
          {
            break check;
          }
          edgeX = right;
        }

        int crossX = (edgeX - x) * dy;
        int crossTop = (edgeTop - y) * dx;
        int crossBottom = (edgeBottom - y) * dx;
        if (((crossX > crossTop) ^ (crossX > crossBottom)) || crossX == crossTop || crossX == crossBottom)
        {
          if (dx > 0)
          {
            return 2;
          }
          return 3;
        }
      }

      // If neither test hits, the side follows dx when dy is 0 and dy otherwise.
      if (edgeTop == Integer.MAX_VALUE)
      {
        if (dx > 0)
        {
          return 2;
        }
        return 3;
      }
      if (dy > 0)
      {
        return 0;
      }
      return 1;
    }
    return -1;
  }

  // returns start/end index pairs of the lines; '~' forces a line break
  public static final int[] wrapText(String text, int maxWidth)
  {
    // Holds at most 100 lines. For example, "ab~cd" gives 0, 2, 3, 5.
    int[] breaks = new int[200];
    int pos = 0;
    int count = 0;
    int length = text.length();
    StringBuffer sb = new StringBuffer();

    lineLoop:
    while (pos < length)
    {
      boolean overflow = false;
      int remaining = maxWidth;
      breaks[count++] = pos;
      char ch = text.charAt(pos);
      // Widths are added up one character at a time. A character that overflows starts the next
      // line, while '~' ends the line and is skipped.
      while (ch != '~')
      {
        sb.delete(0, sb.length());
        sb.append(ch);
        remaining -= Resources.font.stringWidth(sb.toString());
        if (remaining < 0)
        {
          overflow = true;
          break;
        }
        if (++pos >= length)
        {
          breaks[count++] = pos;
          break lineLoop;
        }
        ch = text.charAt(pos);
      }
      breaks[count++] = pos;
      if (!overflow)
      {
        pos++;
      }
    }

    int[] result = new int[count];
    for (int i = 0; i < count; i++)
    {
      result[i] = breaks[i];
    }
    return result;
  }
}
