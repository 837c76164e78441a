package app.assets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net.HttpRequest;
import com.badlogic.gdx.Net.HttpResponse;
import com.badlogic.gdx.Net.HttpResponseListener;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.net.HttpRequestBuilder;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import app.config.GameConstants;
import app.config.Helpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/* This class provides a toolkit for asset management,
 * which downloads assets over HTTP and keeps an assets
 * cache on the client side, which avoids having to
 * download one asset twice.
 * It also reads the report holding the manifest of all
 * assets available online and the names of the
 * in-game items.
 * 
 * It syncs the state between the network request
 * callbacks and the game's render loop, such that once
 * a network request has completed, it stores the
 * resulting texture which the game's render loop can
 * later use.
 */
public class AssetLoader implements HttpResponseListener {
	public int index = 0;
	public String version = null;
	public GameConstants config = new GameConstants();
	public List<String> assetPaths;
	public List<String> assetTimes;
	public List<String> cachedAssets;
	public Texture texture;
	public Helpers syncState = new Helpers();
	public boolean caching = true;
	public int state = SYNCED;
	private static final int ERROR = 1, SYNCED = 0, LOADING = 2, JUST_LOADED = 3;
	public int percent = 0;
	public int[] maxItemIds = new int[14];
	public boolean responded = false;
	public HttpRequest request;
	/* 1 sends a plain HttpRequest, 2 falls back
	 * to the HttpRequestBuilder after a failure.
	 * */
	public int transport = 1;
	public HttpRequestBuilder requestBuilder;
	public int mode = 0;
	public Timer timer;
	public Preferences preferences;
	public Map<String, String> itemNames;

	/* builds the map of music files using loadMusicFile
	 * for all animation names of the config plus the spell sounds
	 * */
	public Map<String, Music> loadAllMusic() {
		Map<String, Music> musicMap = new HashMap<String, Music>();
		for (String name : config.soundNames) {
			musicMap.put(name, loadMusicFile(name));
		}
		for (int i = 1; i < 11; i++) {
			musicMap.put("spell" + i, loadMusicFile("spell" + i));
		}
		return musicMap;
	}

