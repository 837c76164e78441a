/*
 * Lookup tables of display names, colours and other small game values, indexed by number. Helpers
 * builds one instance, and SpriteGroup reads colorHexes through it. Several tables keep entry 0
 * empty, so real entries start at 1.
 */
package app.config;

import java.math.BigInteger;

public class GameConstants {
	/**
	 * Static, so every instance shares this one array, unlike the per-instance fields below.
	 */
	public static int[] iconColorIndices = {0,0,11,0,8};
	/**
	 * Starts null, and nothing in this class sets it; LoginScreen.handshake takes its private key
	 * as a parameter instead.
	 */
	public BigInteger privateKey = null;
	public String[] channelNames = {"Local","World"," "}, townNames = {"","Ohia","Port Michugo","Darika","Carnival Town"}, 
		soundNames = {"tap","private","select","hit0","hit1","hit2","boo"};
	/**
	 * Runs parallel to colorNames, and both hold 20 entries: index 8 is "4377B1" and named "Blue".
	 * Callers must pass an index from 0 to 19.
	 */
	public String[] colorHexes = {"FFFFFF","353535","8CC4EE","E53697","F3B1D9","DDBE9F",
			"FFFFCF","94DF62","4377B1","7843B1","C74545","E18132","E5D250","78AD6A","333B5C","382F4C",
			"5A101A","724F3A","837254","2E4626"};
	public String[] colorNames = {"","Black","Sky Blue","Fuccia","Pink","Peach",
			"Light","Neo Green","Blue","Purple","Red","Orange","Yellow","Green","Marine Blue","Indigo",
			"Wine","Brown","Gold","Military Green"};
	public int[] petKinds = {0,0,0,0,0,0,0,0,0,0,0,4,18};
	/**
	 * Entry 0 is empty, so the names start at index 1; slogans, by contrast, is a plain list whose
	 * first entry is at 0.
	 */
	public String[] professionNames = {"","Fire","Earth","Electric","Water","Lumber","Miner","Fisher","Farmer","Carpenteer",
			"Blacksmith","Cook","Herbalist","Sailor","Alchemist"}, slogans = {"How much wood would a woodchuck chuck if a wood chuck could chuck wood?",
			"Now in technicolor","Sodium free since 1995","We won't tell","Pressing buttons before it was a thing",
			"Who needs fancy anyways","Its not a sun, its an orange","Made with peanuts, love and popcorn",
			"Cause cool slogans are way overrated","The other admins are punks","Hiring now. LOL, jk.",
			"For science, you monster","Now with holographic smell-o-vision, where available",
			"April fools free since April 2"};
}
