package app.game;

/**
 * The platform that hosts the game (the Android launcher): MainGame, RegisterScreen and
 * ClientListener keep it and cast it to the launcher where they need the platform's services.
 */
public interface GameHost {
}