	public void start(Preferences preferences, int mode) {
		// Only SYNCED or ERROR pass, because the constants are ordered SYNCED 0, ERROR 1, LOADING
		// 2, JUST_LOADED 3. A call during a load, or after JUST_LOADED before takeTexture or
		// resetState, is ignored.
		if (this.state < LOADING) {
			this.percent = 0;
			this.mode = mode;
			this.state = LOADING;
			this.preferences = preferences;
			this.caching = true;
			itemNames = new HashMap<String, String>();
			Arrays.fill(maxItemIds, 0);

			assetPaths = new ArrayList<String>();
			assetTimes = new ArrayList<String>();
			cachedAssets = new ArrayList<String>();

			/* see if there's updated assets */
			index = 0;
			sendRequest("https://www.gameserver.example/report.json");
			/* flags an error when no asset arrived
			 * within the last 15 seconds
			 * */
			timer = new Timer();
			// The flag is cleared on every tick, so each 15 second window needs its own response.
			// Otherwise the state becomes ERROR.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (!responded) {
						state = ERROR;
					}
					responded = false;
				}
			}, 15000, 15000);
		}
	}

	public final void requestAsset(int index) {
		sendRequest("https://www.gameserver.example/assets/" + this.assetPaths.get(index));
	}

	@Override
	public void cancelled() {
		index = 0;
		this.percent = 0;
		state = ERROR;
		this.timer.cancel();
	}

	public void sendRequest(String url) {
		if (this.transport == 1) {
			this.request = new HttpRequest("GET");
			this.request.setUrl(url);
			this.request.setContent(null);
			Gdx.net.sendHttpRequest(this.request, this);
		}
		// A separate if rather than an else; transport is only ever 1 or 2, so exactly one branch
		// sends.
		if (this.transport == 2) {
			this.requestBuilder = new HttpRequestBuilder().newRequest().method("GET");
			this.requestBuilder.url(url);
			HttpRequest request = this.requestBuilder.build();
			Gdx.net.sendHttpRequest(request, this);
		}
	}

	public Texture takeTexture() {
		/* returns the last downloaded texture
		 * and resets the state to synced
		 * */
		this.state = SYNCED;
		return this.texture;
	}

	/**
	 * Runs only from SYNCED and reuses assetPaths, so start must have run before. With caching
	 * off, the bytes become a texture instead of a cache file.
	 */
	public void requestOne(String path) {
		if (this.state == SYNCED) {
			this.index = 0;
			this.state = LOADING;
			this.caching = false;
			this.assetPaths.clear();
			this.assetPaths.add(path);
			this.timer = new Timer();
			this.timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (!responded) {
						state = ERROR;
					}
					responded = false;
				}
			}, 15000, 15000);
			requestAsset(index);
		}
	}

	/* Called when a request fails; with the first
	 * transport, the loading starts again with the second one.
	 * **/
	@Override
	public void failed(Throwable t) {
		// The state is set to ERROR before start is called, so start passes its state < LOADING
		// check and runs the whole load again. A single download (caching off) just fails.
		this.index = 0;
		this.percent = 0;
		this.state = ERROR;
		// The old timer is cancelled so it cannot flag an error during a later load.
		this.timer.cancel();

		if (this.transport == 1 && caching) {
			this.transport = 2;
			start(this.preferences, this.mode);
		}
	}

	public final Music loadMusicFile(String name) {
		Music deathSound = Gdx.audio.newMusic(Gdx.files.internal("audio/" + name + ".mp3"));
		deathSound.setLooping(false);
		deathSound.setVolume(1.0F);
		deathSound.stop();
		return deathSound;
	}

	public void resetState() {
		this.state = SYNCED;
	}

	private static boolean isInCacheFolder(String path) {
		try {
			// Canonical paths resolve "..", so a manifest path cannot reach outside the cache
			// folder.
			String base = Gdx.files.local("cache").file().getCanonicalPath();
			String target = Gdx.files.local("cache/" + path).file().getCanonicalPath();
			// The separator keeps a sibling such as "cache2" and the folder itself from matching.
			// An IOException yields false, so nothing is written.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void handleHttpResponse(HttpResponse httpResponse) {
		int status = httpResponse.getStatus().getStatusCode();

		// Any non-200 answer stops the load, whether for the report or an asset.
		if (status != 200) {
			Gdx.app.log("NetAPITest", "An error ocurred since statusCode is not OK");
			this.state = ERROR;
			this.timer.cancel();
		} else if (this.state == LOADING) {
			/* with no pending assets the response
			 * is the report holding the manifest and the items */
			if (this.assetPaths.isEmpty()) {
				responded = true;
				JsonReader jsonReader = new JsonReader();
				JsonValue base = jsonReader.parse(httpResponse.getResultAsString());

				if (base.has("version")) {
					version = base.getString("version");
				}
				for (JsonValue layer : base.get("manifest")) {
					if (!layer.isNull()) {
						String path = layer.getString("asset");
						String time = layer.getString("time");
						// An asset is skipped only when its stored time equals the manifest time,
						// local storage exists and the file is on disk. assetPaths and assetTimes
						// grow together, so they share an index.
						if (preferences.getString(path, "").equals(time) && (Gdx.files.isLocalStorageAvailable())) {
							if (Gdx.files.local("cache/" + path).exists()) {
								cachedAssets.add(path);
								continue;
							}
						}
						assetPaths.add(path);
						assetTimes.add(time);
					}
				}
				for (JsonValue layer : base.get("items")) {
					if (!layer.isNull()) {
						/* type starts at 1 and picks
						 * the slot of maxItemIds
						 * */
						int type = layer.getInt("type");
						itemNames.put(
								type + "," + layer.getString("item"),
								layer.getString("name"));
						// The id is the part of "item" before the first comma. type must be 1 to
						// 14 to fit maxItemIds.
						int id = Integer.parseInt(layer.getString("item").split(",")[0]);
						if (this.maxItemIds[type - 1] < id) {
							this.maxItemIds[type - 1] = id;
						}
					}
				}

				if (assetPaths.isEmpty()) {
					/* every asset is cached already
					 * */
					state = JUST_LOADED;
					timer.cancel();
					this.percent = 100;
				} else {
					/* the report counts as one step
					 * besides the assets
					 * */
					this.percent = 100 / (assetPaths.size() + 1);
					this.requestAsset(index);
				}
			} else {
				// The body is read here, inside the callback, before the work is moved to the
				// render thread.
				final byte[] result = httpResponse.getResult();
				/* the asset is handled on the render thread
				 * */
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						if (index < assetPaths.size()) {
							Pixmap pixmap = new Pixmap(result, 0, result.length);
							String path = assetPaths.get(index);
							if (caching) {
								String time = assetTimes.get(index);
								if (Gdx.files.isLocalStorageAvailable() && isInCacheFolder(path)) {
									Gdx.files.local("cache/" + path).writeBytes(result, false);
									// The time is stored only after the file is written, so a
									// matching time later means the file exists.
									preferences.putString(path, time);
									preferences.flush();
								}
							} else {
								texture = new Texture(pixmap);
							}
							pixmap.dispose();
							// Example with 3 assets: after the first, index is 1 and percent is
							// 25; after the third, the load is finished.
							if (++index == assetPaths.size()) {
								timer.cancel();
								state = JUST_LOADED;
								percent = 100;
							} else {
								responded = true;
								percent = index * 100 / (assetPaths.size() + 1);
								requestAsset(index);
							}
						}
					}
				});
			}
		}
	}
}
