/*
 * Loads the window textures and fonts, keeps the state of the in-game windows (dialogs, inventory,
 * storage, trade, shop, chat, friend list, options) and draws them into a SpriteBatch. Callers
 * change that state through the setters (setSelection, setMode, setQuickSlot, appendChat and
 * others) and then call the draw methods each frame; `dirty` tells the owner that a scene2d list
 * needs rebuilding, and consumeDirty clears it. Items travel as comma-separated ids
 * "group,index,color[,flag]", and their icons are cut from iconSheets[group - 1] in 50x47 cells,
 * 20 per row, tinted through constants.colorHexes. The owner must fill iconSheets before any icon
 * is drawn, and must assign itemNames before describeItem or a draw method that names items runs.
 */
package app.assets;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Touchpad;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Align;

import app.config.GameConstants;
import app.config.Helpers;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class GameWindows {

    /**
     * Body of the current dialog; drawDialogue splits it on '>' into pages and lineIndex picks the
     * page shown.
     */
    public String bodyText;
    public String titleText;

    public Sprite messageBox;
    public Sprite boardFrame;
    public Sprite questFrame;
    public Sprite questHeader;
    public Sprite inventoryFrame;
    public Sprite playersFrame;
    /**
     * Index 0 is the chat button and index 1 the unfriend/unignore button in the friend list;
     * setSelection cuts its own button sprites separately.
     */
    public Sprite[] buttonSprites;
    public Sprite barTrack;
    public Sprite barCap;
    public Sprite barFill;
    public Sprite secondBar;
    public Sprite shopFrame;
    public Sprite tradeFrame;
    public Sprite tradeAcceptButton;
    public Sprite storageFrame;
    public Sprite slotHighlight;

    public Sprite notifyIcon;
    public Sprite paperdollFrame;
    public Sprite tabOne;
    public Sprite tabTwo;

    public Sprite rightPanel;
    public Sprite chrSelected;
    public Sprite chatPanel;
    public Sprite peoplePanel;
    public Sprite configFrame;

    public Sprite portrait;

    public BitmapFont font;
    public BitmapFont smallFont;
    public BitmapFont titleFont;

    public Texture buttonSheet;
    public Texture barsSheet;
    public Texture coinSheet;

    public MusicPlayer musicPlayer;

    /**
     * One 70x32 sprite per id in selectionIds, rebuilt by setSelection; slotOffsets gives each one
     * its x position.
     */
    public Sprite[] actionButtons;
    public Sprite[] configToggles;
    /**
     * Kept in 1..maxQuantity by setQuantity and shown between the two picker buttons in
     * drawDialog.
     */
    public int quantity;
    public int partnerId;

    public ShapeRenderer shapes;
    public Texture background;

    public ScrollPane questPane;
    public ScrollPane listPane;
    public ScrollPane chatPane;

    /**
     * Values 1, 2 and 3 choose which overlay drawSidePanel puts over the right panel; 0 draws
     * none.
     */
    public int activeTab;
    public int pageCount;

    public String chatLog;
    public String worldLog;

    public String tooltipText;

    /**
     * Used only to measure wrapped text width in drawTooltip and drawStatus, and cleared after
     * each measure so text does not pile up in the cache.
     */
    public BitmapFontCache fontCache;

    public Sprite barbershopFrame;

    public GameConstants constants;
    public Helpers helpers;

    /**
     * Keys are "group,index" or, for colour-specific names, "group,index,color"; lookups here
     * never include the flag field.
     */
    public Map<String, String> itemNames;
    /**
     * One conversation string per sender name; the TreeMap keeps the keys sorted, which is the
     * order category 1 of buildFriendList lists them in.
     */
    public TreeMap<String, String> privateLogs;
    /**
     * Unread private message count per sender; getUnreadTotal returns the number of senders, not
     * the sum of the counts.
     */
    public Map<String, Integer> unreadNames;

    /**
     * Set to 2 by the chat buttons and setTargetName to mean a private conversation with
     * targetName is open; appendChat skips the unread count for that conversation.
     */
    public int mode;
    public String partnerName;
    public String localName;

    public Skin skin;
    /**
     * Raised whenever list content or mode changes; consumeDirty reports it once and lowers it.
     */
    public boolean dirty;

    /**
     * Names from setSortedNames; a leading '-' marks a name that buildFriendList skips in its
     * first pass and shows grayed in category 2.
     */
    public String[] sortedNames;
    public String randomWord;

    /**
     * 0 is the platform on which the four chat filter options are forced off (see toggleOption,
     * saveOptions and loadOptions) and the desktop login background is used.
     */
    public int platformType;

    public String resultText;
    public String selectedName;
    public String targetName;

    /**
     * Indexed by group - 1; index 13 also holds the money pouch icon (row 0, cell 0) and the
     * equipment-extra icon (row 1, cell 0).
     */
    public Texture[] iconSheets;


    public int lineIndex;
    /**
     * Set to -1 whenever mode or target changes and to -2 when the local player posts in the
     * public chat.
     */
    public float scrollOffset;

    /**
     * Indices 0-3 are the chat filters stored as "all", "friends", "privates", "info"; 4-6 are
     * "music", "sfx" and "nw".
     */
    public boolean[] options;
    public Sprite selectionSprite;
    /**
     * Three quick slots: [0] and [1] hold counts for two fixed group-14 items, [2] holds
     * "count,group,index,color..." for one chosen item; "0" means empty.
     */
    public String[] tradeSlots;
    /**
     * 0 means nothing selected, 1 the money pouch, and n > 1 the entry items[n - 2] of the row
     * passed to drawItemRow.
     */
    public int selectedSlot;
    public boolean confirmPending;
    public List<String> quests;

    public String statusText;
    /**
     * Counts four ticks per unit of the duration given to setStatus; drawStatus shows it while
     * positive.
     */
    public int statusTimer;
    public int saveTimer;
    /**
     * x offset of each action button relative to its window; a 0 entry hides that button in
     * drawMessage and drawDialog.
     */
    public int[] slotOffsets;

    public String[] selectionIds;
    public int selectionCount;
    public String[] craftRecipe;
    public int maxQuantity;
    public boolean fastStep;
    public int hoverState;
    public Sprite avblIcon;

    public int screenWidth;
    public int screenHeight;

    /**
     * platform picks the login background, while the right panel's texture and height depend on
     * whether the running application is Android. Every sprite is cut from a sheet at fixed pixel
     * rectangles and placed in coordinates centred on the screen, so (0,0) is the middle and the
     * right edge is screenWidth / 2.
     */
    public GameWindows(BitmapFont font, BitmapFont smallFont, BitmapFont titleFont, int screenWidth, int screenHeight, ShapeRenderer shapes, int platform) {
        bodyText = "";
        titleText = "";
        resultText = "";
        this.font = font;
        this.smallFont = smallFont;
        this.titleFont = titleFont;

        this.fontCache = new BitmapFontCache(this.font, true);
        this.shapes = shapes;

        platformType = platform;

        if (platform == 0) {
            background = new Texture(Gdx.files.internal("data/bglogin1.jpg"));
        } else {
            background = new Texture(Gdx.files.internal("data/bglogin1-m.jpg"));
        }

        buttonSheet = new Texture(Gdx.files.internal("data/i_buttons.png"));

        buttonSprites = new Sprite[2];
        buttonSprites[0] = new Sprite(buttonSheet, 255, 33, 26, 17);
        buttonSprites[1] = new Sprite(buttonSheet, 300, 33, 26, 17);

        notifyIcon = new Sprite(buttonSheet, 280, 0, 36, 32);
        notifyIcon.setPosition(screenWidth / 2 - 225, screenHeight / 2 - 35);

        avblIcon = new Sprite(buttonSheet, 316, 0, 14, 13);


        Texture messageSheet = new Texture(Gdx.files.internal("data/i_message.png"));
        messageBox = new Sprite(messageSheet, 0, 0, 276, 186);

        Texture boardSheet = new Texture(Gdx.files.internal("data/i_board.png"));
        boardFrame = new Sprite(boardSheet, 0, 0, 239, 300);
        boardFrame.setPosition(-200, -150);

        Texture questSheet = new Texture(Gdx.files.internal("data/i_quest.png"));

        questFrame = new Sprite(questSheet, 0, 0, 276, 186);
        questFrame.setPosition(-230, -70);

        questHeader = new Sprite(questSheet, 0, 186, 276, 14);
        questHeader.setPosition(-230, -59);

        Texture inventorySheet = new Texture(Gdx.files.internal("data/i_inventory.png"));
        inventoryFrame = new Sprite(inventorySheet, 0, 0, 380, 320);
        inventoryFrame.setPosition(-270, -170);

        Texture playersSheet = new Texture(Gdx.files.internal("data/i_players.png"));
        playersFrame = new Sprite(playersSheet, 0, 0, 239, 300);
        playersFrame.setPosition(-200, -150);

        barsSheet = new Texture(Gdx.files.internal("data/i_bars.png"));
        barTrack = new Sprite(barsSheet, 12, 0, 11, 100);
        // The vertical bar sits 10 px in from the left edge and 110 px below the top; drawStatBar
        // places its fill at the same spot.
        barTrack.setPosition(-screenWidth / 2 + 10, screenHeight / 2 - 110);
        barCap = new Sprite(barsSheet, 24, 0, 130, 18);
        barCap.setPosition(screenWidth / 2 - 400 - 130, screenHeight / 2 - 28);

        Texture shopSheet = new Texture(Gdx.files.internal("data/i_shop.png"));
        shopFrame = new Sprite(shopSheet, 0, 0, 211, 300);
        shopFrame.setPosition(-185, -150);

        Texture tradeSheet = new Texture(Gdx.files.internal("data/i_trade.png"));
        tradeFrame = new Sprite(tradeSheet, 0, 0, 495, 384);
        tradeFrame.setPosition(-340, -192);
        tradeAcceptButton = new Sprite(tradeSheet, 415, 384, 60, 25);
        tradeAcceptButton.setPosition(75, -187);

        Texture storageSheet = new Texture(Gdx.files.internal("data/i_storage.png"));
        storageFrame = new Sprite(storageSheet, 0, 0, 495, 384);
        storageFrame.setPosition(-340, -192);

        coinSheet = new Texture(Gdx.files.internal("data/misc_g.png"));

        Texture highlightSheet = new Texture(Gdx.files.internal("data/itemselection.png"));
        slotHighlight = new Sprite(highlightSheet, 0, 0, 50, 47);
        selectionSprite = new Sprite(highlightSheet, 50, 0, 28, 28);

        Texture paperdollSheet = new Texture(Gdx.files.internal("data/i_paperdoll.png"));
        paperdollFrame = new Sprite(paperdollSheet, 0, 0, 380, 320);
        paperdollFrame.setPosition(-270, -170);
        tabOne = new Sprite(paperdollSheet, 0, 320, 69, 18);
        tabOne.setPosition(-241, 115);
        tabTwo = new Sprite(paperdollSheet, 70, 320, 81, 18);
        tabTwo.setPosition(-247, 115);

        // The Android panel is 384 px tall and the other one 480 px, both 190 px wide, so both are
        // anchored at the bottom right.
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            Texture rightSheet = new Texture(Gdx.files.internal("data/m_right.png"));
            rightPanel = new Sprite(rightSheet, 0, 0, 190, 384);
        } else {
            Texture rightSheet = new Texture(Gdx.files.internal("data/i_right.png"));
            rightPanel = new Sprite(rightSheet, 0, 0, 190, 480);
        }
        rightPanel.setPosition(screenWidth / 2 - 190, -screenHeight / 2);

        Texture chrSelectedSheet = new Texture(Gdx.files.internal("data/i_chrselected.png"));
        chrSelected = new Sprite(chrSelectedSheet, 0, 0, 123, 193);
        chrSelected.setPosition(screenWidth / 2 - 182, -screenHeight / 2 + 8);

        Texture chatsSheet = new Texture(Gdx.files.internal("data/i_chats.png"));
        chatPanel = new Sprite(chatsSheet, 0, 0, 123, 193);
        chatPanel.setPosition(screenWidth / 2 - 182, -screenHeight / 2 + 8);

        Texture peopleSheet = new Texture(Gdx.files.internal("data/i_people.png"));
        peoplePanel = new Sprite(peopleSheet, 0, 0, 123, 193);
        peoplePanel.setPosition(screenWidth / 2 - 182, -screenHeight / 2 + 8);

        Texture configSheet = new Texture(Gdx.files.internal("data/i_config.png"));
        configFrame = new Sprite(configSheet, 0, 0, 239, 300);
        configFrame.setPosition(-200, -150);
        configToggles = new Sprite[2];
        configToggles[0] = new Sprite(configSheet, 0, 300, 239, 21);
        configToggles[1] = new Sprite(configSheet, 0, 321, 239, 21);

        // Both toggle strips share one position because drawOptionToggles draws only one of them,
        // chosen by platformType.
        configToggles[0].setPosition(-200, -104);
        configToggles[1].setPosition(-200, -104);

        Texture barbershopSheet = new Texture(Gdx.files.internal("data/i_barbershop.png"));
        barbershopFrame = new Sprite(barbershopSheet, 0, 0, 400, 150);
        barbershopFrame.setPosition(-270, -170);


        this.constants = new GameConstants();
        this.helpers = new Helpers();

        this.selectedSlot = 0;
        // Quantity starts at 1, the lower bound that setQuantity enforces.
        this.quantity = 1;

        actionButtons = new Sprite[4];
        slotOffsets = new int[4];

        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        activeTab = 0;
        pageCount = 0;
        selectionCount = 0;

        mode = 0;
        targetName = null;

        unreadNames = new HashMap<String, Integer>();
        privateLogs = new TreeMap<String, String>();

        Gdx.graphics.getDensity();

        skin = new Skin(Gdx.files.internal("skins/uiskin.json"));

        dirty = false;

        sortedNames = null;

        chatLog = "";
        worldLog = "";

        // Picks one entry of constants.slogans at random for each new instance.
        randomWord = constants.slogans[(new Random()).nextInt(constants.slogans.length)];

        selectionIds = null;

        // filled in by the owner of this object
        iconSheets = new Texture[14];

        lineIndex = 0;
        // -1 is the value used for a fresh view; see setMode and setTargetName.
        scrollOffset = -1;

        options = new boolean[7];
        // Each quick slot starts as "0", the empty marker read by getQuickSlot and drawQuickSlots.
        tradeSlots = new String[]{"0", "0", "0"};

        confirmPending = false;
        quests = new ArrayList<String>();

        statusText = "";
        statusTimer = 0;

    }

    public int getActiveTab() {
        return activeTab;
    }

    public String[] getSelectionIds() {
        return selectionIds;
    }

    public int[] getSlotOffsets() {
        return slotOffsets;
    }

    public String getTargetName() {
        return targetName;
    }

    public int getMode() {
        return mode;
    }

    public String[] getCraftRecipe() {
        return craftRecipe;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getSelectedSlot() {
        return selectedSlot;
    }

    /**
     * The id is "group,index[,color[,flag]]", and a leading '-' on the index is stripped before
     * lookup. The exact id is tried first, then "group,index". Example: "3,-7,2" looks up
     * "3,-7,2", then "3,7", and prefixes colorNames[2]. It needs at least two fields, itemNames
     * must already be assigned.
     */
    public String describeItem(String actualId) {

        String[] stats = actualId.split(",");
        // Only the index field loses its '-' signs; the first lookup still uses the unmodified id.
        stats[1] = stats[1].replace("-", "");

        String desc = "";
        if (itemNames.containsKey(actualId)) {
            desc = itemNames.get(actualId);
        } else if (itemNames.containsKey(stats[0] + "," + stats[1])) {
            desc = itemNames.get(stats[0] + "," + stats[1]);
        } else {
            desc = "unknown item";
        }
        // A group-10 item flagged "4" with color 0 is named "Empty ..." instead of getting a
        // color; an id without the flag field has no flag. Group 14 and color 0 never get a color
        // prefix.
        if (stats[0].equals("10") && stats.length > 3 && stats[3].equals("4")) {
            // A flagged group-10 item with a nonzero colour keeps its plain name with no colour
            // prefix.
            if (stats[2].equals("0"))
                desc = "Empty " + desc;
        } else if (stats.length > 2 && !stats[2].equals("0") && !stats[0].equals("14")) {

            desc = constants.colorNames[Integer.parseInt(stats[2])] + " " + desc;
        }

        return desc;
    }

    public String getResultText() {
        return resultText;
    }

    public boolean isConfirmPending() {
        return confirmPending;
    }

    /**
     * Category 0 and 2 list sortedNames, sorted in place so the shared array stays sorted
     * afterward. Category 1 lists privateLogs keys in TreeMap order. Names starting with '-' are
     * skipped in the first pass; category 2 lists them afterward in gray with the '-' removed.
     */
    public ScrollPane buildFriendList(int category) {

        // Stays empty when sortedNames is null or the category is not 0, 1 or 2, so the pane then
        // holds an empty table.
        List<String> names = new ArrayList<String>();
        Table table = new Table();
        table.top();

        if (category == 0 || category == 2) {
            if (sortedNames != null) {
                // Sorting in place changes the order of the shared sortedNames array, not of a
                // copy.
                Arrays.sort(sortedNames);
                names = Arrays.asList(sortedNames);
            }
        } else if (category == 1) {
            for (Map.Entry<String, String> e : privateLogs.entrySet()) {
                names.add(e.getKey());
            }
        }

        Label.LabelStyle whiteStyle = new Label.LabelStyle(font, Color.valueOf("FFFFFF"));
        Label.LabelStyle grayStyle = new Label.LabelStyle(font, Color.valueOf("C3C3C3"));

        // Shared by every unfriend/unignore button; it reads the name stored on the clicked actor,
        // clears the dialog with resetState and then opens a two-button confirmation, because
        // setSelection("0,1") yields buttons 0 and 1 at offsets 40 and 166.
        ClickListener unfriendListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                selectedName = event.getListenerActor().getName();

                resetState();
                setSelection("0,1");
                titleText = "Unfriending";
                bodyText = "Are you sure you want to unfriend " + selectedName + "?";
                confirmPending = true;


                if (musicPlayer != null) {
                    musicPlayer.play("tap");
                }
            }
        };
        for (String s : names) {
            if (s.startsWith("-")) {
                continue;
            }

            String unreads = "";
            if (unreadNames.containsKey(s)) {
                unreads = " [" + unreadNames.get(s) + "]";
            }
            Label label = new Label(s + unreads, skin);
            label.setStyle(whiteStyle);
            table.add(label).expandX().fillX().height(30).padLeft(20);
            // The local player's own row gets no buttons.
            if (!s.equals(localName)) {

                Actor ignoreButton;
                // In category 2 each normal row gets the unfriend button first and the chat button
                // after it, so that row has three cells.
                if (category == 2) {
                    ignoreButton = new ImageButton(new SpriteDrawable(buttonSprites[1]));
                    ignoreButton.addListener(unfriendListener);
                    ignoreButton.setName(s);
                    table.add(ignoreButton).width(26).padRight(0);
                }

                ignoreButton = new ImageButton(new SpriteDrawable(buttonSprites[0]));
                ignoreButton.setName(s);
                // Opens a private chat with the clicked name: mode 2 plus `dirty` tells the owner
                // to rebuild, and scrollOffset -1 marks a fresh view.
                ignoreButton.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        targetName = event.getListenerActor().getName();
                        mode = 2;
                        dirty = true;
                        scrollOffset = -1;

                        if (musicPlayer != null) {
                            musicPlayer.play("tap");
                        }
                    }
                });
                table.add(ignoreButton).width(26).padLeft(10);
            }

            table.row();
        }

        // Second pass over the same list, so ignored names always follow every normal name in
        // category 2.
        if (category == 2) {
            for (String s : names) {
                if (s.startsWith("-")) {
                    // Removes only the leading marker, so the name matches the one stored for the
                    // normal rows.
                    s = s.replaceFirst("-", "");
                    Label label = new Label(s, skin);
                    label.setStyle(grayStyle);
                    table.add(label).expandX().fillX().height(30).padLeft(20);


                    Actor unignoreButton = new ImageButton(new SpriteDrawable(buttonSprites[1]));

                    unignoreButton.addListener(unfriendListener);
                    unignoreButton.setName(s);
                    table.add(unignoreButton).width(26);

                    table.row();

                }
            }
        }


        // Height is capped at 236 px and the pane's top edge stays at screenHeight / 2 + 125; for
        // example, content 400 px tall gives a 236 px pane at y = screenHeight / 2 - 111 that
        // scrolls.
        table.setFillParent(true);
        Container<Table> container = new Container<Table>(table).top();

        container.width(215);
        container.pack();
        float usedHeight = container.getHeight();
        usedHeight = usedHeight > 236 ? 236 : usedHeight;
        listPane = new ScrollPane(container);
        // Horizontal scrolling off and vertical on, with overscroll disabled both ways.
        listPane.setScrollingDisabled(true, false);
        listPane.setBounds(screenWidth / 2 - 190, screenHeight / 2 + 125 - usedHeight, 215, usedHeight);
        listPane.setOverscroll(false, false);
        // Layout and updateVisualScroll make size and scroll position valid before the first frame
        // is drawn.
        listPane.layout();
        listPane.updateVisualScroll();

        return listPane;
    }

    public String getQuickSlot(int which) {
        // Maps the "0" empty marker to null; `which` must be 0..2.
        return tradeSlots[which].equals("0") ? null : tradeSlots[which];
    }


    public boolean consumeDirty() {
        // Returns true once for each time the flag was raised, so a second call in a row returns
        // false.
        if (dirty) {
            dirty = false;
            return true;
        }
        return false;
    }

    public void refreshMenu() {
        dirty = true;
    }

    public int getPartnerId() {
        return partnerId;
    }

    public String getSelectedName() {
        return selectedName;
    }

    public int getUnreadTotal() {
        return unreadNames.size();
    }

    public int getPageCount() {
        return pageCount;
    }

    public void advancePage(boolean right) {
        if (right) {
            // Moving right increments the page, while moving left resets it to 1 instead of
            // stepping back.
            pageCount++;
        } else {
            pageCount = 1;
        }

    }

    public void setPage(int page) {
        pageCount = page;
    }

    /**
     * The mode argument is not read; this draws only the frame.
     */
    public void drawPlayers(SpriteBatch sb, int mode) {

        playersFrame.draw(sb);
    }

    public void drawPlayersFrame(SpriteBatch sb) {

        playersFrame.draw(sb);
    }

    /**
     * Type 1 stores the sound options and type 2 the chat filters (all false on platform 0); any
     * other type stores nothing. Every type still flushes, and the returned array is the live
     * options field.
     */
    public boolean[] saveOptions(Preferences prefs, int type) {

        if (type == 1) {

            prefs.putBoolean("music", options[4]);
            prefs.putBoolean("sfx", options[5]);
            prefs.putBoolean("nw", options[6]);

        } else if (type == 2) {
            if (platformType == 0) {
                prefs.putBoolean("all", false);
                prefs.putBoolean("friends", false);
                prefs.putBoolean("privates", false);
                prefs.putBoolean("info", false);

            } else {
                prefs.putBoolean("all", options[0]);
                prefs.putBoolean("friends", options[1]);
                prefs.putBoolean("privates", options[2]);
                prefs.putBoolean("info", options[3]);

            }

        }

        prefs.flush();
        return options;
    }

    public void setActiveTab(int id) {
        this.activeTab = id;
    }

    public void setSelection(String ids) {
        // Each id is a column of the button sheet: id n becomes the 70x32 cell at x = n * 70 in
        // row 0, so "0,1" yields the first two cells.
        this.selectionIds = ids.split(",");

        selectionCount = selectionIds.length;


        actionButtons = new Sprite[selectionCount];
        for (int i = 0; i < selectionCount; i++) {

            actionButtons[i] = new Sprite(buttonSheet, Integer.parseInt(selectionIds[i]) * 70, 0, 70, 32);

        }

        // Only one or two buttons get positions here: a single button sits at 108 and a pair at 40
        // and 166. Other counts leave slotOffsets as they were, so callers use resetState first to
        // clear old offsets.
        if (selectionCount == 1) {
            slotOffsets[0] = 108;
        }
        if (selectionCount == 2) {
            slotOffsets[0] = 40;
            slotOffsets[1] = 166;
        }


    }

    public void setMode(int mode) {
        // scrollOffset resets only on a real mode change, so setting the same mode again keeps the
        // scroll.
        if (this.mode != mode) {
            this.mode = mode;
            scrollOffset = -1;
        }

        // Entering mode 1 clears the log filled by appendChat type "1".
        if (mode == 1) {
            worldLog = "";
        }
        // Runs on every call: it raises `dirty` and drops any open confirmation.
        resetPending();
    }

    public void setCraftRecipe(String[] recipe) {

        this.craftRecipe = recipe;
    }

    /**
     * Storage rows put the count first, hence rev = true. Both rows share selectedSlot, and
     * lastItem 34 or 24 resets the selection when it points past the row being drawn.
     */
    public void drawStorage(SpriteBatch sb, int subframe, String[] invSlots, String[] scrollSlots) {

        storageFrame.draw(sb);

        String title = "";
        if (subframe == 1) {
            title = "Stored Apparel";
        } else if (subframe == 2) {
            title = "Stored Weapons";
        } else if (subframe == 3) {
            title = "Stored Items";
        }

        font.draw(sb, title, -30, 170, 200, Align.left, true);

        drawItemRow(71, 86, 5, sb, invSlots, 34, -1, true);
        drawItemRow(-206, 44, 4, sb, scrollSlots, 24, -1, true);

    }

    public void loadOptions(Preferences prefs) {
        boolean defaultValue = false;
        // Chat filters default to on for any platform above 0 and off for platform 0; sound
        // options have their own fixed defaults.
        if (platformType > 0) {
            defaultValue = true;
        }
        options[0] = prefs.getBoolean("all", defaultValue);
        options[1] = prefs.getBoolean("friends", defaultValue);
        options[2] = prefs.getBoolean("privates", defaultValue);
        options[3] = prefs.getBoolean("info", defaultValue);

        options[4] = prefs.getBoolean("music", true);
        options[5] = prefs.getBoolean("sfx", true);
        options[6] = prefs.getBoolean("nw", false);

    }

    public void drawStatBar(SpriteBatch sb, int shiftY, int exp, int health) {
        // shiftY is the filled height in px out of 100, cut from the bottom of the sheet column so
        // the fill ends at y 100; for example, 40 takes rows 60-99. A new sprite is built on each
        // call.
        barFill = new Sprite(barsSheet, 0, 100 - shiftY, 11, shiftY);
        barFill.setPosition(-screenWidth / 2 + 10, screenHeight / 2 - 110);
        barFill.draw(sb);

        barTrack.draw(sb);

        // exp is used directly as the second bar's width in px, starting at x 26 of the sheet.
        secondBar = new Sprite(barsSheet, 26, 18, exp, 9);
        secondBar.setPosition(screenWidth / 2 - 129 - 400, screenHeight / 2 - 23);
        secondBar.draw(sb);

        barCap.draw(sb);

        // Moves the number 4 px left per digit after the first; health 250 gives m = 2 and an 8 px
        // shift.
        int m = (String.valueOf(health).length() - 1);

        font.draw(sb, "" + health, screenWidth / 2 - 420 - (m * 4), screenHeight / 2 - 14);
    }

    public void setPortrait(Texture portrait) {
        // Keeps a 260x180 region of the texture at the dialog position, used by drawPortrait.
        this.portrait = new Sprite(portrait, 0, 0, 260, 180);
        this.portrait.setPosition(-230, -70);
    }

    public int getSelectionCount() {
        return selectionCount;

    }

    public void setQuantity(int num) {
        // The lower bound is checked first, so a maxQuantity below 1 wins; with maxQuantity 0, num
        // 5 gives 0.
        if (num < 1) {
            quantity = 1;
        } else if (num > maxQuantity) {
            quantity = maxQuantity;
        } else {
            quantity = num;
        }
    }

    public void setFastStep(boolean fast) {
        fastStep = fast;
    }

    public int getQuantityStep() {
        // The amount a quantity button steps by: 10 when fastStep is set, else 1.
        return fastStep ? 10 : 1;
    }

    public void drawGatherList(SpriteBatch sb, String[] entries) {
        playersFrame.draw(sb);

        int count = 0;
        // Reads entries 1 to 5; entry 0 is not drawn, and each "0" entry leaves no gap because
        // count only grows for drawn items.
        for (int i = 1; i < 6; i++) {

            if (entries[i].equals("0")) {
                continue;
            }

            String[] stats = entries[i].split(",");
            int group = Integer.parseInt(stats[0]);
            // Fields are "group,?,index,color"; the second field is not read and the 1-based index
            // becomes 0-based here.
            int item = Integer.parseInt(stats[2]) - 1;
            int color = Integer.parseInt(stats[3]);

            // Cell row and column come from the index: item 22 gives row 1, column 2, so the
            // region starts at (100, 47); group 14 moves one cell right.
            int iconsCol = (int) Math.floor(item / 20);
            int iconsW = 50;
            int iconsH = 47;

            int offsetX = 0;
            if (group == 14) offsetX++;
            Sprite spIcon = new Sprite(
                    iconSheets[group - 1],
                    (item - iconsCol * 20 + offsetX) * iconsW,
                    iconsCol * iconsH, iconsW, iconsH);

            float[] rgb = helpers.parseHexColor(constants.colorHexes[color]);
            spIcon.setColor(rgb[0], rgb[1], rgb[2], 1.0f);

            spIcon.setPosition(-190, 53 - count * 50);
            spIcon.draw(sb);


            // Returns to the 1-based index so the id matches the itemNames keys.
            item++;
            String actualId = group + "," + item + "," + color;
            String desc = describeItem(actualId);


            font.draw(sb, desc, -130, 90 - count * 50, 200, Align.left, true);

            count++;
        }
    }


    public void selectSlot(int id) {
        // Clearing tooltipText lets the next drawItemRow fill it for the new slot, and hoverState
        // 0 hides the tooltip until setHoverState sets it again.
        selectedSlot = id;
        tooltipText = "";
        hoverState = 0;
    }

    public void resetState() {
        // A zero offset hides a button, so all four action buttons disappear until setSelection
        // places new ones.
        slotOffsets = new int[]{0, 0, 0, 0};
        selectionCount = 0;
        bodyText = "";
        titleText = "";
        resultText = "";
        lineIndex = 0;
    }

    public void setMaxQuantity(int num) {
        maxQuantity = num;
    }

    public void drawOptionToggles(SpriteBatch sb) {
        configFrame.draw(sb);
        if (platformType == 0) {
            configToggles[0].draw(sb);
        } else {

            configToggles[1].draw(sb);
        }

        // One check mark per option that is on, 30 px apart from y 77 down; option 6 lands at y
        // -103.
        for (int i = 0; i < options.length; i++) {

            if (options[i]) {
                Sprite markedSprite = new Sprite(selectionSprite);
                markedSprite.setPosition(-179, 77 - i * 30);
                markedSprite.draw(sb);
            }

        }

    }

    public void setBodyText(String text) {

        bodyText = text;
    }

    public void drawCraftRecipe(SpriteBatch sb) {
        playersFrame.draw(sb);


        // Uses slotOffsets[1] and [2] for the two buttons, so a matching setSelection must have
        // run and actionButtons needs at least two entries.
        actionButtons[0].setPosition(slotOffsets[1] - 200, -149);
        actionButtons[0].draw(sb);

        actionButtons[1].setPosition(slotOffsets[2] - 200 + 4, -149);
        actionButtons[1].draw(sb);

        String cTxt = "";
        // Recipe fields read here: [2] result group, [3] "index,color...", [4] gold cost, [6]
        // ingredients.
        String bP = craftRecipe[3];
        String[] bParts = bP.split(",");


        String[] cParts = craftRecipe[6].split(":");
        String name = itemNames.get(craftRecipe[2] + "," + bParts[0].replace("-", ""));
        // Group 14 results prefer the colour-specific name when itemNames has one.
        if (craftRecipe[2].equals("14")) {
            if (itemNames.containsKey(craftRecipe[2] + "," + bParts[0].replace("-", "") + "," + bParts[1])) {
                name = itemNames.get(craftRecipe[2] + "," + bParts[0].replace("-", "") + "," + bParts[1]);
            }
        }

        cTxt = "Items required to craft " + name + ":\n\n";


        for (int i = 0; i < cParts.length; i++) {

            String cP = cParts[i];
            // Each ingredient is "group,index,color!count"; for example, "3,5,0!2" is listed as "-
            // <name> [x2]", and a count of 1 adds no suffix.
            String[] qCup = cP.split("!");

            String[] cPType = qCup[0].split(",");

            String typeName = cPType[0].equals("14") && itemNames.containsKey(cPType[0] + "," + cPType[1].replace("-", "") + "," + cPType[2]) ?
                    itemNames.get(cPType[0] + "," + cPType[1].replace("-", "") + "," + cPType[2]) :
                    itemNames.get(cPType[0] + "," + cPType[1].replace("-", ""));
            String cup = qCup[1];

            cTxt += "- " + typeName + (cup.equals("1") ? "" : " [x" + cup + "]") + "\n";
        }
        // A gold cost of "0" is left off the list.
        if (!craftRecipe[4].equals("0")) {
            cTxt += "- " + craftRecipe[4] + "g\n";
        }

        font.draw(sb, cTxt, -190, 120, 210, Align.left, true);

    }

    public void toggleOption(int optId) {

        // On platform 0 the four chat filters can only be switched off; other options and
        // platforms toggle normally.
        if (platformType == 0 && optId < 4) {

            options[optId] = false;
        } else {

            if (options[optId]) {
                options[optId] = false;
            } else {
                options[optId] = true;
            }
        }
    }

    /**
     * Lays out up to 35 cells in colCount columns, 54 px apart across and 50 px down, from x =
     * -267 - maxWidth and y = 55 + initialY. A money value other than -1 puts the pouch in cell 0
     * and shifts items one cell on, while cImax drops by one so the total stays at 35 or fewer.
     */
    public final void drawItemRow(int maxWidth, int initialY, int colCount, SpriteBatch sb, String[] items, int lastItem, int money, boolean rev) {

        int cImax = items.length;
        if (cImax > 35) {
            cImax = 35;
        }

        int moneyDelta = 0;
        if (money != -1) {
            moneyDelta++;
            cImax--;
        }
        // A selection past lastItem is cleared before anything uses it.
        if (selectedSlot > lastItem) {
            selectedSlot = 0;
        }

        if (money != -1) {
            Sprite spIcon = new Sprite(iconSheets[13], 0, 0, 50, 47);
            spIcon.setPosition(-267 - maxWidth, initialY + 55);
            spIcon.draw(sb);
        }

        for (int c = 0; c < cImax; c++) {
            String[] stats = items[c].split(",");


            // A first field of "0" marks an empty entry; it is skipped but keeps its cell, so
            // later items do not move up.
            if (stats[0].equals("0")) {
                continue;
            }

            // storage rows keep the count first, inventory rows keep the group first
            int number = Integer.parseInt(rev ? stats[0] : stats[1]);
            String group = rev ? stats[1] : stats[0];

            int colSkip = colCount;
            // With the pouch present in a 7-column row, c = 6 goes to cell 7, which is row 1,
            // column 0.
            int itemRow = (int) Math.floor((c + moneyDelta) / colSkip);
            int itemCol = (c + moneyDelta) - itemRow * colSkip;


            // Flagged group-10 entries swap colour "0" to "1" and any other colour to "0" before
            // the icon is tinted; those entries need five fields.
            if (group.equals("10") && stats[4].equals("4")) {
                stats[3] = stats[3].equals("0") ? "1" : "0";
            }
            drawItemIcon(sb, group, stats[2], stats[3], itemCol * 54 - 267 - maxWidth, 55 - itemRow * 50 + initialY);
            font.draw(sb, "x" + number, itemCol * 54 - 267 + 6 - maxWidth, 67 - itemRow * 50 + initialY, 40, Align.left, true);
        }

        if (selectedSlot != 0) {


            int rowSkip = colCount;
            // The highlight sits on cell selectedSlot - 1 while the text comes from
            // items[selectedSlot - 2]; with the pouch in cell 0 these refer to the same entry.
            int itemRow = (int) Math.floor((selectedSlot - 1) / rowSkip);
            int itemCol = (selectedSlot - 1) - itemRow * rowSkip;

            slotHighlight.setPosition(itemCol * 54 - 267 - maxWidth, 55 - itemRow * 50 + initialY);
            slotHighlight.draw(sb);

            if (selectedSlot > 1) {
                // A limit of 3 keeps every remaining field in data[2]; joining the group and data[2]
                // leaves out the count (second field of inventory rows, first of storage rows). An
                // entry with fewer than three parts clears the selection.
                String[] data = items[selectedSlot - 2].split(",", 3);

                if (data.length > 2) {
                    String desc = describeItem((rev ? data[1] : data[0]) + "," + data[2]);

                    if (data[2].startsWith("-")) {

                        desc += " [LOCKED]";
                    }
                    // The 7-column inventory writes the description under the grid; other layouts
                    // only store it as tooltip text.
                    if (colCount == 7) {
                        if (desc == null) desc = "Unknown";

                        float tY = -156;
                        font.draw(sb, desc, -267, tY, 300, Align.left, false);
                    } else {
                        // Set only when empty, so the first description stays until selectSlot or
                        // setTooltipText clears it.
                        if (tooltipText.equals("")) {
                            tooltipText = desc;
                        }

                    }
                } else {
                    selectedSlot = 0;
                }

            } else if (selectedSlot == 1) {
                if (colCount == 7) {
                    font.draw(sb, "Money pouch (" + money + "g)", -267, -156, 300, Align.left, false);
                } else {
                    if (tooltipText.equals("")) {
                        tooltipText = "Money pouch (" + money + "g)";
                    }

                }

            }
        }

    }

    public void setResultText(String text) {
        resultText = text;
    }

    public void drawPriceList(int yOffset, SpriteBatch sb, Map<String, Integer> items, List<String> keys) {
        int cC = 0;

        for (String item : keys) {
            String[] iData = item.split(",");

            // A null map ends the method before anything is drawn; with an empty key list nothing
            // is drawn either way.
            if (items == null)
                return;
            // Every key must be present in items, since a missing one gives null to the int
            // unboxing.
            int amount = items.get(item);


            // Four entries per row; entry 5 lands in row 1, column 1.
            int itemRow = (int) Math.floor(cC / 4);
            int itemCol = cC - itemRow * 4;


            if (iData[0].equals("g")) {

                // coin pile size grows with the amount
                int col = 3;
                // Coin pile sizes: 10000 and up uses cell 6, 5000 up cell 5, 500 up cell 4, 10-499
                // cell 3, 3-9 cell 2, 2 cell 1 and 1 cell 0.
                if (amount >= 10000)
                    col = 6;
                else if (amount >= 5000)
                    col = 5;
                else if (amount >= 500)
                    col = 4;
                else if (amount < 10)
                    col = amount >= 3 ? 2 : amount - 1;


                Sprite spIcon = new Sprite(coinSheet, col * 45, 0, 45, 30);


                spIcon.setPosition(itemCol * 54 - 59, 123 - itemRow * 50 - yOffset);
                spIcon.draw(sb);

                // Gold amounts get thousands separators, so 12500 shows as "12,500".
                font.draw(sb, new DecimalFormat("#,###").format(amount), itemCol * 54 + 6 - 59, 135 - itemRow * 50 - yOffset, 40, Align.left, true);

            } else {

                int itemGroup = Integer.parseInt(iData[0]);
                int itemIndex = Integer.parseInt(iData[1]) - 1;


                int color = Integer.parseInt(iData[2]);
                // Same colour swap as in drawItemRow for flagged group-10 items, which need the
                // fourth field.
                if (itemGroup == 10 && iData[3].equals("4")) {

                    color = color == 0 ? 1 : 0;
                }


                int iconsCol = (int) Math.floor(itemIndex / 20);
                int iconsW = 50;
                int iconsH = 47;
                int offsetX = 0;
                if (itemGroup == 14) offsetX++;

                Sprite spIcon = new Sprite(
                        iconSheets[itemGroup - 1],
                        (itemIndex - iconsCol * 20 + offsetX) * iconsW,
                        iconsCol * iconsH, iconsW, iconsH);

                // The absolute value keeps a negative colour inside the colour table.
                float[] rgb = helpers.parseHexColor(constants.colorHexes[Math.abs(color)]);
                spIcon.setColor(rgb[0], rgb[1], rgb[2], 1.0f);


                spIcon.setPosition(itemCol * 54 - 59, 123 - itemRow * 50 - yOffset);
                spIcon.draw(sb);

                font.draw(sb, "x" + amount, itemCol * 54 + 6 - 59, 135 - itemRow * 50 - yOffset, 40, Align.left, true);
            }

            cC++;
        }

    }

    public void setHoverState(int id) {
        hoverState = id;
    }

    public void drawInventory(SpriteBatch sb, String[] items, int selectedCoins) {
        inventoryFrame.draw(sb);

        // The inventory is the 7-column layout with the pouch first, 35 entries, and the
        // description drawn under the grid.
        drawItemRow(0, 0, 7, sb, items, 35, selectedCoins, false);
    }


    public void setSortedNames(String names) {
        // null clears the list; otherwise the names are split on commas. Both cases raise `dirty`
        // for a rebuild.
        if (names == null) {
            sortedNames = null;
        } else {
            sortedNames = names.split(",");
        }
        dirty = true;
    }

    public void drawSidePanel(SpriteBatch sb) {

        rightPanel.draw(sb);


        if (activeTab == 1) {
            chrSelected.draw(sb);
        }
        if (activeTab == 2) {
            chatPanel.draw(sb);
        }
        if (activeTab == 3) {
            peoplePanel.draw(sb);
        }

        // The notice icon shows while any sender has unread messages.
        if (unreadNames.size() > 0) {
            notifyIcon.draw(sb);
        }
    }

    public void setTargetName(String name) {
        // With no name given, the sender reached last in HashMap iteration is opened and its
        // unread entry dropped; that order is not defined. If nothing is unread, name stays null.
        if (name == null) {

            for (Map.Entry<String, Integer> e : unreadNames.entrySet()) {
                name = e.getKey();
            }
            unreadNames.remove(name);
            scrollOffset = -1;
        }
        this.targetName = name;
        // Opening a conversation always sets mode 2 and raises `dirty`.
        mode = 2;
        dirty = true;
    }

    public void drawMessage(SpriteBatch sb, String title, String txt, boolean narrate) {
        int quoteOffset = 0;
        if (narrate) {
            // Narration moves both the box and the text 80 px right.
            quoteOffset = 80;
            messageBox.setPosition(-150, -70);
        } else {
            messageBox.setPosition(-230, -70);
        }
        messageBox.draw(sb);

        font.draw(sb, title, -220 + quoteOffset, 100, 250, Align.left, true);
        font.draw(sb, txt, -220 + quoteOffset, 50, 250, Align.left, true);


        // Draws only buttons with a nonzero offset, so resetState hides them all.
        for (int i = 0; i < slotOffsets.length; i++) {
            if (slotOffsets[i] == 0) continue;
            actionButtons[i].setPosition(slotOffsets[i] - 230 + quoteOffset, -60);
            actionButtons[i].draw(sb);
        }
    }

    public void setQuests(String[] names) {

        quests.clear();

        // Only names[1] is read; it is split on '|' and empty parts are dropped, so "a||b|" gives
        // two quests.
        String[] nParts = names[1].split("\\|");
        for (String s : nParts) {

            if (!s.equals("")) {
                quests.add(s);
            }

        }
        dirty = true;
    }

    public void drawDialog(SpriteBatch sb) {

        String title = this.titleText;
        String txt = this.bodyText;


        messageBox.setPosition(-230, -70);
        messageBox.draw(sb);


        font.draw(sb, title, -220, 100, 250, Align.left, true);
        font.draw(sb, txt, -220, 65, 250, Align.left, true);


        // Quantity picker: the button at x -176, the value box at -142 and the plus button at -42,
        // all from row 32 of the button sheet.
        Sprite btnQuiet = new Sprite(buttonSheet, 0 + 34, 32, 34, 28);
        btnQuiet.setPosition(-220 + 44, 0);
        btnQuiet.draw(sb);


        Sprite btnOk = new Sprite(buttonSheet, 34 * 2, 32, 100, 28);
        btnOk.setPosition(-142, 0);
        btnOk.draw(sb);

        // Shifts the number 7 px left per whole half of its digit count; quantity 100 has 3
        // digits, floor(1.5) = 1, so it starts at x -102.
        font.draw(sb, quantity + "", -95 - Float.parseFloat("" + Math.floor(String.valueOf(quantity).length() / 2.0)) * 7, 20, 50, Align.left, true);

        Sprite btnPlus = new Sprite(buttonSheet, 0, 32, 34, 28);
        btnPlus.setPosition(-42, 0);
        btnPlus.draw(sb);

        for (int i = 0; i < slotOffsets.length; i++) {
            if (slotOffsets[i] == 0) continue;
            actionButtons[i].setPosition(slotOffsets[i] - 230, -60);
            actionButtons[i].draw(sb);
        }
    }


    public void setQuickSlots(String newTradeSlots) {

        // A limit of 3 keeps the commas of the third slot; "2,1,5,3,7,0" becomes "2", "1" and
        // "5,3,7,0".
        tradeSlots = newTradeSlots.split(",", 3);
    }

    /**
     * Each nonzero field draws one equipment icon with its sign ignored; gender shifts the sheet
     * used for three slots. Points shown as available are charLevel * 2 - minX - minY, shown only
     * for a non-npc when positive. Example: 5, 3 and 4 give 3.
     */
    public void drawCharacterSheet(SpriteBatch sb, UnitStats stats, boolean npc) {

        paperdollFrame.draw(sb);
        if (npc) {
            tabTwo.draw(sb);
        } else {
            tabOne.draw(sb);
        }

        // The first slot uses sheet 0 for both genders and takes its colour from gridRow.
        if (stats.spriteIndex != 0) {
            int item = Math.abs(stats.spriteIndex) - 1;
            int itemRow = (int) Math.floor(item / 20);
            Sprite spIcon = new Sprite(iconSheets[0], (item - itemRow * 20) * 50, itemRow * 47, 50, 47);

            float[] rgb = helpers.parseHexColor(constants.colorHexes[stats.gridRow]);
            spIcon.setColor(rgb[0], rgb[1], rgb[2], 1.0f);
            spIcon.setPosition(-208, 55);
            spIcon.draw(sb);
        }
        if (stats.spriteRow != 0) {
            int item = Math.abs(stats.spriteRow) - 1;
            int itemRow = (int) Math.floor(item / 20);
            // gender is added to the sheet index, so the three gendered slots use sheets 3+, 5+
            // and 7+.
            Sprite spIcon = new Sprite(iconSheets[stats.gender + 3], (item - itemRow * 20) * 50, itemRow * 47, 50, 47);

            float[] rgb = helpers.parseHexColor(constants.colorHexes[stats.gridCol]);
            spIcon.setColor(rgb[0], rgb[1], rgb[2], 1.0f);
            spIcon.setPosition(-208, -45);
            spIcon.draw(sb);
        }
        if (stats.hitX != 0) {
            int item = Math.abs(stats.hitX) - 1;
            int itemRow = (int) Math.floor(item / 20);
            Sprite spIcon = new Sprite(iconSheets[stats.gender + 5], (item - itemRow * 20) * 50, itemRow * 47, 50, 47);

            float[] rgb = helpers.parseHexColor(constants.colorHexes[stats.hitY]);
            spIcon.setColor(rgb[0], rgb[1], rgb[2], 1.0f);
            spIcon.setPosition(-208, -95);
            spIcon.draw(sb);
        }
        if (stats.tier != 0) {
            int item = Math.abs(stats.tier) - 1;
            int itemRow = (int) Math.floor(item / 20);
            Sprite spIcon = new Sprite(iconSheets[stats.gender + 7], (item - itemRow * 20) * 50, itemRow * 47, 50, 47);

            float[] rgb = helpers.parseHexColor(constants.colorHexes[stats.tierSub]);
            spIcon.setColor(rgb[0], rgb[1], rgb[2], 1.0f);
            spIcon.setPosition(-208, -145);
            spIcon.draw(sb);
        }
        if (stats.count != 0) {
            int item = Math.abs(stats.count) - 1;
            int itemRow = (int) Math.floor(item / 20);
            Sprite spIcon = new Sprite(iconSheets[9], (item - itemRow * 20) * 50, itemRow * 47, 50, 47);

            float[] rgb = helpers.parseHexColor(constants.colorHexes[stats.getQuantity(true)]);
            spIcon.setColor(rgb[0], rgb[1], rgb[2], 1.0f);
            spIcon.setPosition(-153, -45);
            spIcon.draw(sb);
        }

        if (stats.extraCount != 0) {

            // This slot has one icon (sheet 13, second row); extraCount only chooses its colour
            // through GameConstants.iconColorIndices.
            Sprite spIcon = new Sprite(iconSheets[13], 0, 47, 50, 47);

            float[] rgb = helpers.parseHexColor(constants.colorHexes[GameConstants.iconColorIndices[stats.extraCount]]);
            spIcon.setColor(rgb[0], rgb[1], rgb[2], 1.0f);
            spIcon.setPosition(-153, -95);
            spIcon.draw(sb);
        }


        titleFont.draw(sb, "" + stats.minX, -20, -120, 44, Align.left, false);
        titleFont.draw(sb, "" + stats.minY, 44, -120, 44, Align.left, false);

        // Points are shown only while charLevel * 2 exceeds the two spent values, and never for an
        // npc.
        if (stats.charLevel * 2 > (stats.minX + stats.minY)) {
            if (!npc) {
                avblIcon.setPosition(20, -131);
                avblIcon.draw(sb);
                avblIcon.setPosition(84, -131);
                avblIcon.draw(sb);

                int aBnd = stats.charLevel * 2 - stats.minX - stats.minY;
                font.draw(sb, "Avbl: " + aBnd, -20, -139, 88, Align.left, false);
            }

        }

        // extra and town index the name tables directly, so they must be within those arrays.
        titleFont.draw(sb, constants.professionNames[stats.extra], -20, 33, 110, Align.left, false);
        titleFont.draw(sb, constants.townNames[stats.town], -20, 3, 110, Align.left, false);

        titleFont.draw(sb, stats.itemIndex + "", 44, -90, 44, Align.left, false);
        font.draw(sb, stats.title, -24, 131, 110, Align.center, false);
    }

    public void resetPending() {
        // Raising `dirty` makes the owner rebuild, and clearing confirmPending closes any yes/no
        // question.
        dirty = true;
        confirmPending = false;
    }

    public void drawDialogue(SpriteBatch sb, Sprite portrait) {
        questFrame.draw(sb);

        // lineIndex must stay within the '>' pages; advanceLine keeps it there by wrapping to 0.
        String[] lines = bodyText.split(">");
        font.draw(sb, lines[lineIndex], -220 + 58, 85, 180, Align.left, true);

        // The header strip shows only on the last page.
        if (lineIndex == lines.length - 1) {
            questHeader.draw(sb);
        }


        if (portrait == null) {
            // Without a portrait, partnerName holds "index,color" of a group-14 creature: it is
            // named through describeItem, and its icon comes from sheet 13 shifted one cell right.
            smallFont.draw(sb, describeItem("14," + partnerName), -220 + 80, 113, 94, Align.center, true);

            String[] stats = partnerName.split(",");
            int item = Math.abs(Integer.parseInt(stats[0])) - 1;
            int color = Integer.parseInt(stats[1]);
            int itemRow = (int) Math.floor(item / 20);
            Sprite spIcon = new Sprite(iconSheets[13], (item - itemRow * 20 + 1) * 50, itemRow * 47, 50, 47);

            float[] rgb = helpers.parseHexColor(constants.colorHexes[color]);
            spIcon.setColor(rgb[0], rgb[1], rgb[2], 1.0f);
            spIcon.setPosition(-224, 32);
            spIcon.draw(sb);

        } else {
            // With a portrait, partnerName is shown as plain text above the mirrored image.
            smallFont.draw(sb, partnerName, -220 + 80, 113, 94, Align.center, true);
            portrait.flip(true, false);
            portrait.setPosition(-220 + 4, 27);
            portrait.draw(sb);
        }
    }


    public void setStatus(String status, int duration) {
        statusText = status;
        // Four ticks per unit; a duration of 5 gives 20, which drawStatus shows as 5.
        statusTimer = duration * 4;
    }

    public void drawShopSlots(SpriteBatch sb, String[] shopSlots) {

        shopFrame.draw(sb);

        int cP = 0;
        // Up to five entries; "0" entries are skipped without leaving gaps.
        for (int i = 0; i < 5; i++) {

            if (shopSlots[i].equals("0")) continue;

            String dPart = shopSlots[i];
            // Fields split on ';': [1] is 1 to buy, 0 to sell or 2 to craft, [2] the group, [3]
            // "index,color,flag!qty", [4] the price and [5] whether a sell offer is active.
            String[] parts = dPart.split(";");
            String[] quantities = parts[3].split("!");
            String[] data = quantities[0].split(",");
            String qty = "";

            int group = Integer.parseInt(parts[2]);
            int itemIndex = Math.abs(Integer.parseInt(data[0])) - 1;
            int color = Integer.parseInt(data[1]);

            // Same colour swap for flagged group-10 items as in the other item views.
            if (group == 10 && data[2].equals("4")) {
                color = color == 0 ? 1 : 0;
            }

            int itemRow = (int) Math.floor(itemIndex / 20);
            int itemCol = itemIndex - itemRow * 20;
            int offsetX = 0;
            if (group == 14) offsetX++;
            Sprite slotSprite = new Sprite(iconSheets[group - 1], (itemCol + offsetX) * 50, itemRow * 47, 50, 47);

            float[] rgb = helpers.parseHexColor(constants.colorHexes[color]);
            slotSprite.setColor(rgb[0], rgb[1], rgb[2], 1.0f);

            slotSprite.setPosition(-220 + 40, 53 - cP * 50);
            slotSprite.draw(sb);


            String desc = "";

            if (quantities.length > 1) {
                // An optional quantity after '!' goes in front of the name, for example "5 " +
                // name + "s".
                desc = qty + quantities[1] + " ";
            }
            String descVal = "";

            if (group == 14 && itemNames.containsKey(group + "," + (itemIndex + 1) + "," + color)) {
                descVal = desc + itemNames.get(group + "," + (itemIndex + 1) + "," + color);
            } else {
                descVal = desc + itemNames.get(group + "," + (itemIndex + 1));
            }

            if (parts[1].equals("1")) {

                font.draw(sb, "BUY from " + partnerName + "\n" + descVal + "s for " + parts[4] + "g", -220 + 90, 90 - cP * 50, 200, Align.left, true);
            } else if (parts[1].equals("0")) {

                // An inactive sell offer ("0") is drawn at 60% alpha, and the font colour is reset
                // right after so later text is not faded.
                if (parts[5].equals("0")) {
                    font.setColor(1, 1, 1, 0.6f);

                    font.draw(sb, "SELL to " + partnerName + "\n" + descVal + "s for " + parts[4] + "g", -220 + 90, 90 - cP * 50, 200, Align.left, true);

                    font.setColor(1, 1, 1, 1);
                } else {
                    font.draw(sb, "SELL to " + partnerName + "\n" + descVal + "s for " + parts[4] + "g", -220 + 90, 90 - cP * 50, 200, Align.left, true);
                }
            } else if (parts[1].equals("2")) {

                font.draw(sb, "CRAFT " + descVal + "\n", -220 + 90, 90 - cP * 50, 200, Align.left, true);
            }
            cP++;
        }
    }

    public void setTitleText(String newTitle) {
        titleText = newTitle;
    }

    public void drawTrade(SpriteBatch sb, String[] inventory, Map<String, Integer> hostItems, List<String> hitems, Map<String, Integer> remoteItems, List<String> ritems, boolean hostReady, boolean clientReady, int selectedCoins) {
        tradeFrame.draw(sb);

        font.draw(sb, localName + "'s trade", -177 + 120, 185, 200, Align.left, true);
        font.draw(sb, partnerName + "'s trade", -177 + 120, 10, 200, Align.left, true);

        // The trader's own inventory uses the storage-width layout with the pouch first and the
        // item-first field order.
        drawItemRow(71, 86, 5, sb, inventory, 35, selectedCoins, false);

        // The host offer list draws at yOffset 0 and the partner's 176 px lower.
        drawPriceList(0, sb, hostItems, hitems);
        drawPriceList(176, sb, remoteItems, ritems);

        // The accept button disappears once both sides are ready, and each ready side gets a check
        // mark.
        if (!clientReady || !hostReady) {
            tradeAcceptButton.draw(sb);
        }

        if (hostReady) {
            Sprite markedSprite = new Sprite(selectionSprite);
            markedSprite.setPosition(-335, -190);
            markedSprite.draw(sb);
        }

        if (clientReady) {
            Sprite markedSprite = new Sprite(selectionSprite);
            markedSprite.setPosition(-90, -190);
            markedSprite.draw(sb);
        }
    }

    public void setTooltipText(String newDesc) {
        tooltipText = newDesc;
    }

    /**
     * Type "0" appends to the public log and type "1" to the trade log. Type "2" keeps one
     * conversation per sender as the value in privateLogs, so that map holds names and their
     * private text together. Each log drops its oldest lines while its wrapped height at width 180
     * is over 2000 px. quiet is unboxed, so it must not be null for type "2".
     */
    public void appendChat(String from, String to, String msg, String type, Boolean quiet) {
        if (type.equals("0")) {
            this.chatLog += to + ": " + msg + "\n";
            if (to.equals(localName)) {
                // -2 marks that the local player spoke in the public chat.
                scrollOffset = -2;
            }

            GlyphLayout li = new GlyphLayout();

            // drop the oldest lines while the log is too tall
            li.setText(smallFont, chatLog, Color.BLACK, 180, Align.left, true);
            // Each pass drops the first line and measures again; the trailing newline is put back
            // after the join.
            while (li.height > 2000) {
                String[] rows = chatLog.split("\n");
                String[] subRows = helpers.copyFrom(rows, 1);
                chatLog = helpers.join("\n", subRows) + "\n";
                li.setText(smallFont, chatLog, Color.BLACK, 180, Align.left, true);
            }

        } else if (type.equals("1")) {

            this.worldLog += msg + "\n";

            GlyphLayout li = new GlyphLayout();

            li.setText(smallFont, worldLog, Color.BLACK, 180, Align.left, true);
            while (li.height > 2000) {
                String[] rows = worldLog.split("\n");
                String[] subRows = helpers.copyFrom(rows, 1);
                worldLog = helpers.join("\n", subRows) + "\n";
                li.setText(smallFont, worldLog, Color.BLACK, 180, Align.left, true);
            }

        } else if (type.equals("2")) {

            // Private text is stored under `from`, while each line is prefixed with `to`.
            String log = this.privateLogs.containsKey(from) ? this.privateLogs.get(from) : "";
            log += to + ": " + msg + "\n";

            GlyphLayout li = new GlyphLayout();
            li.setText(smallFont, log, Color.BLACK, 180, Align.left, true);
            while (li.height > 2000) {
                String[] rows = log.split("\n");
                String[] subRows = helpers.copyFrom(rows, 1);
                log = helpers.join("\n", subRows) + "\n";
                li.setText(smallFont, log, Color.BLACK, 180, Align.left, true);
            }

            privateLogs.put(from, log);


            // The unread count goes up only when that conversation is not open and the line is not
            // the local player's; quiet suppresses both the count and the sound.
            if (mode != 2 || !to.equals(targetName)) {
                if (!to.equals(localName)) {
                    if (!quiet) {
                        if (unreadNames.get(from) == null) {

                            unreadNames.put(from, 1);
                        } else {
                            int count = unreadNames.get(from);
                            unreadNames.put(from, ++count);

                        }

                        if (musicPlayer != null) {
                            if (!quiet)
                                musicPlayer.play("private");
                        }
                    }
                }
            }
        }

    }

    public void setPartner(int id, String name) {
        // partnerName is shown as text by the trade, shop and dialogue views, and drawDialogue
        // also parses it when no portrait is given.
        this.partnerId = id;
        partnerName = name;
    }

    public void drawBoard(SpriteBatch sb) {

        boardFrame.draw(sb);
        smallFont.draw(sb, titleText, -180, 120, 200, Align.center, true);
        smallFont.draw(sb, bodyText, -180, 90, 200, Align.left, true);
    }

    public Touchpad createTouchpad(Touchpad touchPad) {
        // Each call builds a new Skin and loads both textures again; the touchpad argument is
        // replaced, not reused.
        Skin touchpadSkin = new Skin();
        //Set background image
        touchpadSkin.add("touchBackground", new Texture("data/touchBackground.png"));
        //Set knob image
        touchpadSkin.add("touchKnob", new Texture("data/touchKnob.png"));
        //Create TouchPad Style
        Touchpad.TouchpadStyle touchpadStyle = new Touchpad.TouchpadStyle();
        //Create Drawable's from TouchPad skin
        Drawable touchBackground = touchpadSkin.getDrawable("touchBackground");
        Drawable touchKnob = touchpadSkin.getDrawable("touchKnob");
        //Apply the Drawables to the TouchPad Style
        touchpadStyle.background = touchBackground;
        touchpadStyle.knob = touchKnob;
        //Create new TouchPad with the created style
        touchPad = new Touchpad(10, touchpadStyle);
        //setBounds(x,y,width,height)
        touchPad.setBounds(20, 20, 150, 150);
        return touchPad;
    }

    public void loadText(int index) {
        try {
            FileHandle file = Gdx.files.internal("text/" + index + ".txt");
            // Files hold "title>body"; only the part between the first and second '>' becomes the
            // body, so loaded text has one page.
            String text = file.readString();
            String[] details = text.split(">");

            titleText = details[0];
            bodyText = details[1];
        } catch (Exception e) {
            // a missing or malformed text file keeps the current text
        }
    }

    public void setQuickSlot(String ownerCode, String key, String qup, boolean own) {
        // Gold entries, codes starting with "g", never change the quick slots.
        if (ownerCode.startsWith("g")) return;


        // Two group-14 items have fixed slots that keep only their count; slot 0 is for key "2,10"
        // and slot 1 for "5,0".
        if (ownerCode.equals("14") && key.equals("2,10")) {
            tradeSlots[0] = qup;
        } else if (ownerCode.equals("14") && key.equals("5,0")) {
            tradeSlots[1] = qup;
        } else {

            // An update that is not the player's own applies only when slot 2 already shows that
            // same item, or when it clears with owner code "0".
            if (!own && !ownerCode.equals("0") && !tradeSlots[2].endsWith("," + ownerCode + "," + key)) {
                return;
            }

            if (qup.equals("0") || ownerCode.equals("0")) {
                tradeSlots[2] = "0";
            } else {
                // Stores the count in front of the id; for example, qup "4", owner "3" and key
                // "7,2" give "4,3,7,2".
                tradeSlots[2] = qup + "," + ownerCode + "," + key;
            }
        }
    }

    public boolean advanceLine() {
        // With three pages, a call at index 2 wraps to 0 and returns false; the earlier calls
        // return true.
        lineIndex++;
        if (lineIndex >= bodyText.split(">").length) {
            lineIndex = 0;
            return false;
        } else {
            return true;
        }
    }

    public void drawPortrait(SpriteBatch sb) {
        // Needs setPortrait first, because portrait starts unset.
        portrait.draw(sb);
        questHeader.draw(sb);


    }

    public void drawQuickSlots(SpriteBatch sb) {

        if (!tradeSlots[0].equals("0")) {

            // Slots 0 and 1 draw fixed group-14 icons 52 px apart up the right edge; a count shows
            // only when it is above 1.
            drawItemIcon(sb, "14", "2", "10", screenWidth / 2 - 55, -screenHeight / 2 + 158);

            if (Integer.parseInt(tradeSlots[0]) > 1)
                font.draw(sb, "x" + tradeSlots[0], screenWidth / 2 - 5 - 45, -screenHeight / 2 + 175, 40, Align.left, true);
        }

        if (!tradeSlots[1].equals("0")) {

            drawItemIcon(sb, "14", "5", "0", screenWidth / 2 - 55, -screenHeight / 2 + 106);

            if (Integer.parseInt(tradeSlots[1]) > 1)
                font.draw(sb, "x" + tradeSlots[1], screenWidth / 2 - 5 - 45, -screenHeight / 2 + 123, 40, Align.left, true);
        }
        if (!tradeSlots[2].equals("0")) {

            // A limit of 2 splits off only the count: "4,3,7,2" gives "4" and "3,7,2".
            String[] iparts = tradeSlots[2].split(",", 2);

            String[] stats = iparts[1].split(",");

            int offsetX = screenWidth / 2 - 55;
            int offsetY = -screenHeight / 2 + 54;

            // The slot-2 id must carry the flag field for group-10 items before the colour swap.
            if (stats[0].equals("10") && stats[3].equals("4")) {
                stats[2] = stats[2].equals("0") ? "1" : "0";
            }


            drawItemIcon(sb, stats[0], stats[1], stats[2], offsetX, offsetY);


            String num = iparts[0];
            if (Integer.parseInt(num) > 1)
                font.draw(sb, "x" + num, offsetX + 5, offsetY + 17, 40, Align.left, true);
        }


    }


    public void drawTooltip(Batch batch, Camera c) {

        if (hoverState != 0) {

            // The cache is used only for measuring; the text itself is drawn with font.draw, and
            // the cache is cleared at the end.
            GlyphLayout l1 = fontCache.addText(tooltipText, 0, 0, screenWidth, Align.center, true);

            float width = l1.width;
            float height = l1.height;

            // The batch must be open on entry. It is ended so the shape renderer can draw a 70%
            // black box with alpha blending, then reopened with the camera matrix.
            batch.end();
            Gdx.gl.glEnable(GL20.GL_BLEND);
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            shapes.setProjectionMatrix(c.combined);
            shapes.begin(ShapeRenderer.ShapeType.Filled);
            shapes.setColor(0, 0, 0, 0.7f);
            // The box spans from -width - 10 to 10 on x, 10 px past the text on each side, and it
            // is height + 20 tall.
            shapes.rect(-width - 10, -screenHeight / 2 + 20, width + 20, height + 20);
            shapes.end();
            batch.setProjectionMatrix(c.combined);
            batch.begin();
            font.draw(batch, tooltipText, -width, -screenHeight / 2 + 20 + 20);

            fontCache.clear();
        }
    }

    public final void drawItemIcon(SpriteBatch sb, String itemGroupStr, String itemIndexStr, String colorStr, int offsetX, int offsetY) {
        int itemGroup = Integer.parseInt(itemGroupStr);
        int offset = 0;
        // The group-14 shift is added to the 0-based index before the row is computed; group 14
        // with index "20" gives 20, which is row 1, column 0.
        if (itemGroup == 14) offset++;
        int itemIndex = Math.abs(Integer.parseInt(itemIndexStr)) - 1 + offset;
        int color = Integer.parseInt(colorStr);
        // Colour -1 is drawn as colour 1, and the index sign is dropped by Math.abs.
        if (color == -1) color = 1;

        int iconsCol = (int) Math.floor(itemIndex / 20);
        int iconsW = 50;
        int iconsH = 47;
        Sprite spIcon = new Sprite(iconSheets[itemGroup - 1], (itemIndex - iconsCol * 20) * iconsW, iconsCol * iconsH, iconsW, iconsH);


        float[] rgb = helpers.parseHexColor(constants.colorHexes[color]);
        spIcon.setColor(rgb[0], rgb[1], rgb[2], 1.0f);

        spIcon.setPosition(offsetX, offsetY);
        spIcon.draw(sb);
    }

    public void drawStatus(Batch batch) {
        if (statusTimer > 0) {

            // Shows the text with the remaining ticks divided by 4 and rounded; 18 ticks show as
            // 5.
            String outputText = statusText + " " + Math.round(statusTimer / 4f);
            GlyphLayout l = fontCache.addText(outputText, 0, 0, screenWidth, Align.center, true);
            float width = l.width;


            // Starting at -width puts the text's right edge at x 0, 40 px below the top.
            font.draw(batch, outputText, -width, screenHeight / 2 - 40);
            fontCache.clear();
        }
    }
}
