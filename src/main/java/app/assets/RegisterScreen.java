/*
 * Drives a multi-page account sign-up flow and a standalone character-appearance editor on a
 * scene2d Stage. Each page is rebuilt from scratch by showPage, which clears the stage and adds
 * that page's widgets, while a shared pair of back/next listeners advances the page number. Server
 * calls go through sendRequest with this object as the listener, so every reply lands in
 * handleHttpResponse, which reads the current page to decide what the body means. The page,
 * accountLinked, formValid, characterValid and requestPending flags are shared across listeners,
 * replies and page builders. Stage changes from network callbacks are posted back to the render
 * thread.
 */
package app.assets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.net.HttpParametersUtils;
import com.badlogic.gdx.net.HttpRequestBuilder;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.dhexdev.ahlos.AndroidLauncher;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;

import app.config.EncodedStrings;
import app.config.GameConstants;
import app.config.Helpers;
import app.game.GameHost;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own HTTP response listener, so every request sent through sendRequest reports to
 * handleHttpResponse or failed on this same object, and the current page field is what tells the
 * replies apart.
 */
public class RegisterScreen
    implements Net.HttpResponseListener
{

    /* Related to local scene data */
    public Stage stage;
    /**
     * Created with the screen.
     */
    public GameConstants constants = new GameConstants();
    /**
     * Supplies the md5 call used when building the character-creation request.
     */
    public Helpers helpers = new Helpers();

    /* UI */
    public int uiScale = 0;
    /**
     * Screen size in pixels; all widget positions are offsets from these, mostly from the
     * horizontal centre or the top edge.
     */
    public int screenWidth, screenHeight;
    /**
     * Chosen by uiScale in setup and reloaded in showRegistration; used to build every Label and
     * TextField.
     */
    public Skin skin;
    /**
     * Both styles use white text; titleLabelStyle marks the page headers and all error or notice
     * text, bodyLabelStyle the field captions and button captions.
     */
    public Label.LabelStyle bodyLabelStyle, titleLabelStyle;
    /**
     * Fonts are handed in by the caller through setup.
     */
    public BitmapFont bodyFont, titleFont;

    /* Sprite sheet for the navigation buttons and arrows */
    public Texture buttonsTexture;

    /* Registration pages */
    public int page = 0;
    /**
     * Index 0 is the back button and index 1 the next button; both are built in showRegistration
     * and re-added to the stage by each page because showPage clears it.
     */
    public ImageButton[] navButtons = new ImageButton[2];
    /**
     * Same indexing as navButtons; the listeners are also attached to the Back/Next caption labels
     * and the account picture, so clicking the text acts like clicking the button.
     */
    public ClickListener[] navListeners = new ClickListener[2];

    /* Page data and scene values */
    public Sprite leftArrowSprite, rightArrowSprite;

    /* Validation and profile data */
    public boolean accountLinked = false, formValid = false, characterValid = false, requestPending = false;
    /**
     * Filled from the JSON reply on page 2 and then reused in the page-3 and page-4 request forms,
     * the username suggestion and the closing message.
     */
    public String email;
    /**
     * One label slot shared by every message on every page; each handler removes the current label
     * before putting a new one here, so at most one message from this field is on screen.
     */
    public Label errorLabel, nextLabel, backLabel;

    /**
     * Loaded in showRegistration; drawBackground needs it to be set first.
     */
    public Texture backgroundTexture;

    /**
     * Holds the appearance choices edited by the arrow buttons; gender, rank, cellX and cellY are
     * sent as gender, skin, hair and color when the character is created.
     */
    public UnitStats character;

    /**
     * Built on page 3 (username, password, confirm) and page 4 (character); until those pages are
     * shown they are null.
     */
    public TextField usernameField, passwordField, confirmField, characterField;

    /**
     * Cast to AndroidLauncher on page 2 to start the Google sign-in.
     */
    public GameHost activity;

    /* Request attributes */
    public HttpRequestBuilder requestBuilder;
    /**
     * Only set when requestMode is 1.
     */
    public Net.HttpRequest httpRequest;
    /**
     * When true, addAppearanceControls also shows a price line; only showCharacterCreation turns
     * it on.
     */
    public boolean showPrice = false;
    /* 1 sends a plain Net.HttpRequest, 2 builds the request with HttpRequestBuilder */
    public int requestMode = 2;

    /**
     * Only stores the host; nothing is built until setup, showRegistration or
     * showCharacterCreation runs.
     */
    public RegisterScreen(GameHost g)
    {
        activity = g;
    }

    /**
     * Stores the screen metrics, stage and fonts, loads a skin chosen by uiScale, builds the two
     * white label styles and loads the button sprite sheet; showRegistration and
     * showCharacterCreation both call it first, so calling either one reloads the sheet and skin.
     */
    public void setup(int screenWidth, int screenHeight, int uiScale, Stage stage, BitmapFont titleFont, BitmapFont bodyFont, 
    Texture[] themeTexture, Texture[] wheelFrames)
    {
        this.titleFont = titleFont;
        this.bodyFont = bodyFont;
        this.uiScale = uiScale;
        this.stage = stage;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        // A uiScale of 0 selects the desktop skin, any other value the alternative skin.
        if (this.uiScale == 0)
        {
            skin = new Skin(Gdx.files.internal("skins/desktop.json"));  
        }
        else
        {
            skin = new Skin(Gdx.files.internal("skins/uiskin.json"));
        }

        titleLabelStyle = new Label.LabelStyle(titleFont, Color.valueOf("FFFFFF"));
        bodyLabelStyle = new Label.LabelStyle(bodyFont, Color.valueOf("FFFFFF"));

        // The sheet holds the back and next buttons and the arrow image; showRegistration and
        // showCharacterCreation cut sprites out of it by pixel region.
        buttonsTexture = new Texture(Gdx.files.internal("data/btregister.png"));
    }

    /* Send a request using the configured request mode */
    public void sendRequest(String url, String method, Map<String, String> form, Boolean disableTimeout)
    {
        // With a null form the body stays null, which is how the GET for the account picture is
        // sent without content; otherwise the map is encoded as form parameters.
        String content = null;
        if (form != null)
            content = HttpParametersUtils.convertHttpParameters(form);

        // The two mode checks are independent ifs, but since requestMode holds one value at most
        // one branch runs; with any value other than 1 or 2 nothing is sent and no callback
        // arrives.
        if (requestMode == 1)
        {
            httpRequest = new Net.HttpRequest(method);
            httpRequest.setUrl(url);
            httpRequest.setContent(content);
            Gdx.net.sendHttpRequest (httpRequest, this);
        }

        if (requestMode == 2)
        {
            requestBuilder = new HttpRequestBuilder().newRequest().method(method);
            requestBuilder.url(url);
            requestBuilder.content(content);
            // Only the builder path looks at disableTimeout; when it is true the request timeout
            // is set to 60000 milliseconds, and when false the builder keeps its own default.
            if (disableTimeout)
                requestBuilder.timeout(60000);
            // Passing this as the listener routes the reply to handleHttpResponse, failed or
            // cancelled on a network thread.
            Gdx.net.sendHttpRequest (requestBuilder.build(), this); 
        }
    }

    public void addAppearanceControls()
    {
        /* Hair style selector */
        Label charNameLabel = new Label("Hair Style:", skin);
        charNameLabel.setStyle(bodyLabelStyle);
        // Each caption sits 40 pixels below the previous one, measured from the top edge, and
        // uiScale shifts them all 50 pixels higher per step.
        charNameLabel.setPosition(screenWidth/2 - 250, screenHeight - 287 + uiScale * 50);
        stage.addActor(charNameLabel);

        /* Hair color selector */
        charNameLabel = new Label("Hair Color:", skin);
        charNameLabel.setStyle(bodyLabelStyle);
        charNameLabel.setPosition(screenWidth/2 - 250, screenHeight - 327 + uiScale * 50);
        stage.addActor(charNameLabel);

        // The price caption takes the next 40-pixel row below the hair colour caption.
        if (showPrice)
        {
            charNameLabel = new Label("Price: 1000g", skin);
            charNameLabel.setStyle(bodyLabelStyle);
            charNameLabel.setPosition(screenWidth/2 - 250, screenHeight - 367 + uiScale * 50);
            stage.addActor(charNameLabel);
        }

        // The first arrow pair edits cellX and the second pair, 40 pixels lower, edits cellY.
        Actor button = new ImageButton(new SpriteDrawable(leftArrowSprite));
        button.setPosition(screenWidth/2 - 100, screenHeight/2 - 60);
        button.addListener(new ClickListener()
            {
                @Override
                public void clicked(InputEvent event, float x, float y)
                {
                    // cellX cycles through 0..8 with wrap-around: from 0 the left arrow jumps to
                    // 8, so nine values are reachable.
                    if (character.cellX != 0)
                        character.cellX--;
                    else
                        character.cellX = 8;
                }
            });
        stage.addActor(button);

        button = new ImageButton(new SpriteDrawable(rightArrowSprite));
        button.setPosition(screenWidth/2 + 69, screenHeight/2 - 60);
        button.addListener(new ClickListener()
            {
                @Override
                public void clicked(InputEvent event, float x, float y)
                {
                    // The right arrow wraps the other way, for example 8 goes back to 0.
                    if (character.cellX != 8)
                        character.cellX++;
                    else
                        character.cellX = 0;
                }
            });

        stage.addActor(button);

        button = new ImageButton(new SpriteDrawable(leftArrowSprite));
        button.setPosition(screenWidth/2 - 100, screenHeight/2 - 100);
        button.addListener(new ClickListener()
            {
                @Override
                public void clicked(InputEvent event, float x, float y)
                {
                    // cellY cycles through 0..19, so twenty values; from 0 the left arrow goes to
                    // 19.
                    if (character.cellY != 0)
                        character.cellY--;
                    else
                        character.cellY = 19;
                }
            });
        stage.addActor(button);

        button = new ImageButton(new SpriteDrawable(rightArrowSprite));
        button.setPosition(screenWidth/2 + 69, screenHeight/2 - 100);
        button.addListener(new ClickListener()
            {
                @Override
                public void clicked(InputEvent event, float x, float y)
                {
                    // From 19 the right arrow returns to 0.
                    if (character.cellY != 19)
                        character.cellY++;
                    else
                        character.cellY = 0;
                }
            });

        stage.addActor(button);
    }

    /* Shows the next button only while username, password and confirmation are valid */
    public void validateForm()
    {
        // Username must be 5 to 12 characters of letters, digits or periods, password 8 to 20
        // characters of letters, digits or . ! @ # $, and the confirmation must equal the password
        // exactly; for example username "ab.cd" with password "abcd1234" typed twice passes.
        if(usernameField.getText().length() > 4 && usernameField.getText().length() < 13 &&
            usernameField.getText().matches("^[a-zA-Z0-9.]*$") &&
            passwordField.getText().length() > 7 && passwordField.getText().length() < 21 && 
            passwordField.getText().matches("^[a-zA-Z0-9.!@#$]*$") &&
            confirmField.getText().equals(passwordField.getText()))
        {
            // The formValid flag keeps the next button and label from being added twice while the
            // form stays valid across several keystrokes.
            if(!formValid)
            {
                stage.addActor(navButtons[1]);
                stage.addActor(nextLabel);
                formValid = true;
            }
        }
        else
        {
            // Null checks cover calls made before the buttons or the next label exist.
            if(navButtons[1] != null)
                (navButtons[1]).remove();

            if (nextLabel != null)
                nextLabel.remove();

            formValid = false;
        }
    }

    /**
     * Draws the registration background stretched to screen size with its bottom-left corner at
     * (-width/2, -height/2), so it spans a screen-sized rectangle centred on the origin of the
     * batch's coordinates.
     */
    public void drawBackground(final SpriteBatch batch)
    {
        batch.draw(backgroundTexture, -screenWidth /2, -screenHeight /2, screenWidth, screenHeight);
    }

    /**
     * Resets the flow to page 0 on an empty stage, builds the shared back/next buttons, their
     * listeners and the arrow sprites, and creates a fresh character with cellX 1 and the other
     * values 0; nothing visible is added here, so a later showPage call is what puts a page on
     * screen.
     */
    public void showRegistration(int screenWidth, int screenHeight, int uiScale, Stage stage, BitmapFont titleFont, BitmapFont bodyFont, Texture[] themeTexture, Texture[] wheelFrames)
    {
        setup(screenWidth, screenHeight, uiScale, stage, titleFont, bodyFont, themeTexture, wheelFrames);

        // Loaded on each call.
        backgroundTexture = new Texture("data/bgregister.jpg");

        accountLinked = false;

        // Clearing drops anything left from an earlier run before page 0 starts.
        this.stage.clear();

        page = 0;

        // Back always returns to page 0 with an empty stage rather than stepping one page back,
        // and forgets the linked account.
        navListeners[0] = new ClickListener()
            {
                @Override
                public void clicked(InputEvent event, float x, float y)
                {
                    /* What to do when back is clicked */
                    RegisterScreen.this.stage.clear();
                    // Setting page to 0 also makes the next listener ignore any further clicks
                    // until a page is shown again.
                    page = 0;
                    accountLinked = false;
                }
            };

        navListeners[1] = new ClickListener()
            {
                @Override
                public void clicked(InputEvent event, float x, float y)
                {
                    /* What to do when next is clicked */
                    if (page == 1)
                        showPage(2);

                    // These checks run in sequence in one click: on page 1, showPage(2) sets page
                    // to 2, but showPage(2) also clears accountLinked, so this check fails and the
                    // flow stops on page 2 instead of skipping ahead to page 3.
                    if (page == 2 && accountLinked)
                        showPage(3);

                    /* Check the username availability */
                    if (page == 3 && formValid && !requestPending)
                    {
                        // requestPending blocks a second submit until the reply, a non-200 status
                        // or a failure clears it; command 1 asks the server to check the username
                        // for this email.
                        if (email != null && usernameField.getText() != null)
                        {
                            Map<String, String> parameters = new HashMap<String, String>();
                            parameters.put("email", email.trim());
                            parameters.put("account", usernameField.getText());
                            parameters.put("command", "1");
                            requestPending = true;
                            sendRequest("https://www.questra.example/validate", Net.HttpMethods.POST, parameters, false);
                        }
                    }

                    /* Create character */
                    if (page == 4 && characterValid && !requestPending)
                    {
                        if (email != null && usernameField.getText() != null && characterField.getText() != null && passwordField.getText() != null)
                        {
                            // The password is trimmed, joined with the value returned by
                            // lookup(4), passed to helpers.md5, and that result is sent instead of
                            // the typed text; command 2 then creates the account and character in
                            // one request.
                            String hash = helpers.md5(passwordField.getText().trim() + new EncodedStrings().lookup(4));

                            Map<String, String> parameters = new HashMap<String, String>();
                            parameters.put("email", email.trim());
                            parameters.put("account", usernameField.getText().trim());
                            parameters.put("password", hash);
                            parameters.put("character", characterField.getText().trim());
                            parameters.put("gender", character.gender + "");
                            parameters.put("skin", character.rank + "");
                            parameters.put("hair", character.cellX + "");
                            parameters.put("color", character.cellY + "");
                            parameters.put("command", "2");
                            requestPending = true;
                            sendRequest("https://www.questra.example/validate", Net.HttpMethods.POST, parameters, false);
                        }
                    }

                    // Page 5 is the summary; Finish clears the stage and returns to page 0.
                    if (page == 5)
                    {
                        RegisterScreen.this.stage.clear();
                        page = 0;
                    }
                }
            };

        // The back button is the 158x39 region at the sheet's left edge and the next button the
        // 151x39 region just right of it at x 158.
        Sprite sp = new Sprite(buttonsTexture, 0, 0, 158, 39);
        navButtons[0] = new ImageButton(new SpriteDrawable(sp));
        navButtons[0].setPosition(30, 3);
        navButtons[0].addListener(navListeners[0]);

        sp = new Sprite(buttonsTexture, 158, 0, 151, 39);
        navButtons[1] = new ImageButton(new SpriteDrawable(sp));
        navButtons[1].setPosition(screenWidth - 180, 3);
        navButtons[1].addListener(navListeners[1]);

        /* Prepare arrows */
        leftArrowSprite    = new Sprite(buttonsTexture,  309,   0,  31,  31);
        // Both arrows come from the same 31x31 region at x 309; the right arrow is the same image
        // mirrored horizontally.
        rightArrowSprite   = new Sprite(buttonsTexture,  309,   0,  31,  31);
        rightArrowSprite.setFlip(true, false);

        // The skin loaded in setup is disposed and replaced by a new one from the same file
        // choice, so every widget built afterwards uses the new instance.
        skin.dispose();
        if (uiScale == 0)
        {
            skin = new Skin(Gdx.files.internal("skins/desktop.json"));
        }
        else
        {
            skin = new Skin(Gdx.files.internal("skins/uiskin.json"));
        }

        this.stage = stage;

        // Default appearance for a new account: hair style cellX 1, colour 0, skin rank 0, gender
        // 0.
        character = new UnitStats();                               
        character.cellX = 1;
        character.cellY = 0;
        character.rank  = 0;
        character.gender = 0;
    }

    @Override
    public void failed (Throwable t)
    {
        /* The request has failed; the stage changes on the render thread */
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                errorLabel.remove();

                errorLabel = new Label("The connection timed out. Please try again.", skin);
                errorLabel.setStyle(titleLabelStyle);
                errorLabel.setWidth(600);
                errorLabel.setWrap(true);
                errorLabel.setPosition(screenWidth/2 - 300, screenHeight/2 + 100 - uiScale*24);
                stage.addActor(errorLabel);
                requestPending = false;
            }
        });
    }

    @Override
    public void cancelled()
    {

    }

    /**
     * Opens the appearance editor for an existing character outside the sign-up pages: it turns on
     * the price line, keeps the caller's character object so arrow clicks change it directly, sets
     * page 4 and adds only the hair controls, without clearing the stage or building the name
     * field.
     */
    public void showCharacterCreation(UnitStats character, int screenWidth, int screenHeight, int uiScale, Stage stage, BitmapFont titleFont, BitmapFont bodyFont, Texture[] themeTexture, Texture[] wheelFrames)
    {
        showPrice = true;
        setup(screenWidth, screenHeight, uiScale, stage, titleFont, bodyFont, themeTexture, wheelFrames);
        leftArrowSprite    = new Sprite(buttonsTexture,  309,   0,  31,  31);
        rightArrowSprite   = new Sprite(buttonsTexture,  309,   0,  31,  31);
        rightArrowSprite.setFlip(true, false);
        this.character = character;
        page = 4;
        addAppearanceControls();
    }

    /* Used to switch the page status. Builds the pages for the registration process */
    public void showPage(int newPage)
    {
        // Every page is rebuilt from scratch, so widgets from the previous page disappear,
        // including the shared nav buttons, which each page adds back itself.
        stage.clear();
        page = newPage;

        /* Create page highlighter labels */
        Label page0 = new Label("Agreement", skin);
        // The four headers name the steps; when a page is shown, the header of the step just
        // finished is switched to body style and moved slightly, for example page 2 restyles
        // "Validation".
        page0.setStyle(titleLabelStyle);
        page0.setPosition(screenWidth/2 - 370 + uiScale * 80, screenHeight - 33 + uiScale * 6);

        Label page1 = new Label("Validation", skin);
        page1.setStyle(titleLabelStyle);
        page1.setPosition(screenWidth/2 - 211 + uiScale * 34, screenHeight - 33 + uiScale * 6);

        Label page2 = new Label("Account", skin);
        page2.setStyle(titleLabelStyle);
        page2.setPosition(screenWidth/2 - 82 + uiScale * 10, screenHeight - 33 + uiScale * 6);

        Label page3 = new Label("Character", skin);
        page3.setStyle(titleLabelStyle);
        page3.setPosition(screenWidth/2 + 50 - uiScale * 20, screenHeight - 33 + uiScale * 6);
        /* Page has been set, now, depending on the new page, act */

        if (page == 1)
        {
            // Without the nav buttons from showRegistration, page 1 stops here, leaving only a
            // cleared stage with page set to 1.
            if (navButtons[0] == null)
                return;

            page0.setStyle(bodyLabelStyle);
            page0.setPosition(screenWidth/2 - 370 + uiScale * 60, screenHeight - 29 + uiScale * 6);

            String email;
            String title = "Terms & Agreement";

            // accountLinked is still true here when a page-3 reply of "2" sends the user back, so
            // page 1 then shows the reused-account message and clears the flag; otherwise it shows
            // the agreement text loaded from the bundled file.
            if (accountLinked)
            {
                email = "This Google account is already being used. Please choose another. If you would like to re-enable "
                    + this.email
                    + " please head in your browser to http://www.questra.example/recover to recover your Questra account. Optionally, you can terminate your Questra account afterwards so that "
                    + this.email
                    + " will work to sign up again, but if you do that, all your character progress will be lost.";
                accountLinked = false;
                title = "Reused Google account";
            }
            else
            {
                FileHandle agreement = Gdx.files.internal("text/agreement.txt");
                email = agreement.readString();
            }

            Label emailLabel = new Label(title, skin);
            emailLabel.setStyle(bodyLabelStyle);
            emailLabel.setPosition(screenWidth/2 - 100, screenHeight/2 + 140 - uiScale*24);
            stage.addActor(emailLabel);
            
            // With uiScale 0 there is no padding; with uiScale 1 the padding is 23 pixels, the
            // label is 750 - 150 - 46 = 554 wide and the scroll pane 600 + 23 = 623 wide and 220
            // high.
            final int pixelPadding = 23 * uiScale;

            emailLabel = new Label(email, skin);
            emailLabel.setWidth(750 - uiScale*150 - pixelPadding * 2);
            emailLabel.setWrap(true);
            // The container pins the wrapped text to the top and adds the left padding, so the
            // scroll pane scrolls the padded block instead of the bare label.
            final Container label = new Container<Label>(emailLabel).top(); // label is a Container<Label>
            label.width(750 - uiScale*150 - pixelPadding * 2);
            label.padLeft(pixelPadding);

            final ScrollPane scroll = new ScrollPane(label); // now scroll is for the Container<Label> enclosing the Label
            // Only vertical scrolling is allowed because the text wraps to a fixed width.
            scroll.setScrollingDisabled(true, false);

            float width = 750 - uiScale * 150;
            float height = 270 - uiScale*50;
            float x = screenWidth/2 - 370 + uiScale * 70;
            float y = screenHeight / 2 - 160 + uiScale*30;

            // The pane is shifted left by the padding and widened by the same amount, so the
            // padded text keeps its place while the pane covers the padding.
            scroll.setBounds(x - pixelPadding, y, width + pixelPadding, height);
            scroll.setOverscroll(false, false);
            // Laying out and updating the scroll before adding makes the pane start at its resting
            // position instead of settling on the first frame.
            scroll.layout();
            scroll.updateVisualScroll();

            stage.addActor(scroll);

            stage.addActor(navButtons[0]);
            stage.addActor(navButtons[1]);

            backLabel = new Label("Back", skin);
            backLabel.setStyle(bodyLabelStyle);
            backLabel.setPosition(90, 17);
            backLabel.addListener(navListeners[0]);
            stage.addActor(backLabel);

            // Here the next button appears at once; accepting the text is the only condition on
            // page 1.
            nextLabel = new Label("I Agree", skin);
            nextLabel.setStyle(bodyLabelStyle);
            nextLabel.setPosition(screenWidth - 140, 17);
            nextLabel.addListener(navListeners[1]);
            stage.addActor(nextLabel);
        }
        else
        if (page == 2)
        {
            page1.setStyle(bodyLabelStyle);
            page1.setPosition(screenWidth/2 - 226 + uiScale * 40, screenHeight - 29 + uiScale * 6);

            // Cleared so the first reply on this page is read as the account JSON rather than the
            // picture.
            accountLinked = false;

            // The notice goes into errorLabel so the picture reply can remove it with
            // errorLabel.remove() when the account is shown.
            errorLabel = new Label("A Gmail account is required to sign up. We will not share your email and only use it for password recovery and ocassionally for informatively purposes. An external window will now open asking for permission to link your Google Account. Please return to this window when you are done.", skin);
            errorLabel.setStyle(titleLabelStyle);
            errorLabel.setWidth(600);
            errorLabel.setWrap(true);
            errorLabel.setPosition(screenWidth/2 - 300, screenHeight/2 + 100  - uiScale*24);
            stage.addActor(errorLabel);

            stage.addActor(navButtons[0]);

            backLabel = new Label("Back", skin);
            backLabel.setStyle(bodyLabelStyle);
            backLabel.setPosition(90, 17);
            backLabel.addListener(navListeners[0]);
            stage.addActor(backLabel);

            /* Link the Google account and open the sign in window */
            new Thread()
            {
                @Override
                public void run()
                {
                    // Assumes the host object is an AndroidLauncher; the sign-in client is stored
                    // on it and the sign-in screen started with request code 9001.
                    AndroidLauncher launcher = (AndroidLauncher)activity;

                    GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();

                    launcher.googleApiClient = new GoogleApiClient.Builder(launcher)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, options)
                        .build();
                    launcher.googleApiClient.connect();

                    // The sign-in result is handled outside this class; this page only waits for
                    // the account reply in handleHttpResponse.
                    launcher.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(launcher.googleApiClient), 9001);
                }
            }.start();
        }
        else
        if (page == 3)
        {
            // Page 3 adds only the back controls at first; the Register caption is built but left
            // off the stage until validateForm finds the form valid.
            page2.setStyle(bodyLabelStyle);
            page2.setPosition(screenWidth/2 - 93 + uiScale * 10, screenHeight - 29 + uiScale * 6);
            stage.addActor(navButtons[0]);

            /* Create a back button */
            backLabel = new Label("Back", skin);
            backLabel.setStyle(bodyLabelStyle);
            backLabel.setPosition(90, 17);
            backLabel.addListener(navListeners[0]);
            stage.addActor(backLabel);

            nextLabel = new Label("Register", skin);
            nextLabel.setStyle(bodyLabelStyle);
            nextLabel.setPosition(screenWidth - 140, 17);
            nextLabel.addListener(navListeners[1]);

            usernameField = new TextField("", skin);
            usernameField.setPosition(screenWidth/2 - 100, screenHeight-150 + uiScale * 50);
            usernameField.setWidth(200);
            usernameField.setHeight(30);
            
            if (email != null)
            {
                String[] username = email.split("@");
                // The suggested username is the part of the email before the @ with disallowed
                // characters stripped and cut to 12 characters; for example "a.b-c9@host" gives
                // "a.bc9".
                String user = username[0].replaceAll("[^a-zA-Z0-9.]", "");

                if (user.length() > 12)
                    user = user.substring(0, 12);

                usernameField.setText(user);
            }

            // The filter sees each character before it is inserted; it clears the shared error
            // label, shows a hint for a disallowed character, and rejects the character if it
            // would make the text longer than 12.
            usernameField.setTextFieldFilter(new TextField.TextFieldFilter() {
                @Override
                public boolean acceptChar(TextField textField, char c)
                {
                    boolean match = (Character.toString(c).matches("^[a-zA-Z0-9.]"));

                    if (errorLabel != null)
                        (errorLabel).remove();

                    if (!match)
                    {
                        errorLabel = new Label("Only letters, numbers and periods are valid.", skin);
                        (errorLabel).setStyle(titleLabelStyle);
                        (errorLabel).setPosition(screenWidth/2 + 140, screenHeight-150 + uiScale * 50);
                        (errorLabel).setWidth(200 - uiScale * 25);
                        (errorLabel).setWrap(true);
                        stage.addActor(errorLabel);
                    }

                    // The length check counts the current text plus the new character, whatever
                    // the cursor position, so with 12 characters any further character is refused.
                    String text = textField.getText() + Character.toString(c);

                    if (text.length() > 12)
                        return false;

                    return match;
                }
            });

            // Runs after each key is processed, so the length check sees the updated text; a text
            // under five characters shows "Too short." and validateForm then hides Register.
            usernameField.setTextFieldListener (new TextField.TextFieldListener () 
            {
                @Override
                public void keyTyped(TextField textField, char key)
                {
                    if (errorLabel != null)
                        errorLabel.remove();

                    if(usernameField.getText().length() < 5)
                    {
                        errorLabel = new Label("Too short.", skin);
                        errorLabel.setStyle(titleLabelStyle);
                        errorLabel.setPosition(screenWidth/2 + 140, screenHeight-150 + uiScale * 50);
                        errorLabel.setWidth(200 - uiScale * 25);
                        errorLabel.setWrap(true);
                        stage.addActor(errorLabel);
                    }
                    validateForm();                
                }
            });

            stage.addActor(usernameField);

            Label charNameLabel = new Label("Username:", skin);
            charNameLabel.setStyle(bodyLabelStyle);
            charNameLabel.setPosition(screenWidth/2 - 250, screenHeight-140 + uiScale * 50);
            stage.addActor(charNameLabel);
            
            // The password field masks input with asterisks; its filter and listener together keep
            // the hint text and the next button in step with the typed value.
            passwordField = new TextField("", skin);
            passwordField.setPosition(screenWidth/2 - 100, screenHeight-200 + uiScale * 65);
            passwordField.setWidth(200);
            passwordField.setHeight(30);
            passwordField.setPasswordMode (true);
            passwordField.setPasswordCharacter ("*".charAt(0));

            passwordField.setTextFieldFilter(new TextField.TextFieldFilter() {
                @Override
                public boolean acceptChar(TextField textField, char c)
                {
                    boolean match = (Character.toString(c).matches("^[a-zA-Z0-9.!@#$]"));
                    // The length includes the character being typed, so the eighth character gives
                    // length 8, which passes the "Too short" branch.
                    int length = (textField.getText() + Character.toString(c)).length();

                    if (errorLabel != null)
                        (errorLabel).remove();

                    if (!match)
                    {
                        errorLabel = new Label("Only letters, numbers, and symbols ! @ # $ . are valid.", skin);
                        (errorLabel).setStyle(titleLabelStyle);
                        (errorLabel).setPosition(screenWidth/2 + 140, screenHeight-200 + uiScale * 65);
                        (errorLabel).setWidth(200 - uiScale * 25);
                        (errorLabel).setWrap(true);
                        stage.addActor(errorLabel);
                    }
                    else
                    if (length <= 7)
                    {
                        // Too-short input still gets the character accepted; only the hint
                        // changes.
                        errorLabel = new Label("Too short", skin);
                        (errorLabel).setStyle(titleLabelStyle);
                        (errorLabel).setPosition(screenWidth/2 + 140, screenHeight-200 + uiScale * 65);
                        (errorLabel).setWidth(200 - uiScale * 25);
                        (errorLabel).setWrap(true);
                        stage.addActor(errorLabel);
                    }
                    else
                    if (length > 20)
                    {
                        errorLabel = new Label("Max is 20", skin);
                        (errorLabel).setStyle(titleLabelStyle);
                        (errorLabel).setPosition(screenWidth/2 + 140, screenHeight-200 + uiScale * 65);
                        (errorLabel).setWidth(200 - uiScale * 25);
                        (errorLabel).setWrap(true);
                        stage.addActor(errorLabel);

                        // Only an over-length character is refused here: with 20 characters typed,
                        // the 21st gives length 21 and is dropped.
                        return false;
                    }else
                    {
                        // Reached only for an accepted character with length 8 to 20, so any
                        // previous hint is cleared.
                        errorLabel.remove();
                    }
                    return match;
                }
            });

            // Revalidation runs after every key so the next button reacts to password edits as
            // well as username edits.
            passwordField.setTextFieldListener (new TextField.TextFieldListener () 
            {
                @Override
                public void keyTyped(TextField textField, char key)
                {
                    validateForm();
                }
            });

            stage.addActor(passwordField);

            /* Password label */
            charNameLabel = new Label("Password:", skin);
            charNameLabel.setStyle(bodyLabelStyle);
            charNameLabel.setPosition(screenWidth/2 - 250, screenHeight-190 + uiScale * 65);
            stage.addActor(charNameLabel);

            // The confirm field has no filter, so any character can be typed here; its listener
            // compares it with the password and cuts it to 20 characters when it does not match.
            confirmField = new TextField("", skin);
            confirmField.setPosition(screenWidth/2 - 100, screenHeight-250 + uiScale * 80);
            confirmField.setWidth(200);
            confirmField.setHeight(30);
            confirmField.setPasswordMode (true);
            confirmField.setPasswordCharacter ("*".charAt(0));

            stage.addActor(confirmField);

            /* Confirm label and field */
            charNameLabel = new Label("Confirm Pass:", skin);
            charNameLabel.setStyle(bodyLabelStyle);
            charNameLabel.setPosition(screenWidth/2 - 250, screenHeight-240 + uiScale * 80);
            stage.addActor(charNameLabel);

            confirmField.setTextFieldListener (new TextField.TextFieldListener () 
            {
                @Override
                public void keyTyped(TextField textField, char key)
                {
                    /* When enter is pressed */
                    if (key == 10)
                        Gdx.input.setOnscreenKeyboardVisible(false);
                    
                    if (errorLabel != null)
                        (errorLabel).remove();

                    if(confirmField.getText().equals(passwordField.getText()))
                    {                        
                        String label = "Passwords match";
                        // A match with 7 or fewer characters is still reported, but validateForm
                        // rejects it because the password must be at least 8.
                        if (confirmField.getText().length() <= 7)
                            label = "Passwords match, but too short.";
                        errorLabel = new Label(label, skin);
                        (errorLabel).setStyle(titleLabelStyle);
                        (errorLabel).setPosition(screenWidth/2 + 140, screenHeight-240 + uiScale * 80);
                        (errorLabel).setWidth(200 - uiScale * 25);
                        (errorLabel).setWrap(true);
                        stage.addActor(errorLabel);
                    }
                    else
                    {
                        // Only a non-matching confirmation is cut to 20 characters; a matching one
                        // cannot exceed 20 because the password filter caps the password.
                        String confirm = confirmField.getText();
                        if(confirmField.getText().length() > 20)
                            confirmField.setText(confirm.substring(0, 20));
                    }
                    validateForm();              
                }
            });
        }
        else
        if (page == 4)
        {
            // Page 4 shows the name field and the gender, skin and hair arrows; the Create caption
            // and next button appear only while the name is valid.
            page3.setStyle(bodyLabelStyle);
            page3.setPosition(screenWidth/2 + 35 - uiScale * 20, screenHeight - 29 + uiScale * 6);
            stage.addActor(navButtons[0]);

            /* Create a back button */
            backLabel = new Label("Back", skin);
            backLabel.setStyle(bodyLabelStyle);
            backLabel.setPosition(90, 17);
            backLabel.addListener(navListeners[0]);
            stage.addActor(backLabel);

            nextLabel = new Label("Create", skin);
            nextLabel.setStyle(bodyLabelStyle);
            nextLabel.setPosition(screenWidth - 140, 17);
            nextLabel.addListener(navListeners[1]);

            characterField = new TextField("", skin);
            characterField.setPosition(screenWidth/2 - 100, screenHeight-150 + uiScale * 50);
            characterField.setWidth(200);
            characterField.setHeight(30);

            characterField.setTextFieldFilter(new TextField.TextFieldFilter() {
                @Override
                public boolean acceptChar(TextField textField, char c)
                {
                    String current = textField.getText() + Character.toString(c);
                    // The pattern allows letters with at most one space between them, for example
                    // "Ab Cd" passes while a second space is refused; the check runs on the text
                    // with the new character appended.
                    boolean match = (current.matches("^[A-Za-z]* ?[A-Za-z]*$"));

                    if (errorLabel != null)
                        (errorLabel).remove();

                    if (!match)
                    {
                        errorLabel = new Label("Only letters and one space in the middle is allowed.", skin);
                        (errorLabel).setStyle(titleLabelStyle);
                        (errorLabel).setPosition(screenWidth/2 + 140, screenHeight-150 + uiScale * 50);
                        (errorLabel).setWidth(200 - uiScale * 25);
                        (errorLabel).setWrap(true);
                        stage.addActor(errorLabel);
                    }

                    // Acceptance also requires the resulting length to be below 13, so at most 12
                    // characters including the space.
                    if ((textField.getText() + Character.toString(c)).length() < 13)
                        return match;
                    else
                        return false;
                }
            });

            characterField.setTextFieldListener (new TextField.TextFieldListener () 
            {
                @Override
                public void keyTyped(TextField textField, char key)
                {
                    // A trimmed length of 4 to 12 plus the pattern makes the name valid;
                    // characterValid keeps the next button from being added twice, mirroring
                    // validateForm.
                    if (characterField.getText().trim().length() > 3 &&
                        characterField.getText().trim().length() < 13 &&
                        characterField.getText().matches("^[A-Za-z]* ?[A-Za-z]*$"))
                    {
                        if(!characterValid)
                        {
                            stage.addActor(navButtons[1]);
                            stage.addActor(nextLabel);
                            characterValid = true;
                        }
                    }
                    else
                    {
                        if(navButtons[1] != null)
                            (navButtons[1]).remove();

                        if (nextLabel != null)
                            nextLabel.remove();

                        characterValid = false;
                    }

                    /* Capitalize each word of the name */
                    if(Character.toString(key).matches("^[A-Za-z]")) 
                    {
                        // Rewriting happens only after a letter key: each space-separated word
                        // gets an upper-case first letter and lower-case rest, so "fOO bAR"
                        // becomes "Foo Bar".
                        String[] word = characterField.getText().trim().split(" ");
                        StringBuffer sb = new StringBuffer();

                        for (int i = 0; i < word.length; i++)
                        {
                            // Because the text is trimmed before splitting, a trailing space typed
                            // last survives until the next letter, which then joins it as the
                            // start of a new word, for example "Foo " then "b" gives "Foo B".
                            sb.append(Character.toUpperCase(word[i].charAt(0))).append(word[i].substring(1).toLowerCase()).append(" ");
                        }
                        characterField.setText(sb.toString().trim());
                        // Setting the text moves the cursor, so it is placed at the end to keep
                        // typing continuous.
                        characterField.setCursorPosition(characterField.getText().length());
                    }               
                }
            });
            
            stage.addActor(characterField);

            /* Character name label and field */
            Label charNameLabel = new Label("Character name:", skin);
            charNameLabel.setStyle(bodyLabelStyle);
            charNameLabel.setPosition(screenWidth/2 - 250, screenHeight-140 + uiScale * 50);
            stage.addActor(charNameLabel);

            charNameLabel = new Label("Gender:", skin);
            charNameLabel.setStyle(bodyLabelStyle);
            charNameLabel.setPosition(screenWidth/2 - 250, screenHeight-207 + uiScale * 50);
            stage.addActor(charNameLabel);

            charNameLabel = new Label("Skin:", skin);
            charNameLabel.setStyle(bodyLabelStyle);
            charNameLabel.setPosition(screenWidth/2 - 250, screenHeight-247 + uiScale * 50);
            stage.addActor(charNameLabel);

            // Both gender arrows do the same thing: gender toggles between 0 and 1.
            Actor button = new ImageButton(new SpriteDrawable(leftArrowSprite));
            button.setPosition(screenWidth/2 - 100, screenHeight/2 + 20);
            button.addListener(new ClickListener()
                {
                    @Override
                    public void clicked(InputEvent event, float x, float y)
                    {
                        if (character.gender == 0)
                            character.gender  = 1;
                        else
                            character.gender  = 0;
                    }
                });

            stage.addActor(button);

            button = new ImageButton(new SpriteDrawable(rightArrowSprite));
            button.setPosition(screenWidth/2 + 69, screenHeight/2 + 20);
            button.addListener(new ClickListener()
                {
                    @Override
                    public void clicked(InputEvent event, float x, float y)
                    {
                        if (character.gender == 0)
                            character.gender  = 1;
                        else
                            character.gender  = 0;
                    }
                });
            stage.addActor(button);

            button = new ImageButton(new SpriteDrawable(leftArrowSprite));
            button.setPosition(screenWidth/2 - 100, screenHeight/2 - 20);
            button.addListener(new ClickListener()
                {
                    @Override
                    public void clicked(InputEvent event, float x, float y)
                    {
                        // Skin rank cycles 0..4 with wrap-around, so five skins are reachable;
                        // from 0 the left arrow goes to 4.
                        if (character.rank  != 0)
                            character.rank--;
                        else
                            character.rank = 4;
                    }
                });
            stage.addActor(button);

            button = new ImageButton(new SpriteDrawable(rightArrowSprite));
            button.setPosition(screenWidth/2 + 69, screenHeight/2 - 20);
            button.addListener(new ClickListener()
                {
                    @Override
                    public void clicked(InputEvent event, float x, float y)
                    {
                        // From 4 the right arrow returns to 0.
                        if (character.rank  != 4)
                            character.rank++;
                        else
                            character.rank = 0;
                    }
                });

            stage.addActor(button);

            // The hair and colour controls are shared with the standalone editor and placed below
            // the gender and skin rows.
            addAppearanceControls();
        }

        // Page 5 uses a separate if, and reads both text fields, so it depends on pages 3 and 4
        // having built them.
        if (page == 5)
        {
            // The summary repeats the chosen username, character name and linked email back to the
            // user.
            final String tcReference = usernameField.getText();
            final String charReference = characterField.getText();
            String termsAndConditions = 
            "Your account has been registered. You can now log in using your username >> "  + tcReference + " << and the provided " +
            "password. Your unique in-game nickname is " + charReference + ". We hope you enjoy this multiplayer world, keep your password safe."+
            " If you ever forget your password, it can be recovered from the website http://www.questra.example, the instructions for recovery " +
            "will be mailed to " + email + ". Game developers or administrators will never ask you for your password.";
            
            Label emailLabel = new Label("Thank You", skin);
            emailLabel.setStyle(bodyLabelStyle);
            emailLabel.setPosition(screenWidth/2 - 100, screenHeight/2 + 140 - uiScale*24);
            stage.addActor(emailLabel);
            
            final int pixelPadding = 23 * uiScale;

            emailLabel = new Label(termsAndConditions, skin);
            emailLabel.setWidth(750 - uiScale*150 - pixelPadding * 2);
            emailLabel.setWrap(true);
            final Container label = new Container<Label>(emailLabel).top(); // label is a Container<Label>
            label.width(750 - uiScale*150 - pixelPadding * 2);
            label.padLeft(pixelPadding);

            final ScrollPane scroll = new ScrollPane(label); // now scroll is for the Container<Label> enclosing the Label
            scroll.setScrollingDisabled(true, false);

            float width = 750 - uiScale * 150;
            float height = 270 - uiScale*50;
            float x = screenWidth/2 - 370 + uiScale * 70;
            float y = screenHeight / 2 - 160 + uiScale*30;

            scroll.setBounds(x - pixelPadding, y, width + pixelPadding, height);
            scroll.setOverscroll(false, false);
            scroll.layout();
            scroll.updateVisualScroll();

            stage.addActor(scroll);

            // Only the next button is shown on the summary page; there is no way back, and Finish
            // ends the flow in the next listener.
            stage.addActor(navButtons[1]);

            nextLabel = new Label("Finish", skin);
            nextLabel.setStyle(bodyLabelStyle);
            nextLabel.setPosition(screenWidth - 140, 17);
            nextLabel.addListener(navListeners[1]);
            stage.addActor(nextLabel);
        }

        // Headers are added last so they sit above every other actor on the page.
        stage.addActor(page0);
        stage.addActor(page1);
        stage.addActor(page2);
        stage.addActor(page3);   
    }

    @Override
    public void handleHttpResponse(Net.HttpResponse httpResponse)
    {
        final Net.HttpResponse res = httpResponse;
        
        final int status = res.getStatus().getStatusCode();
        // The body is read before the connection closes; the stage changes on the render thread.
        final byte[] result = res.getResult();
        // The body was read on the network thread above; the posted runnable then runs on the
        // render thread, where it is safe to touch the stage.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {

                // Any non-200 status only logs and clears requestPending, leaving the current page
                // as it is so the user can retry.
                if (status != 200)
                {
                    Gdx.app.log("NetAPITest", "An error ocurred since statusCode is not OK");
                    requestPending = false;
                    return;
                }

                // The same listener serves every request, so the page shown when the reply arrives
                // decides what the body means.
                if (page == 2)
                {
                    // With no linked account yet, the body is read as JSON: email is required and
                    // picture optional; without a picture a fixed fallback address is fetched
                    // instead.
                    if (!accountLinked)
                    {
                        JsonReader reader = new JsonReader();
                        JsonValue value = reader.parse(new String(result));
                        email = value.getString("email");
                        String url = value.getString("picture", null);
                        if (url == null)
                            url = "http://www.questra.example/img/nouser.jpg";
                        accountLinked = true;

                        // Setting accountLinked before sending makes the reply to this GET take
                        // the image branch below while the page is still 2.
                        sendRequest(url, Net.HttpMethods.GET, null, false);
                    }
                    else
                    {
                        /* It is the image */
                        errorLabel.remove();
                        // The picture reply is what fills page 2: the email, both nav buttons with
                        // Back and Continue, and the account picture.
                        Label emailLabel = new Label(email, skin);
                        emailLabel.setStyle(bodyLabelStyle);
                        emailLabel.setPosition(screenWidth/2 - 100, screenHeight/2 - 30);
                        stage.addActor(emailLabel);

                        stage.addActor(navButtons[0]);
                        stage.addActor(navButtons[1]);

                        backLabel = new Label("Back", skin);
                        backLabel.setStyle(bodyLabelStyle);
                        backLabel.setPosition(90, 17);
                        backLabel.addListener(navListeners[0]);
                        stage.addActor(backLabel);

                        nextLabel = new Label("Continue", skin);
                        nextLabel.setStyle(bodyLabelStyle);
                        nextLabel.setPosition(screenWidth - 140, 17);
                        nextLabel.addListener(navListeners[1]);
                        stage.addActor(nextLabel);

                        // The body bytes are decoded into a pixmap, and a 96x96 region from its
                        // top-left corner becomes the button image; the pixmap is disposed once
                        // the texture has been built from it.
                        Pixmap pixmap = new Pixmap(result, 0, result.length);
                        Sprite sprite = new Sprite(new Texture(pixmap), 0, 0, 96, 96);
                        pixmap.dispose();
                        Actor button = new ImageButton(new SpriteDrawable(sprite));
                        button.setPosition(screenWidth/2 - 48, 250 - uiScale*50);
                        // Clicking the picture acts like Continue.
                        button.addListener(navListeners[1]);
                        stage.addActor(button);
                    }

                    return;
                }
                else
                if (page == 3)
                {        
                    String response = new String(result);

                    // Reply "1" means the username is accepted and moves on to the character page.
                    if (response.equals("1"))
                    {
                        showPage(4);
                    }
                    else
                    if (response.equals("2"))
                    {
                        if(errorLabel != null)
                            (errorLabel).remove();
                        formValid = false;
                        // accountLinked is left true here, so page 1 shows the reused-account
                        // message for this email.
                        showPage(1);
                
                    }
                    else
                    if (response.equals("3"))
                    {
                        if(errorLabel != null)
                            (errorLabel).remove();

                        errorLabel = new Label("This username is not available. Please pick up another.", skin);
                        (errorLabel).setStyle(titleLabelStyle);
                        (errorLabel).setPosition(screenWidth/2 + 140, screenHeight-150 + uiScale * 50);
                        (errorLabel).setWidth(200 - uiScale * 25);
                        (errorLabel).setWrap(true);
                        stage.addActor(errorLabel);
                    }
                    // Cleared for every page-3 reply, including unknown bodies, so the user can
                    // submit again.
                    requestPending = false;
                    return;
                }
                else
                if (page == 4)
                {        
                    String response = new String(result);

                    // Reply "1" means the account and character were created and shows the summary
                    // page.
                    if (response.equals("1"))
                    {
                        showPage(5);
                    }
                    else
                    if (response.equals("2"))
                    {
                        // Unlike the page-3 case, accountLinked is cleared first, so page 1 shows
                        // the agreement text again instead of the reused-account message.
                        accountLinked = false;
                        formValid = false;
                        characterValid = false;
                        showPage(1);
                
                    }
                    else
                    if (response.equals("3"))
                    {
                        if(errorLabel != null)
                            (errorLabel).remove();

                        errorLabel = new Label("This character name is already in use. Please pick another.", skin);
                        (errorLabel).setStyle(titleLabelStyle);
                        (errorLabel).setPosition(screenWidth/2 + 140, screenHeight-150 + uiScale * 50);
                        (errorLabel).setWidth(200 - uiScale * 25);
                        (errorLabel).setWrap(true);
                        stage.addActor(errorLabel);
                    }
                    // Cleared after any page-4 reply so Create can be pressed again.
                    requestPending = false;
                }
            }
        });
    }
}
